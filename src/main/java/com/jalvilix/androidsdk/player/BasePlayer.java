package com.jalvilix.androidsdk.player;

/**
 * Open, close, reset and release of a player part. Close is done once; until a later open,
 * isClosed() is true. The hooks run before the state changes, so a closing part still counts as
 * open inside onClose.
 */
public abstract class BasePlayer {
    /**
     * Parts start open, so the first open() does not run onOpen.
     */
    private volatile boolean closed = false;

    public boolean isClosed() {
        return closed;
    }

    public synchronized void open() {
        if (!closed) return;
        onOpen();
        closed = false;
    }

    public synchronized void close() {
        if (closed) return;
        // If onClose throws, closed stays false and a later close() tries again.
        onClose();
        closed = true;
    }

    public void reset() {
        onReset();
    }

    public void release(boolean disableAnalytics) {
        // release always runs onRelease, even when the part was already closed, so a second
        // release repeats it.
        close();
        onRelease(disableAnalytics);
    }

    protected void onOpen() {
    }

    protected void onClose() {
    }

    protected abstract void onReset();

    protected void onRelease(boolean disableAnalytics) {
    }
}
