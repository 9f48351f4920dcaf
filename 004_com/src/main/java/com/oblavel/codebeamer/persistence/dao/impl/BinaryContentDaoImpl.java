package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import com.oblavel.codebeamer.utils.Common;
import com.mysql.jdbc.PacketTooBigException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of the {@link BinaryContentDao}
 */
public class BinaryContentDaoImpl extends AbstractDao implements BinaryContentDao
{

  private static final Logger logger = Logger.getLogger(BinaryContentDaoImpl.class);

  /** prefix for tempfiles, which are used for swap the stream to disk instead of using the memory */
  public static final String TEMPFILE_PREFIX = "cbdbdmp";

  /**
   * A null suffix makes File.createTempFile use ".tmp".
   */
  public static final String TEMPFILE_SUFFIX = null;

  /**
   * Size in bytes above which streams are swapped out into temporary files
   */
  private static final long SWAP_THRESHOLD = 32768;

  /**
   * Retrieves the singleton instance.
   */
  public static BinaryContentDao getInstance()
  {
    return instance;
  }

  private static final BinaryContentDaoImpl instance = new BinaryContentDaoImpl();

  /**
   * Writes out a stream into a local tempfile and returns that.
   */
  public static File swapOutStream(InputStream is) throws IOException {
    File tempfile = null;

    if (is != null) {
      try {
        tempfile = File.createTempFile(TEMPFILE_PREFIX, TEMPFILE_SUFFIX);
        logger.debug("Swap file is created:" + tempfile.getAbsolutePath());
        // On any failure the half-written file is removed and non-IO errors are rethrown wrapped
        // in an IOException; the input stream is always closed.
        Common.copyStream(is, new FileOutputStream(tempfile));
      } catch (Throwable ex) {
        FileUtils.deleteQuietly(tempfile);

        if (ex instanceof IOException) {
          throw (IOException) ex;
        } else {
          throw (IOException) new IOException(ex.getMessage()).initCause(ex);
        }
      } finally {
        IOUtils.closeQuietly(is);
      }
    }

    return tempfile;
  }

  /**
   *  Reads in the <code>InputStream</code> and sets the <code>length</code> field
   *  accordingly.
   *  <p/>
   *  <br/><br/><b>IMPORTANT:</b> The InputStream set on the content must be <u>closed
   *  by the client</u> for all required file handles to be timely released!
   */
  public static void determineContentLength(BinaryStreamDto content) {
    // Only runs when the length is unknown; the stream is copied to a temp file to count bytes,
    // then replaced by a stream over that file.
    if (content != null && content.getLength() == null) {
      InputStream is = content.getInputStream();

      if (is != null) {
        File tmpfile = null;

        try {
          tmpfile = File.createTempFile("Blob", null);
          long length = Common.copyStream(is, new FileOutputStream(tmpfile));
          content.setLength(new Long(length));
          content.setInputStream(new AutoClosingInputStream(tmpfile, true));
        } catch (Throwable ex) {
          logger.warn("Could not determine length of " + content);
          FileUtils.deleteQuietly(tmpfile);
          // On failure the content ends up without a stream and with a null length, and the
          // original stream is closed.
          content.setInputStream(null);
          throw new PersistenceException(ex);
        } finally {
          IOUtils.closeQuietly(is);
        }
      }
    }
  }

  /**
   * Returns false without writing when params, blob or its id is missing.
   */
  public boolean saveBlob(BlobQueryParams params, BinaryStreamDto blob) {
    if (params == null || blob == null || blob.getId() == null)
      return false;

    // Avoid storing blobs with a length of __zero__
    if (blob.getLength() != null && blob.getLength().longValue() == 0)
      blob.setInputStream(null);

    // Determine the content length if the table has a length column
    if (StringUtils.isNotBlank(params.getBlobLengthFieldName()))
      determineContentLength(blob);

    Map<String, Object> mapParams = buildParamMap(params, blob.getId(), blob.getVersion(), false, false);
    mapParams.put("binaryStreamDto", blob);

    // Some DataBases support storing large blobs with a local dump
    if (saveBlobWithLocalDump(params, blob, mapParams)) {
      return true;
    } else {
      // directly update the BLOB field by inlining the stream into the query
      final int result = super.update("saveBlob", mapParams);
      return result > 0;
    }
  }

  public int clearBlob(BlobQueryParams params, Integer id, Integer revision) {
    Map<String, Object> mapParams = buildParamMap(params, id, revision, false, false);
    return super.execute("clearBlob", mapParams);
  }

  public BinaryStreamDto loadBlob(BlobQueryParams params, Integer id, Integer revision) {
    BinaryStreamDto result = null;

    if (params != null && id != null) {
      Map<String, Object> queryParams = buildParamMap(params, id, revision, true, true);
      result = (BinaryStreamDto) super.findObject("loadBlob", queryParams);

      if (result != null) {
        // Avoid loading blobs with a length of __zero__
        checkEmptyBlob(result);

        // Swap out quite big streams into the local filesystem 
        swapStreamToTempFileIfNeeded(result);
      }
    }

    return result;
  }

  private Map<String, Object> buildParamMap(BlobQueryParams params, Integer id, Integer revision, boolean fetchBlobLength, boolean fetchBlobData) {
    final Map<String, Object> params2 = new HashMap<String, Object>(8);
    params2.put("queryParams", params);
    // The flag named fetchBlob is filled from fetchBlobLength, not fetchBlobData.
    params2.put("fetchBlob", fetchBlobLength);
    params2.put("id", id);

    if (revision != null) {
      params2.put("revision", revision);
    }

    if (fetchBlobData) {
      // Let the database provider build the statement selecting the blob column
      final String columnName = params.getBlobFieldName();
      DatabaseProvider provider = DatabaseProviderFactory.getProvider();
      // Without a provider the plain column name is selected.
      final String blobFetchStmt = provider != null ? provider.getLobSelectStmt(columnName) : columnName;
      params2.put("blobFetchStmt", blobFetchStmt);
    } else {
      // Selecting the literal NULL avoids transferring blob data, e.g. when only the length is
      // needed.
      params2.put("blobFetchStmt", "NULL");
    }

    return params2;
  }

  private void swapStreamToTempFileIfNeeded(BinaryStreamDto dto) {
    if (dto.getInputStream() instanceof ByteArrayInputStream) {
      ByteArrayInputStream bytestream = (ByteArrayInputStream) dto.getInputStream();

      // Only in-memory streams larger than 32768 bytes are swapped out; the check uses
      // available(), the bytes still unread.
      if (bytestream.available() > SWAP_THRESHOLD) {
        logger.debug("Swapping out stream:" + bytestream.available() + " for " + dto);

        File swapTempFile = null;
        try {
          swapTempFile = swapOutStream(dto.getInputStream());
          dto.setInputStream(new AutoClosingInputStream(swapTempFile, true));
        } catch (Throwable e) {
          logger.info("Swapping out Blob is failed", e);

          FileUtils.deleteQuietly(swapTempFile);

          try {
            // After a failed swap the byte stream is rewound so the in-memory data stays usable;
            // if that fails, the original error is rethrown.
            bytestream.reset();
          } catch (Exception ignored) {
            logger.debug("Can not reset stream!", ignored);
            throw new PersistenceException(e);
          }
        }
      }
    }
  }

  /**
   * @return true if the blob was saved
   */
  private boolean saveBlobWithLocalDump(BlobQueryParams params, BinaryStreamDto blob, Map<String, Object> mapParams) {
    boolean updateSuccessful = false;

    // Only for streams whose length is unknown or above the swap threshold
    if (blob.getInputStream() != null && (blob.getLength() == null || blob.getLength() > SWAP_THRESHOLD)) {
      if (dataAccessSupport.getDatabaseProvider().isLocalFileDumpSupported()) {
        try {
          // otherwise create a temporary file from the stream ...
          File tempfile = swapOutStream(blob.getInputStream());

          try {
            // The file is made readable for all, so the database server process can read it.
            Common.chmod(tempfile, "ugo+r");

            try {
              // ... and replace the blob data with a reference for a local dump file
              // translating to forward slashes
              mapParams.put("dumpFile", tempfile.getAbsolutePath().replace('\\', '/'));

              // ... and import the tempfile into the database and check if the size matches the length of the stream
              if (update("saveBlobFromLocalFile", mapParams) == 1) {
                final BinaryStreamDto check = (BinaryStreamDto) findObject("loadBlob", buildParamMap(params, blob.getId(), blob.getVersion(), true, false));

                // Success requires exactly one updated row and a stored length equal to the temp
                // file size, read back without blob data.
                if (check != null && check.getLength() != null && check.getLength().longValue() == tempfile.length()) {
                  updateSuccessful = true;
                } else {
                  logger.warn("loadBlobFromFile failed, params: " + mapParams + ", length: " + (check != null ? check.getLength() : null) + " instead of: " + tempfile.length());
                }
              }
            } catch (Throwable ex) {
              logger.warn("loadBlobFromFile failed", ex);

              // Only a too-big error aborts; any other failure falls back to the inline save.
              if (isMySQLPacketToBigException(ex)) {
                // Jump out if the stream was too big for MySQL...
                throw new PersistenceException("The data is too big for saving", ex);
                // ... otherwise fall through to a proper storage approach
              }
            }
          } finally {
            // On failure the consumed original stream is replaced with one over the temp file,
            // which is deleted when that stream is closed.
            if (updateSuccessful) {
              // All done, delete the temporary file
              FileUtils.deleteQuietly(tempfile);
            } else {
              // Overwrite the input stream, the original one was consumed when swapping it out

              blob.setInputStream(new AutoClosingInputStream(tempfile, true));
              blob.setLength(new Long(tempfile.length()));
            }
          }
        } catch (IOException ex) {
          throw new PersistenceException(ex);
        }
      }
    }

    return updateSuccessful;
  }

  /**
   * @param ex
   * @return true if the exception (or its chain of causes) indicates that the data exceeded the MySQL packet size
   */
  private boolean isMySQLPacketToBigException(Throwable ex) {
    Throwable p = ex;

    // The whole cause chain is walked, so a wrapped driver exception is still detected.
    while (p != null) {
      if (p instanceof PacketTooBigException) {
        return true;
      } else if (p.getMessage() != null && p.getMessage().indexOf("Result of load_file() was larger than max_allowed_packet") != -1) {
        return true;
      } else if (p instanceof SQLException && ((SQLException) p).getErrorCode() == 1301) {
        return true;
      }

      p = p.getCause();
    }

    return false;
  }

  private void checkEmptyBlob(BinaryStreamDto dto) {
    if (dto != null && dto.getInputStream() != null) {
      // A stored length of 0 closes and drops the stream and also clears the length to null.
      if (dto.getLength() != null && dto.getLength().intValue() == 0) {
        try {
          dto.getInputStream().close();
        } catch (IOException e) {
          throw new PersistenceException(e);
        }
        dto.setInputStream(null);
        dto.setLength(null);
      }
    }
  }

}
