/*
 * Drives the wiki page editor form: showing the editor for a new or stored page, then creating or
 * saving it when the form is posted. Showing a stored page fills the form from its markup, or from
 * one section of it, and locks the page when the user may edit it. Saving splices an edited
 * section back into the full markup, moves the page to a new parent or navigation bar if asked,
 * stores it, and releases the lock. Cancelling also releases the lock. Every finished path
 * forwards to a popup-closing page that carries the target URL.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateWikiPageForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.docs.UploadAttacherToArtifact;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiSectionParser;

import de.regnis.q.sequence.line.QSequenceLineRAByteData;
import de.regnis.q.sequence.line.QSequenceLineRAData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;
import org.tmatesoft.svn.core.internal.wc.FSMergerBySequence;
import org.tmatesoft.svn.core.wc.SVNDiffOptions;

public class CreateUpdateWikiPageController extends CancellableFormController {

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private WikiPageControllerSupport wikiPageControllerSupport;

	@Autowired
	private WikiPageManager wikiPageManager;

	/**
	 * Runs on the first display of the form so the command is filled from the stored page and the
	 * page is locked; the returned view is discarded, only the side effects on the form remain.
	 */
	@Override
	protected void onBindOnNewForm(final HttpServletRequest request, final Object oCommand) throws Exception {
		onEditSubmit(request, (CreateUpdateWikiPageForm) oCommand);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map referenceData(final HttpServletRequest request, final Object oCommand, final Errors errors) throws Exception {
		final CreateUpdateWikiPageForm form = (CreateUpdateWikiPageForm) oCommand;

		final Map referenceData = new HashMap();

		// The name input gets focus only when the name is editable, which onEditSubmit sets for a
		// page whose name is still blank; otherwise the markup editor gets focus.
		final String focus = Boolean.TRUE.equals(form.getNameEditable()) ? "name" : "editor";
		referenceData.put("focus", focus);
		final Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		referenceData.putAll(model);

		final UserDto user = (UserDto) request.getUserPrincipal();
		final WikiPageDto parentWikiPage = findParentWikiPage(user, form);
		referenceData.put("parentWikiPage", parentWikiPage);
		if (parentWikiPage != null) {
			final GlobalMessages globalMessages = GlobalMessages.getInstance(request);
			// The license check runs only when a parent page was found, because it is made against
			// that parent.
			referenceData.put("tooManyWikiPages", wikiPageControllerSupport.checkTooManyWikiPagesForLicense(user, parentWikiPage, globalMessages));
		}

		final ProjectDto project = wikiPageControllerSupport.getProjectByRequest(request);

		if (project != null) {
			referenceData.put("wikiPageProjectId", project.getId());
		} else {
			// An empty string stands in when no project is found, so the view always gets a value
			// for this key.
			referenceData.put("wikiPageProjectId", "");
		}

		return referenceData;
	}

	/**
	 * Returns null at once when the form has no parent id; otherwise it returns whatever the
	 * manager finds for that id, which may also be null.
	 */
	private WikiPageDto findParentWikiPage(final UserDto user, final CreateUpdateWikiPageForm form) {
		if (form.getParent_id() == null) {
			return null;
		}
		final WikiPageDto parentWikiPage = wikiPageManager.findById(user, form.getParent_id());
		return parentWikiPage;
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object oCommand, final BindException errors)
			throws Exception {
		final CreateUpdateWikiPageForm form = (CreateUpdateWikiPageForm) oCommand;

		final String method = StringUtils.trimToEmpty(form.getMethod());

		if (method.equals("edit")) {
			return onEditSubmit(request, form);
		} else if (method.equals("create") || method.equals("update")) {
			return onCreateUpdateSubmit(form, request, errors);
		} else {
			logger.warn("Unknown method value: \"" + method + "\"");
		}

		return onEditSubmit(request, form);
	}

	/**
	 * Render the /wikispace/editPage.jsp.
	 */
	@SuppressWarnings("unchecked")
	protected ModelAndView onEditSubmit(final HttpServletRequest request, final CreateUpdateWikiPageForm form) throws IOException {
		// The one-argument form always locks, so every plain editor display of an editable page
		// takes the lock.
		return onEditSubmit(request, form, true);
	}

	/**
	 * Render the /wikispace/editPage.jsp.
	 */
	@SuppressWarnings("unchecked")
	protected ModelAndView onEditSubmit(final HttpServletRequest request, final CreateUpdateWikiPageForm form, boolean lock) throws IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Integer pageId = form.getDoc_id();

		final String requestMethod = request.getMethod().toUpperCase();
		if (logger.isDebugEnabled()) {
			logger.debug("Request method <" + requestMethod + ">");
		}

		final Map model = new HashMap();

		model.put(getCommandName(), form);

		if (pageId != null && pageId > 0) {
			model.putAll(wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request));
			// The base model built from the request is expected to hold the "pageRevision" entry,
			// since its DTO is read without a null check.
			final ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision<WikiPageDto>) model.get("pageRevision");
			final WikiPageDto wikiPage = pageRevision.getDto();
			if (lock) {
				// The lock is taken only when "canEditPage" is exactly Boolean.TRUE; it is
				// released again by the update path of onCreateUpdateSubmit or by onCancel.
				boolean canEdit = Boolean.TRUE.equals(model.get("canEditPage"));
				if (canEdit) {
					artifactManager.lock(user, wikiPage.getId(), false);
				}
			}

			if (form != null) {
				// The form is overwritten from the stored page only when the request is not a form
				// submission, so a posted form shown again keeps the text the user typed.
				if (!super.isFormSubmission(request)) {
					if (wikiPage != null) {
						final String pageContent = wikiPageControllerSupport.getWikiPageContent(request, pageRevision, false);

						form.setName(wikiPage.getName());
						form.setDoc_id(wikiPage.getId());
						form.setParent_id(wikiPage.getParent() != null ? wikiPage.getParent().getId() : null);
						form.setNavigation_id(wikiPage.getGenericReferenceId());

						final String sectionTitle = form.getSection();
						// With a section title, only that section's text goes into the editor; if
						// no section matches, the page content is set to null.
						if (StringUtils.isNotBlank(sectionTitle)) {
							final WikiSectionParser sectionsParser = parseSections(request, wikiPage, user, pageContent);
							final WikiSectionParser.WikiSection section = findSection(form, sectionsParser);
							String sectionText = null;
							if (section != null) {
								sectionText = sectionsParser.getSectionText(section);
							}
							form.setPageContent(sectionText);
						}
						else {
							form.setPageContent(pageContent);
						}
					}
				}
			}
		}

		// decide which is the focus
		form.setNameEditable(Boolean.valueOf(StringUtils.isBlank(form.getName())));
		model.put("nameEditable", form.getNameEditable());

		// The forward id is passed to the view only when it is a positive page id.
		if (form.getForward_doc_id() != null && form.getForward_doc_id() > 0) {
			model.put("forward_doc_id", form.getForward_doc_id());
		}

		model.put("isEditing", Boolean.TRUE);

		return new ModelAndView("/wikispace/editPage.jsp", model);
	}

	/**
	 * Create a new or update a existing wiki page
	 *
	 * @param form    the {@link CreateUpdateWikiPageForm}
	 * @param request the current HTTP request
	 * @param errors  the errors
	 */
	@SuppressWarnings("unchecked")
	protected ModelAndView onCreateUpdateSubmit(final CreateUpdateWikiPageForm form, final HttpServletRequest request, final BindException errors) throws Exception {
		// For a positive doc_id the requested revision of a stored page is updated; otherwise a
		// new page is built under the posted parent. Name, comment and content come from the form,
		// and the markup is stored through the wiki page manager.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		WikiPageDto wikiPage = null;

		final GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		final Integer pageId = form.getDoc_id();
		if (pageId.intValue() > 0) {
			final ArtifactRevision<WikiPageDto> wikiPageRef = (ArtifactRevision<WikiPageDto>) wikiPageManager.findRevision(user, pageId, form.getRevision());
			if (wikiPageRef != null) {
				wikiPage = wikiPageRef.getDto();
			}

			// A stored page that is missing or not writable is never saved; the user is only
			// forwarded to the success view.
			if (wikiPage == null || !wikiPage.isWritable()) {
				logger.error("Wiki page #" + pageId + "is not accessible by user " + user);
				return new ModelAndView(getSuccessView(user, form, wikiPage));
			}

		}

		if (wikiPage == null) {
			final Integer parentId = form.getParent_id();
			wikiPage = createNewWikiPageDto(request, user, parentId);

			// check whether the license allows creating another wiki page
			final boolean tooManyWikiPages = wikiPageControllerSupport.checkTooManyWikiPagesForLicense(user, wikiPage, globalMessages);

			// if the user has no more right in license to create next wiki page
			if (tooManyWikiPages) {
				// we send them back to the parent page showing the message of the warning
				form.setForward_doc_id(wikiPage.getParentPage().getId());
				return new ModelAndView(getSuccessView(user, form, wikiPage));
			}
		} else {
			if (!wikiPage.isWritable()) {
				throw new AccessRightsException("User '" + user + "' has no write permission on " + wikiPage );
			}
			// Changes go onto a clone, so the DTO returned by the manager is left unchanged.
			wikiPage = (WikiPageDto) wikiPage.clone();
			// record the current user as the modifier
			wikiPage.setLastModifiedBy(user);
		}

		// A null name keeps the stored name; only a posted name replaces it.
		if (form.getName() != null) {
			wikiPage.setName(form.getName());
		}
		wikiPage.setComment(form.getCommitComment());

		String postedPageContent = form.getPageContent();
		final String sectionTitle = form.getSection();

		// For a section edit the posted text replaces just that section of the current full
		// markup, so the whole page is stored.
		if (StringUtils.isNotBlank(sectionTitle)) {
			// A trailing line break is added so the spliced section always ends with a new line,
			// and the form keeps the changed text in case it is shown again.
			if (!StringUtils.endsWith(postedPageContent, "\n")) {
				postedPageContent = postedPageContent + "\n";
				form.setPageContent(postedPageContent);
			}
			final String originalPageContent = wikiPageControllerSupport.getWikiPageContent(request, wikiPage, wikiPage.getVersion(), false);
			final WikiSectionParser sectionsParser = parseSections(request, wikiPage, user, originalPageContent);
			final WikiSectionParser.WikiSection section = findSection(form, sectionsParser);
			final int[] sectionBounds = sectionsParser.getSectionBounds(section);
			if (sectionBounds != null) {
				// overlay replaces the characters from the first bound up to the second; for
				// example "abcdef" with bounds {2, 4} and posted "X\n" becomes "abX\nef".
				postedPageContent = StringUtils.overlay(originalPageContent, postedPageContent, sectionBounds[0], sectionBounds[1]);
			} else {
				logger.error("Unable to merge section text back to the original full page markup: section=" + form.getSection());
				globalMessages.error("The edited section could not be found in the current page content. Please reload the page and edit it again.");
				// Without matching bounds nothing is saved and the editor is shown again with the
				// posted text and an error message.
				return repopulateForEditing(form, request, errors);
			}
		}

		// The parent is set before the navigation bar because moving under a navigation bar page
		// puts its id into the form's navigation_id, which the next call then applies.
		updateWikiPageParent(user, wikiPage, form);
		updateWikiPageNavigationBar(user, wikiPage, form);

		try {
			if (pageId.intValue() > 0) {
				wikiPageManager.update(user, wikiPage, postedPageContent, request);
				// The lock taken when the editor was shown is released only after a successful
				// update.
				artifactManager.unlock(user, wikiPage.getId(), false);
			} else {
				wikiPageManager.create(user, wikiPage, postedPageContent, request);
				artifactManager.setNotifications(user, wikiPage, ArtifactNotificationConfigDto.NOT_SUBSCRIBED, ArtifactNotificationConfigDto.SUBSCRIBED);
				WikiPageDto referringPage = findParentWikiPage(user, form);
				if (referringPage != null) {
					// Refreshing the parent page is best effort: any failure is logged and the new
					// page still counts as created.
					try {
						// resave the referring parent page to reflect that it has a new child
						String referringMarkup = wikiPageManager.download(user, referringPage, ArtifactManager.SILENTLY);
						// The parent is saved again only when its markup is not blank, with a
						// comment that names the new child page and its id.
						if (StringUtils.isNotBlank(referringMarkup)) {
							referringPage = (WikiPageDto)referringPage.clone();
							referringPage.setLastModifiedBy(user);
							referringPage.setComment("Referenced page \"" + wikiPage.getName() + "\" (" + wikiPage.getId() + ") created.");
							wikiPageManager.update(user, referringPage, referringMarkup, request, false);
						}
					} catch(final Throwable ex) {
						logger.error("Unable to resave referring page", ex);
					}
				}

				// After creating, the success view goes to the new page's id rather than to
				// doc_id.
				form.setForward_doc_id(wikiPage.getId());
			}

			// Uploaded files are attached after the page is stored, so they go onto the saved
			// page.
			final UploadAttacherToArtifact attacher = new UploadAttacherToArtifact(request, user, null, wikiPage, true);
			form.handleUploadedFiles(user, attacher);
		} catch (final AccessRightsException ex) {
			// A missing access right is only logged at debug level and the user still reaches the
			// success view.
			logger.debug("Exception", ex);
		} catch (final ArtifactNameConflictException ex) {
			// The name is HTML-escaped because the message shows it inside markup; the editor is
			// shown again so another name can be entered.
			globalMessages.warn("There is a page with the name <b>" + StringEscapeUtils.escapeHtml(form.getName()) + "</b> already existing. Enter a different name.");
			return repopulateForEditing(form, request, errors);
		} catch (final ChangeVetoedException ex) {
			// A vetoed change shows the veto message and then still goes on to the success view.
			globalMessages.error(ex.getMessage());
		}

		final String view = getSuccessView(user, form, wikiPage);
		final HashMap model = new HashMap();
		model.put("wikiPage", wikiPage);
		return new ModelAndView(view, model);
	}

	/**
	 * Builds the unsaved DTO for a new page, always owned by the current user; parentId is
	 * unboxed, so it must not be null, and a value of zero or less means no parent.
	 */
	private WikiPageDto createNewWikiPageDto(final HttpServletRequest request, final UserDto user, final Integer parentId) {
		final WikiPageDto wikiPage = new WikiPageDto();

		wikiPage.setOwner(user); // the owner will be always the current user
		if (parentId > 0) {
			// these page are placed under a parent
			final ArtifactDto parentPage = artifactDao.findById(parentId);

			// A wiki-notes parent gives a page of the parent's project with no parent page and
			// type id 6.
			if (parentPage.isWikiNotes()) {
				wikiPage.setProject(parentPage.getProject());
				wikiPage.setParent(null);
				wikiPage.setTypeId(Integer.valueOf(6));
			} else if (parentPage instanceof WikiPageDto && ((WikiPageDto) parentPage).isProjectNavigationBarPage()) {
				// A navigation bar page as parent puts the new page under its project's wiki
				// homepage, also with type id 6.
				final WikiPageDto homepage = (WikiPageDto) artifactDao.findById(parentPage.getProject().getWikiHomepageId());
				wikiPage.setProject(homepage.getProject());
				wikiPage.setParent(homepage);
				wikiPage.setTypeId(Integer.valueOf(6));
			} else {
				// Any other parent passes on its project and type id and becomes the parent.
				wikiPage.setProject(parentPage.getProject());
				wikiPage.setParent(parentPage);
				wikiPage.setTypeId(parentPage.getTypeId());
			}
		}

		// Only pages that are not user pages and still have no project take the project from the
		// request.
		if (!wikiPage.isUserPage() && wikiPage.getProject() == null) {
			wikiPage.setProject(wikiPageControllerSupport.getProjectByRequest(request));
		}

		return wikiPage;
	}

	@SuppressWarnings("unchecked")
	private ModelAndView repopulateForEditing(final CreateUpdateWikiPageForm form, final HttpServletRequest request, final BindException errors)
			throws Exception {

		// referenceData runs before nameEditable is forced to TRUE, so the focus entry follows the
		// form's earlier nameEditable value.
		final Map model = referenceData(request, form, errors);
		model.put(getCommandName(), form);
		// The name stays editable so that a conflicting name can be changed.
		form.setNameEditable(Boolean.TRUE);
		model.put("nameEditable", form.getNameEditable());

		if (form.getForward_doc_id() != null && form.getForward_doc_id() > 0) {
			model.put("forward_doc_id", form.getForward_doc_id());
		}

		model.put("isEditing", Boolean.TRUE);

		// Returns the configured form view with the posted form, unlike onEditSubmit, which names
		// the JSP itself and may reload content.
		return new ModelAndView(getFormView(), model);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ModelAndView onCancel(final HttpServletRequest request, final HttpServletResponse response, final Object command) {
		// Releases the lock when the request names a page, then always closes the popup without
		// saving anything.
		final UserDto user = (UserDto) request.getUserPrincipal();
		final Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);

		final WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		if (wikiPage != null) {
			artifactManager.unlock(user, wikiPage.getId(), false);
		}

		final String forwardUrl = "forward:/menu/closePopup.jsp";
		return new ModelAndView(forwardUrl);
	}

	/**
	 * Picks where the closed popup leads: to the user's start page when there is no page or the
	 * page is the user's own home page, to the project's tracker page for a tracker home page, or
	 * else to a wiki page.
	 */
	protected String getSuccessView(final UserDto user, final CreateUpdateWikiPageForm form, final WikiPageDto wikiPage) {
		final boolean forwardToMyStart = wikiPage == null || (wikiPage.isUserHomePage() && wikiPage.getOwner().getId().equals(user.getId()));
		final boolean forwardToTrackerHome = wikiPage != null && wikiPage.isTrackerHomePage();
		String targetUrl = null;

		if (forwardToMyStart) {
			targetUrl = "/user";
		} else if (forwardToTrackerHome) {
			targetUrl = wikiPage.getProject().getUrlLink() + "/tracker";
		} else {
			// forward_doc_id wins over doc_id; for example, with no forward id and doc_id 42 the
			// target is "/wiki/42".
			final Integer forwardWikiPageId = (form.getForward_doc_id() != null) ? form.getForward_doc_id() : form.getDoc_id();
			targetUrl = "/wiki/" + forwardWikiPageId;
		}

		// The target is URL-encoded because it is passed as a query parameter of the popup-closing
		// page.
		final String forwardUrl = "forward:/menu/closePopup.jsp?targetURL=" + URLCoder.encode(targetUrl);
		return forwardUrl;
	}

	private void updateWikiPageParent(final UserDto user, final WikiPageDto wikiPage, final CreateUpdateWikiPageForm form) {
		// Both ids are turned from null into -1 so that equals can compare them; the parent is
		// looked up only when it has changed.
		Integer parentId = form.getParent_id();
		Integer oldParentId = wikiPage.getParent() == null ? null : wikiPage.getParent().getId();

		if (parentId == null) {
			parentId = new Integer(-1);
		}
		if (oldParentId == null) {
			oldParentId = new Integer(-1);
		}

		if (!oldParentId.equals(parentId)) {
			final WikiPageDto parentPage = wikiPageManager.findById(user, parentId);
			// If no page is found for the new id, the current parent stays.
			if (parentPage != null) {
				if (parentPage.isWikiNotes()) {
					wikiPage.setParent(null);
				} else if (!parentPage.isProjectNavigationBarPage()) {
					wikiPage.setParent(parentPage);
				} else {
					// Choosing a navigation bar page as parent puts the page under the project's
					// wiki homepage and records the bar page as the navigation id.
					final WikiPageDto homepage = wikiPageManager.findById(user, wikiPage.getProject().getWikiHomepageId());
					wikiPage.setParent(homepage);
					form.setNavigation_id(parentPage.getId());
				}
			}
		}
	}

	private void updateWikiPageNavigationBar(final UserDto user, final WikiPageDto wikiPage, final CreateUpdateWikiPageForm form) {
		// A null navigation id becomes -1; USE_DEFAULT_NAVIGATION is replaced by the generic
		// reference id of the project's wiki homepage, and stays as it is if that homepage is not
		// found.
		Integer navigationId = form.getNavigation_id();

		if (navigationId == null) {
			navigationId = new Integer(-1);
		} else if (navigationId.equals(CreateUpdateWikiPageForm.USE_DEFAULT_NAVIGATION)) {
			final WikiPageDto projectHomePage = wikiPageManager.findById(user, wikiPage.getProject().getWikiHomepageId());
			if (projectHomePage != null) {
				navigationId = projectHomePage.getGenericReferenceId();
			}
		}

		Integer oldNavigationId = wikiPage.getGenericReferenceId();
		if (oldNavigationId == null) {
			oldNavigationId = new Integer(-1);
		}

		// A changed id is stored only when the manager finds a page for it, so an id without a
		// page leaves the current navigation unchanged.
		if (!oldNavigationId.equals(navigationId)) {
			final WikiPageDto naviPage = wikiPageManager.findById(user, navigationId);
			if (naviPage != null) {
				wikiPage.setGenericReferenceId(navigationId);
			}
		}
	}

	private WikiSectionParser parseSections(final HttpServletRequest request, final WikiPageDto wikiPage, final UserDto user, final String originalPageContent)
			throws IOException {
		// The parser is given the page, request and user before parsing, and the parsed result
		// serves both section lookup and section text.
		final WikiSectionParser sectionsParser = new WikiSectionParser();
		sectionsParser.setMarkupOwner(wikiPage).setRequest(request).setUser(user);
		sectionsParser.parseWiki(originalPageContent);
		return sectionsParser;
	}

	private WikiSectionParser.WikiSection findSection(final CreateUpdateWikiPageForm form, final WikiSectionParser sectionsParser) {
		final String sectionTitle = form.getSection();
		// The section is matched by its title and the form's section number.
		final WikiSectionParser.WikiSection section = sectionsParser.findSectionByTitle(sectionTitle, form.getSectionNo());
		return section;
	}

	/**
	 * Merges two edited texts line by line against their common base with SVNKit's merger; all
	 * three are read as UTF-8, and conflicting lines are wrapped in the -start-, -separator- and
	 * -end- markers in the merged result.
	 */
	protected static String merge(String local, String base, String latest) throws IOException {
		QSequenceLineRAData baseData = QSequenceLineRAByteData.create(new ByteArrayInputStream(base.getBytes("UTF-8")));
		QSequenceLineRAData localData = QSequenceLineRAByteData.create(new ByteArrayInputStream(local.getBytes("UTF-8")));
		QSequenceLineRAData latestData = QSequenceLineRAByteData.create(new ByteArrayInputStream(latest.getBytes("UTF-8")));

		SVNDiffOptions diffOptions = new SVNDiffOptions(false, false, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FSMergerBySequence merger = new FSMergerBySequence("-start-".getBytes(), "-separator-".getBytes(), "-end-".getBytes());
		merger.merge(baseData, localData, latestData, diffOptions, out, null);
		String merged = out.toString("UTF-8");
		return merged;
	}
}
