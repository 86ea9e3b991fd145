/*
 * Serves frames from one picture file held in a static field, so install must run before any
 * request. Each frame is converted to NV21 and handed to ShadowRenderScriptData. Stopping joins
 * the frame thread and then drains pending notifications.
 */
package com.pelmeria.natcam.standin;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the device's cameras, which Robolectric lacks: install() adds camera "0" facing
 * back and "1" facing front, and on top of Robolectric's session shadow a repeating request writes
 * frames made from an image file (scaled, as NV21) into its target surfaces about 30 times a
 * second until stopped or closed, and a capture writes one.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {

    private static volatile Mat picture;
    private Thread repeating;

    public static void install (Context context, String imagePath) {
        OpenCVLoader.initDebug();
        picture = Imgcodecs.imread(imagePath);
        final ShadowCameraManager cameras = Shadow.extract(context.getSystemService(Context.CAMERA_SERVICE));
        for (int facing : new int[] { CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT }) {
            final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            final ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
            cameras.addCamera(facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1", characteristics);
        }
    }

    @Implementation(minSdk = VERSION_CODES.P)
    protected int setRepeatingRequest (CaptureRequest request, CaptureCallback callback, Handler handler) {
        stopFrames();
        repeating = new Thread(() -> {
            try {
                while (true) {
                    writeFrames(request);
                    Thread.sleep(33);
                }
            } catch (InterruptedException ex) {
                // Stopped
            }
        }, "CameraStandIn");
        repeating.setDaemon(true);
        repeating.start();
        return 1;
    }

    @Implementation(minSdk = VERSION_CODES.P)
    protected int capture (CaptureRequest request, CaptureCallback callback, Handler handler) {
        writeFrames(request);
        return 1;
    }

    @Implementation
    protected void stopRepeating () {
        stopFrames();
    }

    @Override
    @Implementation(minSdk = VERSION_CODES.P)
    protected void close () {
        stopFrames();
        super.close();
    }

    // Ends the repeating request, and waits until its frames have reached their listeners
    private void stopFrames () {
        if (repeating == null) return;
        repeating.interrupt();
        try {
            repeating.join();
            ShadowRenderScriptData.drainFrames();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        repeating = null;
    }

    private static void writeFrames (CaptureRequest request) {
        for (Surface surface : request.getTargets()) {
            final int[] size = ShadowRenderScriptData.surfaceSize(surface);
            final int width = size[0], height = size[1];
            final Mat rgb = new Mat();
            Imgproc.resize(picture, rgb, new org.opencv.core.Size(width, height));
            Imgproc.cvtColor(rgb, rgb, Imgproc.COLOR_BGR2RGB);
            final byte[] pixels = new byte[width * height * 3], nv21 = new byte[width * height * 3 / 2];
            rgb.get(0, 0, pixels);
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    final int at = (y * width + x) * 3, r = pixels[at] & 0xff, g = pixels[at + 1] & 0xff, b = pixels[at + 2] & 0xff;
                    nv21[y * width + x] = (byte) Math.round(16 + 0.257f * r + 0.504f * g + 0.098f * b);
                    if (y % 2 == 0 && x % 2 == 0) {
                        final int vu = width * height + (y / 2) * width + x;
                        nv21[vu] = (byte) Math.round(128 + 0.439f * r - 0.368f * g - 0.071f * b);
                        nv21[vu + 1] = (byte) Math.round(128 - 0.148f * r - 0.291f * g + 0.439f * b);
                    }
                }
            ShadowRenderScriptData.queueFrame(surface, nv21);
        }
    }
}
