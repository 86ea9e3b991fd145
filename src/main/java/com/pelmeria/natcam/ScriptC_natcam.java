package com.pelmeria.natcam;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The rotate and mirror kernel: each forEach reads the RGBA input, turns it clockwise by the named
 * angle, mirrors it left to right for _flip, and writes the result to the output.
 */
final class ScriptC_natcam {

    private Allocation input;
    private int width, height;

    public ScriptC_natcam (RenderScript rs) {}

    public void set_input (Allocation input) { this.input = input; }

    public void set_width (int width) { this.width = width; }

    public void set_height (int height) { this.height = height; }

    public void forEach_rotate_0_flip (Allocation out) { rotate(out, 0, true); }

    public void forEach_rotate_90 (Allocation out) { rotate(out, 1, false); }

    public void forEach_rotate_90_flip (Allocation out) { rotate(out, 1, true); }

    public void forEach_rotate_180 (Allocation out) { rotate(out, 2, false); }

    public void forEach_rotate_180_flip (Allocation out) { rotate(out, 2, true); }

    public void forEach_rotate_270 (Allocation out) { rotate(out, 3, false); }

    public void forEach_rotate_270_flip (Allocation out) { rotate(out, 3, true); }

    private void rotate (Allocation out, int turns, boolean flip) {
        // Like a kernel, it runs over the cells of the output
        final int outWidth = out.getType().getX(), outHeight = out.getType().getY();
        final byte[] source = new byte[width * height * 4], result = new byte[outWidth * outHeight * 4];
        input.copyTo(source);
        for (int y = 0; y < outHeight; y++)
            for (int x = 0; x < outWidth; x++) {
                // The output pixel (x, y) before the mirror, and where a clockwise turn takes it from
                final int ox = flip ? outWidth - 1 - x : x;
                final int sx, sy;
                switch (turns) {
                    case 1: sx = y; sy = height - 1 - ox; break;
                    case 2: sx = width - 1 - ox; sy = height - 1 - y; break;
                    case 3: sx = width - 1 - y; sy = ox; break;
                    default: sx = ox; sy = y; break;
                }
                System.arraycopy(source, (sy * width + sx) * 4, result, (y * outWidth + x) * 4, 4);
            }
        out.copyFrom(result);
    }
}
