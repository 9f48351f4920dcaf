/*
 * Struts CRUD action that adds, edits and deletes comments on a document, where a comment is
 * either one text artifact or one artifact per uploaded file, each created with the document as
 * its parent. populate and edit fill the form and show the "edit" forward. create and update write
 * through ArtifactManager inside a doInTransaction callback, and update hands over to create when
 * no commentId is given. create and update finish with a redirect through the popup-closing page,
 * while delete redirects straight to the document; the target is the wiki forward when the
 * document is a wiki page.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.CrudDispatchAction;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.transaction.TransactionStatus;

public class DocumentCommentCrudAction extends CrudDispatchAction {

	private static final Logger logger = Logger.getLogger(DocumentCommentCrudAction.class);

	/**
	 * Shared singleton manager used by every request this action handles.
	 */
	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	public DocumentCommentCrudAction() {
		// Maps the "button.edit" key to the edit method for the dispatch inherited from
		// CrudDispatchAction.
		this.addKeyMethod("button.edit", "edit");
	}

	/**
	 * Fills the form from an existing comment or from the commented document and shows the edit page
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// The principal is cast straight to UserDto here, while the writing handlers go through
		// ControllerUtils.getCurrentUser.
		UserDto user = (UserDto) request.getUserPrincipal();

		// getCommentId yields -1 when the parameter is missing or not a number, which selects the
		// new-comment branch.
		int commentId = getCommentId(request);
		if (commentId > 0) { // edit comment
			// For an existing comment the document is taken from the comment's parent, so the
			// doc_id request parameter is not read in this branch.
			ArtifactDto comment = artifactManager.findById(user, new Integer(commentId));
			if (comment != null) {
				try {
					BeanUtils.setProperty(form, "doc_id", comment.getParent().getId());
					BeanUtils.setProperty(form, "comment", comment.getDescription());
				} catch (Exception ex) {
					// A failing property copy is only logged, and the page is still shown with
					// whatever the form already held.
					logger.error(ex.getMessage(), ex);
				}

				// commentId is set as a request attribute only when editing an existing comment.
				request.setAttribute("commentId", comment.getId());
				request.setAttribute("document", comment.getParent());
			}
		} else { // new comment
			int docId = getDocId(request);

			// docId is -1 when doc_id is missing or not numeric; if the lookup finds nothing, the
			// form and request are left untouched.
			ArtifactDto doc = artifactManager.findById(user, new Integer(docId));
			if (doc != null) {
				try {
					BeanUtils.setProperty(form, "doc_id", doc.getId());
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}

				request.setAttribute("document", doc);
			}
		}

		// Both branches end at the same "edit" forward, and so does a comment or document that was
		// not found.
		ActionForward forw = mapping.findForward("edit");
		logger.info("populate - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}

	@Override
	public ActionForward create(ActionMapping mapping, ActionForm actionForm, final HttpServletRequest request, HttpServletResponse response) throws Exception {
		// find the current user
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// prepare the form to save data from request
		final DocumentCommentForm form = (DocumentCommentForm) actionForm;

		final ArtifactDto doc;

		if (!isCancelled(request)) {
			try {
				// A missing or anonymous user falls through without saving anything and still gets
				// the close forward.
				if (user != null && !Acl.isAnonymousUser(user)) {
					// Integer.valueOf throws NumberFormatException for a null or non-numeric
					// doc_id, and that exception goes to the catch below.
					doc = artifactManager.findById(user, Integer.valueOf(form.getDoc_id()));
					if (doc != null) {

						/*
						 * Attach to the document or create a new comment to document
						 */
						artifactManager.doInTransaction(new TransactionCallback<Void>() {
							// All artifacts for this request are created within this single
							// doInTransaction callback.
							@Override public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
								// One timestamp is shared by every artifact created in this
								// request, and it also forms the text comment's name.
								final Date now = new Date();

								/*
								 * with uploaded files -> add uploaded files as attachments
								 * without uploaded files, but with comment -> create a "Comment" artifact
								 */
								final Map<String, File> uploadedFiles = form.getUploadedFiles(user);
								// Uploads take precedence: when files are present, no separate
								// text comment is created, and the text becomes each attachment's
								// description, or null if the comment was blank.
								if (uploadedFiles != null && uploadedFiles.size() > 0) {
									for (Map.Entry<String, File> upload : uploadedFiles.entrySet()) {
										// Each uploaded file becomes its own child artifact of the
										// document, named by its upload key; for example, files
										// "a.pdf" and "b.png" give two artifacts with the same
										// description.
										ArtifactDto attachment = new ArtifactDto();
										attachment.setTypeId(13);
										attachment.setParent(doc);
										attachment.setOwner(user);
										attachment.setCreatedAt(now);
										attachment.setDescriptionFormat("W");
										attachment.setDescription(form.getComment());
										attachment.setName(upload.getKey());

										// The stream gets the upload key as its file name, and the
										// artifact's file size is taken from the stream length.
										BinaryStreamDto content = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
										content.setFileName(upload.getKey());
										attachment.setFileSize(content.getLength());

										artifactManager.create(user, attachment, content, request);
									}
								} else if (StringUtils.isNotBlank(form.getComment())) {
									// A text-only comment is named from the creation time in
									// milliseconds, so a time of 1234 gives "Comment-1234", and it
									// is created with no content stream.
									ArtifactDto comment = new ArtifactDto();
									comment.setTypeId(13);
									comment.setParent(doc);
									comment.setOwner(user);
									comment.setCreatedAt(now);
									comment.setName("Comment-" + now.getTime());
									comment.setDescriptionFormat("W");
									comment.setDescription(form.getComment());

									artifactManager.create(user, comment, null, request);
								}

								return null;
							}
						});
					}
				}
			} catch (Exception ex) {
				// send AccessRightsException to the main struts dispatch action
				TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
				// The same check runs for name conflicts and vetoed changes before reThrow handles
				// any other exception, so create passes errors on instead of turning them into
				// page messages.
				TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
				TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
				TransactionSupport.reThrow(ex);
			} finally {
				// Runs after the transaction on success or failure; a cancelled request skips this
				// whole block, including the cleanup.
				form.cleanupUploadedFiles(user);
			}
		}

		// Reached on cancel, for a missing or anonymous user, and on success, and it redirects
		// through the popup-closing page to the document.
		return getCloseForward(user, mapping, form.getDoc_id());
	}

	@Override
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// The document id comes from "docId" here, not from "doc_id" as in the other handlers.
		final String docId = request.getParameter("docId");
		// A blank or missing commentId becomes null, which skips deletion.
		final Integer commentId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("commentId")));

		if (!isCancelled(request) && commentId != null) {
			try {
				// delsingle=true deletes just the one artifact; any other value, including a
				// missing parameter, deletes the whole group for that id.
				boolean single = Boolean.parseBoolean(request.getParameter("delsingle"));
				if (single) {
					artifactManager.delete(user, commentId, request);
				} else {
					// Finds the attachment group whose id is commentId among the document's
					// groups; a null docId makes Integer.valueOf throw, and the catch reports that
					// as a message.
					ArtifactAttachmentGroup group = PersistenceUtils.createLookupMap(artifactManager.getArtifactAttachmentGroups(user, Integer
							.valueOf(docId))).get(commentId);
					if (group != null) {
						// Deletes the group artifact together with its attachments in one call,
						// using the id set gathered from both.
						artifactManager.delete(user, PersistenceUtils.grabIdSet(Collections.singleton(group), group.getAttachments()), request);
					}
				}
			} catch (Exception ex) {
				// Failures become a global error message, and the user is still redirected to the
				// document.
				GlobalMessages.getInstance(request).error(ex.getMessage());
			}
		}

		// A plain redirect to the document view, without the popup-closing page that create and
		// update use.
		return getSuccessForward(user, mapping, docId);
	}

	/**
	 * Shows the comment edit form
	 */
	public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// populate fills the form and request, but its forward is discarded and the same "edit"
		// forward is looked up again here, so the log line is written twice.
		populate(mapping, form, request, response);

		ActionForward forw = mapping.findForward("edit");
		logger.info("populate - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}

	@Override
	public ActionForward update(ActionMapping mapping, ActionForm actionForm, final HttpServletRequest request, HttpServletResponse response) throws Exception {
		// find the current user
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// prepare the data for saving
		final DocumentCommentForm form = (DocumentCommentForm) actionForm;

		if (!isCancelled(request)) {
			// commentId is read from the request, not from the form's commentId property.
			final Integer commentId = NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("commentId")));
			if (commentId == null) {
				// Without a comment id the request is treated as a new comment; create checks
				// cancellation again and does its own upload cleanup.
				return create(mapping, actionForm, request, response);
			}

			final ArtifactDto comment = artifactManager.findById(user, commentId);
			// A missing or non-writable comment is ignored without a message, and the upload
			// cleanup in the finally below is not reached.
			if (comment != null && comment.isWritable()) {
				try {
					final Map<String, File> uploadedFiles = form.getUploadedFiles(user);
					// Compares the stored and submitted text null-safely; because the form trims
					// blank text to null, clearing a comment that had a description counts as a
					// change.
					boolean newComment = !StringUtils.equals(comment.getDescription(), form.getComment());
					boolean newUploads = (uploadedFiles != null && uploadedFiles.size() > 0);

					// With no text change and no uploads nothing is written, but the finally still
					// removes the uploaded files.
					if (newComment || newUploads) {
						artifactManager.doInTransaction(new TransactionCallback<Void>() {
							@Override public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
								final Date now = new Date();
								// A working copy of the uploads: matched entries are removed
								// below, and the files left over become new attachments.
								final Map<String, File> newFiles = newUploads ? new HashMap<String, File>(uploadedFiles) : new HashMap<String, File>(0);
								// The group is looked up among the groups of the comment's parent
								// document, keyed by the comment id.
								ArtifactAttachmentGroup group = PersistenceUtils.createLookupMap(artifactManager.getArtifactAttachmentGroups(user,
										comment.getParent())).get(commentId);

								if (group != null) {
									// The group's own artifact gets the new text only when it
									// carries no file content, meaning a null file size or no
									// attachments.
									if (newComment && (group.getDto().getFileSize() == null || group.getAttachments() == null || group.getAttachments()
											.isEmpty())) {
										// Changes are made on clone() results of the group DTO,
										// and the edit comment field is cleared.
										ArtifactDto groupDto = group.getDto().clone();
										groupDto.setLastModifiedAt(now);
										groupDto.setLastModifiedBy(user);
										groupDto.setDescription(form.getComment());
										groupDto.setComment(null);

										artifactManager.update(user, groupDto, null, request);
									}

									/*
									 * Update attachments with uploaded content if it's present, or just description
									 */
									if (group.getAttachments() != null && group.getAttachments().size() > 0) {
										// Every attachment receives the new text, and one whose
										// name matches an upload key also gets that file as new
										// content. For example, with attachments a.txt and b.txt
										// and uploads b.txt and c.txt, b.txt gets new content,
										// a.txt is written only if the text changed, and c.txt is
										// left to be created below.
										for (ArtifactRevision<?> revision : group.getAttachments()) {
											ArtifactDto attachment = ((ArtifactDto) revision.getDto()).clone();
											attachment.setLastModifiedAt(now);
											attachment.setLastModifiedBy(user);
											attachment.setDescription(form.getComment());
											attachment.setComment(null);

											BinaryStreamDto newContent = null;
											// Removing the match stops the same file from also
											// being created as a new attachment.
											File newFile = newFiles.remove(attachment.getName());

											if (newFile != null) {
												newContent = BinaryStreamDtoHelper.createFromFile(newFile, false, null);
												newContent.setFileName(attachment.getName());
												attachment.setFileSize(newContent.getLength());
											}

											// Skips the write for an attachment whose text is
											// unchanged and which got no new file.
											if (newComment || newContent != null) {
												artifactManager.update(user, attachment, newContent, request);
											}
										}
									}
								}

								/*
								 * Create new attachments for the remaining uploaded files
								 */
								if (newFiles != null && newFiles.size() > 0) {
									// Unmatched uploads become new attachments of the same
									// document, with the owner and creation time copied from the
									// comment being edited rather than from the current user and
									// time.
									for (Map.Entry<String, File> upload : newFiles.entrySet()) {
										ArtifactDto attachment = new ArtifactDto();
										attachment.setTypeId(13);
										attachment.setParent(comment.getParent());
										attachment.setOwner(comment.getOwner());
										attachment.setCreatedAt(comment.getCreatedAt());
										attachment.setDescriptionFormat("W");
										attachment.setDescription(form.getComment());
										attachment.setName(upload.getKey());

										BinaryStreamDto content = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
										content.setFileName(upload.getKey());
										attachment.setFileSize(content.getLength());

										artifactManager.create(user, attachment, content, request);
									}
								}

								return null;
							}
						});
					}
				} catch (Exception ex) {
					// Errors here are shown as a global message instead of being rethrown as in
					// create, and the user is still sent to the close forward.
					GlobalMessages.getInstance(request).error(ex.getMessage());
				} finally {
					form.cleanupUploadedFiles(user);
				}
			}
		}

		// doc_id comes from the form; with an empty doc_id the plain "success" forward is used.
		return getCloseForward(user, mapping, form.getDoc_id());
	}

	private int getIntParameter(HttpServletRequest request, String paramName) {
		// Missing or non-numeric values give -1, so "42" gives 42 and "abc" gives -1.
		return NumberUtils.toInt(request.getParameter(paramName), -1);
	}

	private int getDocId(HttpServletRequest request) {
		return getIntParameter(request, "doc_id");
	}

	private int getCommentId(HttpServletRequest request) {
		return getIntParameter(request, "commentId");
	}

	/**
	 * Wraps the document view in the popup-closing page as a redirect; for example, a forward path
	 * /view.do with doc_id 7 gives /menu/closeInlinePopup.jsp?targetURL=/view.do?doc_id=7.
	 */
	private ActionForward getCloseForward(UserDto user, ActionMapping mapping, String doc_id) {
		ActionForward forw = getForwardByDocumentType(user, mapping, doc_id);

		String path = forw.getPath() + "?doc_id=" + doc_id;
		path = "/menu/closeInlinePopup.jsp?targetURL=" + path;
		forw = new ActionForward(forw.getName(), path, true);

		return forw;
	}

	private ActionForward getSuccessForward(UserDto user, ActionMapping mapping, String doc_id) {
		ActionForward forw = getForwardByDocumentType(user, mapping, doc_id);

		String path = forw.getPath() + "?doc_id=" + doc_id;
		// Same target as getCloseForward, but the browser is redirected to it directly.
		forw = new ActionForward(forw.getName(), path, true);

		return forw;
	}

	private ActionForward getForwardByDocumentType(UserDto user, ActionMapping mapping, String doc_id) {
		// An empty doc_id skips the lookup, and a non-numeric one makes Integer.valueOf throw
		// NumberFormatException.
		if (!StringUtils.isEmpty(doc_id)) {
			ArtifactDto doc = artifactManager.findById(user, Integer.valueOf(doc_id));
			// Wiki pages return to the wiki view, and any other or missing document uses
			// "success".
			if (doc != null && doc instanceof WikiPageDto) {
				return mapping.findForward("wikisuccess");
			}
		}

		return mapping.findForward("success");
	}
}
