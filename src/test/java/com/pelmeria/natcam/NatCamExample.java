/*
 * Runs NatCam end to end under Robolectric against the picture named by the image property,
 * printing each delegate callback and saving a captured frame and a photo as image files. The
 * delegate's latches gate the steps: preview start, then ten frames, then a frame capture sized
 * from onStart's dimensions, then a photo, then stop. Permissions are printed before and after
 * CAMERA is granted, and the display rotation is passed through the private onOrient before the
 * preview starts.
 */
package com.pelmeria.natcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.pelmeria.natcam.standin.ShadowCameraSession;
import com.pelmeria.natrender.RenderDispatch;
import com.pelmeria.natrender.Unmanaged;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does the game's calls with the camera stand-in showing a picture: -Dimage=scene.png, and
 * optionally -Dcamera=0 (1 faces front), -Drotation=1 (the display's quarter turns), -Dframe=frame.png,
 * -Dphoto=photo.png.
 */
@RunWith(RobolectricTestRunner.class)
public class NatCamExample {

    /**
     * Ten frames are awaited so the preview is delivering steadily before the frame capture.
     */
    final CountDownLatch started = new CountDownLatch(1), frames = new CountDownLatch(10), photo = new CountDownLatch(1);
    int width, height;

    @Test
    public void run () throws Exception {
        // This must come first, because DeviceCamera's shared RenderScript is created from this
        // activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowCameraSession.install(UnityPlayer.currentActivity, System.getProperty("image"));
        final NatCam natCam = new NatCam(new NatCamDelegate() {
            public void onStart (int preview, int width, int height) {
                System.out.println("onStart(" + preview + ", " + width + ", " + height + ")");
                NatCamExample.this.width = width;
                NatCamExample.this.height = height;
                started.countDown();
            }

            public void onFrame (int preview, long timestamp) {
                System.out.println("onFrame(" + preview + ", " + timestamp + ")");
                frames.countDown();
            }

            public void onPhoto (long photo, long size, int width, int height) {
                System.out.println("onPhoto(" + size + " bytes, " + width + ", " + height + ")");
                write(photo, width, height, System.getProperty("photo", "photo.png"));
                NatCamExample.this.photo.countDown();
            }
        }, new RenderDispatch());
        System.out.println("cameraCount: " + natCam.cameraCount());
        System.out.println("hasPermissions: " + natCam.hasPermissions());
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.out.println("hasPermissions, once granted: " + natCam.hasPermissions());
        // onOrient is private, so it is called by reflection; the rotation defaults to 1.
        ReflectionHelpers.callInstanceMethod(natCam, "onOrient", ClassParameter.from(int.class, Integer.getInteger("rotation", 1)));

        natCam.startPreview(new DeviceCamera(Integer.getInteger("camera", 0)));
        // The await results are ignored, so a timeout lets run continue, with width and height
        // still zero if onStart never arrived.
        started.await(30, TimeUnit.SECONDS);
        frames.await(30, TimeUnit.SECONDS);
        // The buffer holds width * height RGBA pixels, using the dimensions onStart stored before
        // releasing the latch.
        final long frame = Unmanaged.malloc(width * height * 4);
        natCam.captureFrame(frame);
        write(frame, width, height, System.getProperty("frame", "frame.png"));
        Unmanaged.free(frame);
        natCam.capturePhoto();
        photo.await(30, TimeUnit.SECONDS);
        System.out.println("isRunning: " + natCam.isRunning());
        natCam.stopPreview();
        System.out.println("isRunning, once stopped: " + natCam.isRunning());
    }

    // Writes RGBA pixels at a native address as a picture
    static void write (long rgba, int width, int height, String path) {
        final ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        // Native memory is copied into a direct buffer first, so its bytes can be read into a Java
        // array.
        Unmanaged.memcpy(Unmanaged.baseAddress(pixels), rgba, pixels.capacity());
        final byte[] bytes = new byte[pixels.capacity()];
        pixels.get(bytes);
        final Mat image = new Mat(height, width, CvType.CV_8UC4);
        image.put(0, 0, bytes);
        // imwrite treats mats as BGR, so the RGBA pixels are converted to that order.
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2BGR);
        Imgcodecs.imwrite(path, image);
        System.out.println("Wrote " + path);
    }
}
