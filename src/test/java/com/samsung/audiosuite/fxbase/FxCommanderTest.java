/*
 * Robolectric tests that drive an FxCommander built on a SapaProcessor, plus a round trip through
 * PresetCodec. Messages the listener receives are collected in received, so each assertion counts
 * what reached it. The processor is killed part way through the second test to make the later
 * commands fail.
 */
package com.samsung.audiosuite.fxbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.audiosuite.fxbase.presets.PresetCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The commander's message dispatch and command errors, and the preset codec.
 */
@RunWith(RobolectricTestRunner.class)
public class FxCommanderTest {

    private final SapaProcessor processor = new SapaProcessor(RuntimeEnvironment.getApplication(), null,
            new SapaProcessor.StatusListener() {
                @Override
                public void onKilled() {
                }
            });
    private final FxCommander commander = new FxCommander(processor);
    private final List<String> received = new ArrayList<>();
    private final FxCommander.CommandListener listener = new FxCommander.CommandListener() {
        @Override
        public void onMessage(String message) {
            received.add(message);
        }
    };

    @Test
    public void messagesReachTheListenersOfTheirPrefix() {
        commander.addListener("po", listener);
        // Prefix matching: "pong" starts with "po" and is delivered, while "shutdown" does not and
        // is dropped.
        commander.onMessageReceived(0, "pong");
        commander.onMessageReceived(0, "shutdown");
        assertEquals(1, received.size());
        assertEquals("pong", received.get(0));

        commander.removeListener(listener);
        commander.onMessageReceived(0, "pong");
        assertEquals(1, received.size());

        // one listener under several prefixes is removed from all of them
        commander.addListener("ping", listener);
        commander.addListener("pong", listener);
        commander.addListener("shutdown", listener);
        commander.removeListener(listener);
        commander.onMessageReceived(0, "pong");
        commander.onMessageReceived(0, "shutdown");
        // Still 1: neither "pong" nor "shutdown" reached the listener after the single
        // removeListener.
        assertEquals(1, received.size());
    }

    @Test
    public void failedCommandsAndQueriesThrowCommandExceptions() {
        try {
            commander.simpleQuery("get_max_polyphony");
            fail();
        } catch (FxCommander.CommandException expected) {
            // The message names the failed command, so the exception alone shows which call broke.
            assertTrue(expected.getMessage().contains("get_max_polyphony"));
        }
        try {
            commander.simpleQuery(null);
            fail();
        } catch (FxCommander.CommandException expected) {
            // A null command is reported as a CommandException wrapping an
            // IllegalArgumentException rather than thrown directly.
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
        // After the kill, loading an effect and sending MIDI must fail with these exact messages.
        processor.kill();
        try {
            commander.loadEffect("synth");
            fail();
        } catch (FxCommander.CommandException expected) {
            assertEquals("Loading effect synth failed", expected.getMessage());
        }
        try {
            commander.sendMidi("90 3C 7F");
            fail();
        } catch (FxCommander.CommandException expected) {
            assertEquals("Sending midi 90 3C 7F failed", expected.getMessage());
        }
    }

    @Test
    public void presetsRoundTripThroughTheCodec() {
        final Map<String, String> params = new HashMap<>();
        params.put("synth_PAD1_ENV1_ENV1_gain", "-6.5");
        // Both the key and the value contain '=' and '&', which must be escaped to survive
        // splitting.
        params.put("name with=&", "a&b=c");
        // Map.equals compares entries only, so the HashMap equals the TreeMap that decode returns.
        assertEquals(params, PresetCodec.decode(PresetCodec.encode(params)));
        // A leading entry without '=' is skipped, and the rest decodes unchanged.
        assertEquals(params, PresetCodec.decode("broken&" + PresetCodec.encode(params)));
    }
}
