/*
 * Converts a YUV camera Allocation into RGBA pixels, can turn them by quarter turns and mirror
 * them with script kernels, and copies the result into a caller's ByteBuffer. Three staging
 * buffers are kept between calls: the RGBA allocation, the rotated allocation and a byte array.
 * Each is rebuilt only when the frame's size or rotation changes its shape. When a fence object is
 * passed, only the final write into the caller's buffer is done while holding that lock.
 */
package com.pelmeria.natcam;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

import static com.pelmeria.natcam.DeviceCamera.rs;

final class ImageConverter {

    private final ScriptIntrinsicYuvToRGB yuvConverter;
    private final ScriptC_natcam frameRotator;
    private Allocation rgbaAllocation;
    private Allocation outputAllocation;
    private byte[] outputBuffer;

    public ImageConverter () {
        yuvConverter = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        frameRotator = new ScriptC_natcam(rs);
    }

    public void convertToRGBA (Allocation yuvFrame, ByteBuffer output, int rotation, boolean mirror, @Nullable Object fence) {
        // Setup allocations
        final int w = yuvFrame.getType().getX(), h = yuvFrame.getType().getY();
        final Type rgbaFrameType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h).setMipmaps(false).create();
        // Odd rotations (1 and 3) swap the axes. A 640x480 frame at rotation 1 gets a 480x640
        // output type, while rotation 0 or 2 keeps 640x480.
        final Type rotatedRGBAFrameType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(rotation % 2 == 1 ? h : w).setY(rotation % 2 == 1 ? w : h).setMipmaps(false).create();
        // Each allocation is rebuilt when its shape changes: rgbaAllocation with the input size,
        // outputAllocation with the input size or the rotation.
        if(rgbaAllocation == null || rgbaAllocation.getType().getX() != rgbaFrameType.getX() || rgbaAllocation.getType().getY() != rgbaFrameType.getY())
            rgbaAllocation = Allocation.createTyped(rs, rgbaFrameType, Allocation.USAGE_SCRIPT);
        if(outputAllocation == null || outputAllocation.getType().getX() != rotatedRGBAFrameType.getX() || outputAllocation.getType().getY() != rotatedRGBAFrameType.getY())
            outputAllocation = Allocation.createTyped(rs, rotatedRGBAFrameType, Allocation.USAGE_SCRIPT);
        // Convert YUV to RGBA
        yuvConverter.setInput(yuvFrame);
        yuvConverter.forEach(rgbaAllocation);
        // Rotate and mirror
        final Allocation resultAllocation;
        // The rotate pass runs only when it changes something; otherwise the converted frame is
        // copied out directly. This is why case 0 below is reached only with mirror set and runs
        // just the flip kernel.
        if(rotation != 0 || mirror) {
            frameRotator.set_input(rgbaAllocation);
            frameRotator.set_width(w);
            frameRotator.set_height(h);
            switch (rotation) {
                case 0:
                    frameRotator.forEach_rotate_0_flip(outputAllocation);
                    break;
                case 1:
                    if(!mirror) frameRotator.forEach_rotate_90(outputAllocation);
                    else        frameRotator.forEach_rotate_90_flip(outputAllocation);
                    break;
                case 2:
                    if(!mirror) frameRotator.forEach_rotate_180(outputAllocation);
                    else        frameRotator.forEach_rotate_180_flip(outputAllocation);
                    break;
                case 3:
                    if(!mirror) frameRotator.forEach_rotate_270(outputAllocation);
                    else        frameRotator.forEach_rotate_270_flip(outputAllocation);
                    break;
            }
            resultAllocation = outputAllocation;
        } else {
            resultAllocation = rgbaAllocation;
        }
        // Copy out result
        if(outputBuffer == null || outputBuffer.length != resultAllocation.getBytesSize())
            outputBuffer = new byte[resultAllocation.getBytesSize()];
        // Copying out of the allocation happens before the lock is taken, so the lock covers only
        // the ByteBuffer write.
        resultAllocation.copyTo(outputBuffer);
        // clear moves the position back to 0 so put writes from the start. The output buffer needs
        // room for outputBuffer.length bytes, or put throws BufferOverflowException. Readers that
        // lock the same fence see either the previous frame or the whole new one.
        if(fence != null) {
            synchronized (fence) {
                output.clear();
                output.put(outputBuffer);
            }
        } else {
            output.clear();
            output.put(outputBuffer);
        }
    }
}
