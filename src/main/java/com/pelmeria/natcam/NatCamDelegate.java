/*
 * Callbacks through which NatCam reports preview textures, frame timestamps and captured photos.
 */
package com.pelmeria.natcam;

public interface NatCamDelegate {
    void onStart (int preview, int width, int height);
    void onFrame (int preview, long timestamp);
    void onPhoto (long photo, long size, int width, int height);
}
