/*
 * Ties a native handle's lifetime to a Java object. Subclasses pass the handle from a New call to
 * the constructor, read it through h(), and release it in free, which close calls at most once,
 * with finalize as a fallback.
 */
package dev.slab;

/** Owns one native slab handle; {@link #close} is idempotent. */
abstract class NativeObject implements AutoCloseable {
    private long handle;

    NativeObject(long handle) {
        if (handle == 0L) {
            throw new OutOfMemoryError(getClass().getSimpleName() + ": allocation failed");
        }
        this.handle = handle;
    }

    final long h() {
        long current = handle;
        if (current == 0L) {
            throw new IllegalStateException(getClass().getSimpleName() + " is closed");
        }
        return current;
    }

    abstract void free(long handle);

    @Override
    public synchronized void close() {
        long current = handle;
        // Zeroing the handle before freeing it, under the lock, makes a second close or a later
        // finalize see 0 and skip free.
        handle = 0L;
        if (current != 0L) {
            free(current);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}
