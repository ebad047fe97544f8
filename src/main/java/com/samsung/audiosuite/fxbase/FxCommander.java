package com.samsung.audiosuite.fxbase;

import android.util.ArrayMap;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Encapsulates a CORE (C++) commander instance responsible for handling the commands sent from
 * the Java side
 */
public class FxCommander implements SapaProcessor.MessageListener {
    private static final String LOG_TAG = "fxbase:j:" + FxCommander.class.getSimpleName();

    /**
     * Keys are message prefixes and each value holds weak references, so a registered listener
     * never keeps its owner alive; entries whose referent is collected are pruned in
     * removeListener.
     */
    protected ArrayMap<String, CopyOnWriteArrayList<WeakReference<CommandListener>>> listeners =
        new ArrayMap<>();
    private final SapaProcessor processor;

    /**
     * Instantiates a new Commander instance, and sets it as the {@link SapaProcessor.MessageListener}
     * for the provided SAPA processor.
     */
    public FxCommander(SapaProcessor processor) {
        this.processor = processor;
        // Registering in the constructor means the processor's messages reach this commander from
        // the moment it exists.
        this.processor.setMessageListener(this);
    }

    /**
     * Removes all listeners that are either null (due to a {@link WeakReference}) or is specified
     * as the only one to remove. If no listener is provided, only removes the entries that are no
     * longer weakly reachable.
     */
    public synchronized void removeListener(CommandListener listener) {
        Set<String> keys = listeners.keySet();
        Iterator<String> i = keys.iterator();
        while (i.hasNext()) {
            String key = i.next();
            CopyOnWriteArrayList<WeakReference<CommandListener>> commandListeners = listeners.get(key);
            // Removing while iterating is allowed here because a CopyOnWriteArrayList iterator
            // walks a snapshot and never throws on concurrent change.
            for (WeakReference<CommandListener> l : commandListeners) {
                CommandListener current = l.get();
                // Passing null removes only collected references, since a live listener can never
                // equal null.
                if (current == null || current == listener) {
                    commandListeners.remove(l);
                }
            }
            // A prefix with no listeners left is dropped so message dispatch never matches an
            // empty entry; it is removed through the iterator so the walk over the keys goes on.
            if (commandListeners.isEmpty()) {
                i.remove();
            }
        }
    }

    /**
     * CORE (C++) command to load an effect model
     */
    void loadEffect(String name) throws CommandException {
        String loadCommand = "loadfx:" + name;
        try {
            processor.sendCommand(loadCommand);
        } catch (RuntimeException e) {
            throw new CommandException("Loading effect " + name + " failed", e);
        }
    }

    /**
     * Stores a new CommanderListener that will be notified when a SAPA message matching the
     * provided string is received. For instance, if <code>testString</code> is provided, then
     * all messages that start with that string will trigger the specified callback.
     *
     * @param testString A string that each SAPA message to be notified of should start with
     * @param listener The listener that will be notified of the new message
     */
    public synchronized void addListener(String testString, CommandListener listener) {
        // Adding a second listener for the same prefix appends to the existing list, and the same
        // listener added twice is stored twice.
        if (!listeners.containsKey(testString)) {
            listeners.put(testString, new CopyOnWriteArrayList<>());
        }
        CopyOnWriteArrayList<WeakReference<CommandListener>> commandListeners = listeners.get(testString);
        commandListeners.add(new WeakReference<>(listener));
        // Every add also sweeps out collected references across all prefixes.
        removeListener(null);
    }

    /**
     * Adds a message to the MIDI queue of the effect, i.e. allowing the effect to process MIDI data
     * @param midiString The string representation of the MIDI data to add to the queue
     * @throws CommandException Adding midi messages failed
     */
    public void sendMidi(String midiString) throws CommandException {
        String midiCommand = "midi:" + midiString;
        try {
            processor.sendCommand(midiCommand);
        } catch (RuntimeException e) {
            throw new CommandException("Sending midi " + midiString + " failed", e);
        }
    }

    /**
     * Queries the SAPA processor for a given string
     * @param input The String to send to the SAPA processor
     * @return The ByteBuffer returned from the query, transformed into a String
     * @throws CommandException the query was rejected or returned no result
     */
    public String simpleQuery(String input) throws CommandException {
        ByteBuffer result;
        try {
            // The second argument is always 0 here.
            result = processor.queryData(input, 0);
        } catch (IllegalArgumentException e) {
            throw new CommandException("Null argument to FxCommander.simpleQuery is not allowed", e);
        }
        if (result == null) {
            throw new CommandException("Failed to receive result for simpleQuery " + input);
        }
        // Assuming that the ByteBuffer returned from the query is encoded with ASCII (8 bit)
        Charset charset = Charset.forName("ASCII");
        // Decoding moves the buffer position to its limit, so the same buffer cannot be decoded
        // again without rewinding it.
        return charset.decode(result).toString();
    }

    /**
     * Sends a command to the C++ side
     * @param str the string to send
     * @throws CommandException the sending of the string to the C++ side failed
     */
    public void sendCommand(String str) throws CommandException {
        try {
            processor.sendCommand(str);
        } catch (RuntimeException e) {
            throw new CommandException("Failed to send command " + str, e);
        }
    }

    /** Not used **/
    @Override
    public void onDataReceived(int i, ByteBuffer byteBuffer) {

    }

    /**
     * Called by SAPA when a message is received. If any listeners are interested in the message
     * (see {@link #addListener(String, CommandListener)}), they will be notified.
     */
    @Override
    public void onMessageReceived(int i, String message) {
        List<CopyOnWriteArrayList<WeakReference<CommandListener>>> subscribers = new ArrayList<>();
        // The key set is walked under the lock, so an add or remove waits until the walk ends.
        // Every prefix the message starts with is served, such as both "p" and "pong".
        synchronized (this) {
            for (String key : listeners.keySet()) {
                if (message.startsWith(key)) {
                    subscribers.add(listeners.get(key));
                }
            }
        }
        for (CopyOnWriteArrayList<WeakReference<CommandListener>> prefixListeners : subscribers) {
            for (WeakReference<CommandListener> l : prefixListeners) {
                CommandListener listener = l.get();
                if (listener != null) {
                    // Listeners are called outside the lock, so a callback may add or remove
                    // listeners without deadlocking.
                    listener.onMessage(message);
                }
            }
        }
    }

    /**
     * Exception thrown when an error occurs with a command to the CORE (C++) module
     */
    public class CommandException extends Exception {
        CommandException(String message) {
            super(message);
        }

        CommandException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Callback interface for commands intended for the Java side
     */
    interface CommandListener {
        void onMessage(String message);
    }
}
