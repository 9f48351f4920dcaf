package com.oblavel.codebeamer.utils.diff;

import java.io.ByteArrayOutputStream;

/**
 * A diff output stream that captures the generated diff. <br>
 * Note, that you can set the maximum size of the content.
 *
 */
public class DiffOutputStream extends ByteArrayOutputStream {
    private int maxSize = 10 * 1024 * 1024; //MAX 10MB by default

    public DiffOutputStream() {
        super();
    }

    public DiffOutputStream(int size) {
        super(size);
    }

    /**
     * Bytes beyond maxSize are dropped without error. With maxSize 10 and count 8, a 5-byte write
     * keeps 2 bytes. A maxSize of 0 or less stores nothing.
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) {
        if(count<maxSize && maxSize>0){
            super.write(b, off, Math.min(len, maxSize-count));
        }
    }

    @Override
    public synchronized void write(int b) {
        if(count<maxSize && maxSize>0){
            super.write(b);
        }
    }

    /**
     * The maximum size of the stored content.
     *
     * @return the max size in bytes
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * The maximum size of the stored content.
     *
     * @param maxSize the max size in bytes
     */
    public void setMaxSize(int maxSize) {
        // Setting a value below the current count keeps the stored bytes but blocks any further
        // writes.
        this.maxSize = maxSize;
    }
}
