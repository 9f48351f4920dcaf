/*
 * Receives drag-and-drop file uploads through three POST endpoints (multipart, raw octet body, and
 * a "qqfile" multipart). Each upload is stored as a temp file registered with UploadStorage under
 * the current user and a conversation id, and the endpoint answers with a JSON description of the
 * stored file. All three endpoints funnel into createUpload, which checks the login and the
 * declared size, then calls writeToFile, compares sizes and builds the success JSON. Further
 * endpoints list, remove and stream back the files of a conversation. buildJustUploadedFileUrl
 * produces links to the streaming endpoint.
 */
package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.wysiwyg.WysiwygFormatConversionController;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.View;
import org.springframework.web.util.UriUtils;

@Controller
@Validated
public class DndUploadController {
	private static final Logger logger = Logger.getLogger(DndUploadController.class);
	/**
	 * The parameter name is shared by every handler and by buildJustUploadedFileUrl, so generated
	 * links and the handlers that read them agree.
	 */
	public static final String CONVERSATION_ID_REQUEST_PARAMETER = "conversationId";

	@Autowired
	private UploadStorage uploadStorage;

    /**
     * Byte limit enforced by createUpload, and only when a caller supplies an expected size.
     */
    @Autowired
    @Qualifier("uploadLimit")
    private Long uploadLimit;

	/**
	 * Default root used by buildJustUploadedFileUrl; it equals the mapping of getUploadedFile.
	 */
	public static final String UPLOAD_STORAGE_URL = "/uploadStorage.spr";

    /**
	 * Creating with IFRAME hack, using a multipart upload
	 */
	@RequestMapping(value = "/dndupload/uploadfile", method = RequestMethod.POST, headers = "content-type=multipart/*")
	public DndJsonView createFileUpload(final HttpServletRequest httpServletRequest, 
							    	@RequestParam("file") MultipartFile file,
									@Pattern(regexp = "[-a-zA-Z0-9]+")
									@Valid
									@RequestParam(value=CONVERSATION_ID_REQUEST_PARAMETER,required=false) String conversationId)
										{
		if(logger.isDebugEnabled()) {
			logger.debug("File upload <" + file.getOriginalFilename() +">");
		}
		
		try {
			// The original filename is URL-decoded as UTF-8, e.g. "my%20pic.jpg" becomes "my
			// pic.jpg" and a literal '+' becomes a space.
			String fileName = URLDecoder.decode(file.getOriginalFilename(), "UTF-8");
			Long fileSize = file.getSize();
			InputStream inputStream = file.getInputStream();
			
			// The suffix test is case-sensitive, so "a.JPG" or "a.jpeg" skip the format probe
			// entirely.
			if (fileName.endsWith(".jpg")) //filter to avoid unnecessary instantiation of ImageReader
			{
				ImageInputStream iis=null;
				
				iis=ImageIO.createImageInputStream(inputStream);
				// ImageIO chooses readers by inspecting the stream's leading bytes, so the format
				// found reflects the actual content, not the extension.
				Iterator<ImageReader> readers=ImageIO.getImageReaders(iis);
				if (readers.hasNext())
				{
					ImageReader reader=readers.next();
					String formatName=reader.getFormatName();
					if (!formatName.equalsIgnoreCase("jpeg"))
					{
					    // Only the trailing "jpg" is replaced, by the format name the reader
					    // reports, so a file whose bytes are some other format keeps its stem and
					    // gets that format as its extension.
					    fileName=fileName.replaceFirst("jpg$", formatName);
					}
					reader.dispose();
					// The probe consumed bytes from inputStream, so the stream is rewound when
					// marks are supported, otherwise reopened from the MultipartFile, so the later
					// copy starts at the first byte.
					if(inputStream.markSupported())
					    inputStream.reset();
					else
					{
					    inputStream.close();
					    inputStream=file.getInputStream();
					}
				}
				iis.close();
			}
			
			// true selects strict JSON with quoted keys for this endpoint's response.
			return createUpload(httpServletRequest, fileName, conversationId, fileSize, inputStream, true);
		} catch (Exception ex) {
			logger.info("Failed to upload file", ex);
			
			// Every exception becomes a failure view, so the client always receives a JSON answer
			// instead of an error page.
			return DndJsonView.createFailed(ex.getMessage(), true);
		}
	}

	/**
	 * Creating with octet-stream solution
	 */
	@RequestMapping(value = "/dndupload/uploadoctetstream", method = RequestMethod.POST)
	public DndJsonView create(final HttpServletRequest httpServletRequest, 
			    			  @RequestHeader("X-File-Name") String fileName,
							  @Pattern(regexp = "[-a-zA-Z0-9]+")
							  @Valid
							  @RequestParam(value=CONVERSATION_ID_REQUEST_PARAMETER,required=false) String conversationId)
								{
		if(logger.isDebugEnabled()) {
			logger.debug("Octet upload <" + fileName +">");
		}
		
		try {
			fileName = URLDecoder.decode(fileName, "UTF-8");

			// A missing or non-numeric X-File-Size header makes parseLong throw, which ends in the
			// failure view below.
			String xFileSize = httpServletRequest.getHeader("X-File-Size");
			long nominalFileSize = Long.parseLong(xFileSize);
			InputStream inputStream = httpServletRequest.getInputStream();
			
			// The declared size lets createUpload apply the upload limit and compare it with the
			// bytes written; false selects the looser single-quoted object syntax.
			return createUpload(httpServletRequest, fileName, conversationId, nominalFileSize, inputStream, false);
		} catch (Exception ex) {
			logger.info("Failed to upload", ex);
			return DndJsonView.createFailed(ex.getMessage(), false);
		}
	}


	/**
	 * Create with framework IFRAME hack,
	 * file is already parsed and converted to inputstream.
	 * 
	 * @return JSON view with success/failure of file upload
	 * @throws IOException 
	 */
	@RequestMapping(value="/dndupload/uploadmultipart", method = RequestMethod.POST)
	public JsonView create(@RequestParam(value = "qqfile")MultipartFile multiPartFile,
						   final HttpServletRequest httpServletRequest,
							final HttpServletResponse response,
								@Pattern(regexp = "[0-9]+")
								@Valid
								@RequestParam(value=CONVERSATION_ID_REQUEST_PARAMETER,required=false) String conversationId) throws IOException {

		// Unlike the other two upload handlers, this name is not URL-decoded.
		String fileName = multiPartFile.getOriginalFilename();

		// A null expected size skips both the upload-limit check and the size comparison.
		return createUpload(httpServletRequest, fileName, conversationId, null, multiPartFile.getInputStream(), false);
	}
	
	/**
	 * Create the upload
	 */
	private DndJsonView createUpload(final HttpServletRequest request, String fileName, String conversationId, Long expectedFileSize,
			final InputStream inputStream, boolean useValidJson) {

        // Missing or anonymous users are rejected before any byte is written.
        final UserDto user = ControllerUtils.getCurrentUser(request);
        if (user==null || Config.isAnonymousUser(user)) {
        	return DndJsonView.createFailed("Rejected: Not logged in", useValidJson);
        }
        
        // The limit is checked against the declared size before reading the body, e.g. with a
        // limit of 1000, a declared 1001 is rejected and nothing is stored.
        if (expectedFileSize != null && expectedFileSize > uploadLimit) {
        	return DndJsonView.createFailed("Exceeds upload limit "+uploadLimit+" bytes", useValidJson);
        }
		
		try {
			File uploadedFile = writeToFile(user, inputStream, conversationId, fileName);

			// The reported size is always the length of the written temp file, not the declared
			// one.
			long realFileSize = uploadedFile.length();
			if (expectedFileSize != null) {
				if(logger.isDebugEnabled()) {
					logger.debug("expectedFileSize/realFileSize is: <"+expectedFileSize+"/"+realFileSize+">");
				}
	
				// checking file size
				if (expectedFileSize != realFileSize) {
					// incomplete upload (failed or canceled): discard the stored file
					logger.info("File upload failed, or it was canceled with octetstream <" + uploadedFile.getAbsolutePath() + ">");
					// Removes both the storage entry and the temp file on disk.
					removeUploadedFile(user, conversationId, fileName, uploadedFile);
				}
			}
			
			return new DndJsonView(getSuccessJson(uploadedFile, fileName, request, conversationId, realFileSize, useValidJson));
		} catch (Exception ex) {
			logger.warn("File upload failed with octetstream", ex);
			return DndJsonView.createFailed(ex.getMessage(), useValidJson);
		}
	}
	
	/**
	 * Drops the storage entry first, then deletes the given file if it exists; a failed disk
	 * delete is only logged, and the return value reflects the storage removal alone. Passing null
	 * skips the disk step.
	 */
	private boolean removeUploadedFile(final UserDto user, String conversationId, String fileName, File uploadedFile) {
		boolean success = uploadStorage.removeFile(user, conversationId, fileName);
		
		if (uploadedFile != null && uploadedFile.exists()) {
			if (!uploadedFile.delete()) {
				logger.warn("Could not delete <" + uploadedFile.getAbsolutePath() + ">");
			}
		}
		
		return success;
	}
	
	/**
	 * The strict form has quoted keys plus fileName and link; the loose form uses single-quoted
	 * values, names the link "url" and omits fileName.
	 */
	private String getSuccessJson(final File uploadedFile, String fileName, HttpServletRequest request, String conversationId, long size, boolean useValidJson) {
		StringBuilder json = new StringBuilder();
		
		// The MIME type comes from the servlet context using the lowercased name; when none is
		// known the value may be null, which escapeJsonString renders as the text "null".
		String mime=request.getSession().getServletContext().getMimeType(fileName.toLowerCase());
		
		final String url=WysiwygFormatConversionController.buildJustUploadedFileUrl(request, conversationId, fileName, null); 

		if (useValidJson) {
			json.append("{\"success\": true").append(", \"mimeType\":\"" + escapeJsonString(mime) + "\"").append(
					", \"fileName\":\"" + escapeJsonString(fileName) + "\"").append(", \"link\":\"" + escapeJsonString(url) + "\"").append(
							", \"size\": " + size).append("}");
		} else {
			json.append("{success: true").append(", mimeType:'" + escapeJsonString(mime) + "'").append(
					", url:'" + escapeJsonString(url) + "'").append(", size: " + size).append("}");
		}

		return json.toString();
	}

	private static String escapeJsonString(String value) {
		// String.valueOf turns a null value into "null" instead of throwing.
		final String text = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				default:
					if (c < 0x20 || c == '\'' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Removing uploaded files
	 */
	@RequestMapping(value = "/dndupload/removeFile", method = RequestMethod.GET)
	public void removeFile(
				@Pattern(regexp = "[-a-zA-Z0-9]+")
				@Valid
				@RequestParam(CONVERSATION_ID_REQUEST_PARAMETER) String conversationId, 
				
				@RequestParam(value = "fileName", required = false) String fileName,
				
				final HttpServletRequest request,
				final HttpServletResponse response
			) {
		
		ControllerUtils.setNoCache(response);
		
		final UserDto user = ControllerUtils.getCurrentUser(request);
		
		try {
			// Decoding sits inside the try, so a missing fileName throws here and the failure is
			// only logged; the client gets no error status.
			fileName = URLDecoder.decode(fileName, "UTF-8");

			if (logger.isDebugEnabled()) {
				logger.debug("Removing file <" + fileName + "> from conversation <" + conversationId + ">");			
			}
	
			// With a null file, removeUploadedFile performs no disk deletion of its own.
			removeUploadedFile(user, conversationId, fileName, null);
			// On success the body stays empty; only the content type is set.
			response.setContentType("text/plain");
		} catch (Exception e) {
			logger.warn("Removing uploaded file <" + fileName + "> failed.", e); 
		}
	}

	@RequestMapping(value="/dndupload/getPreviouslyUploadedFiles", method=RequestMethod.GET)
	public View getPreviouslyUploadedFiles(
			final HttpServletRequest request,
			@Pattern(regexp = "[-a-zA-Z0-9]+")
			@Valid
			@RequestParam(value=CONVERSATION_ID_REQUEST_PARAMETER) String conversationId) {
		
		// Produces a JSON array of fileName and size entries; an unknown conversation yields "[]".
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final UploadStorage.UploadConversation conversation = uploadStorage.getConversation(user, conversationId, request);
		
		final StringBuilder buf = new StringBuilder();
		if (conversation != null) {
			for (final String fileName: conversation.getFileNames()) {
				final File uploadedFile = conversation.getTempFile(fileName);
				// Names whose temp file is no longer available are left out of the listing.
				if (uploadedFile != null) {
					// The separator is added only between entries, so the array never has a
					// leading comma.
					if (buf.length()>0) {
						buf.append(", ");
					}
					buf.append("{");
					buf.append("\"fileName\": \"").append(escapeJsonString(fileName)).append("\" ,");
					buf.append("\"size\":").append(uploadedFile.length());
					buf.append("}");
				}
			}
		}
		return new DndJsonView("["+ buf.toString() +"]");
	}
	
	/**
	 * Save uploaded file to a temporary location on server.
	 */
	private File writeToFile(final UserDto user, final InputStream contentInputStream, String conversationId, String fileName) throws IOException	{
		// The stream and conversation id are checked before creating the temp file, so failing
		// input leaves nothing on disk.
		if (contentInputStream == null) {
			throw new IOException("writeToFile(): contentInputStream is null");
		}

		if (conversationId == null) {
			throw new IllegalArgumentException("conversation-id is missing!");			
		}
		
		File tmpFile = File.createTempFile("cbuploads", "");

		// The whole stream is copied before registration, so a copy failure throws before the name
		// is added to storage.
		Common.copyStream(contentInputStream, new BufferedOutputStream(new FileOutputStream(tmpFile)));
		
		// Registering the name under the user and conversation is what makes the file visible to
		// the listing, removal and download handlers.
		uploadStorage.addTempFile(user, conversationId, fileName, tmpFile);

		return tmpFile;
	}
	
	/**
	 * Directly return uploaded image used directly as img src='download url'
	 */
	@RequestMapping(value="/uploadStorage.spr", method=RequestMethod.GET)
	public void getUploadedFile(@RequestParam("fileName") String fileName,
				@Pattern(regexp = "[-a-zA-Z0-9]+")
				@Valid
				@RequestParam(value=CONVERSATION_ID_REQUEST_PARAMETER,required=false) String conversationId,
				final HttpServletRequest request,
				final HttpServletResponse response) throws Exception {
		// When no matching file exists nothing is written to the response.
		downloadUploadedFile(fileName, conversationId, request, response);
	}	
	
	/**
	 * Returns false without touching the response when no stored file matches, so callers can fall
	 * back to other handling.
	 */
	public boolean downloadUploadedFile(final String fileName, final String conversationId,
			final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final File uploadedFile = findJustUploadedImage(user, fileName, conversationId);
		
		if (uploadedFile != null) {
			DownloadUtils.downloadBinaryContentFile(request, response, fileName, uploadedFile);
			return true;
		}

		return false;
	}
	/**
	 * Any failure, including a decoding error, is caught and logged at debug level together with
	 * the cause, and null is returned.
	 */
	private File findJustUploadedImage(final UserDto user, String fileName, String conversationId) {
		Throwable error = null;
		
		try {
			fileName = URLDecoder.decode(fileName, "UTF-8");
	
			File uploadFile = null;
			// A null request is passed because this lookup happens outside the upload request.
			final UploadStorage.UploadConversation conversation = uploadStorage.getConversation(user, conversationId, null);
			if (conversation != null) {
				uploadFile = conversation.getTempFile(fileName);
			}
			
			if (uploadFile != null && fileName != null) {
				return uploadFile;
			}
		} catch (Throwable th) {
			error = th;
		}
		
		logger.debug("Can not find uploaded file <" + fileName + ">, conversationId <" + conversationId + ">", error);

		return null;
	}

	/**
	 * 
	 * @return the relative uri of the download file
	 */
	public static String buildJustUploadedFileUrl(String conversationId, String fileName, String extraParams, String rootUrl) {
		// A null root falls back to the streaming endpoint of this controller.
		if (rootUrl == null) {
			rootUrl = UPLOAD_STORAGE_URL;
		}
		try {
			fileName = URLEncoder.encode(fileName, "UTF-8");
			fileName = UriUtils.encodeQueryParam(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// This should never happen!
			throw new CodebeamerRuntimeException(e);
		}
		
		String url = rootUrl + "?";
		if (conversationId != null) {
			url += CONVERSATION_ID_REQUEST_PARAMETER + "=" + conversationId;
		}
		
		extraParams = StringUtils.trimToNull(extraParams);
		if (extraParams != null) {
			// The ampersand is added only when something already follows the question mark.
			if (!url.endsWith("?")) {
				url += "&";
			}
			
			url += extraParams;
		}
		
		// fileName is always appended last, after the conversation id and any extra parameters.
		url += "&fileName=" + fileName;

		return url;
	}
}
