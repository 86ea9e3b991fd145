package com.pelmeria.natrender;

/**
 * Replacement for the NatRender library, which no registry serves: wakes the render context that
 * waits on it. Triggers that come while it renders merge into one.
 */
public class RenderTrigger {

    private boolean triggered;

    public synchronized void trigger () {
        triggered = true;
        notifyAll();
    }

    synchronized void await () throws InterruptedException {
        while (!triggered) wait();
        triggered = false;
    }
}
