/*
 * An Event created with the fixed string "fetchConfigFinished" and no data of its own.
 */
package com.ralledor.core;

public final class FetchConfigFinishedEvent extends Event {
    public FetchConfigFinishedEvent() {
        super("fetchConfigFinished");
    }
}
