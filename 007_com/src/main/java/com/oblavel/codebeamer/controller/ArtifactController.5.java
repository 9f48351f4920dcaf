package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessStatsDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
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

	/**
	 * Copy a revision from a wiki page to another wiki page.
	 *
	 * @param request
	 * @param pageId
	 *            Reference/master id
	 * @param version
	 *            Version of the source wiki page
	 * @param parentId
	 *            The parent wiki page id to copy the wiki page to
	 * @param overwrite
	 *            Whether the copy may overwrite on a wiki page name conflict
	 * @return The new copy
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 */
	@RequestMapping(value = "/wikipage/{pageId}/version/{version}/copyTo/wikipage/{parentId}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageRevisionToParentPage(final HttpServletRequest request,
			final @PathVariable("pageId") Integer pageId, final @PathVariable("version") Integer version,
			final @PathVariable("parentId") Integer parentId,
			final @RequestParam(value = "overwrite", required = false) Boolean overwrite)
					throws AccessRightsException,
					ArtifactNameConflictException {
		// The current user is passed to every manager call so that lookups and copies are done
		// with that user's rights.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, pageId, version);
		// A missing revision, a revision with no DTO, or a DTO that fails the isA(6) check are all
		// reported the same way: as a not-found error for the requested path.
		if (revision == null || revision.getDto() == null || !revision.getDto().isA(6)) {
			throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", pageId, version));
		}

		// The destination is resolved after the source check. An unknown source is therefore
		// reported before an unknown destination.
		final WikiPageDto destination = getWikipage(request, parentId);

		WikiPageDto newCopy = null;
		// No copy is made when the destination is the source revision itself or already its
		// parent. In that case newCopy stays null and null is returned, even though the response
		// status is CREATED.
		if (!IdentifiableDto.equals(revision, destination)
				&& !IdentifiableDto.equals(revision.getDto().getParent(), destination)) {

			// All name clashes are checked before anything is copied, so a conflict aborts the
			// request with nothing written. The true argument is passed through to checkPaste as
			// it stands.
			final Map<WikiPageDto, WikiPageDto> errors = wikiPageManager.checkPaste(
					request, user, Collections.singletonList(revision), destination, true);

			// A null or empty error map means there were no clashes. Otherwise the exception
			// message lists the names of the map's keys joined by ", ", for example "Page A, Page
			// B".
			if (errors != null && !errors.isEmpty()) {
				throw new ArtifactNameConflictException(StringUtils.join(PersistenceUtils.grabNames(errors.keySet()), ", "));
			}

			final Map<WikiPageDto, WikiPageDto> copy = wikiPageManager.copy(request,
					user, Collections.singletonList(revision), destination, Boolean.TRUE.equals(overwrite));
			if (copy != null) {
				// The copy map is keyed by the source DTO, so the new page is looked up with
				// revision.getDto(), not with the revision wrapper. If the manager returns null,
				// the method returns null.
				newCopy = copy.get(revision.getDto());
			}
		}

		return newCopy;
	}

	/**
	 * Copy a revision from a wiki page to a project. The destination wiki page
	 * is the project home wiki page which will be found or created if it does
	 * not exist.
	 *
	 * @param request
	 * @param pageId
	 *            Reference/master id
	 * @param version
	 *            Version of the source wiki page
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 */
	@RequestMapping(value = "/wikipage/{pageId}/version/{version}/copyTo/{projIdOrName}/wikipage", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageRevisionToProject(final HttpServletRequest request,
			final @PathVariable("pageId") Integer pageId, final @PathVariable("version") Integer version,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @RequestParam(value = "overwrite", required = false) Boolean overwrite)
					throws AccessRightsException,
					ArtifactNameConflictException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// findOrCreateProjectHomePage may create the home page. A copy into a project with no home
		// page still succeeds, and it creates that page as a side effect.
		final WikiPageDto destination = wikiPageManager.findOrCreateProjectHomePage(user, project, request);

		// This delegates by the destination's id, so all source checks, the parent and self
		// checks, and the conflict rules of the page-to-page copy apply unchanged.
		return copyWikipageRevisionToParentPage(request, pageId, version, destination.getId(), overwrite);
	}

	/**
	 * Copy a revision from a wiki page to a project wiki page. The project
	 * should exists, and the destination page should exists under the project.
	 *
	 * @param request
	 * @param pageId
	 *            The source wiki page id
	 * @param version
	 *            Version id of the source wiki page
	 * @param projIdOrName
	 *            The ID or name of the destination project
	 * @param pageName
	 *            Name of the destination wiki page
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = "/wikipage/{pageId}/version/{version}/copyTo/project/{projIdOrName}/wikipage/{pageName:.+}", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseView
	public WikiPageDto copyWikipageRevisionToNamedProjectPage(final HttpServletRequest request,
			final @PathVariable("pageId") Integer pageId, final @PathVariable("version") Integer version,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @PathVariable("pageName") String pageName,
			final @RequestParam(value = "overwrite", required = false) Boolean overwrite)
					throws AccessRightsException, ArtifactNameConflictException, IllegalArgumentException {

		// The destination page must already exist under the project. The lookup throws instead of
		// creating it, unlike the project home page variant.
		final WikiPageDto destination = getProjectWikipageByName(request, projIdOrName, pageName);
		return copyWikipageRevisionToParentPage(request, pageId, version, destination.getId(), overwrite);
	}

	/**
	 * Transforms the wiki page in to a HTML document.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID
	 * @return Transformed content to a HTML document
	 */
	@RequestMapping(value = "/wikipage/{id}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getWikipageHTML(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		final WikiPageDto wikipage = getWikipage(request, id);

		// For the head page, the stored mimeType value is passed as the markup to transform.
		return transformToHtml(request, wikipage, wikipage.getMimeType());
	}

	/**
	 * Transforms the provided wiki markup to HTML page using the provided wiki
	 * page context.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID of the wiki page to use as a context
	 * @return The <code>markup</code> transformed to HTML.
	 */
	@RequestMapping(value = "/wikipage/{id}/wiki2html", method = RequestMethod.POST, produces = "text/html; charset=UTF-8")
	public @ResponseBody String transformPageMarkupToHtml(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @RequestBody String markup) {
		final WikiPageDto context = getWikipage(request, id);
		// The page only provides context for the rendering. The markup rendered is the request
		// body, not the page's own content.
		return transformToHtml(request, context, markup);
	}

	/**
	 * Fetches the wiki page history (all revisions).
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID
	 * @return List of all wiki page revisions
	 */
	@RequestMapping(value = "/wikipage/{id}/history", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public List<WikiPageDto> getWikipageHistory(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, id);
		// Null and null are passed through to getRevisionHistory unchanged. A null result becomes
		// an empty list, so callers never receive null.
		final PaginatedDtoList<WikiPageDto> history = wikiPageManager.getRevisionHistory(user, wikipage.getId(), null, null);
		return history != null ? history.getList() : Collections.emptyList();
	}

	/**
	 * Fetches a revision of a wiki page.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID of the reference (parent) revision
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @return The wiki page revision
	 * @throws ResourceNotFoundException
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public WikiPageDto getWikipageRevision(final HttpServletRequest request, final @PathVariable("id") Integer id,
			final @PathVariable("version") Integer version) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, id, version);
		WikiPageDto wikipage = null;
		// The assignment inside the condition captures the DTO only after the revision is known to
		// be non-null. The check short-circuits, so wikipage may still be null when the exception
		// is thrown.
		if (revision == null || (wikipage = revision.getDto()) == null || !wikipage.isA(6)) {
			throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", id, version));
		}
		// The DTO is cloned before its mime type field is replaced. The downloaded content then
		// lives only in the returned copy, not in the object obtained from findRevision.
		wikipage = (WikiPageDto) wikipage.clone();
		// The mimeType field is used to carry the downloaded page content. getWikipageRevisionHTML
		// and restoreWikipageRevision read the markup back from this field.
		wikipage.setMimeType(wikiPageManager.download(user, revision, ArtifactManager.SILENTLY));
		return wikipage;
	}

	/**
	 * Fetches and converts a revision of a wiki page to HTML.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID of the reference (parent) revision
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @return The wiki page revision converted to a HTML page.
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getWikipageRevisionHTML(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("version") Integer version) {
		// Reusing getWikipageRevision gives the same not-found behaviour, and the markup to render
		// comes from the mimeType field.
		final WikiPageDto pageRevision = getWikipageRevision(request, id, version);
		return transformToHtml(request, pageRevision, pageRevision.getMimeType());
	}

	/**
	 * Restores a revision of a wiki page as a new revision.
	 *
	 * @param request
	 * @param id
	 *            Artifact-ID
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreWikipageRevision(final HttpServletRequest request, final @PathVariable("id") Integer id,
			final @PathVariable("version") Integer version) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The head revision is fetched first, so an unknown page fails before any version lookup.
		final WikiPageDto headRevision = getWikipage(request, id);
		// This goes through getWikipageRevision so the same not-found rules apply, and so the old
		// revision's markup arrives in its mimeType field.
		final WikiPageDto pageRevision = getWikipageRevision(request, id, version);
		// The head is cloned so its identity and metadata are kept. Only the content comes from
		// the old revision, so the restore is saved as a new revision rather than rewinding
		// history.
		final WikiPageDto restoredPage = (WikiPageDto) headRevision.clone();

		restoredPage.setLastModifiedBy(user);
		restoredPage.setLastModifiedAt(new Date());
		// The comment records the restored version number, for example "Restored version 3".
		restoredPage.setComment("Restored version " + pageRevision.getVersion());

		// The old revision's markup is passed as the new content, taken from the mimeType field
		// filled by getWikipageRevision.
		wikiPageManager.update(user, restoredPage, pageRevision.getMimeType(), request);
	}

	@RequestMapping(value = "/wikipage/{id}/accessStats", method = RequestMethod.GET)
	@ResponseView
	public ArtifactAccessStatsDto getWikipageAccessStats(final HttpServletRequest request,
			final @PathVariable("id") Integer id) {
		// The page is resolved first, so an unknown id fails before the stats query runs.
		final ArtifactAccessStatsDto accessStats = artifactDao.findAccessStatsByArtifact(getWikipage(request, id));
		return accessStats;
	}

	@RequestMapping(value = "/wikipage/{id}/accessLog/page/{pageNo}", method = RequestMethod.GET)
	@ResponseView(value = "ArtifactAccessLogPage")
	public PaginatedDtoList<ArtifactAccessLogEntryDto> getWikipageAccessLog(final HttpServletRequest request,
			final @PathVariable("id") Integer id,
			final @PathVariable("pageNo") int pageNo,
			final @RequestParam(value = "pagesize", required = false) Integer pageSize,
			final @RequestParam(value = "newerThen", required = false) String newerThen,
			final @RequestParam(value = "olderThen", required = false) String olderThen) {

		// The filter and paging parameters are passed through unparsed. pagesize, newerThen and
		// olderThen may be null.
		return getArtifactAccessLog(request, id, pageNo, pageSize, newerThen, olderThen);
	}

	@RequestMapping(value = "/wikipage/{id}/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockWikipage(final HttpServletRequest request,
			final @PathVariable("id") Integer id,
			final @RequestBody String howLong)
					throws ParseException, ChangeVetoedException {
		// howLong is the raw request body. lockArtifact parses it and may throw ParseException on
		// bad input.
		lockArtifact(request, id, howLong);
	}

	@RequestMapping(value = "/wikipage/{id}/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getWikipageLock(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		return getArtifactLock(request, id);
	}

	@RequestMapping(value = "/wikipage/{id}/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockWikipage(final HttpServletRequest request, final @PathVariable("id") Integer id)
			throws ChangeVetoedException {
		unlockArtifact(request, id);
	}

	@RequestMapping(value = "/wikipage/{id}/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getWikipagePermissions(final HttpServletRequest request, final @PathVariable("id") Integer id) {
		// The page is resolved first so an unknown id fails as not found. Only its id is passed
		// on.
		return getArtifactPermissions(request, getWikipage(request, id).getId());
	}

	@RequestMapping(value = "/wikipage/{id}/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setWikipagePermissions(final HttpServletRequest request,
			final @PathVariable("id") Integer id,
			final @RequestParam(value = "recursive", required = false) Boolean recursive,
			final @RequestBody JsonNode permissions) {
		// recursive may be null when the query parameter is absent. It is passed on unchanged.
		setArtifactPermissions(request, getWikipage(request, id).getId(), recursive, permissions);
	}

	/**
	 * Returns the wiki page child pages.
	 *
	 * @param request
	 * @param id
	 *            Wiki page Id
	 * @return The child pages
	 */
	@RequestMapping(value = "/wikipage/{id}/children", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getWikipageChildPages(final HttpServletRequest request, final @PathVariable("id") Integer id) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, id);
		// Children are looked up by the resolved page's id rather than the raw path id.
		final List<WikiPageDto> children = wikiPageManager.findByParent(user, wikipage.getId());
		return children;
	}

	/**
	 * Returns the wiki page revision child pages.
	 *
	 * @param request
	 * @param id
	 *            Wiki page id
	 * @param version
	 *            Version of the wiki page
	 * @return The child pages of the revision
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/children", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getWikipageRevisionChildPages(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("version") Integer version) {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, id, version);
		if (revision == null || revision.getDto() == null || !revision.getDto().isA(6)) {
			throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", id, version));
		}

		// Children are looked up for this specific revision, so the result can differ from the
		// children of the head page.
		final List<ArtifactRevision<WikiPageDto>> children = wikiPageManager.findChildPageRevisions(user, revision);
		return ArtifactRevision.unwrap(children);
	}

	/**
	 * Returns the list of attachments under a wiki page.
	 *
	 * @param request
	 * @param id
	 *            The wiki page id
	 * @return The list of attachments
	 */
	@RequestMapping(value = "/wikipage/{id}/attachments", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentOverview")
	public List<ArtifactDto> getWikipageAttachments(final HttpServletRequest request,
			final @PathVariable("id") Integer id) {

		return getArtifactAttachments(request, getWikipage(request, id).getId());
	}

	@RequestMapping(value = "/wikipage/{id}/attachment/{name:.+}", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentDetails")
	public ArtifactDto getWikipageAttachmentByName(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("name") String name) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final WikiPageDto wikipage = getWikipage(request, id);
		// The lookup is scoped by the wiki page id with a null first scope argument and
		// Boolean.FALSE. A result is returned only if it passes isA(13); otherwise the request
		// ends as not found.
		final ArtifactDto attachment = artifactDao.findByScopeAndName(user, null, wikipage.getId(), name,
				Boolean.FALSE);
		if (attachment != null && attachment.isA(13)) {
			return attachment;
		}
		throw new ResourceNotFoundException(String.format("/wikipage/%s/attachment/%s", id, name));
	}

	/**
	 * Returns the list of attachments under a wiki page revision.
	 *
	 * @param request
	 * @param id
	 *            The wiki page id
	 * @param version
	 *            Version of the wiki page
	 * @return The list of attachments
	 */
	@RequestMapping(value = "/wikipage/{id}/version/{version}/attachments", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentOverview")
	public List<ArtifactDto> getWikipageRevisionAttachments(final HttpServletRequest request,
			final @PathVariable("id") Integer id, final @PathVariable("version") Integer version) {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final ArtifactRevision<WikiPageDto> revision = wikiPageManager.findRevision(user, id, version);
		// Here the check is written positively. Any failure falls through to the not-found
		// exception below.
		if (revision != null && revision.getDto() != null && revision.getDto().isA(6)) {
			// Child revisions are filtered to the single type id 13, so only those children of
			// this page revision are returned.
			final List<ArtifactRevision<ArtifactDto>> attachments = artifactManager.findChildRevisions(user, null,
					revision, Collections.singletonList(Integer.valueOf(13)), null);

			return ArtifactRevision.unwrap(attachments);
		}

		throw new ResourceNotFoundException(String.format("/wikipage/%s/version/%s", id, version));
	}

	/**
	 * Fetches the home wiki page of a given project, creating it if it does
	 * not exist.
	 *
	 * @param request
	 * @param projIdOrName
	 *            ID or name of the project
	 * @return The project home wiki page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public WikiPageDto getProjectWikipage(final HttpServletRequest request, final @PathVariable("projIdOrName") String projIdOrName) {
		// The project is resolved first. An unknown project fails before any home page is created.
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);

		// A GET here may create the project home page if it does not exist yet.
		WikiPageDto wikipage = wikiPageManager.findOrCreateProjectHomePage(user, project, request);
		// The page is cloned before the content is written into mimeType, as in
		// getWikipageRevision.
		wikipage = (WikiPageDto) wikipage.clone();
		wikipage.setMimeType(wikiPageManager.download(user, wikipage, ArtifactManager.SILENTLY));
		return wikipage;

	}

	/**
	 * Fetches the top level wiki pages under a project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The top level wiki pages
	 */
	@RequestMapping(value = "/project/{projIdOrName}/topLevelWikiPages", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getProjectTopLevelWikipages(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectController.getProject(request, projIdOrName);
		// This returns only pages at the top of the project, not the whole tree.
		return wikiPageManager.findTopByProject(user, project.getId());
	}

	/**
	 * Fetches the home wiki page of a given project as a HTML page in UTF-8.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The wiki page as a HTML page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getProjectWikipageHTML(final HttpServletRequest request, final @PathVariable("projIdOrName") String projIdOrName) {
		// Every project-level endpoint below resolves the home page through getProjectWikipage, so
		// each may create it, and then delegates by id to the page-level endpoint.
		return getWikipageHTML(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Fetches the wiki page history (all revisions) of the home wiki page of a
	 * given project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return List of all wiki page revisions
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/history", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public List<WikiPageDto> getProjectWikipageHistory(final HttpServletRequest request, final @PathVariable("projIdOrName") String projIdOrName) {
		return getWikipageHistory(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Fetches a revision of the home wiki page of a given project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @return The wiki page revision
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/version/{version}", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageDetails")
	public WikiPageDto getProjectWikipageRevision(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @PathVariable("version") Integer version) {

		return getWikipageRevision(request, getProjectWikipage(request, projIdOrName).getId(), version);
	}

	/**
	 * Fetches and converts a revision of the home wiki page of a given project
	 * to a HTML page in UTF-8.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param version
	 *            Version of the wiki page to fetch
	 * @return The wiki page revision as a UTF-8 HTML page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/version/{version}/html", method = RequestMethod.GET, produces = "text/html; charset=UTF-8")
	public @ResponseBody String getProjectWikipageRevisionHTML(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName, final @PathVariable("version") Integer version) {

		return getWikipageRevisionHTML(request, getProjectWikipage(request, projIdOrName).getId(), version);
	}

	/**
	 * Restores a revision of the home wiki page of a given project as a new
	 * revision.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param version
	 *            Version version of the wiki page to fetch
	 * @throws AccessRightsException
	 * @throws ChangeVetoedException
	 * @throws ArtifactNameConflictException
	 * @throws IllegalArgumentException
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/version/{version}/restore", method = RequestMethod.PUT)
	public void restoreProjectWikipageRevision(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @PathVariable("version") Integer version) throws IllegalArgumentException,
			ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {

		// The home page is resolved, and possibly created, before the restore runs. An unknown
		// version still fails as not found.
		restoreWikipageRevision(request, getProjectWikipage(request, projIdOrName).getId(), version);
	}

	/**
	 * Fetches the permissions of the home wiki page of a project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The permissions of the wiki page
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/permissions", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getProjectWikipagePermissions(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		return getArtifactPermissions(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Updates the permissions of the home wiki page of a project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @param recursive
	 *            Propagate the permissions down the tree
	 * @param permissions
	 *            Permissions as JSON
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/permissions", method = RequestMethod.PUT)
	@ResponseView
	public void setProjectWikipagePermissions(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @RequestParam(value = "recursive", required = false) Boolean recursive,
			final @RequestBody JsonNode permissions) {

		// The home page is resolved first. recursive may be null and is passed on unchanged.
		setArtifactPermissions(request, getProjectWikipage(request, projIdOrName).getId(), recursive, permissions);
	}

	/**
	 * Fetches the child pages of the home wiki page of a given project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The list of wiki page child pages
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/children", method = RequestMethod.GET)
	@ResponseView(value = "WikiPageOverview")
	public List<WikiPageDto> getProjectWikipageChildPages(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		return getWikipageChildPages(request, getProjectWikipage(request, projIdOrName).getId());
	}

	/**
	 * Fetches the list of the attachments of the home wiki page of a given
	 * project.
	 *
	 * @param request
	 * @param projIdOrName
	 *            The ID or name of the project
	 * @return The list of attachments
	 */
	@RequestMapping(value = "/project/{projIdOrName}/wikipage/attachments", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentOverview")
	public List<ArtifactDto> getProjectWikipageAttachments(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {

		return getWikipageAttachments(request, getProjectWikipage(request, projIdOrName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/attachment/{name:.+}", method = RequestMethod.GET)
	@ResponseView(value = "AttachmentDetails")
	public ArtifactDto getProjectWikipageAttachmentByName(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName, final @PathVariable("name") String name) {
		return getWikipageAttachmentByName(request, getProjectWikipage(request, projIdOrName).getId(), name);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/lock", method = RequestMethod.PUT)
	@ResponseView
	public void lockProjectWikipage(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName,
			final @RequestBody String howLong)
					throws ParseException, ChangeVetoedException {
		// The project is resolved before howLong is parsed. An unknown project fails first even
		// when the body is malformed.
		lockArtifact(request, getProjectWikipage(request, projIdOrName).getId(), howLong);
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/lock", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getProjectWikipageLock(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName) {
		return getArtifactLock(request, getProjectWikipage(request, projIdOrName).getId());
	}

	@RequestMapping(value = "/project/{projIdOrName}/wikipage/lock", method = RequestMethod.DELETE)
	@ResponseView
	public void unlockProjectWikipage(final HttpServletRequest request,
			final @PathVariable("projIdOrName") String projIdOrName)
					throws ChangeVetoedException {
		// Unlocking resolves, and may create, the home page before delegating to unlockArtifact.
		unlockArtifact(request, getProjectWikipage(request, projIdOrName).getId());
	}

}
