/*
 * Checks NatCam, DeviceCamera, Orientation, ScriptC_natcam and ImageConverter under Robolectric,
 * using a 160 by 90 picture split into four coloured quadrants. setUp draws and saves that
 * picture, installs it as what the camera session shows, and builds a fresh NatCam with a
 * recording delegate. The camera tests start preview, wait on the delegate's latches and sample
 * pixels near the corners to see where each quadrant landed after rotation and mirroring. The
 * other tests check the camera count, the permission grant, the rotation table and the kernel's
 * pixel order without a running preview.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Type;

import com.pelmeria.natcam.standin.ShadowCameraSession;
import com.pelmeria.natrender.RenderDispatch;
import com.pelmeria.natrender.Unmanaged;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NatCamTest {

    // Quadrants of the camera's picture, as RGB: top left, top right, bottom left, bottom right
    static final int[][] QUADRANTS = { { 255, 0, 0 }, { 0, 255, 0 }, { 0, 0, 255 }, { 255, 255, 255 } };

    static class Delegate implements NatCamDelegate {
        /**
         * Three frames are enough to show frames keep arriving after the single onStart.
         */
        final CountDownLatch started = new CountDownLatch(1), frames = new CountDownLatch(3), photo = new CountDownLatch(1);
        int startCount, startWidth, startHeight, photoWidth, photoHeight;
        ByteBuffer photoPixels;

        public void onStart (int preview, int width, int height) {
            startCount++;
            startWidth = width;
            startHeight = height;
            started.countDown();
        }

        public void onFrame (int preview, long timestamp) {
            frames.countDown();
        }

        public void onPhoto (long photo, long size, int width, int height) {
            // The photo pixels are copied inside the callback, so the test reads them later from
            // its own buffer.
            photoPixels = ByteBuffer.allocateDirect((int) size);
            Unmanaged.memcpy(Unmanaged.baseAddress(photoPixels), photo, size);
            photoWidth = width;
            photoHeight = height;
            this.photo.countDown();
        }
    }

    Delegate delegate = new Delegate();
    NatCam natCam;

    @Before
    public void setUp () throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loads OpenCV's native code, which drawing and writing the picture need.
        OpenCVLoader.initDebug();
        final Mat picture = new Mat(90, 160, CvType.CV_8UC3);
        // Quadrant q starts at x = (q % 2) * 80 and y = (q / 2) * 45; for example, q = 1 fills
        // (80, 0) to (159, 44), the top right of the 160 by 90 picture.
        for (int q = 0; q < 4; q++)
            Imgproc.rectangle(picture, new Point(q % 2 * 80, q / 2 * 45), new Point(q % 2 * 80 + 79, q / 2 * 45 + 44),
                    new Scalar(QUADRANTS[q][2], QUADRANTS[q][1], QUADRANTS[q][0]), -1);
        final File file = File.createTempFile("scene", ".png");
        Imgcodecs.imwrite(file.getPath(), picture);
        ShadowCameraSession.install(UnityPlayer.currentActivity, file.getPath());
        natCam = new NatCam(delegate, new RenderDispatch());
    }

    void orient (int rotation) {
        ReflectionHelpers.callInstanceMethod(natCam, "onOrient", ClassParameter.from(int.class, rotation));
    }

    // The RGB colour at a pixel of an RGBA frame
    static int[] pixel (ByteBuffer rgba, int width, int x, int y) {
        final int at = (y * width + x) * 4;
        // & 0xff turns the signed bytes into values from 0 to 255.
        return new int[] { rgba.get(at) & 0xff, rgba.get(at + 1) & 0xff, rgba.get(at + 2) & 0xff };
    }

    static void assertColor (int[] expected, int[] actual) {
        for (int c = 0; c < 3; c++)
            assertEquals(expected[c], actual[c], 12);
    }

    @Test
    public void previewStartsOnceThenDeliversFrames () throws Exception {
        orient(1);
        natCam.startPreview(new DeviceCamera(0));
        assertTrue(natCam.isRunning());
        assertTrue(delegate.frames.await(20, TimeUnit.SECONDS));
        natCam.stopPreview();
        assertFalse(natCam.isRunning());
        assertEquals(1, delegate.startCount);
        // At rotation 1 the preview rotation is (5 - 1) % 4 = 0, so the dimensions stay 1280 by
        // 720, unswapped.
        assertEquals(1280, delegate.startWidth);
        assertEquals(720, delegate.startHeight);
    }

    @Test
    public void captureFrameCopiesTheUprightFrame () throws Exception {
        orient(0);
        natCam.startPreview(new DeviceCamera(0));
        assertTrue(delegate.frames.await(20, TimeUnit.SECONDS));
        // At rotation 0 the preview takes one quarter turn, so the buffer is 720 wide and 1280
        // high.
        final ByteBuffer frame = ByteBuffer.allocateDirect(720 * 1280 * 4);
        natCam.captureFrame(Unmanaged.baseAddress(frame));
        natCam.stopPreview();
        // A quarter turn clockwise, then mirrored: the picture's top right lands at the bottom left
        assertColor(QUADRANTS[0], pixel(frame, 720, 10, 10));
        assertColor(QUADRANTS[1], pixel(frame, 720, 10, 1270));
        assertColor(QUADRANTS[2], pixel(frame, 720, 710, 10));
    }

    @Test
    public void capturePhotoDeliversTheTurnedPhoto () throws Exception {
        orient(0);
        natCam.startPreview(new DeviceCamera(1));
        assertTrue(delegate.started.await(20, TimeUnit.SECONDS));
        natCam.capturePhoto();
        assertTrue(delegate.photo.await(20, TimeUnit.SECONDS));
        natCam.stopPreview();
        // Front camera at display rotation 0: three quarter turns clockwise, not mirrored
        assertEquals(720, delegate.photoWidth);
        assertEquals(1280, delegate.photoHeight);
        // Three clockwise quarter turns equal one counter-clockwise turn, which moves the
        // picture's top right to the top left and its bottom left to the bottom right of a 720 by
        // 1280 photo.
        assertColor(QUADRANTS[1], pixel(delegate.photoPixels, 720, 10, 10));
        assertColor(QUADRANTS[2], pixel(delegate.photoPixels, 720, 710, 1270));
    }

    @Test
    public void cameraCountListsTheDevicesCameras () {
        // Indexes 0 and 1 are the back and front cameras the other tests open.
        assertEquals(2, natCam.cameraCount());
    }

    @Test
    public void hasPermissionsFollowsTheCameraGrant () {
        assertFalse(natCam.hasPermissions());
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(natCam.hasPermissions());
    }

    @Test
    public void orientationTurnsFramesUpright () {
        // The columns are preview back, preview front, photo back and photo front; for example, r
        // = 2 gives (5 - 2) % 4 = 3 for the first three and (3 + 2) % 4 = 1 for front photos.
        final int[][] expected = { { 1, 1, 1, 3 }, { 0, 0, 0, 0 }, { 3, 3, 3, 1 }, { 2, 2, 2, 2 } };
        for (int r = 0; r < 4; r++) {
            final Orientation orientation = Orientation.fromInt(r);
            assertArrayEquals(expected[r], new int[] { orientation.previewRotation(false), orientation.previewRotation(true),
                    orientation.photoRotation(false), orientation.photoRotation(true) });
        }
    }

    // A 3x2 frame of pixels 1 to 6, turned and mirrored by the kernel
    @Test
    public void kernelTurnsAndMirrors () {
        // For rotate_90, the rows 1 2 3 / 4 5 6 become 4 1 / 5 2 / 6 3, which read row by row as
        // 415263.
        final String[] expected = { "321654", "415263", "142536", "654321", "456123", "362514", "635241" };
        final String[] kernels = { "rotate_0_flip", "rotate_90", "rotate_90_flip", "rotate_180", "rotate_180_flip", "rotate_270", "rotate_270_flip" };
        final ScriptC_natcam kernel = new ScriptC_natcam(DeviceCamera.rs);
        kernel.set_input(rgba(3, 2, new byte[] { 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 6, 0, 0, 0 }));
        kernel.set_width(3);
        kernel.set_height(2);
        for (int k = 0; k < kernels.length; k++) {
            // With no turn or a half turn the output stays 3 by 2; a quarter turn either way swaps
            // it to 2 by 3.
            final Allocation target = (k == 0 || k == 3 || k == 4) ? rgba(3, 2, null) : rgba(2, 3, null);
            ReflectionHelpers.callInstanceMethod(kernel, "forEach_" + kernels[k], ClassParameter.from(Allocation.class, target));
            final byte[] result = new byte[24];
            target.copyTo(result);
            final StringBuilder order = new StringBuilder();
            // Only the first byte of each pixel carries the number, so only that byte is read.
            for (int p = 0; p < 6; p++) order.append(result[p * 4]);
            assertEquals(kernels[k], expected[k], order.toString());
        }
    }

    @Test
    public void orientationChangeReshapesTheOutput () {
        final Allocation yuv = Allocation.createTyped(DeviceCamera.rs, new Type.Builder(DeviceCamera.rs, Element.YUV(DeviceCamera.rs))
                .setX(4).setY(2).setYuvFormat(android.graphics.ImageFormat.YUV_420_888).create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        final ImageConverter converter = new ImageConverter();
        final ByteBuffer output = ByteBuffer.allocateDirect(4 * 2 * 4);
        // The same 4 by 2 YUV allocation is converted twice, with 1 and then 0 as the third
        // argument, and the buffer position is then expected to be 32, the byte size of one 4 by 2
        // RGBA frame.
        converter.convertToRGBA(yuv, output, 1, true, null);
        converter.convertToRGBA(yuv, output, 0, true, null);
        assertEquals(32, output.position());
    }

    static Allocation rgba (int width, int height, byte[] pixels) {
        final Allocation allocation = Allocation.createTyped(DeviceCamera.rs, new Type.Builder(DeviceCamera.rs, Element.RGBA_8888(DeviceCamera.rs))
                .setX(width).setY(height).create(), Allocation.USAGE_SCRIPT);
        // A null array leaves the allocation unfilled; the kernel test uses these as outputs.
        if (pixels != null) allocation.copyFrom(pixels);
        return allocation;
    }
}
