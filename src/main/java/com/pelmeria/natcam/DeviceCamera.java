/*
 * Wraps one camera2 device for preview and still capture, with both streams written into
 * RenderScript YUV_420_888 allocations whose buffer listeners receive the frames. The constructor
 * reads the camera's facing and picks two sizes: a preview size capped at 1920 by 1080, and the
 * largest photo size. startPreview creates both allocations, starts a handler thread, opens the
 * device and, once the capture session is configured, sets a repeating preview request.
 * capturePhoto and stopPreview rely on the device and session fields that only those asynchronous
 * callbacks fill, and stopPreview ends the handler thread that startPreview made.
 */
package com.pelmeria.natcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Log;
import android.util.Size;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

/**
 * A device camera, by its index in the camera service's list. Preview frames and photos arrive as
 * YUV_420_888 in IO-input allocations, whose listeners convert them.
 */
public final class DeviceCamera {

    /**
     * Created once, when the class loads, from UnityPlayer.currentActivity, so that activity must
     * be set before the class is first used; other code reuses it for its own allocations.
     */
    static final RenderScript rs = RenderScript.create(UnityPlayer.currentActivity);

    private final CameraManager manager;
    private final String cameraId;
    private final boolean frontFacing;
    /**
     * Each holds a width and height pair from largestSize, fixed at construction.
     */
    private final int[] previewSize, photoSize;
    /**
     * Runs the camera callbacks and capture results; each startPreview replaces it, and
     * stopPreview quits its looper.
     */
    private Handler cameraHandler;
    private Allocation previewAllocation, photoAllocation;
    /**
     * Set on the handler thread by the open and configure callbacks below, so both stay null until
     * those run and again after stopPreview.
     */
    private CameraDevice device;
    private CameraCaptureSession session;

    public DeviceCamera (int index) {
        manager = (CameraManager) UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // An index past the end of the camera list throws ArrayIndexOutOfBoundsException,
            // which the catch below does not cover.
            cameraId = manager.getCameraIdList()[index];
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            frontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            // Only YUV_420_888 output sizes are considered, matching the format of the allocations
            // the camera writes into.
            final Size[] sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
            // For example, from 3840x2160, 1920x1080 and 1280x720 this picks 1920x1080, while the
            // next line picks 3840x2160.
            previewSize = largestSize(sizes, 1920, 1080);
            photoSize = largestSize(sizes, Integer.MAX_VALUE, Integer.MAX_VALUE);
        } catch (CameraAccessException ex) {
            throw new IllegalStateException("NatCam Error: Cannot open camera " + index, ex);
        }
    }

    public boolean isFrontFacing () {
        return frontFacing;
    }

    public int[] previewResolution () {
        return previewSize;
    }

    public void startPreview (Allocation.OnBufferAvailableListener listener) {
        previewAllocation = inputAllocation(previewSize);
        // The listener is set before the camera opens, so no preview buffer arrives without one.
        previewAllocation.setOnBufferAvailableListener(listener);
        // The photo allocation gets its listener only in capturePhoto.
        photoAllocation = inputAllocation(photoSize);
        final HandlerThread cameraThread = new HandlerThread("DeviceCamera");
        cameraThread.start();
        final Handler handler = cameraHandler = new Handler(cameraThread.getLooper());
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened (CameraDevice camera) {
                    device = camera;
                    try {
                        // Both surfaces must be in the session for capturePhoto to target the
                        // photo allocation later; the session callbacks run on the same handler.
                        camera.createCaptureSession(Arrays.asList(previewAllocation.getSurface(), photoAllocation.getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured (CameraCaptureSession captureSession) {
                                session = captureSession;
                                try {
                                    final CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    // Only the preview surface is targeted, so the photo
                                    // allocation receives buffers only from still capture
                                    // requests.
                                    request.addTarget(previewAllocation.getSurface());
                                    captureSession.setRepeatingRequest(request.build(), null, handler);
                                } catch (CameraAccessException ex) {
                                    Log.e("Unity", "NatCam Error: Cannot start preview", ex);
                                }
                            }

                            @Override
                            public void onConfigureFailed (CameraCaptureSession captureSession) {
                                Log.e("Unity", "NatCam Error: Cannot configure camera session");
                            }
                        }, handler);
                    } catch (CameraAccessException ex) {
                        Log.e("Unity", "NatCam Error: Cannot create camera session", ex);
                    }
                }

                @Override
                public void onDisconnected (CameraDevice camera) {
                    camera.close();
                }

                @Override
                public void onError (CameraDevice camera, int error) {
                    Log.e("Unity", "NatCam Error: Camera error " + error);
                    camera.close();
                }
            }, handler);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot open camera", ex);
        }
    }

    public void capturePhoto (Allocation.OnBufferAvailableListener listener) {
        // Each call replaces the listener, so the latest caller's listener gets the next photo
        // buffer. onConfigured must already have run, because device and session are null before
        // it.
        photoAllocation.setOnBufferAvailableListener(listener);
        try {
            final CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(photoAllocation.getSurface());
            session.capture(request.build(), null, cameraHandler);
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot capture photo", ex);
        }
    }

    public void stopPreview () {
        try {
            if (session != null) {
                session.stopRepeating();
                session.close();
            }
        } catch (CameraAccessException ex) {
            Log.e("Unity", "NatCam Error: Cannot stop preview", ex);
        }
        // The device is closed after its session, and both fields are cleared so a later
        // stopPreview skips them.
        if (device != null) device.close();
        session = null;
        device = null;
        // quitSafely lets messages already due finish before the thread ends. cameraHandler is set
        // only by startPreview, so startPreview must have been called first.
        cameraHandler.getLooper().quitSafely();
    }

    private static Allocation inputAllocation (int[] size) {
        // USAGE_IO_INPUT gives the allocation a Surface the camera can fill, and USAGE_SCRIPT lets
        // kernels read it.
        final Type type = new Type.Builder(rs, Element.YUV(rs)).setX(size[0]).setY(size[1]).setYuvFormat(ImageFormat.YUV_420_888).create();
        return Allocation.createTyped(rs, type, Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
    }

    // The largest size of the most pixels that fits within maxWidth by maxHeight
    private static int[] largestSize (Size[] sizes, int maxWidth, int maxHeight) {
        // Pixel counts are multiplied as longs so large sizes cannot overflow int, and the strict
        // > keeps the first of equal counts; if no size fits, largest stays null and the return
        // throws NullPointerException.
        Size largest = null;
        for (Size size : sizes)
            if (size.getWidth() <= maxWidth && size.getHeight() <= maxHeight && (largest == null || (long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()))
                largest = size;
        return new int[] { largest.getWidth(), largest.getHeight() };
    }
}
