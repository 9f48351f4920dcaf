package com.oblavel.codebeamer.controller.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.servlet.docs.DocumentAttributesForm;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.utils.MultiValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Handles document uploads: fills an existing or new document from the form, then either extracts
 * an archive into child artifacts or stores the upload as the document content.
 */
public class UploadDocumentController {

	private static final Logger log = Logger.getLogger(UploadDocumentController.class);


	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private UserManager userManager;

	@Autowired
	private ArtifactManager artifactManager;


	/**
	 * @param request HTTP request
	 * @param user Logged in user
	 * @param form Form data
	 * @param fileName
	 * @param uploadedTempFile
	 * @return attached artifacts and a document attachment
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws ChangeVetoedException
	 * @throws ParseException
	 */
	public MultiValue<ArtifactDto, List<ArtifactDto>> uploadFile(HttpServletRequest request, UserDto user, DocumentAttributesForm form, String fileName, File uploadedTempFile)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, ParseException {
		ServletContext servletContext = request.getSession().getServletContext();

		// When extraction is requested but fails, the upload is still stored as a single file
		// rather than rejected.
		boolean isCompressed = form.getExtract();

		// Get an existing document
		ArtifactDto doc = null;
		if (form.getDoc_id() != null) {
			doc = artifactManager.findById(user, form.getDoc_id());
		}
		// A missing id and an id that finds nothing both lead to creating a new document owned by
		// the uploader.
		if (doc == null) {
			// Create a new document
			doc = new ArtifactDto();
			doc.setOwner(user);
			// document type
			doc.setTypeId(1);
			if (form.getProjId() != null) {
				doc.setProject(new ProjectDto(form.getProjId(), null));
			}
			if (form.getDir_id() != null) {
				doc.setParent(new ArtifactDto(form.getDir_id(), null));
			}
		} else {
			if (!doc.isWritable()) {
				throw new AccessRightsException("User '" + user + "' has no permission to upload " + doc);
			}
			// The copy is what gets changed, so the instance returned by findById stays as loaded.
			doc = doc.clone(); //create clone to allow void check and notify deletion right
		}

		// This sets the name from the form and clears the comment, so the name and comment set
		// afterwards overwrite what it wrote.
		setAttributes(request, doc, form);

		// We have the uploaded file at the temporary location, let's check if we need to extract the content or not.
		// Note, if the content should be uncompressed, we should place the file later! Thus, we should wait with the storage until
		// we know whether the uncompressing is succeed or not.
		doc.setName(StringUtils.defaultIfEmpty(form.getNewName(), fileName));
		// The size is taken from the temporary file before any extraction, so it is the size of
		// the archive itself.
		doc.setFileSize(new Long(uploadedTempFile.length()));

		doc.setComment(form.getComment());
		doc.setLastModifiedBy(user);

		if (isCompressed) {
			try (FileInputStream archive = new FileInputStream(uploadedTempFile)) {
				// Note, on purpose we use the file name, user given name could contain directories...
				ArtifactManager.CompressedArtifactExtractor compressedArtifactExtractor = new ArtifactManager.CompressedArtifactExtractor();
				ControllerUtils.autoWire(compressedArtifactExtractor, applicationContext);
				List<ArtifactDto> attachedChildren = compressedArtifactExtractor.extractAndStoreFiles(
						fileName, archive,
						doc, request.getRemoteAddr(), form.getCharsetName(), servletContext);
				// On success the archive is not stored as the document's content, and the
				// extracted children are returned alongside the document.
				return new MultiValue<ArtifactDto, List<ArtifactDto>>(doc, attachedChildren);
			} catch (Throwable e) {
				// The message is HTML-escaped because the file name comes from the client and the
				// text is shown as a page message.
				String msg = StringEscapeUtils.escapeHtml(String.format("Extracting of file '%s' has failed (maybe not an compressed file?), the file is saved as-is.", fileName));
				log.warn(msg, e);

				GlobalMessages.getInstance(request).error(msg);
				//Then we fall back to the regular case...it can be a text file etc.
			}
			//we store the uploaded file as-is
			storeFileContent(request, user, uploadedTempFile, doc);
		} else {
			storeFileContent(request, user, uploadedTempFile, doc);
		}

		return new MultiValue<ArtifactDto, List<ArtifactDto>>(doc, null);
	}


	/**
	 * @param request HTTP request
	 * @param doc Artifact being processed
	 * @param form Form data
	 * @throws ParseException
	 */
	public void setAttributes(HttpServletRequest request, ArtifactDto doc, DocumentAttributesForm form) throws ParseException {
		// Set name
		doc.setName(form.getNewName());
		doc.setDescription(form.getDescription());
		doc.setDescriptionFormat(form.getDescriptionFormat());
		//we do not set any comment, just empty it
		doc.setComment(null);

		// Set owner
		if (form.getSelectedOwnerId() != null) {
			UserDto owner = userManager.findById(null, form.getSelectedOwnerId());
			if (owner != null) {
				doc.setOwner(owner);
			}
		}
		if (form.getStatusId() > 0) {
			doc.setStatus(new ArtifactStatusDto(form.getStatusId(), null));
		}
		else {
			doc.setStatus(null);
		}

		ArtifactAdditionalInfoDto info = doc.getAdditionalInfo();
		// A missing or non-numeric value becomes -1, which means "no limit given".
		int keptHistoryEntries = NumberUtils.toInt(form.getKeptHistoryEntries(), -1);
		// Only a value of zero or more that differs from the current setting replaces the info,
		// and on a copy, so shared info objects are not changed in place.
		if (keptHistoryEntries >= 0 && (info == null || info.getKeptHistoryEntries() == null || info.getKeptHistoryEntries().intValue() != keptHistoryEntries)) {
			if (info == null) {
				info = new ArtifactAdditionalInfoDto();
			} else {
				info = (ArtifactAdditionalInfoDto) info.clone();
			}
			info.setKeptHistoryEntries(keptHistoryEntries);
			doc.setAdditionalInfo(info);
		}
		else if (info != null && info.getKeptHistoryEntries() != null) {
			info = (ArtifactAdditionalInfoDto) info.clone();
			info.setKeptHistoryEntries(keptHistoryEntries);
			doc.setAdditionalInfo(info);
		}

		new TrackerSimpleLayoutDecorator(request).setAttributes(doc, form.getAttributes());
	}


	/**
	 * @param request HTTP request
	 * @param user Current user
	 * @param uploadedTempFile The temporary file where the uploaded content is stored temporarily
	 * @param doc Document to actually store the file
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws ChangeVetoedException
	 */
	private void storeFileContent(HttpServletRequest request, UserDto user, File uploadedTempFile, ArtifactDto doc) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		FileInputStream uploadedFileInputStream = null;
		try {
			// If the temporary file cannot be opened, the method returns quietly and the document
			// is neither stored nor updated.
			uploadedFileInputStream = new FileInputStream(uploadedTempFile);
		} catch (FileNotFoundException e) {
			//the temp file could not be opened, nothing is stored
			return;
		}
		BinaryStreamDto attachmentData = BinaryStreamDtoHelper.createFromStream(uploadedFileInputStream);
		artifactManager.update(user, doc, attachmentData, request);
	}
}
