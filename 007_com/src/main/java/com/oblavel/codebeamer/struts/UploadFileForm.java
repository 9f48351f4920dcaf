package com.oblavel.codebeamer.struts;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.validator.ValidatorForm;

/**
 * ActionForm for uploading of files
 *
 */
public class UploadFileForm extends ValidatorForm {
	private static final Logger logger = Logger.getLogger(UploadFileForm.class); 
	
	/**
	 * Default charset until the form is populated; the value is meant to be one of the
	 * CHARSET_NAMES values.
	 */
	private String charsetName = "Cp858";
	/**
	 * Every new form gets a fresh conversation id, so the upload storage lookup works even when no
	 * id was posted.
	 */
	private String uploadConversationId = UploadStorage.newConversationId();

	public UploadFileForm() {
	}

	public UploadFileForm(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}

	public boolean hasUploads(UserDto user, HttpServletRequest request) {
		return !getUploadedFiles(user, request).isEmpty();
	}

	public String getUploadConversationId() {
		return uploadConversationId;
	}

	public void setUploadConversationId(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}
	
	/**
	 * The list of available charsets.
	 */
	public static final Map<String, String> CHARSET_NAMES = new LinkedHashMap<String, String>();
	static {
		CHARSET_NAMES.put("Dos (Cp858)", "Cp858");
		CHARSET_NAMES.put("Western (ISO-8859-1)", "ISO-8859-1");
		CHARSET_NAMES.put("Unicode (UTF-8)", "UTF-8");
		CHARSET_NAMES.put("Central European (ISO-8859-2)", "ISO-8859-2");
		CHARSET_NAMES.put("Western (Windows-1252)", "Windows-1252");
		CHARSET_NAMES.put("Traditional Chinese (Big5)", "Big5");
		CHARSET_NAMES.put("Simple Chinese (GB2312)", "GB2312");
		CHARSET_NAMES.put("English (US-ASCII)", "US-ASCII");
	}
	
	/**
	 * List available CharSet Names.
	 * @return List of available CharSet Names with labels.
	 */
	public List getAvailableCharsetNames() {
		List opt = new ArrayList();
		for (Map.Entry<String, String> cs : CHARSET_NAMES.entrySet()) {
			opt.add(new LabelValueBean(cs.getKey(), cs.getValue()));
		}
		
		return opt;
	}
	
	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}
	
	
	/**
	 * Delegates the validation to ValidatorForm, then checks the sizes of the uploaded files.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = super.validate(mapping, request);
		
		// The request passed here is null, so the current user and the conversation lookup are
		// resolved without a request.
		dndCheckUploadSizes(errors, null);
		
		return errors;
	}
	
	/**
	 * Adds one "upload.exceeds.limit" error for each uploaded file that is larger than the current
	 * user's limit. Entries whose file is null are skipped.
	 */
	public void dndCheckUploadSizes(ActionErrors errors, HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		Map <String, File> uploaded = getUploadedFiles(user, request);
		for (String fileName : uploaded.keySet()) {
			File file = uploaded.get(fileName);
			if (file != null) {
				dndCheckUploadSize(errors, fileName, file, user);
			}
		}
	}
	
	private void dndCheckUploadSize(ActionErrors errors, String fileName, File f, UserDto user) {
		// With no user there is no limit to compare against, so the file is accepted.
		if (f == null || user == null) {
			return;
		}
		
		// A limit of zero or less means the user has no limit.
		if (user.getDownloadLimit() > 0) {
			// The limit is stored in kilobytes, so 100 becomes 102,400 bytes. A limit above
			// 2,097,151 KB overflows int.
			int userLimit = user.getDownloadLimit() * 1024; // bytes
			// Narrowing to int wraps for files of 2 GiB or more, which can make the size negative
			// and let the file pass the check.
			int fileSize = Long.valueOf(f.length()).intValue();
			if (fileSize > userLimit) {
				final NumberFormat numberFormat = NumberFormat.getInstance();
				logger.warn("Account " + user.getName() + " tried to upload " + numberFormat.format(fileSize) + " bytes but he is limited to " + numberFormat.format(userLimit));
				errors.add("uploadConversationId", new ActionMessage("upload.exceeds.limit", numberFormat.format(userLimit)));
			}
		}
	}

	/**
	 * Get content of uploaded file in a byte array.
	 * @param uploadedFile The uploaded file.
	 * @return Array with file content.
	 * @throws Exception
	 */
	public byte[] getBytesFromFile(File uploadedFile) throws Exception {
		if (uploadedFile != null && uploadedFile.exists()) {
			// A Java array holds at most Integer.MAX_VALUE bytes. Larger files return null rather
			// than failing later in toByteArray.
			if (uploadedFile.length() > Integer.MAX_VALUE) {
				logger.warn("File is too large to put in a byte array");
				return null;
			}
			
	        FileInputStream uploadedFileInputStream = new FileInputStream(uploadedFile);
	
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        Common.copyStream(uploadedFileInputStream, outputStream);
	
	        return outputStream.toByteArray();
		}
		return null;
	}

	/**
	 * Gets the uploaded files pointed by this form.
	 * @param user the current user
	 * @param request the current request
	 * @return non-null map from file names to files.
	 */
	public Map<String, File> getUploadedFiles(UserDto user, HttpServletRequest request) {
		// Without a conversation id there is nothing to look up, so the result is the empty map
		// and never null.
		if (uploadConversationId != null) {
			UploadStorage uploadStorage = UploadStorage.getInstance();
			UploadStorage.UploadConversation uploaded = uploadStorage.getConversation(user, uploadConversationId, request);
			if (uploaded != null) {
				return uploaded.getFilesMap();
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Process the uploaded files by the specified handler.
	 * The handler's complete() method is always invoked: if exceptions occur during processing of the
	 * uploaded files or by the handler.complete() method or while invoking the handler's method itself - all of these exceptions
	 * are re-thrown up to the caller but always complete() method is invoked.
	 * The uploaded files are cleaned up afterwards.
	 *
	 * @param user the current user
	 * @param handler the handler which will handle the uploaded files.
	 * @param request the current request
	 * @return true if there were any uploaded files to handle; false if there were no uploaded files to handle.
	 * @throws Exception any exceptions are re-thrown to the caller.
	 */
	public boolean handleUploadedFiles(UserDto user, IUploadFileHandler handler, HttpServletRequest request) throws Exception {
		Map<String, File> uploadedFiles = getUploadedFiles(user, request);

		boolean hasUploadFiles = !uploadedFiles.isEmpty();

		// The nested finally blocks guarantee two things: complete() runs even if processing
		// fails, and cleanup runs even if complete() throws. If both throw, the exception from
		// complete() replaces the one from processing.
		try {

			if (hasUploadFiles) {

				// Files go to the handler one at a time, in the order the conversation's map
				// returns them. The first exception stops the remaining files.
				for (String fileName : uploadedFiles.keySet()) {
					File uploadedFile = uploadedFiles.get(fileName);

					handler.processUploadedFile(fileName, uploadedFile);
				}
			}
		} finally {

			try {
				handler.complete(hasUploadFiles);
			}
			finally {

				// clean-up the uploaded files as the handler completed it processing:
				cleanupUploadedFiles(user);
			}
		}

		return hasUploadFiles;
	}

	/**
	 * Cleans up all the previously uploaded files.
	 */
	public void cleanupUploadedFiles(UserDto user) {
		if (uploadConversationId != null) {
			UploadStorage uploadStorage = UploadStorage.getInstance();
			uploadStorage.removeConversation(user, uploadConversationId);
		}
	}

	
	/**
	 * The sub-type interface for handling the uploaded files.
	 */
	public interface IUploadFileHandler {

		/**
		 * Called to process every uploaded file.
		 * @param fileName the original name of the uploaded file.
		 * @param uploadedFile the actual uploaded file content.
		 * @throws Exception
		 */		
		public void processUploadedFile(String fileName, File uploadedFile) throws Exception;

		/**
		 * Called after all files were processed or no files were uploaded.
		 * It is also called if the preceding processUploadedFile(...) method throws exception.
		 * It may also throw exception.
		 *
		 * @param hasUploadFiles indicates if any upload files were processed
		 * @throws Exception
		 */		
		public void complete(boolean hasUploadFiles) throws Exception;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
