/*
 * Forwards run to the wrapped runnable without catching anything, so its exceptions reach the
 * caller.
 */
package com.mivorio.dev230101.app308461;

/**
 * A task to be posted for later: running it runs the wrapped runnable.
 */
class DelayedRunnable implements Runnable {
    private final Runnable runnable;

    DelayedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
