/*
 * Stand-in for the professional-audio host framework's processor, which is not served by any
 * registry. It plays the native engine's side of the text protocol in-process: it keeps every
 * command it was sent, answers "ping" with the message "pong", answers queries from values a run
 * sets, and lets a run send it a message or kill it.
 */
package com.samsung.android.sdk.professionalaudio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapaProcessor {

    public interface MessageListener {
        void onDataReceived(int id, ByteBuffer data);

        void onMessageReceived(int id, String message);
    }

    public interface StatusListener {
        void onKilled();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StatusListener statusListener;
    private MessageListener messageListener;
    private final List<String> commands = new ArrayList<>();
    private final Map<String, String> answers = new HashMap<>();
    private boolean active;
    private boolean killed;
    private boolean responding = true;

    public SapaProcessor(Context context, Object plugin, StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public void sendCommand(String command) {
        if (killed) {
            throw new IllegalStateException("Processor was killed");
        }
        commands.add(command);
        if (command.equals("ping") && responding) {
            sendMessage("pong");
        }
    }

    public ByteBuffer queryData(String query, int flags) {
        if (query == null) {
            throw new IllegalArgumentException("Null query");
        }
        final String answer = answers.get(query);
        return answer == null ? null : ByteBuffer.wrap(answer.getBytes(StandardCharsets.US_ASCII));
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /** Host side: whether the processor is running. */
    public boolean isActive() {
        return active;
    }

    /** Host side: every command sent to the engine, oldest first. */
    public List<String> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    /** Host side: the engine's answer to a query. */
    public void setAnswer(String query, String answer) {
        answers.put(query, answer);
    }

    /** Host side: a hung engine stops answering pings. */
    public void setResponding(boolean responding) {
        this.responding = responding;
    }

    /** Host side: the engine sends a message; it arrives on the main looper. */
    public void sendMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (messageListener != null) {
                    messageListener.onMessageReceived(0, message);
                }
            }
        });
    }

    /** Host side: the engine dies; later commands fail. */
    public void kill() {
        killed = true;
        active = false;
        statusListener.onKilled();
    }
}
