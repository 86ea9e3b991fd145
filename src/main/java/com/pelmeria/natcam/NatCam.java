/*
 * Moves camera preview frames into an OpenGL texture and hands textures, frame timings and
 * captured photos to a NatCamDelegate. A preview frame arrives in previewCallback, is converted to
 * RGBA into rgbaBuffer under frameFence, and a render is triggered. onRender then uploads
 * rgbaBuffer into previewTexture and reports the frame. stateFence guards activeCamera,
 * orientation and firstFrame, which the start and stop methods, onOrient and both callbacks share.
 * Photos take a separate path through photoCallback into short-lived native memory.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES20;
import android.os.Build;
import android.renderscript.Allocation;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natrender.GLBlitEncoder;
import com.pelmeria.natrender.GLRenderContext;
import com.pelmeria.natrender.RenderContextDelegate;
import com.pelmeria.natrender.RenderDispatch;
import com.pelmeria.natrender.RenderTrigger;
import com.pelmeria.natrender.Unmanaged;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NatCam implements RenderContextDelegate {

    private final NatCamDelegate delegate;
    private final RenderTrigger renderTrigger;
    private GLRenderContext previewRenderer;
    private ImageConverter converter;
    private DeviceCamera activeCamera;
    private Orientation orientation;
    private ByteBuffer rgbaBuffer;
    /**
     * Raised when a preview starts or the orientation changes. onRender consumes it to size the
     * texture again and call delegate.onStart.
     */
    private boolean firstFrame;
    private final Object frameFence = new Object(); // Protects rgbaBuffer
    private final Object stateFence = new Object(); // Protects activeCamera
    /**
     * Zero until onRender first obtains a texture; later first frames reuse that same texture.
     */
    private int previewTexture;

    /**
     * The render context is created inside the dispatched runnable, so previewRenderer stays null
     * until the dispatcher runs it. This object is registered as its delegate so that onRender is
     * called.
     */
    public NatCam (NatCamDelegate delegate, final RenderDispatch dispatcher) {
        this.delegate = delegate;
        converter = new ImageConverter();
        renderTrigger = new RenderTrigger();
        final NatCam self = this;
        dispatcher.dispatch(new Runnable() {
            public void run() {
                previewRenderer = new GLRenderContext(dispatcher.getContext(), 128, 128, renderTrigger);
                previewRenderer.start(self);
            }
        });
    }

    public boolean isRunning () {
        synchronized (stateFence) {
            return activeCamera != null;
        }
    }

    /**
     * Any running preview is stopped first. firstFrame is raised so the next render sizes the
     * texture for this camera and sends onStart.
     */
    public void startPreview (final DeviceCamera camera) {
        if(isRunning()) stopPreview();
        synchronized (stateFence) {
            activeCamera = camera;
            firstFrame = true;
        }
        camera.startPreview(previewCallback);
    }

    public void stopPreview () {
        activeCamera.stopPreview();
        synchronized (stateFence) {
            activeCamera = null;
        }
    }

    /**
     * Copies the latest RGBA frame into native memory at buffer. The target must hold
     * rgbaBuffer.capacity() bytes, which is width x height x 4 of the size reported in onStart.
     * Holding frameFence stops a conversion from rewriting the frame mid-copy.
     */
    public void captureFrame (long buffer) {
        // Lock
        synchronized (frameFence) {
            // Copy out
            Unmanaged.memcpy(buffer, Unmanaged.baseAddress(rgbaBuffer), rgbaBuffer.capacity());
        }
    }

    public void capturePhoto () {
        activeCamera.capturePhoto(photoCallback);
    }

    @Override
    public void onRender () {
        boolean firstFrame;
        int width, height;
        // Read state
        synchronized (stateFence) {
            // firstFrame is read and cleared in one locked step, so each raise of the flag is
            // acted on by a single render.
            firstFrame = this.firstFrame;
            this.firstFrame = false;
            if(activeCamera == null) return;
            // Get dimensions
            final boolean rotate = orientation.previewRotation(activeCamera.isFrontFacing()) % 2 == 1;
            final int[] dimens = activeCamera.previewResolution();
            width = dimens[rotate ? 1 : 0];
            height = dimens[rotate ? 0 : 1];
        }
        // Create texture and allocate its storage
        if(firstFrame) {
            if(previewTexture == 0 ) {
                previewTexture = GLBlitEncoder.getTexture();
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture);
            }
            // Passing null data allocates storage at the new size without uploading anything. This
            // way a resolution or orientation change gets a correctly sized texture before the
            // sub-image upload writes into it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        // Lock
        synchronized (frameFence) {
            // Update texture on GPU
            rgbaBuffer.clear();
            // The clear just above moves the position back to 0, because the upload reads from the
            // buffer's current position.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
        }
        // Flush
        GLES20.glFlush();
        // Deliver frame
        if(firstFrame) delegate.onStart(previewTexture, width, height);
        // glFlush above submits the upload before onStart and onFrame tell the delegate the
        // texture is ready. The timestamp comes from the monotonic System.nanoTime clock, not from
        // the camera.
        delegate.onFrame(previewTexture, System.nanoTime());
    }

    public int cameraCount () {
        final CameraManager manager = (CameraManager) UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Counts every camera id the CameraManager reports. An access failure is logged and
            // reported as zero cameras.
            return manager.getCameraIdList().length;
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot determine number of cameras on device", ex);
            return 0;
        }
    }

    /**
     * Stores the new orientation and raises firstFrame, so the next render can size the texture
     * again for a possible width and height swap.
     */
    private void onOrient (int rotation) {
        synchronized (stateFence) {
            orientation = Orientation.fromInt(rotation);
            firstFrame = true;
        }
    }

    /**
     * Returns false when the app's own package info cannot be read. Below API 23 the camera
     * permission is granted at install, so the answer is true. Apps targeting 23 or later use the
     * runtime check. Older-targeting apps on newer systems use PermissionChecker, which also
     * accounts for the app-op state.
     */
    public boolean hasPermissions () {
        // Get target SDK
        final int targetSDK;
        try {
            final PackageInfo packageInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            targetSDK = packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("Unity", "NatCam Error: Unable to check for camera permission", ex);
            return false;
        }
        // Check
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        else if (targetSDK >= Build.VERSION_CODES.M) return UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        else return PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED;
    }

    // Called when a preview frame is available
    private final Allocation.OnBufferAvailableListener previewCallback = new Allocation.OnBufferAvailableListener() {
        @Override
        public void onBufferAvailable (Allocation allocation) {
            // ioReceive latches the newest camera buffer into the allocation before it is read.
            allocation.ioReceive();
            final int rotation;
            final boolean mirror;
            // Get camera parameters
            synchronized (stateFence) {
                // Rotation and facing are read together under stateFence, so the conversion uses
                // one consistent camera and orientation.
                rotation = orientation.previewRotation(activeCamera.isFrontFacing());
                mirror = !activeCamera.isFrontFacing();
            }
            // Ensure buffer is valid
            synchronized (frameFence) {
                // Four bytes per RGBA pixel; rotation does not change the byte count, so 1280x720
                // needs 3,686,400 bytes either way. Replacing the buffer under frameFence stops
                // captureFrame and onRender from reading it while it is swapped.
                final int bufferSize = allocation.getType().getX() * allocation.getType().getY() * 4;
                if(rgbaBuffer == null || rgbaBuffer.capacity() != bufferSize)
                    rgbaBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
            }
            // Convert frame
            converter.convertToRGBA(allocation, rgbaBuffer, rotation, mirror, frameFence);
            // Trigger render
            renderTrigger.trigger();
        }
    };

    // Called when a photo is captured
    private final Allocation.OnBufferAvailableListener photoCallback = new Allocation.OnBufferAvailableListener() {
        @Override
        public void onBufferAvailable(Allocation allocation) {
            allocation.ioReceive();
            final int rotation;
            final boolean mirror;
            // Get camera parameters
            synchronized (stateFence) {
                rotation = orientation.photoRotation(activeCamera.isFrontFacing());
                mirror = !activeCamera.isFrontFacing();
            }
            // Convert frame
            final ByteBuffer buffer = ByteBuffer.allocateDirect(allocation.getType().getX() * allocation.getType().getY() * 4).order(ByteOrder.nativeOrder());
            // Each photo gets its own direct buffer, so no lock is passed. The bytes are then
            // copied into native memory, handed to onPhoto, and freed as soon as onPhoto returns,
            // so the delegate must finish with them or copy them within that call. Odd rotations
            // swap the delivered sides: a 4032x3024 capture at rotation 1 is reported as 3024 wide
            // and 4032 high.
            converter.convertToRGBA(allocation, buffer, rotation, mirror, null);
            // Copy into unmanaged memory
            final long rgba = Unmanaged.memcpy(Unmanaged.malloc(buffer.capacity()), Unmanaged.baseAddress(buffer), buffer.capacity());
            // Get dimensions
            final int w = rotation % 2 == 1 ? allocation.getType().getY() : allocation.getType().getX(), h = rotation % 2 == 1 ? allocation.getType().getX() : allocation.getType().getY();
            // Deliver
            delegate.onPhoto(rgba, buffer.capacity(), w, h);
            // Cleanup
            Unmanaged.free(rgba);
        }
    };

    // Unused RenderContext delegate methods
    public void onStart () {}
    public void onStop () {}
}
