/*
 * Moves BLOB columns of user photos, forum posts, artifact comments and tracker item attachments
 * between the database and streams, with each table described by a BlobQueryParams constant. A
 * load first tries a server-side dump of the column into a temp file when the database provider
 * supports it. It then queries the remaining fields, fetching the data itself only if the dump
 * failed, and moves in-memory results above 32 KB to a temp file. A save above that size, or of
 * unknown length, goes through a temp file the server reads, is checked by re-reading the stored
 * length, and falls back to a plain update. The one shared instance holds the localDumpEnabled
 * flag and failure counter, which turn the dump path off after repeated or access-denied failures.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import com.oblavel.codebeamer.utils.Common;
import com.mysql.jdbc.PacketTooBigException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Closure;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loads BLOB data from database to file of/or stream
 * it must buffer the stream contents. This class provides functions to write Blob data directly to a file from
 * a file or back again
 */
public class BinaryContentDaoImpl extends AbstractDao implements BinaryContentDao {

	/**
	 * Passed as the suffix to File.createTempFile, where null makes it use the default .tmp
	 * suffix.
	 */
	public static final String TEMPFILE_SUFFIX = null;
	/**
	 * Created eagerly and returned by getInstance, so the dump flag and failure counter below are
	 * shared by every caller.
	 */
	private static BinaryContentDaoImpl instance = new BinaryContentDaoImpl();
	private static final Logger logger = Logger.getLogger(BinaryContentDaoImpl.class);
    /**
     * Size limit in bytes (32 * 1024 = 32768): loaded in-memory streams larger than this are moved
     * to a temp file, and saves larger than this or of unknown length try the local-dump path.
     */
    private static final int SWAP_THRESHOLD = 32*1024;
    public final static String TEMPFILE_PREFIX = "cbdbdmp";

	private static final BlobQueryParams ARTIFACT_COMMENT_ATTACHMENT_PARAMS =
			new BlobQueryParams("object_comment", "file_data", "id", "filename", "file_length");

	private static final BlobQueryParams TRACKER_ITEM_ATTACHMENT_PARAMS =
			new BlobQueryParams("task_attachment", "file_data", "id", "filename" , "file_length");
	
	/**
	 * The forum table has no length column, so blobLengthFieldName is null here.
	 */
	private static final BlobQueryParams FORUM_POST_ATTACHMENT_PARAMS = 
			new BlobQueryParams("forum", "attached_document", "msg_id", "attached_document_name", null);
	
    /**
     * User photos have neither a filename nor a length column; the small and large photos are two
     * columns of the same users row.
     */
    private static final BlobQueryParams USER_PHOTO_SMALL_PARAMS = new BlobQueryParams("users", "photo_small", "id", null, null);
    private static final BlobQueryParams USER_PHOTO_LARGE_PARAMS = new BlobQueryParams("users", "photo_large", "id", null, null);
    
    /**
     * Set to false by loadBlob after failed dumps and by the dumpToLocalFile callback; no code
     * here sets it back to true, so once off, the local-dump path stays off for this instance.
     */
    private boolean localDumpEnabled = true;
    /**
     * Count of consecutive failed dumps in loadBlob; a successful dump resets it to 0.
     */
    private int localDumpsFailed = 0;

    public static BinaryContentDao getInstance() {
        return instance;
    }

    /**
     * Clear the BLOB field (set to NULL) in the database
     * @param params
     * @param id
     * @return
     */
    private int clearBlob(BlobQueryParams params, Integer id) {
        // Both fetch flags are false, so blobFetchStmt carries the literal NULL rather than a LOB
        // select expression; the row count from execute is returned.
        Map mapParams = buildParamMap(params, id, false);
        String sqlId = "clearBlob";
        return super.execute(sqlId, mapParams);
    }

	/**
	 * Read a BLOB content from the database
	 * 
	 * @param params
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private BinaryStreamDto loadBlob(BlobQueryParams params, Integer id) {

        // A null id returns before any query runs; the forum-post overload relies on this when it
        // is given a null post.
        if (id==null) {
            return null;
        }

        BinaryStreamDto localDump = null;
		// A successful dump is returned instead of the selected stream; checkEmptyBlob turns a
		// zero-length dump into a dto with a null stream and length.
		if (isLocalDumpEnabled()) {
			try {
				localDump = dumpToLocalFile("dumpBlobToFile", buildParamMap(params, id, true));
				checkEmptyBlob(localDump);
                localDumpsFailed = 0;
			} catch (Throwable ex) {
				// maybe permission error, or a conversion-error, remember the last failed local-dump 
                localDumpsFailed++;
                
                // only retry max 10-times, if the file-permission-access is denied, then MySql can never write out the file  
                if (isLocalFileAccessDenied(ex) || localDumpsFailed>10) {
                    // Example: an access-denied message disables the dump on the first failure;
                    // otherwise failures 1 to 10 only log a warning, and the 11th in a row
                    // disables it.
                    String tmpdir = System.getProperty("java.io.tmpdir"); 
				    logger.warn("Disabling local-dump, because of MySql can not write to the temporary directory. To fix this grant read/write access to MySQL on the directory '"+tmpdir+"'.", ex);
				    localDumpEnabled = false;
                } else {
                    logger.warn("Dumping to local file has failed", ex);
                }
			}
		}

		// After a successful dump both flags are false, so the query returns only non-BLOB fields
		// such as the filename; after a failed dump the length and data are fetched from the row.
		// A missing row yields null.
		BinaryStreamDto selectDto = loadBlobData(params, id, localDump ==null, localDump==null);
        if (selectDto==null) {
			return null;
		}
        checkEmptyBlob(selectDto);
        
        // The dump already holds the content, so only the filename from the query is copied onto
        // it.
        if (localDump!=null) {
        	localDump.setFileName(selectDto.getFileName());
        	localDump.setPersistent(true);
        	return localDump;
        }
        
        swapStreamToTempFileIfNeeded(selectDto);
        
		selectDto.setPersistent(true);
		return selectDto;
	}

	/**
	 * simple check if the exception is "Access denied" or "Can't create/write to file"
	 * 
	 * @param ex
	 * @return
	 */
	private boolean isLocalFileAccessDenied(Throwable ex) {
	    // Walks the whole cause chain, so a matching message on any wrapped exception counts; a
	    // null message is treated as empty.
	    while (ex!=null) {
	        String msg = StringUtils.trimToEmpty(ex.getMessage());
	        if (msg.indexOf("Access denied")!=-1 || msg.indexOf("Can't create/write to file")!=-1) {
	            return true;
	        }
	        ex = ex.getCause();
	    }
	    return false;
	}

	private BinaryStreamDto loadBlobData(BlobQueryParams params, Integer id, boolean fetchBlobLength, boolean fetchBlobData) {
        Map paramMap = buildParamMap(params, id, fetchBlobLength, fetchBlobData);
		String sqlId = "loadBlob";
		Object result = super.findObject(sqlId, paramMap);
		BinaryStreamDto selectDto = (BinaryStreamDto) result;
		return selectDto;
	}

	/**
	 * Only ByteArrayInputStream results are swapped. For example, 40,000 available bytes exceed
	 * 32768 and go to a temp file wrapped in an AutoClosingInputStream, while 20,000 bytes stay in
	 * memory.
	 */
	private void swapStreamToTempFileIfNeeded(BinaryStreamDto dto) {
		if (dto.getInputStream() instanceof ByteArrayInputStream) {
            ByteArrayInputStream bytestream = (ByteArrayInputStream)dto.getInputStream();
            if (bytestream.available()>SWAP_THRESHOLD) {
                logger.debug("Swapping out stream:" + bytestream.available() +" for " + dto); 
                File swapTempFile = null;
                try {
                    swapTempFile = swapOutStream(dto.getInputStream());
                    dto.setInputStream(new AutoClosingInputStream(swapTempFile, true));
                } catch (Throwable e) { // can be IOException, Error, SQLException etc.
                    logger.info("Swapping out Blob is failed", e);
                    // On failure the partial temp file is removed and the byte stream is rewound
                    // to its mark. swapOutStream closed it, but closing a ByteArrayInputStream has
                    // no effect, so reset restores the bytes and the dto keeps its in-memory
                    // content.
                    if (swapTempFile!=null) {
                        swapTempFile.delete();
                    }
                    try {
                        bytestream.reset();
                    } catch (Exception ignored) {
                        logger.debug("Can not reset stream!", ignored);
                        // The swap error propagates, wrapped in PersistenceException, only when
                        // the rewind itself fails.
                        throw new PersistenceException(e);
                    } 
                }
            }
		}
	}
    
	/**
	 * Copies the whole stream into a new temp file and returns that file. The input stream is
	 * closed in every case; on failure the temp file is deleted, and any throwable that is not an
	 * IOException is rethrown as one with the original as its cause.
	 */
	public static File swapOutStream(InputStream is) throws IOException {
		
		File tempfile = null;
		try {
			tempfile = File.createTempFile(TEMPFILE_PREFIX, TEMPFILE_SUFFIX);
			logger.debug("Swap file is created:" + tempfile.getAbsolutePath());
			Common.copyStream(is, new FileOutputStream(tempfile));
			return tempfile;
		} catch (Throwable ex) {
			if (tempfile!=null) {
				tempfile.delete();
			}
			if (ex instanceof IOException) {
				throw (IOException)ex;
			} else {
				throw ((IOException)new IOException(ex.getMessage()).initCause(ex));
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Uses one flag for both the length and the data, so true selects both and false selects
	 * neither.
	 */
	private Map buildParamMap(BlobQueryParams params, Integer id, boolean fetchBlob) {
	    return buildParamMap(params, id, fetchBlob, fetchBlob);
	}
	
    /**
     * Prepares the parameters for the SQL-query.
     * 
     * @param params the table and column parameters
     * @param id the primary key of the record
     * @param fetchBlobLength if TRUE, then returns the length of the BLOB
     * @param fetchBlobData if TRUE, then returns the BLOB data
     * @return the parameters for the SQL repository
     */
    @SuppressWarnings("unchecked")
	private Map buildParamMap(BlobQueryParams params, Integer id, boolean fetchBlobLength, boolean fetchBlobData) {
		// Keys read by the SQL statements: queryParams, fetchBlob (which carries fetchBlobLength,
		// not fetchBlobData), id and blobFetchStmt.
		Map paramMap = new HashMap(8);
		paramMap.put("queryParams", params);
		paramMap.put("fetchBlob", new Boolean(fetchBlobLength));
		paramMap.put("id", id);
		if (fetchBlobData) {
            // select the name of the database column which is the Lob
            String columnName = params.getBlobFieldName();
            
            DatabaseProvider provider = DatabaseProviderFactory.getProvider();
            // The provider may wrap the column in its own LOB select expression; without a
            // provider the bare column name is used.
            paramMap.put("blobFetchStmt", provider!=null ? provider.getLobSelectStmt(columnName) : columnName);
		} else {
			// The literal string NULL selects no data; this is the case for length-only checks and
			// for statements that do not read the BLOB.
			paramMap.put("blobFetchStmt", "NULL");
		}
		return paramMap;
	}

	/**
	 * Save a BLOB record to the database
	 * 
	 * @param params
	 * @param id
	 * @param binaryStreamDto
	 */
	@SuppressWarnings("unchecked")
	private void saveBlob(BlobQueryParams params, Integer id, BinaryStreamDto binaryStreamDto) {

		// A null dto is replaced by a fresh empty one, which then goes through the same checks and
		// update as any other.
		if (binaryStreamDto == null) {
			binaryStreamDto = new BinaryStreamDto();
		}

        // Persistent dtos, such as those returned by loadBlob or already saved, are skipped, so
        // loading a record and saving it again does not rewrite its BLOB.
        if (binaryStreamDto.isPersistent()) {
            logger.debug("Not saving blob, because it is already persistent!, params=" + params + ", id="+id+",blob="+binaryStreamDto);
            return;
        }

		// A declared length of 0 drops the stream, so empty content is saved the same way as a dto
		// without a stream.
		if (binaryStreamDto.getLength()!=null && binaryStreamDto.getLength().longValue()==0) {
			binaryStreamDto.setInputStream(null);
		};
		
		// Built with both fetch flags false; saveBlobWithLocalDump adds dumpFile to this same map
		// before any fallback update uses it.
		Map mapParams = buildParamMap(params, id, false);
		mapParams.put("binaryStreamDto", binaryStreamDto);
		
        // Example: a 10,000-byte stream goes straight to saveBlob. A 50,000-byte stream, or one of
        // unknown length, first tries the local-dump path when it is enabled, and falls through to
        // saveBlob with the replacement stream if that returns false.
        if (binaryStreamDto.getInputStream() != null && (binaryStreamDto.getLength() == null || binaryStreamDto.getLength() > SWAP_THRESHOLD) && isLocalDumpEnabled()) {
			boolean successful = saveBlobWithLocalDump(params, id, binaryStreamDto, mapParams);
			if (successful) {
                binaryStreamDto.setPersistent(true);
                return;
            }
		}
		
        update("saveBlob", mapParams);
		
        binaryStreamDto.setPersistent(true);
	}

	/**
	 * save the BLOB through a temp-file. (first save to a file, then save the file to the database as a datum)
	 *  
	 * @param params
	 * @param id
	 * @param binaryStreamDto
	 * @param mapParams
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean saveBlobWithLocalDump(BlobQueryParams params, Integer id, BinaryStreamDto binaryStreamDto, Map mapParams) {

		boolean updateSuccessful = false;
		
		try {
			// swapOutStream consumes and closes the dto's stream, so from here the content exists
			// only in the temp file.
			File tempfile = swapOutStream(binaryStreamDto.getInputStream());
			try {
				// Makes the temp file readable by all users, so that the database server can read
				// the dumpFile path named in saveBlobFromLocalFile.
				Common.chmod(tempfile, "ugo+r");
				String fileName = extractDumpFileName(tempfile);
				mapParams.put("dumpFile", fileName);
				try {
					int recordsUpdated = update("saveBlobFromLocalFile", mapParams);
					// One updated row counts as success only for now; the length check below can
					// still set it back to false.
					updateSuccessful = (recordsUpdated==1);
						// test the if the stream is correctly imported
						BinaryStreamDto selectDto = loadBlobData(params, id, true, false);
						// The check re-reads only the stored length, not the data, and compares it
						// with the file; for example, a 50,000-byte file against a reported null
						// or 0 marks the save as failed.
						if (selectDto==null || selectDto.getLength() == null || tempfile.length() != selectDto.getLength().intValue()) {
							logger.warn("loadBlobFromFile failed, params: " + mapParams + ", length: " + (selectDto == null ? null : selectDto.getLength()) + " instead of: "+tempfile.length());
							updateSuccessful = false;
						}
				} catch (Throwable ex) {
					updateSuccessful = false;

					// A packet-size error aborts the save with a PersistenceException instead of
					// falling back to the plain update; the finally block still deletes the temp
					// file.
					if (isMySQLPacketToBigException(ex)) {
						throw new PersistenceException("The data is too big for saving", ex);
					}
					
					logger.warn("loadBlobFromFile failed", ex);
				}
                // The original stream was consumed, so a failed attempt gives the dto a new stream
                // over the temp file plus its length for saveBlob's fallback update; the stream is
                // opened before the finally block deletes the file.
                if (!updateSuccessful) {
                    binaryStreamDto.setInputStream(new FileInputStream(tempfile));
                    binaryStreamDto.setLength(new Long(tempfile.length()));
                }
			} finally {
				tempfile.delete();
			}
			
			return updateSuccessful;
		} catch (IOException ex) {
			throw new PersistenceException(ex);
		}
	}
	
	/**
	 * Walks the cause chain and matches the JDBC PacketTooBigException class, the load_file size
	 * message, or SQL error code 1301.
	 */
	private boolean isMySQLPacketToBigException(Throwable ex) {
		while (ex!=null) {
			if (ex instanceof PacketTooBigException) {
				return true;
			}				
            if (StringUtils.defaultString(ex.getMessage()).indexOf("Result of load_file() was larger than max_allowed_packet")!=-1) {
                return true;
            }				
            if (ex instanceof SQLException && ((SQLException)ex).getErrorCode()==1301) {
                return true;
            }       
			ex = ex.getCause();
		}
		return false;
	}

	private boolean isLocalDumpEnabled() {
		// Needs both the instance flag and the current provider's support; the provider is asked
		// on every call.
		return localDumpEnabled && DatabaseProviderFactory.getProvider().isLocalFileDumpSupported();
	}

	/**
	 * A zero-length dto with a stream has the stream closed and both stream and length set to
	 * null, so callers see empty content as absent; a null dto or one without a length is left
	 * unchanged.
	 */
	private void checkEmptyBlob(BinaryStreamDto dto) {
		if (dto!=null && dto.getInputStream()!=null && dto.getLength()!=null && dto.getLength().intValue()==0) {
			try {
				dto.getInputStream().close();
			} catch (IOException e) {
				throw new PersistenceException(e);
			}			
			dto.setInputStream(null);
			dto.setLength(null);
		}
	}

	/**
	 * Execute a query to dump the Blob from the database directly to a file
	 * on the same computer as the database running on.
	 * <br>
	 * Beware the file in the local filesystem will be deleted after
	 * the stream has been closed! 
	 * 
	 * @param sqlId
	 * @param parameters
	 * @return
	 */
	protected BinaryStreamDto dumpToLocalFile(String sqlId, Map parameters) {
		File tempFile = null;
		try {
			// createTempFile only reserves a unique name in the temp directory; the file itself is
			// removed before the dump.
			tempFile = File.createTempFile(TEMPFILE_PREFIX, TEMPFILE_SUFFIX);
			
			// since mysql can only write to a file that doesn't exist
			// delete it, just make absolutely sure
			tempFile.delete();
			String filename = extractDumpFileName(tempFile);
			parameters.put("dumpFile", filename);

			// Codebeamer and MySQL are on the same computer
			execute(sqlId, parameters);
			
			// The returned dto reads the dumped file. When BinaryStreamDtoHelper invokes the
			// callback, it turns local dumping off, and the flag check makes it warn only the
			// first time.
			BinaryStreamDto blobStream = BinaryStreamDtoHelper.createFromFile(tempFile, true, new Closure() {

                public void execute(Object input) {
                    if (localDumpEnabled) {
	                    // the file of MySql under the local-files location is not deleted
                        // MySQL will indefinitely keep containing the dump-files 
                        String tmpdir = System.getProperty("java.io.tmpdir"); 
                        logger.warn(String.format(
                            "Disabling local dump, because the file which is created by MySQL server " +
                            "can not be deleted. " + 
                            "Please ensure that the files temporary directory '%s' is writable by both MySQL and Codebeamer",tmpdir));
                        localDumpEnabled = false;
                    }
                }
			});
			return blobStream;
		} catch (Throwable ex) {
			// The message is built before the deletion so it still names the file; any failure,
			// including the execute, is wrapped in PersistenceException, which loadBlob catches
			// and counts.
			String msg = "Could not dump to local file:'" + tempFile + "'";
			if (tempFile != null) {
				tempFile.delete();
			}
			throw new PersistenceException(msg, ex);
		}
	}

	/**
	 * Backslashes become forward slashes; for example, C:\tmp\cbdbdmp1.tmp becomes
	 * C:/tmp/cbdbdmp1.tmp before it is put into the dumpFile parameter.
	 */
	private String extractDumpFileName(File tempfile) {
		return tempfile.getAbsolutePath().replace('\\', '/');
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#clearSmallUserPhotoBlob(java.lang.Integer)
	 */
	public void clearSmallUserPhotoBlob(Integer userId) {
        // Clears only the small photo column; the large photo in the same row is left as it is.
        clearBlob(USER_PHOTO_SMALL_PARAMS, userId);
    }

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#clearLargeUserPhotoBlob(java.lang.Integer)
	 */
	public void clearLargeUserPhotoBlob(Integer userId) {
        clearBlob(USER_PHOTO_LARGE_PARAMS, userId);
    }

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadSmallUserPhotoBlob(java.lang.Integer)
	 */
	public BinaryStreamDto loadSmallUserPhotoBlob(Integer userId) {
		return loadBlob(USER_PHOTO_SMALL_PARAMS, userId);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadLargeUserPhotoBlob(java.lang.Integer)
	 */
	public BinaryStreamDto loadLargeUserPhotoBlob(Integer userId) {
		return loadBlob(USER_PHOTO_LARGE_PARAMS, userId);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadSmallUserPhotoBlob(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public BinaryStreamDto loadSmallUserPhotoBlob(UserDto user) {
		return loadSmallUserPhotoBlob(user.getId());
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadLargeUserPhotoBlob(com.oblavel.codebeamer.persistence.dto.UserDto)
	 */
	public BinaryStreamDto loadLargeUserPhotoBlob(UserDto user) {
		return loadLargeUserPhotoBlob(user.getId());
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveUserPhotoBlob(java.lang.Integer, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
	 */
	public void saveUserPhotoBlob(Integer userId, BinaryStreamDto binaryStreamSmall, BinaryStreamDto binaryStreamLarge) {
		// The small photo is saved first, then the large one; each is skipped on its own if
		// already persistent, and an exception on the small one leaves the large one unsaved.
		saveBlob(USER_PHOTO_SMALL_PARAMS, userId, binaryStreamSmall);
		saveBlob(USER_PHOTO_LARGE_PARAMS, userId, binaryStreamLarge);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveUserPhotoBlobs(com.oblavel.codebeamer.persistence.dto.UserDto, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
	 */
	public void saveUserPhotoBlobs(UserDto user, BinaryStreamDto binaryStreamSmall, BinaryStreamDto binaryStreamLarge) {
		saveUserPhotoBlob(user.getId(), binaryStreamSmall, binaryStreamLarge);
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadForumPostBlob(com.oblavel.codebeamer.persistence.dto.ForumPostDto)
     */
    public BinaryStreamDto loadForumPostBlob(ForumPostDto forumPostDto) {
        // A null post maps to a null id, for which loadBlob returns null without running a query.
        return loadForumPostBlob(forumPostDto == null ? null : forumPostDto.getId());
    }
    
    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadForumPostBlob(java.lang.Integer)
     */
    public BinaryStreamDto loadForumPostBlob(Integer forumPostId) {
        return loadBlob(FORUM_POST_ATTACHMENT_PARAMS, forumPostId);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveForumPostBlob(com.oblavel.codebeamer.persistence.dto.ForumPostDto, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
     */
    public void saveForumPostBlob(ForumPostDto forumPostDto, BinaryStreamDto binaryStreamDto) {
        saveForumPostBlob(forumPostDto.getId(), binaryStreamDto);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveForumPostBlob(java.lang.Integer, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
     */
    public void saveForumPostBlob(Integer forumPostDtoId, BinaryStreamDto binaryStreamDto) {
        saveBlob(FORUM_POST_ATTACHMENT_PARAMS, forumPostDtoId, binaryStreamDto);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadArtifactCommentBlob(com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto)
     */
	public BinaryStreamDto loadArtifactCommentBlob(AbstractCommentDto dto) {
		return loadArtifactCommentBlob(dto.getId());
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadArtifactCommentBlob(java.lang.Integer)
     */
	public BinaryStreamDto loadArtifactCommentBlob(Integer abstractCommentDtoId) {
		return loadBlob(ARTIFACT_COMMENT_ATTACHMENT_PARAMS, abstractCommentDtoId);
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveArtifactCommentBlob(com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
     */
	public void saveArtifactCommentBlob(AbstractCommentDto dto, BinaryStreamDto binaryStreamDto) {
		saveArtifactCommentBlob(dto.getId(), binaryStreamDto);
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveArtifactCommentBlob(java.lang.Integer, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
     */
	public void saveArtifactCommentBlob(Integer abstractCommentDtoId, BinaryStreamDto binaryStreamDto) {
		saveBlob(ARTIFACT_COMMENT_ATTACHMENT_PARAMS, abstractCommentDtoId, binaryStreamDto);
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadTrackerItemAttachmentBlob(com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto)
     */
	public BinaryStreamDto loadTrackerItemAttachmentBlob(TrackerItemAttachmentDto dto) {
		return loadTrackerItemAttachmentBlob(dto.getId());
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#loadTrackerItemAttachmentBlob(java.lang.Integer)
     */
	public BinaryStreamDto loadTrackerItemAttachmentBlob(Integer trackerItemAttachmentDtoId) {
		// Uses the same loadBlob path, so the dump, swap and empty-content rules described there
		// apply to attachments too.
		return loadBlob(TRACKER_ITEM_ATTACHMENT_PARAMS, trackerItemAttachmentDtoId);
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveTrackerItemAttachmentBlob(com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
     */
	public void saveTrackerItemAttachmentBlob(TrackerItemAttachmentDto dto, BinaryStreamDto binaryStreamDto) {
		saveTrackerItemAttachmentBlob(dto.getId(), binaryStreamDto);
	}

	/* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.BinaryContentDao#saveTrackerItemAttachmentBlob(java.lang.Integer, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
     */
	public void saveTrackerItemAttachmentBlob(Integer trackerItemAttachmentDtoId, BinaryStreamDto binaryStreamDto) {
		// Follows saveBlob's rules: persistent dtos are skipped, and large ones or those of
		// unknown length try the local-dump path first.
		saveBlob(TRACKER_ITEM_ATTACHMENT_PARAMS, trackerItemAttachmentDtoId, binaryStreamDto);
	}
}
