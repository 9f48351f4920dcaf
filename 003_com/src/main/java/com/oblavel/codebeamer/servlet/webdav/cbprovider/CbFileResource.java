package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.naming.resources.Resource;

/**
 * The CbFileResource is a file based implementation of Resource for codeBeamer.
 */
public class CbFileResource extends Resource {

    /**
     * File that represents this resource.
     */
    protected File file = null;
    protected long length = -1;

    /** Temporary callback */
    protected transient Runnable callback = null;

    public CbFileResource(File file) {
        this.file = file;
        // The length is captured once at construction and does not follow later writes to the
        // file; a null file gives 0.
        this.length = file != null ? file.length() : 0;
    }

    public File getFile() {
        return file;
    }

    /* (non-Javadoc)
     * @see org.apache.naming.resources.Resource#getName()
     */
    public String getName() {
        return file != null ? file.getName() : null;
    }

    public long getLength() {
        return length;
    }

    /**
     * Sets the temporary callback, which is called whenever the resource is opened.
     */
    public void setOpenCallback(Runnable callback) {
        this.callback = callback;
    }
    
    /* (non-Javadoc)
     * @see org.apache.naming.resources.Resource#streamContent()
     */
    @Override
    public InputStream streamContent() throws IOException {
        // The callback runs at most once: it is cleared in finally even when it throws, and its
        // errors never block reading the content.
        if (callback != null) {
            try {
                callback.run();
            } catch (Throwable ex) {
                // Error ignored
            } finally {
                callback = null;
            }
        }
        
        // A stream over the file is opened only when no binary content is set, so preset content
        // takes precedence over the file.
        if (binaryContent == null) {
            inputStream = new FileInputStream(file);
        }

        return super.streamContent();
    }

    @Override
    protected void finalize() throws Throwable {
        callback = null;
        super.finalize();
    }
}
