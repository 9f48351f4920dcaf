/*
 * Handles a document form in a Struts action, which either stores uploaded files as documents or,
 * when no file comes with the form, edits an existing document's name, description, owner, status,
 * keywords and metadata. internalExecute picks the path. For uploads, uploadFile fills in an
 * artifact from the form and then either passes the file stream to artifactManager.update or hands
 * an archive to extractAndStoreFile. That method expands the archive into a temporary directory,
 * and storeFiles walks it recursively, creating folders through createDirectory and copying the
 * upload's artifact for each file. Any exception sends the user back to the input form with
 * messages; otherwise control goes to the "success" forward.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.web.multipart.MultipartFile;

/**
 * Action for uploading documents
 */
public class UploadDocumentAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(UploadDocumentAction.class);

	/**
	 * Collaborators injected through the setters at the end of the class; they are used without
	 * null checks, so all four must be set before a request runs.
	 */
	private ArtifactDao artifactDao;
	private ProjectManager projectManager;
	private WikiMarkupProcessor wikiMarkupProcessor;
	private ArtifactManager artifactManager;

	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			return internalExecute(mapping, form, request, response);
		} catch (Throwable ex) {
			log.error(ex.toString(), ex);
			return null;
		}
	}

	/**
	 * Chooses the upload path when the form carries a non-empty file list and the edit path
	 * otherwise, then builds the forward; exceptions from either path are turned into form
	 * messages.
	 */
	protected ActionForward internalExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,	HttpServletResponse response) {
		DocumentAttributesForm upform = (DocumentAttributesForm) form;
		int proj_id;
		UserDto user = ControllerUtils.getCurrentUser(request);
		proj_id = upform.getProjId();
		ProjectDto project = projectManager.findById(user, proj_id);
		ActionForward forw = null;
		// Kept so the success forward can point back at the directory the user came from.
		String targetDir = upform.getDir_id();
		try {
			// A cancelled form stores nothing and falls through to the success forward.
			if (!isCancelled(request)) {
				// A missing or non-numeric doc_id becomes -1, meaning no existing document; for
				// example "abc" gives -1.
				int doc_id = NumberUtils.toInt(upform.getDoc_id(), -1);
				// A list holding only null slots still counts as an upload, so nothing is stored
				// and the edit path is not taken.
				boolean upload = !upform.getUploadedFiles().isEmpty();
				if (upload) {
					for (MultipartFile file : upform.getUploadedFiles()) {
						if (file == null) {
							// no file was selected in this upload slot
							continue;
						}
						// A history entry is added only when the returned artifact has an id.
						ArtifactDto newFile = uploadFile(request, user, upform, file);
						if (newFile != null && newFile.getId() != null) {
							History.add(user, 5, newFile.getId(),newFile.getProject() != null ? newFile.getProject().getId() : null);
						}
					}
				} else {
					int keptHistoryEntries = NumberUtils.toInt(upform.getKeptHistoryEntries(), -1);
					int owner_id = NumberUtils.toInt(upform.getSelectedOwnerId(), -1);

					String description = upform.getDescription();
					String format = upform.getDescriptionFormat();
					// The result is dereferenced at once, so on this path doc_id must name a
					// document the user can find.
					ArtifactDto doc = artifactDao.findById(user, doc_id);
					ArtifactAdditionalInfoDto info = doc.getAdditionalInfo();
					// Creates the info and status holders when absent, so the setters further down
					// never hit null.
					if (info == null) {
						info = new ArtifactAdditionalInfoDto();
						doc.setAdditionalInfo(info);
					}
					if (info.getStatus() == null) {
						info.setStatus(new ArtifactStatusDto());
					}
					info.setKeptHistoryEntries(keptHistoryEntries > 0 ? keptHistoryEntries : null);

                    // The owner is replaced only when a numeric owner id was sent.
                    if(owner_id != -1) {
                        doc.setOwner(Acl.findUser(owner_id));
                    }
                    CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, doc, user);
					// Wiki descriptions are rewritten before saving, and the same context is
					// reused after the update to fix links to attachments.
					if (wikiMarkupProcessor.isWikiFormat(format)) {
						description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
					}
					doc.setDescription(description);
					doc.setDescriptionFormat(format);
					doc.setName(upform.getNewName());
					info.setKeywords(upform.getKeyWords());
					info.getStatus().setId(upform.getStatusId());

					// Each metadata row is bound to this document with entity type 5 before it is
					// passed to the update.
					List<EntityMetadataDto> entityMetadatas = upform.getEntityMetadatas();
					for (EntityMetadataDto entityMetadata : entityMetadatas) {
						entityMetadata.setEntityTypeId(5);
						entityMetadata.setEntityId(doc.getId());
					}

					ActionData actionData = new ActionData(upform.getComment(), upform.getCommentFormat(), null);

					// A non-writable document is only logged, and the request still ends on the
					// success forward.
					if (doc.isWritable()) {
						try {
							artifactManager.update(user, doc, entityMetadatas, actionData);

							// let wikiMarkupProcessor to process attached wiki files and fix links to them.
							if (wikiMarkupProcessor.isWikiFormat(format)) {
								wikiMarkupProcessor.processAfterSaving(request, description, wikiContext);
							}
						} catch (AccessRightsException e) {
							// catch write access to document
						}
					} else {
						log.error("User (id: " + user.getId() + ") is not authorized to modify document id: " + doc.getId());
					}
				}
				// Recorded on both paths whenever the form named an existing document id.
				if (doc_id != -1) {
					History.add(user, 5, doc_id, project != null ? project.getId() : null);
				}
			}
		} catch (Exception e) {
		 	log.error("Upload failed", e);

			// This will still take the user back into the input form
			// instead of the global error page.
			ActionMessages errors = new ActionMessages();
			// An access-rights exception gets "errors.message" and also "errors.technical",
			// because the else branch of the veto check runs for it too.
			if (e instanceof AccessRightsException) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", e.getMessage()));
			}
			// Vetoed changes are reported through GlobalMessages instead of the error list.
			if (e instanceof ChangeVetoedException) {
				GlobalMessages.getInstance(request).addMessage(2, e.getMessage());
			} else {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.technical", e.getMessage()));
			}
			saveErrors(request, errors);
			// Setting the input forward makes the success block below skip.
			forw = mapping.getInputForward();
		}
		if (forw == null) {
			forw = mapping.findForward("success");
			// For a success path P and directory "12", the forward becomes P?doc_id=12 and keeps
			// its name and redirect flag.
			if ( targetDir != null ) {
				String path = forw.getPath() + "?doc_id=" + targetDir;
				forw = new ActionForward(forw.getName(), path, forw.getRedirect());
			}
		}
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
		return forw;
	}

	/**
	 * Fills in the document named by doc_id, or a new artifact, from the form, then stores the
	 * file stream or the archive's contents, and returns that artifact.
	 */
	private ArtifactDto uploadFile(HttpServletRequest request, UserDto user, DocumentAttributesForm uploadForm, MultipartFile file)
			throws IOException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		boolean extractTarZip = uploadForm.getExtract();

		ArtifactDto document = null;
		int doc_id = NumberUtils.toInt(uploadForm.getDoc_id(), -1);
		if (doc_id != -1) {
			document = artifactDao.findById(user, doc_id);
		}
		// A doc_id that does not resolve falls back to a new artifact, so the upload creates a
		// document.
		if (document == null) {
			document = new ArtifactDto();
		}
		// Only the project id is set, which is enough for the manager to know where the document
		// belongs.
		if (document.getProject() == null) {
			ProjectDto project = new ProjectDto();
			project.setId(uploadForm.getProjId());
			document.setProject(project);			
		}
		ArtifactAdditionalInfoDto info = document.getAdditionalInfo();
		if (info == null) {
			info = new ArtifactAdditionalInfoDto();
			document.setAdditionalInfo(info);
		}
		if (info.getStatus() == null) {
			info.setStatus(new ArtifactStatusDto());
		}
		info.setObjectLength(new Long((int) file.getSize()));
		info.setKeywords(uploadForm.getKeyWords());

		// A parent is set only when the document has none; a non-numeric dir_id throws
		// NumberFormatException, which internalExecute reports as a technical error.
		if (uploadForm.getDir_id() != null && document.getParent() == null) {
			ArtifactDto parent = new ArtifactDto();
			parent.setId(Integer.valueOf(uploadForm.getDir_id()));
			document.setParent(parent);
		}
		// document type
		document.setTypeId(1);

		// The owner defaults to the current user, and the selected owner is used only when its id
		// is positive and the lookup finds a user.
		UserDto owner = user;
		int owner_id = NumberUtils.toInt(uploadForm.getSelectedOwnerId(), -1);
		if (owner_id > 0) {
			UserDto own = Acl.findUser(owner_id);
			if (own != null) {
				owner = own;
			}
		}
		if (owner != null) {
			document.setOwner(owner);
		}

		document.setLastModifiedBy(user);
		// A blank new name falls back to the client's original filename.
		if (StringUtils.isNotBlank(uploadForm.getNewName())) {
			document.setName(uploadForm.getNewName());
		} else {
			document.setName(file.getOriginalFilename());
		}

		// The context uses the owner rather than the current user, and the processed description
		// and comment are written back into the form so later reads get the rewritten text.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, document.getProject(), document, owner);
		if (wikiMarkupProcessor.isWikiFormat(uploadForm.getDescriptionFormat())) {
			uploadForm.setDescription(wikiMarkupProcessor.processBeforeSaving(request, uploadForm.getDescription(), wikiContext));
		}
		if (wikiMarkupProcessor.isWikiFormat(uploadForm.getCommentFormat())) {
			uploadForm.setComment(wikiMarkupProcessor.processBeforeSaving(request, uploadForm.getComment(), wikiContext));
		}

		document.setDescription(uploadForm.getDescription());
		document.setDescriptionFormat(uploadForm.getDescriptionFormat());
		info.getStatus().setId(uploadForm.getStatusId());
		info.setComment(uploadForm.getComment());
		// A blank value clears the limit, and a non-numeric one throws NumberFormatException.
		if (StringUtils.isBlank(uploadForm.getKeptHistoryEntries())) {
			info.setKeptHistoryEntries(null);
		} else {
			info.setKeptHistoryEntries(Integer.valueOf(uploadForm.getKeptHistoryEntries()));
		}

		if (log.isInfoEnabled()) {
			log.info("File: " + document.getName() + " extract: " + extractTarZip + "  parentId: " + uploadForm.getDir_id() + "  user: " + user + " size: " 
					+ NumberFormat.getInstance().format(((int) file.getSize())));
		}

		// Without extraction, the raw stream goes to the manager inside ActionData and is closed
		// in the finally block; if the stream cannot be opened, the error is logged and rethrown.
		if (extractTarZip == false) {
			InputStream fileInput = null;
			try {
				fileInput = file.getInputStream();
			} catch (IOException ex) {
				String msg = "can't get InputStream: " + ex.getMessage();
				log.error(msg, ex);
				throw ex;
			}

			try {
				artifactManager.update(user, document, new ActionData(uploadForm.getComment(), uploadForm.getCommentFormat(), fileInput, request));

				// let wikiMarkupProcessor to process attached wiki files and fix links to them.
				if (wikiMarkupProcessor.isWikiFormat(uploadForm.getDescriptionFormat())) {
					wikiMarkupProcessor.processAfterSaving(request, uploadForm.getDescription(), wikiContext);
				}
			 } finally {
                try {
                    fileInput.close();
                } catch (IOException ex) {
                    // ignore it
                }
            }

		} else {
			// With extraction, this document is never stored itself; it serves as the model for
			// every extracted file and supplies their parent.
			extractAndStoreFile(file, document, request.getRemoteAddr(), uploadForm);
		}
		return document;
	}

	/**
	 * Creates a subdirectory in a given parent directory with given name.
	 */
	private ArtifactDto createDirectory(String dirName, ProjectDto project, ArtifactDto parent, UserDto user)
			throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {

		// Saved right away, before its contents, so storeFiles can pass it as the parent of the
		// entries below it.
		ArtifactDto dir = new ArtifactDto();
		dir.setName(dirName);
		// folder type
		dir.setTypeId(2);
		dir.setProject(project);
		dir.setLastModifiedBy(user);
		dir.setParent(parent);
		artifactManager.update(user, dir, null);				
		return dir;
	}

	/**
	 * Extracts the uploaded zip/tar/tar.gz archive into a temporary directory and stores its content as documents
	 * under the parent of the given document.
	 */
	private void extractAndStoreFile(MultipartFile file, ArtifactDto newFile, String remoteAddr, DocumentAttributesForm uploadForm)
			throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		try {
			// Creating a temp file, deleting it and making a directory at the same path gives a
			// directory with a unique name.
			File tempDirectory = File.createTempFile("cbun", null);
			tempDirectory.delete();
			tempDirectory.mkdir();

			String fileName = file.getOriginalFilename().toLowerCase();
			// The MIME type comes from the lowercased name; for example "a.tar.gz" is unzipped
			// with gzip when the container maps it to a gzip type and is then read as tar, while
			// "a.zip" is neither.
			String mimeType = getServlet().getServletContext().getMimeType(fileName);

			InputStream inputStream = file.getInputStream();
			if (StringUtils.contains(mimeType, "gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
			Common.expandStream(tempDirectory, inputStream, uploadForm.getCharsetName(), StringUtils.contains(fileName, ".tar"));

			storeFiles(tempDirectory, newFile, newFile.getParent(), remoteAddr);

			FileUtils.deleteQuietly(tempDirectory);
		} catch (IOException ex) {
			log.error("IOException", ex);
			// Wrapped as an unchecked exception, which internalExecute's catch still turns into a
			// technical error.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Recursively adds all the files under the given root <b>sourceDir</b> to the project of <b>newFile</b>
	 * below the given <b>parent</b>.
	 */
	private void storeFiles(File sourceDir, ArtifactDto newFile, ArtifactDto parent, String remoteAddress) throws AccessRightsException,
			ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {

		File[] files = sourceDir.listFiles();
		// A null listing (not a directory or an I/O error) is treated as empty.
		int len = (files == null ? 0 : files.length);
		for (int i = 0; i < len; i++) {
			File fileToStore = files[i];
			try {
				if (fileToStore.isDirectory()) {
					// The folder takes the model's owner as its modifying user, and its contents
					// are stored under it by the recursive call.
					ArtifactDto subParent = createDirectory(fileToStore.getName(), newFile.getProject(), parent, newFile.getOwner());					
					storeFiles(fileToStore, newFile, subParent, remoteAddress);
				} else {
					ArtifactDto file = new ArtifactDto();
					try {
						// Each file starts as a copy of the model's properties, with the id
						// cleared so it is stored as a new artifact, then placed under the current
						// parent with the extracted name; a failed copy is logged and the partly
						// filled artifact is still stored.
						BeanUtils.copyProperties(file, newFile);
						file.setId(null);
						file.setParent(parent);
						file.setName(fileToStore.getName());
					} catch (Throwable ex) {
						log.error(ex.getMessage(), ex);
					}
					InputStream input = new FileInputStream(fileToStore);
					try {
						file.getAdditionalInfo().setObjectLength(new Long(fileToStore.length()));
						// Stored as the model's last-modified user, with no comment.
						artifactManager.update(file.getLastModifiedBy(), file, new ActionData(null, null, input, null));
					} finally {
						try {
							input.close();
						} catch (IOException ex) {
							// ignore it
						}
					}
				}
			} catch (FileNotFoundException e) {
				// A file that cannot be opened is logged and skipped, and the loop continues with
				// its siblings.
				log.error("storeFile; can't get input stream for file: " + fileToStore.getAbsolutePath(), e);
			}
		}
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

}
