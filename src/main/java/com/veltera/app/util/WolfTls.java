package com.veltera.app.util;

/**
 * Static entry point to the native TLS library. Every session is identified by the long handle
 * that connect returns.
 */
public final class WolfTls {
    private static final boolean AVAILABLE;

    static {
        // Any load failure, including UnsatisfiedLinkError, is caught so the class still
        // initialises. isAvailable() then reports false, and the native methods would throw if
        // called.
        boolean loaded = false;
        try {
            System.loadLibrary("wolfssl");
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
        }
        AVAILABLE = loaded;
    }

    private WolfTls() {}

    public static boolean isAvailable() { return AVAILABLE; }

    // Opens a TLS session; returns its handle, or 0 on failure.
    public static native long connect(String host, int port, int timeoutMs);
    // Returns bytes read, 0 at end of stream, negative on error.
    public static native int read(long handle, byte[] buf, int off, int len);
    // Returns bytes written; 0 or negative on error.
    public static native int write(long handle, byte[] buf, int off, int len);
    // Closes the session.
    public static native void close(long handle);
}
