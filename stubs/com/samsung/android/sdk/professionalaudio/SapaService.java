/*
 * Stand-in for the professional-audio host framework's service, which is not served by any
 * registry: it keeps the processors registered with the host, in-process.
 */
package com.samsung.android.sdk.professionalaudio;

import java.util.ArrayList;
import java.util.List;

public class SapaService {

    private final List<SapaProcessor> processors = new ArrayList<>();

    public void register(SapaProcessor processor) throws InstantiationException {
        if (processors.contains(processor)) {
            throw new InstantiationException("Processor already registered");
        }
        processors.add(processor);
    }

    public void unregister(SapaProcessor processor) {
        processors.remove(processor);
    }
}
