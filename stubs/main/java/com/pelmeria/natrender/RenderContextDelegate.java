package com.pelmeria.natrender;

/**
 * Replacement for the NatRender library, which no registry serves: what a render context calls
 * on its own thread.
 */
public interface RenderContextDelegate {
    void onStart ();
    void onRender ();
    void onStop ();
}
