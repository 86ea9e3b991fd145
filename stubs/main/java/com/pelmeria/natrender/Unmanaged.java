/*
 * Works through sun.misc.Unsafe, fetched by reflection; baseAddress reads Buffer's private address
 * field directly.
 */
package com.pelmeria.natrender;

import java.lang.reflect.Field;
import java.nio.Buffer;

import sun.misc.Unsafe;

/**
 * Replacement for the NatRender library, which no registry serves: native memory.
 */
public class Unmanaged {

    private static final Unsafe unsafe;
    private static final long addressOffset;

    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
            addressOffset = unsafe.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static long malloc (long size) {
        return unsafe.allocateMemory(size);
    }

    public static void free (long address) {
        unsafe.freeMemory(address);
    }

    public static long memcpy (long dst, long src, long size) {
        unsafe.copyMemory(src, dst, size);
        return dst;
    }

    /**
     * The native address of a direct buffer's first byte.
     */
    public static long baseAddress (Buffer buffer) {
        return unsafe.getLong(buffer, addressOffset);
    }
}
