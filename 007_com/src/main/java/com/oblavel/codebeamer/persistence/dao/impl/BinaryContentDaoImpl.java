/*
 * Stores and loads binary payloads through named SQL statements, and keeps large content out of
 * memory by copying streams into temp files. Saving first tries a database-side load from a local
 * dump file when the provider supports it and the payload is large or of unknown length. If that
 * does not succeed, it runs the plain "saveBlob" update. Loading fetches the row, drops empty
 * content and moves in-memory byte streams larger than 32768 bytes into a temp file. The static
 * length and MD5 helpers may read the DTO's stream and put a file-backed stream in its place, so
 * callers must re-read the stream from the DTO after calling them.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.utils.AutoClosingInputStream;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.io.InputStreamUtils;
import com.mysql.jdbc.PacketTooBigException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.LobRetrievalFailureException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.util.Assert;

/**
 * Standard implementation of {@link BinaryContentDao}
 */
public class BinaryContentDaoImpl extends AbstractDao implements BinaryContentDao {
	private static final Logger logger = Logger.getLogger(BinaryContentDaoImpl.class);
	public static final String TEMPFILE_PREFIX = "cbdbdmp";
	/**
	 * A null suffix makes File.createTempFile use ".tmp".
	 */
	public static final String TEMPFILE_SUFFIX = null;
	/**
	 * Payloads larger than this value will be swapped out into a temp file if dumping for local file is enabled by the database provider
	 */
	private static final long SWAP_THRESHOLD = 1024 * 32;
	/**
	 * Created when the class loads and returned by getInstance, so callers share one DAO.
	 */
	private static final BinaryContentDaoImpl instance = new BinaryContentDaoImpl();
	/**
	 * @return the BinaryContentDao singleton instance, always non-null
	 */
	public static BinaryContentDao getInstance() {
		return instance;
	}

	public BinaryContentDaoImpl() {
		super();
	}

	/**
	 * Copies the whole stream into a new temp file that the caller then owns, and returns null for
	 * null input. The input stream is closed on every path. On failure the partial file is deleted
	 * and the error is rethrown as an IOException.
	 */
	public static File swapOutStream( final InputStream is ) throws IOException {
		File tempfile = null;
		if ( is != null ) {
			try {
				tempfile = File.createTempFile(TEMPFILE_PREFIX, TEMPFILE_SUFFIX);
				logger.debug("Swap file is created:" + tempfile.getAbsolutePath());
				Common.copyStream(is, new FileOutputStream(tempfile));
			}
			catch(final Throwable ex) {
				FileUtils.deleteQuietly(tempfile);
				if(ex instanceof IOException) {
					throw (IOException)ex;
				}
				// Non-IO throwables are wrapped with their cause kept, so callers only need to
				// handle IOException.
				throw (IOException)new IOException(ex.getMessage()).initCause(ex);
			}
			finally {
				IOUtils.closeQuietly(is);
			}
		}
		return tempfile;
	}

	/**
	 * Streams that are already file-backed are returned unchanged. Any other stream is copied out,
	 * and a new DTO is built over the swap file. Only id, file name and version are copied onto
	 * it.
	 */
	public static BinaryStreamDto swapToTempFileIfNecessary( final BinaryStreamDto content ) throws IOException {
		final InputStream inputStream = content != null ? content.getInputStream() : null;
		if(inputStream == null || inputStream instanceof FileInputStream || inputStream instanceof AutoClosingInputStream) {
			return content;
		}

		final BinaryStreamDto swapped = BinaryStreamDtoHelper.createFromFile(swapOutStream(inputStream), true, null);
		swapped.setId(content.getId());
		swapped.setFileName(content.getFileName());
		swapped.setVersion(content.getVersion());
		return swapped;
	}

	/**
	 * A stored length is trusted as it is; otherwise the stream is read once to count its bytes.
	 * Null content gives 0.
	 */
	public static long determineContentLength( final BinaryStreamDto content ) {
		long length = 0;
		if ( content != null ) {
			if ( content.getLength() != null ) {
				length = content.getLength().longValue();
			}
			else {
				length = readStreamOfBinaryStreamDtoAndResetToBeginning(content, Functions.identity());
			}
		}
		return length;
	}

	/**
	 * The decorator wraps the stream while it is read, so callers can watch the bytes, for example
	 * to feed a digest. The stream the DTO ends with can be read again from the start.
	 */
	public static long readStreamOfBinaryStreamDtoAndResetToBeginning(final BinaryStreamDto content, final Function<InputStream, InputStream> decorateInput) {
		Assert.notNull(decorateInput);
		if(content == null) {
			logger.warn("BinaryStreamDto was null, returning 0 length");
			return 0;
		}
		if(content.getInputStream() == null) {
			logger.warn("InputStream of BinaryStreamDto was null, returning 0 length");
			return 0;
		}
		//original inputstream
		InputStream input = content.getInputStream();
		// A FileInputStream is reopened through its file path, so its length comes from the file
		// rather than from the stream the DTO holds.
		if(input instanceof FileInputStream) {
			try {
				input = new AutoClosingInputStream(InputStreamUtils.getFile((FileInputStream) input), true);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException("File cannot be resolve from FileInputStream",e);
			}
		}
		if(input instanceof AutoClosingInputStream ) {
			//special handling
			try {
				final AutoClosingInputStream autoClosingInputStream = (AutoClosingInputStream)input;
				// The AutoClosingInputStream works out the length with the decorator applied, and
				// the same object is set back as the DTO's stream.
				content.setLength(autoClosingInputStream.getLength(decorateInput));
				//reset input stream
				content.setInputStream(autoClosingInputStream, false);
				return content.getLength();
			}catch (Exception e) {
				throw new IllegalStateException("Length of the stream cannot be computed",e);
			}
		}

		// General path: the decorated stream is copied into a "Blob" temp file. The bytes copied
		// become the length, and the DTO gets a stream over the copy. For example, a 100-byte
		// ByteArrayInputStream yields length 100 and a 100-byte file.
		File tmpfile = null;
		try {
			tmpfile = File.createTempFile("Blob", null);
			//create temp file
			final long length = Common.copyStream(decorateInput.apply(input),new FileOutputStream(tmpfile));
			//reset input stream
			final AutoClosingInputStream reset = new AutoClosingInputStream(tmpfile, true);

			content.setLength(new Long(length));
			content.setInputStream(reset, false);
			return content.getLength();
		}catch (Throwable ex) {
			logger.warn("Could not determine length and MD5 digest of " + content, ex);
			FileUtils.deleteQuietly(tmpfile);
			content.setInputStream(null, true);
		}finally {
			IOUtils.closeQuietly(input);
		}
		throw new IllegalStateException("Length of the content cannot be computed");
	}

	/**
	 * Returns the cached MD5 only when both length and MD5 are already set. In-memory bytes are
	 * hashed directly, and in that case the length is left as it was. Otherwise the stream is read
	 * through a DigestInputStream, which also sets the length. Any failure is logged and null is
	 * returned.
	 */
	public static String determineContentLengthAndMD5( final BinaryStreamDto content ) {
		String result = null;
		if ( content != null ) {
			if ( ( content.getLength() != null ) && ( content.getMd5() != null ) ) {
				if ( logger.isDebugEnabled() ) {
					logger.debug( "Content lenght and MD5 is already computed:" + content );
				}
				result = content.getMd5();
			}
			else {
				final byte[] bytes = content.getBytes();
				try {
					final MessageDigest md5 = MessageDigest.getInstance("MD5");
					if(bytes != null)  {
						md5.update(bytes);
					}
					else {
						readStreamOfBinaryStreamDtoAndResetToBeginning(content, stream -> new DigestInputStream(stream, md5));
					}
					// The 16-byte MD5 digest becomes 32 uppercase hex characters.
					result = new String(Hex.encodeHex(md5.digest(), /* toLowerCase */false));
					content.setMd5(result);
				}
				catch (final Throwable ex) {
						logger.warn("Could not determine length and MD5 digest of " + content, ex);
				}
			}
		}
		return result;
	}

	@Override
	public boolean saveBlob(BlobQueryParams params, BinaryStreamDto blob) {
		boolean result = false;
		if ( ( params != null ) && ( blob != null ) && ( blob.getId() != null ) ) {
			if (blob.getLength() != null && blob.getLength().longValue() == 0) {
				blob.setInputStream(null);
			}
			if (StringUtils.isNotBlank(params.getBlobLengthFieldName() )) { //This should only be called if length field is not null
				BinaryContentDaoImpl.determineContentLength(blob);
			}

			final Map<String, Object> mapParams = buildParamMap(params, blob.getId(), blob.getVersion(), false, false);
			mapParams.put("binaryStreamDto", blob);
			if(saveBlobWithLocalDump(params, blob, mapParams)) {
				result = true; //saveBlobWithLocalDump() has done the job
			}
			else {
				final int i = update("saveBlob", mapParams);
				result = (i > 0);
			}
		}
		return result;
	}

	@Override
	public int clearBlob(BlobQueryParams params, Integer id, Integer revision) {
		final Map<String, Object> mapParams = buildParamMap(params, id, revision, false, false);
		return execute("clearBlob", mapParams);
	}

	@Override
	public BinaryStreamDto loadBlob(BlobQueryParams params, Integer id, Integer revision) {
		BinaryStreamDto result = null;
		if ( ( params != null ) && ( id != null ) ) {
			Map<String, Object> mapParams = buildParamMap(params,id,revision, true, true);
			result = (BinaryStreamDto) findObject("loadBlob", mapParams);
			if ( result != null ) {
				checkEmptyBlob(result);
				swapStreamToTempFileIfNeeded(result);
			}
		}
		return result;
	}

	/**
	 * @param params the blob query parameters
	 * @param id the id of the owner entity
	 * @param revision the revision, or null
	 * @param fetchBlobLength true if we fetch blob length
	 * @param fetchBlobData true if we fetch blob data
	 * @return the parameter map of the statement
	 */
	private Map<String, Object> buildParamMap(BlobQueryParams params, Integer id,
											  Integer revision, boolean fetchBlobLength, boolean fetchBlobData) {
		final Map<String, Object> paramMap = new HashMap<String, Object>(8);
		paramMap.put("queryParams", params);
		// The "fetchBlob" key carries the length flag, not the data flag.
		paramMap.put("fetchBlob", fetchBlobLength);
		paramMap.put("id", id);
		if ( ( revision != null ) ) {
			paramMap.put("revision", revision);
		}
		if(fetchBlobData) {
			final String columnName = params.getBlobFieldName();
			final DatabaseProvider provider = DatabaseProviderFactory.getProvider();
			// A provider may wrap the column in its own LOB select expression; without a provider
			// the raw column name is used.
			paramMap.put("blobFetchStmt", provider != null ? provider.getLobSelectStmt(columnName) : columnName);
		}
		else {
			// Selects the literal NULL so that no blob data is read.
			paramMap.put("blobFetchStmt", "NULL");
		}
		return paramMap;
	}

	/**
	 * If the payload is in memory and its size is too large, then swap out the stream to local temp file
	 * @param dto
	 */
	private void swapStreamToTempFileIfNeeded(BinaryStreamDto dto) {
		// Only ByteArrayInputStream is handled. available() gives the bytes remaining, so 40000
		// bytes exceeds 32768 and is swapped out, while 32768 bytes is kept in memory.
		if ( dto.getInputStream() instanceof ByteArrayInputStream ) {
			final ByteArrayInputStream bytestream = (ByteArrayInputStream)dto.getInputStream();
			if(bytestream.available() > SWAP_THRESHOLD) {
				logger.debug("Swapping out stream:" + bytestream.available() + " for " + dto);
				File swapTempFile = null;
				try {
					swapTempFile = swapOutStream(dto.getInputStream());
					dto.setInputStream(new AutoClosingInputStream(swapTempFile, true));
				} catch (IOException e) {
					logger.info("Swapping out Blob is failed", e);
					FileUtils.deleteQuietly(swapTempFile);
					try {
						// Closing a ByteArrayInputStream has no effect, so reset returns it to its
						// mark and the in-memory data stays usable. An exception is thrown only if
						// reset fails.
						bytestream.reset();
					} catch (Exception ignored) {
						logger.debug("Can not reset stream!", ignored);
						throw new LobRetrievalFailureException("swapStreamToTempFile() failed", e);
					}
				}
			}
		}
	}

	/**
	 * Runs only when there is a stream, its length is unknown or over 32768 bytes, and the
	 * provider supports local file dumps. Returns true only when the reloaded length matches the
	 * dump file.
	 */
	private boolean saveBlobWithLocalDump(BlobQueryParams params, BinaryStreamDto blob, Map<String, Object> mapParams) {
		boolean updateSuccessful = false;
		if ( blob.getInputStream() != null && (blob.getLength() == null || blob.getLength() > SWAP_THRESHOLD) && getDatabaseProvider().isLocalFileDumpSupported()) {
			try {
				final File tempfile = swapOutStream(blob.getInputStream());
				try {
					// Makes the dump file readable by all users, so a process running as another
					// user can open the path passed as "dumpFile".
					Common.chmod(tempfile, "ugo+r");
					try {
						// Backslashes become forward slashes, so C:\tmp\a becomes C:/tmp/a.
						mapParams.put("dumpFile",tempfile.getAbsolutePath().replace('\\', '/'));
						final int i = update("saveBlobFromLocalFile", mapParams);
						// Exactly one updated row is required. The blob is then reloaded with its
						// length fetched and no data, to check the stored size.
						if(i == 1) {
							//check length of blob. Has the same length as the temp file?
							BinaryStreamDto check = (BinaryStreamDto)findObject("loadBlob", buildParamMap(params,blob.getId(),blob.getVersion(),true, false));
							if(check != null && check.getLength() != null && check.getLength().longValue() == tempfile.length()) {
								updateSuccessful = true;
							}
							else {
								logger.warn("loadBlobFromFile failed, params: " + mapParams + ", length: " + (check != null ? check.getLength() : null) + " instead of: " + tempfile.length() );
							}
						}
					}
					catch(final Throwable ex) {
						//key constraint violation, "primary key in skipped" or anything else
						logger.warn("loadBlobFromFile failed" , ex);
						// Other failures are only logged so the caller falls back to the plain
						// update. A packet-size error is rethrown because the plain update would
						// face the same size limit.
						SQLException tooBig = isMySQLPacketToBigException(ex);
						if(tooBig != null) {
							throw new UncategorizedSQLException("The data is too big for saving", "saveBlobFromLocalFile", tooBig);
						}
					}
				}
				finally {
					// swapOutStream has consumed and closed the original stream. On failure the
					// blob is therefore pointed at the dump file, with its size as the length, so
					// the fallback update can still read the data.
					if(updateSuccessful) {
						FileUtils.deleteQuietly(tempfile);
					}
					else {
						blob.setInputStream(new AutoClosingInputStream(tempfile, true));
						blob.setLength(new Long(tempfile.length()));
					}
				}
			} catch (IOException ex) {
				throw new LobRetrievalFailureException("saveBlobWithLocalDump() failed", ex);
			}
		}
		return updateSuccessful;
	}

	/**
	 * Looks for a MySQL "packet too big" error in the cause chain
	 * @param ex
	 * @return the matching exception, or null
	 */
	private SQLException isMySQLPacketToBigException(Throwable ex) {
		// Walks the cause chain and returns the first PacketTooBigException, or the first
		// SQLException with error code 1301 or the load_file size message.
		Throwable e = ex;
		while(e != null) {
			if(e instanceof PacketTooBigException) {
				return(PacketTooBigException) e;
			}
			if(e instanceof SQLException && (((SQLException)e).getErrorCode() == 1301 || StringUtils.contains(e.getMessage(),"Result of load_file() was larger than max_allowed_packet"))) {
				return (SQLException)e;
			}
			e = e.getCause();
		}
		return null;
	}

	/**
	 * If the blob is empty (length 0), then help the GC
	 * @param dto
	 */
	private void checkEmptyBlob(BinaryStreamDto dto) {
		// Only a stream whose known length is 0 is closed, and the DTO is then cleared. A close
		// failure is rethrown as LobRetrievalFailureException.
		if (dto != null && dto.getInputStream() != null && dto.getLength() != null && dto.getLength().intValue() == 0) {
			try {
				dto.getInputStream().close();
			}
			catch(final IOException e) {
				throw new LobRetrievalFailureException("getInputStream() failed", e);
			}
			dto.clear();
		}
	}

}
