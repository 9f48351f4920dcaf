/*
 * Copies an uploaded multipart file into a temporary file on disk when constructed and keeps its
 * metadata, then serves streams, byte arrays and copies from that disk copy. Only one input stream
 * may be open at a time, because the shared inputStream field is cleared only by that stream's
 * close. destroy closes any open stream, deletes the temporary file and clears the metadata, and
 * finalize also calls it. A null or empty upload, or an IOException while storing it, leaves size
 * at 0, so isEmpty reports true.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

/**
 * This class is used to persist an uploaded file into a temporary file on disk.
 */
public class FlowPersistedMultipartFile implements Serializable, MultipartFile {
  private final static Logger logger = Logger.getLogger(FlowPersistedMultipartFile.class);

  /**
   * Prefix for the temporary file name used by the one-argument constructor.
   */
  private final String defaultFilePath = "cbflowpersistedfile";
  private File persistedFile;

  private String contentType;
  private String name;
  private String originalFileName;
  private long size;
  /**
   * Holds the stream currently handed out by getInputStream; non-null means one is open, and that
   * stream's own close sets it back to null.
   */
  private InputStream inputStream;

  public FlowPersistedMultipartFile(MultipartFile upload) {
    if (upload == null || upload.isEmpty()) {
      return;
    }

    try {
      // The storage is created before the metadata is copied, so an IOException skips the metadata
      // and size stays 0.
      createPersistentStorage(upload, defaultFilePath);
      // retrieve file metadata
      contentType = upload.getContentType();
      size = upload.getSize();
      name = upload.getName();
      originalFileName = upload.getOriginalFilename();
    } catch (IOException ioEx) {
      logger.error(ioEx.getMessage());
    }
  }

  public FlowPersistedMultipartFile(MultipartFile upload, String pathToFile) {
    if (upload == null || upload.isEmpty()) {
      return;
    }

    try {
      // pathToFile is passed on as the temporary file's name prefix, the same way defaultFilePath
      // is used in the other constructor.
      createPersistentStorage(upload, pathToFile);
      // retrieve file metadata
      contentType = upload.getContentType();
      size = upload.getSize();
      name = upload.getName();
      originalFileName = upload.getOriginalFilename();
    } catch (IOException ioEx) {
      logger.error(ioEx.getMessage());
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    destroy();
  }

  public void destroy() {
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException ex) {
        inputStream = null;
      }
    }

    if (persistedFile != null) {
      persistedFile.delete();
      persistedFile = null;
    }

    contentType = null;
    size = 0;
    name = null;
    originalFileName = null;
  }

  /**
   * Store file into a temporary file on disk
   *
   * @param upload
   * @param storageName prefix of the temporary file
   * @return boolean always FALSE
   * @throws IOException
   */
  protected boolean createPersistentStorage(MultipartFile upload, String storageName) throws IOException {
    // Any earlier copy is deleted first, so calling this again replaces the file rather than
    // leaving the old one on disk.
    if (persistedFile != null && persistedFile.isFile()) {
      persistedFile.delete();
      persistedFile = null;
    }
    persistedFile = File.createTempFile(storageName, null);
    if (persistedFile.isFile()) {
      if (!upload.isEmpty()) {
        upload.transferTo(persistedFile);
      }
    }

    return false;
  }

  public File getPersistedFile() {
    return persistedFile;
  }

  public void setPersistedFile(File persistedFile) {
    this.persistedFile = persistedFile;
  }

  public InputStream getInputStream() throws IOException {
    if (persistedFile != null) {
      if (inputStream != null) {
        throw new IOException("Input stream has been already opened.");
      }
      // The anonymous subclass clears the shared field when it is closed, which is what lets
      // getInputStream be called again after close.
      inputStream = new FileInputStream(persistedFile) {
        @Override
        public void close() throws IOException {
          super.close();
          inputStream = null;
        }
      };
      return inputStream;
    }
    return null;
  }

  public String getContentType() {
    return contentType;
  }

  public long getSize() {
    return size;
  }

  public String getName() {
    return name;
  }

  public String getOriginalFilename() {
    return originalFileName;
  }

  public boolean isEmpty() {
    // Empty when no size was recorded, when no file is held (for example after destroy), or when
    // the file on disk has zero length.
    if (size == 0) {
      return true;
    } else if (persistedFile == null) {
      return true;
    }
    return (persistedFile != null && persistedFile.length() == 0);
  }

  public byte[] getBytes() throws IOException {
    return Common.readFileToByteArray(persistedFile);
  }

  public void transferTo(File dest) throws IOException, IllegalStateException {
    Common.copyFile(persistedFile, dest);
  }
}
