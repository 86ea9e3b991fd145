package com.pelmeria.natcam.standin;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.view.Surface;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's RenderScript runtime, which does not run under Robolectric: on top of
 * Robolectric's shadow, each allocation holds its bytes, the YUV-to-RGB intrinsic converts NV21
 * to RGBA (BT.601), and an IO-input allocation's surface takes frames, which ioReceive latches,
 * with its listener called on one notification thread, as the runtime's own.
 */
@Implements(RenderScript.class)
public class ShadowRenderScriptData extends ShadowRenderScript {

    private static final AtomicLong ids = new AtomicLong(100);
    private static final Map<Long, int[]> shapes = new ConcurrentHashMap<>(); // {width, height, yuv} by type and by allocation
    private static final Map<Long, byte[]> contents = new ConcurrentHashMap<>();
    private static final Map<Long, byte[]> received = new ConcurrentHashMap<>();
    private static final Map<Long, Long> scriptInputs = new ConcurrentHashMap<>();
    private static final Map<Surface, Long> surfaces = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final ExecutorService notifications = Executors.newSingleThreadExecutor(task -> {
        final Thread thread = new Thread(task, "RSMessageThread");
        thread.setDaemon(true);
        return thread;
    });

    /** Width and height of the allocation behind an IO-input surface. */
    public static int[] surfaceSize (Surface surface) {
        return shapes.get(surfaces.get(surface));
    }

    /** The camera's part: an NV21 frame reaches the allocation behind the surface. */
    public static void queueFrame (Surface surface, byte[] nv21) {
        final long id = surfaces.get(surface);
        // A frame that comes before the last one was taken replaces it, with one notification
        if (received.put(id, nv21) == null)
            notifications.execute(() -> {
                ReflectionHelpers.callStaticMethod(Allocation.class, "sendBufferNotification", ClassParameter.from(long.class, id));
            });
    }

    /** Waits until every frame queued so far has been handed to its listener. */
    public static void drainFrames () throws Exception {
        notifications.submit(() -> {}).get();
    }

    @Implementation
    protected long rsnTypeCreate (long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
        final long id = ids.incrementAndGet();
        shapes.put(id, new int[] { x, y, yuv });
        return id;
    }

    @Implementation
    protected long rsnAllocationCreateTyped (long con, long type, int mip, int usage, long pointer) {
        final long id = ids.incrementAndGet();
        shapes.put(id, shapes.get(type));
        return id;
    }

    @Implementation
    protected long rsnScriptIntrinsicCreate (long con, int id, long eid) {
        return ids.incrementAndGet();
    }

    @Implementation
    protected void rsnAllocationData1D (long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        contents.put(id, ((byte[]) d).clone());
    }

    @Implementation
    protected void rsnAllocationData2D (long con, long id, int xoff, int yoff, int mip, int face, int w, int h, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        contents.put(id, ((byte[]) d).clone());
    }

    @Implementation
    protected void rsnAllocationRead (long con, long id, Object d, int dt, int mSize, boolean usePadding) {
        final byte[] bytes = contents.get(id);
        if (bytes != null) System.arraycopy(bytes, 0, d, 0, Math.min(bytes.length, ((byte[]) d).length));
    }

    @Implementation
    protected Surface rsnAllocationGetSurface (long con, long alloc) {
        final Surface surface = new Surface();
        surfaces.put(surface, alloc);
        return surface;
    }

    @Implementation
    protected long rsnAllocationIoReceive (long con, long alloc) {
        final byte[] frame = received.remove(alloc);
        if (frame != null) contents.put(alloc, frame);
        return System.nanoTime();
    }

    @Implementation
    protected void rsnScriptSetVarObj (long con, long id, int slot, long val) {
        scriptInputs.put(id, val);
    }

    // The YUV-to-RGB intrinsic, the only script run through the runtime here
    @Implementation
    protected void rsnScriptForEach (long con, long id, int slot, long[] ains, long aout, byte[] params, int[] limits) {
        final long input = scriptInputs.get(id);
        final int width = shapes.get(input)[0], height = shapes.get(input)[1];
        final byte[] yuv = contents.getOrDefault(input, new byte[width * height * 3 / 2]), rgba = new byte[width * height * 4];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                final int vu = width * height + (y / 2) * width + (x & ~1);
                final float c = 1.164f * ((yuv[y * width + x] & 0xff) - 16), v = (yuv[vu] & 0xff) - 128, u = (yuv[vu + 1] & 0xff) - 128;
                final int at = (y * width + x) * 4;
                rgba[at] = clamp(c + 1.596f * v);
                rgba[at + 1] = clamp(c - 0.813f * v - 0.391f * u);
                rgba[at + 2] = clamp(c + 2.018f * u);
                rgba[at + 3] = (byte) 255;
            }
        contents.put(aout, rgba);
    }

    private static byte clamp (float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
