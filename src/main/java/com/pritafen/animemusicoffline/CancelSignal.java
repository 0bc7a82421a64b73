/*
 * A Cancellable kept in a volatile flag, so another thread's cancel shows at the next check.
 */
package com.pritafen.animemusicoffline;

public class CancelSignal implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
