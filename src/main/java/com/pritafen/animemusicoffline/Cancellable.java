package com.pritafen.animemusicoffline;

/**
 * Lets one thread ask another to stop a piece of work, which checks isCancelled as it goes.
 */
public interface Cancellable {
    /**
     * This only asks; the work stops at its next check of isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
