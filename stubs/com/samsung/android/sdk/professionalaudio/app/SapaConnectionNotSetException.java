/*
 * Stand-in for the professional-audio host framework's exception, which is not served by any
 * registry: thrown when an app talks to the host without being connected to it.
 */
package com.samsung.android.sdk.professionalaudio.app;

public class SapaConnectionNotSetException extends Exception {

    public SapaConnectionNotSetException(String message) {
        super(message);
    }
}
