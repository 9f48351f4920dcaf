package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.RequestView;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.flow.roundtrip.Attacher;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class ArtifactController extends AbstractJsonController {

	@Autowired
	private ArtifactDaoImpl artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private ProjectController projectController;

	@Autowired
	private ApplicationContext applicationContext;

	
	@RequestMapping(value = "/attachment", method = RequestMethod.PUT)
	@ResponseView
	public void updateAttachment(final HttpServletRequest request,
			@RequestView("AttachmentDetails") final ArtifactDto attachment)
			throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException, IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The file content is read from the request before the relocation check; it may be absent
		// and is passed on as is.
		final BinaryStreamDto content = getFileContent(request);

		// Same pattern as updateWikipage: the stored attachment is looked up first, so an unknown
		// id, a null id or a body without an attachment answers not found before anything is
		// written.
		checkRelocation(request, getAttachment(request, attachment != null ? attachment.getId() : null), attachment);

		artifactManager.update(user, attachment, content, request);
	}

	@RequestMapping(value="/attachment/{id}", method=RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public ArtifactDto getAttachment(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = EntityCache.getInstance(user).getArtifact(id);
		// only artifacts of the attachment type (13) are served here
		if (artifact == null || !artifact.isA(13)) {
			throw new ResourceNotFoundException("/attachment/"+id);
		}
		return artifact;
	}

	@RequestMapping(value = "/attachment/{id}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteAttachment(final HttpServletRequest request, @PathVariable("id") Integer id)
			throws AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactDto attachment = getAttachment(request, id);
		artifactManager.delete(user, Collections.singletonList(attachment), request);
	}

	@RequestMapping(value="/attachment/{id}/history", method=RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public List<ArtifactDto> getAttachmentHistory(HttpServletRequest request, @PathVariable("id") Integer id) {
	    UserDto user = ControllerUtils.getCurrentUser(request);

		ArtifactDto artifact = getAttachment(request, id);

		// Both paging arguments are null; a null result gives an empty list rather than null.
		PaginatedDtoList<ArtifactDto> paginatedList = artifactDao.getRevisionHistory(user, artifact.getId(), null, null);
		return (paginatedList != null ? paginatedList.getList() : Collections.<ArtifactDto>emptyList());
	}

	@RequestMapping(value="/attachment/{id}/content", method=RequestMethod.GET)
	public String downloadAttachment(HttpServletRequest request, @PathVariable("id") Integer id) throws IllegalArgumentException {
		ArtifactDto artifact = getAttachment(request, id);

		// Download is a server-side forward to the document servlet; the file name is part of the
		// path and the artifact id is a query parameter.
		return "forward:" + DisplayDocument.buildUrl(artifact.getName()) + "?artifact_id=" + artifact.getId();
	}

	@RequestMapping(value="/attachment/{id}/version/{version}", method=RequestMethod.GET)
	@ResponseView("AttachmentDetails")
	public ArtifactDto getAttachmentRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);

		// Revisions come from the DAO rather than the entity cache; a missing revision or one that
		// is not an attachment answers not found.
		ArtifactRevision<ArtifactDto> artifactRevision = (ArtifactRevision) artifactDao.findRevision(currentUser, id, version);
		if (artifactRevision == null || artifactRevision.getDto() == null || !artifactRevision.getDto().isA(13)) {
			throw new ResourceNotFoundException("/attachment/"+id+"/version/"+version);
		}

		return artifactRevision.getDto();
	}

	@RequestMapping(value="/attachment/{id}/version/{version}/content", method=RequestMethod.GET)
	public String downloadAttachmentRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version) throws IllegalArgumentException {
		ArtifactDto attachment = getAttachmentRevision(request, id, version);

		// The revision number goes as a request parameter, so the servlet serves that revision's
		// content rather than the head.
		return "forward:" + DisplayDocument.buildUrl(attachment.getName()) + "?artifact_id=" + attachment.getId() + "&revision=" + version;
	}


	@RequestMapping(value="/attachment/{id}/version/{version}/restore", method=RequestMethod.PUT)
	public void restoreAttachmentRevision(HttpServletRequest request, @PathVariable("id") Integer id, @PathVariable("version") Integer version)
			throws IllegalArgumentException, ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final ArtifactDto headRevision = getAttachment(request, id);
		// Both lookups answer not found unless the id is an attachment and the version exists for
		// it.
		final ArtifactDto attRevision = getAttachmentRevision(request, id, version);
		final BinaryStreamDto attContent = artifactDao.getFileContent(attRevision);
		// The restore keeps the head revision's metadata and stores the old revision's file
		// content as a new revision; the clone keeps the cached head object unchanged.
		final ArtifactDto restoredAtt = headRevision.clone();

		restoredAtt.setLastModifiedBy(user);
		restoredAtt.setLastModifiedAt(new Date());
		// With version 3 restored, the comment reads "Restored version 3".
		restoredAtt.setComment("Restored version " + attRevision.getVersion());
		artifactManager.update(user, restoredAtt, attContent, request);
	}

	@RequestMapping(value = "/attachment/{id}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockAttachment(final HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String howLong)
			throws ParseException, ChangeVetoedException {
		// The lock duration is the raw request body and is parsed further down, which is where the
		// ParseException can come from.
		lockArtifact(request, id, howLong);
	}

	@RequestMapping(value = "/attachment/{id}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getAttachmentLock(final HttpServletRequest request, @PathVariable("id") Integer id) {
		// The lock endpoints take the raw id, with no check that it is an attachment.
		return getArtifactLock(request, id);
	}

	@RequestMapping(value = "/attachment/{id}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockAttachment(final HttpServletRequest request, @PathVariable("id") Integer id) throws ChangeVetoedException {
		unlockArtifact(request, id);
	}

	@RequestMapping(value = "/attachment/{id}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getAttachmentPermissions(
			final HttpServletRequest request, 
			@PathVariable("id") Integer id) {
		// Permissions are looked up only after the id is checked to be an attachment.
		return getArtifactPermissions(request, getAttachment(request, id).getId());
	}

	@RequestMapping(value = "/attachment/{id}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setAttachmentPermissions(
			final HttpServletRequest request,
			@PathVariable("id") Integer id,
			@RequestParam(value = "recursive", required=false) final Boolean recursive,
			@RequestBody final JsonNode permissions) {

		// A missing "recursive" parameter is passed on as null.
		setArtifactPermissions(request, getAttachment(request, id).getId(), recursive, permissions);
	}

	@RequestMapping(value = "/attachment/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	@ResponseBody
	public String transformAttachmentMarkupToHtml(HttpServletRequest request, @PathVariable("id") Integer id, @RequestBody String markup) {
		// The markup is rendered in the context of the attachment, which must exist and be of
		// attachment type.
		return transformToHtml(request, getAttachment(request, id), markup);
	}

	@RequestMapping(value="/wikipage/schema", method=RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public Class<WikiPageDto> describeWikiPage(HttpServletRequest request) {
		// Returns the class itself, so the response describes the page schema and not a page
		// instance.
		return WikiPageDto.class;
	}

	@RequestMapping(value="/wikipage", method=RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto createWikipage(HttpServletRequest request, final @RequestView("WikiPageDetails") WikiPageDto wikipage)
			throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		// A page without a parent id is placed under its project's home page, which is created if
		// it does not exist yet; without a project either, the request is rejected as missing the
		// project.
		if (wikipage.getParent() == null || wikipage.getParent().getId() == null) {
			if (wikipage.getProject() != null && wikipage.getProject().getId() != null) {
				wikipage.setParent(wikiPageManager.findOrCreateProjectHomePage(user, wikipage.getProject(), request));
			} else {
				throw new IllegalArgumentException(wikiPageManager.getText(request, "errors.required", "{0} is required.", "project"));
			}
		} else {
			// An explicit parent must exist; the lookup result is used only for this check, and
			// the parent stays as sent.
			WikiPageDto parentPage = wikiPageManager.findById(user, wikipage.getParent().getId());

			if (parentPage == null) {
				throw new IllegalArgumentException(wikiPageManager.getText(request, "errors.invalid", "{0} is invalid", "parent"));
			}
		}
		try {
			// Page creation and attachment upload run in one transaction, so a failing attachment
			// also rolls back the new page.
			wikiPageManager.doInTransaction(new TransactionCallback<Void>() {
				@Override public Void doInTransaction(TransactionStatus transaction) throws Exception {
					WikiPageDto parent = wikipage.getParentPage();
					// The request carries the page markup in the mime type field; it is taken out
					// here and the field is cleared before saving, so the markup never lands in
					// the stored mime type. Blank or whitespace-only markup becomes null.
					String markup = StringUtils.trimToNull(wikipage.getMimeType());

					wikipage.setOwner(user);
					wikipage.setCreatedAt(new Date());
					wikipage.setMimeType(null);

					// The new page takes the generic reference id of its parent page, or null when
					// getParentPage returns none.
					wikipage.setGenericReferenceId(parent != null ? parent.getGenericReferenceId() : null);

					wikiPageManager.create(user, wikipage, markup, request);
					addUpdateAttachments(request, wikipage, user);
					return null;
				}
			});
		} catch (Exception e) {
			// The callback may throw any Exception; the three checked types this method declares
			// are rethrown as they are, and anything else is passed to reThrow.
			TransactionSupport.throwIfCheckedException(e, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(e, ChangeVetoedException.class);
			TransactionSupport.throwIfCheckedException(e, ArtifactNameConflictException.class);
			TransactionSupport.reThrow(e);
		}

		return wikipage;
	}
	
	private void addUpdateAttachments(HttpServletRequest request, WikiPageDto wikipage, UserDto user) throws IOException, Exception {
		List<ArtifactPlusContent> attachments = getAttachments(request);
		// Nothing happens when the request carries no attachments. Attachments with the name of an
		// existing one replace it instead of being added as duplicates.
		if (attachments != null && attachments.size() > 0) {
			final Attacher.ArtifactAttacher<WikiPageDto> attacher = new Attacher.ArtifactAttacher<WikiPageDto>(wikipage, applicationContext);
			attacher.setUpdateExistingByName(true);
			attacher.addAttachments(user, attachments, request);
		}
	}

	@RequestMapping(value="/wikipage", method=RequestMethod.PUT)
	@ResponseView
	public void updateWikipage(final HttpServletRequest request, @RequestView("WikiPageDetails") final WikiPageDto wikipage)
			throws AccessRightsException, ChangeVetoedException, ArtifactNameConflictException {

		// The current state is loaded before the update, and a null wikipage passes a null id,
		// which makes getWikipage answer not found. checkRelocation compares the stored page with
		// the sent one.
		checkRelocation(request, getWikipage(request, wikipage != null ? wikipage.getId() : null), wikipage);

		try {
			// The update and the attachment upload share one transaction, like in createWikipage.
			wikiPageManager.doInTransaction(new TransactionCallback<Void>() {
				@Override public Void doInTransaction(final TransactionStatus transaction) throws Exception {
					final Date now = new Date();
					final UserDto user = ControllerUtils.getCurrentUser(request);
					// Same convention as in createWikipage: the mime type field carries the markup
					// and is cleared before the update.
					final String markup = StringUtils.trimToNull(wikipage.getMimeType());

					wikipage.setLastModifiedBy(user);
					wikipage.setLastModifiedAt(now);
					wikipage.setMimeType(null);

					wikiPageManager.update(user, wikipage, markup, request);
					addUpdateAttachments(request, wikipage, user);
					return null;
				}
			});
		} catch (Exception e) {
			TransactionSupport.throwIfCheckedException(e, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(e, ChangeVetoedException.class);
			TransactionSupport.throwIfCheckedException(e, ArtifactNameConflictException.class);
			TransactionSupport.reThrow(e);
		}
	}

	@RequestMapping(value="/wikipage/{id}", method=RequestMethod.GET)
	@ResponseView("WikiPageDetails")
	public WikiPageDto getWikipage(HttpServletRequest request, @PathVariable("id") Integer id) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		WikiPageDto wikipage = wikiPageManager.findById(user, id);
		// only the wiki page artifact types (6 and 31) are served here
		if (wikipage == null || !wikipage.isA(6, 31)) {
			throw new ResourceNotFoundException("/wikipage/"+id);
		}

		// Works on a clone because the mime type field is overwritten with the page markup below;
		// setting it on the instance returned by the manager would alter that shared object.
		wikipage = (WikiPageDto) wikipage.clone();
		// The response carries the page markup in the mime type field; create and update read the
		// markup back from the same field.
		wikipage.setMimeType(wikiPageManager.download(user, wikipage, ArtifactManager.SILENTLY));

		return wikipage;
	}

	@RequestMapping(value = "/wikipage/{id}", method = RequestMethod.DELETE)
	@ResponseView
	public void deleteWikipage(final HttpServletRequest request, @PathVariable("id") Integer id) throws AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = wikiPageManager.findById(user, id);
		// Deletion accepts only type 6, narrower than the 6-or-31 check in getWikipage, so a
		// type-31 page can be read here but deleting it answers not found.
		if (wikipage == null || !wikipage.isA(6)) {
			throw new ResourceNotFoundException("/wikipage/" + id);
		}

		wikiPageManager.delete(user, wikipage.getId(), request);
	}

	@RequestMapping(value = { "/wikipage/{pageId}/moveTo/wikipage/{parentId}" }, method = RequestMethod.PUT)
	@ResponseView
	public void moveWikipageToParentPage(
			final HttpServletRequest request, 
			@PathVariable("pageId") Integer pageId, 
			@PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, pageId);
		final WikiPageDto destination = getWikipage(request, parentId);
		// Moving is skipped without error when the page is a project home page, when it would be
		// moved into itself, or when it is already under the destination.
		if (wikipage.isProjectHomePage() ||
				IdentifiableDto.equals(wikipage, destination) ||
				IdentifiableDto.equals(wikipage.getParent(), destination)) {
			return;
		}

		// Name conflicts at the destination are checked first, and the move is refused with the
		// conflicting names joined by ", ". The overwrite flag is passed to the move only after
		// this check.
		Map<WikiPageDto, WikiPageDto> nameConflictedArtifacts = wikiPageManager.checkPaste(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination, false);

		if (nameConflictedArtifacts != null && !nameConflictedArtifacts.isEmpty()) {
			throw new ArtifactNameConflictException(StringUtils.join(PersistenceUtils.grabNames(nameConflictedArtifacts.keySet()), ", "));
		}

		this.wikiPageManager.move(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination, Boolean.TRUE.equals(overwrite));
	}

	@RequestMapping(value = { "/wikipage/{pageId}/moveTo/project/{projIdOrName}/wikipage" }, method = RequestMethod.PUT)
	@ResponseView
	public void moveWikipageToProject(final HttpServletRequest request,
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// A project without a home page gets one created, so moving a page to a project can create
		// a page as a side effect.
		final WikiPageDto destination = this.wikiPageManager.findOrCreateProjectHomePage(user, project, request);

		moveWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}

	/**
	 * The ".+" pattern keeps a dot inside the page name from being cut off as a file extension in
	 * the path.
	 */
	@RequestMapping(value = { "/wikipage/{pageId}/moveTo/project/{projIdOrName}/wikipage/{pageName:.+}" }, method = RequestMethod.PUT)
	@ResponseView
	public void moveWikipageToNamedProjectPage(final HttpServletRequest request, 
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName, 
			@PathVariable("pageName") String pageName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {

		final WikiPageDto destination = getProjectWikipageByName(request, projIdOrName, pageName);

		moveWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}

	@RequestMapping(value = { "/wikipage/{pageId}/copyTo/wikipage/{parentId}" }, method = RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageToParentPage(
			final HttpServletRequest request,
			@PathVariable("pageId") Integer pageId, 
			@PathVariable("parentId") Integer parentId,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, pageId);
		final WikiPageDto destination = getWikipage(request, parentId);

		WikiPageDto copy = null;
		// Copying into itself or into its current parent does nothing and returns null, even
		// though the response status is CREATED.
		if (!IdentifiableDto.equals(wikipage, destination) && !IdentifiableDto.equals(wikipage.getParent(), destination)) {
			// The last argument is true here, unlike the move check, so the conflict check runs in
			// copy mode.
			Map<WikiPageDto, WikiPageDto> nameConflictedArtifacts = this.wikiPageManager.checkPaste(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination, true);

			if (nameConflictedArtifacts != null && !nameConflictedArtifacts.isEmpty()) {
				throw new ArtifactNameConflictException(StringUtils.join(PersistenceUtils.grabNames(nameConflictedArtifacts.keySet()), ", "));
			}

			Map<WikiPageDto, WikiPageDto> pages = this.wikiPageManager.copy(request, user, Collections.singletonList(ReferenceDto.of(wikipage)), destination,
					Boolean.TRUE.equals(overwrite));

			if (pages != null) {
				// The copy map is keyed by source page; null is returned when the manager returns
				// no map.
				copy = pages.get(wikipage);
			}
		}
		return copy;
	}

	@RequestMapping(value = { "/wikipage/{pageId}/copyTo/project/{projIdOrName}/wikipage" }, method = RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageToProject(final HttpServletRequest request,
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite) throws AccessRightsException, ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// Same as the move variant: the project home page is created when it is missing.
		final WikiPageDto destination = this.wikiPageManager.findOrCreateProjectHomePage(user, project, request);

		return copyWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}

	@RequestMapping(value = { "/wikipage/{pageId}/copyTo/project/{projIdOrName}/wikipage/{pageName:.+}" }, method = RequestMethod.POST)
	@ResponseStatus(value=HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageToNamedProjectPage(final HttpServletRequest request, 
			@PathVariable("pageId") Integer pageId,
			@PathVariable("projIdOrName") String projIdOrName, 
			@PathVariable("pageName") String pageName,
			@RequestParam(value = "overwrite", required=false) final Boolean overwrite ) throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {

		final WikiPageDto destination = getProjectWikipageByName(request, projIdOrName, pageName);


		return copyWikipageToParentPage(request, pageId, destination.getId(), overwrite);
	}
	
}
