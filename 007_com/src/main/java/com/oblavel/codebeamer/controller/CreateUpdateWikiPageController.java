package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.exception.GlobalExceptionHandler;
import com.oblavel.codebeamer.controller.form.CreateUpdateWikiPageForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.VersionSelector;
import com.oblavel.codebeamer.controller.support.WikiPageControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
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
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.docs.UploadAttacherToArtifact;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiSectionParser;
import com.oblavel.codebeamer.wiki.hook.DataUriConverter;

import de.regnis.q.sequence.line.QSequenceLineRAByteData;
import de.regnis.q.sequence.line.QSequenceLineRAData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;
import org.tmatesoft.svn.core.internal.wc.FSMergerBySequence;
import org.tmatesoft.svn.core.wc.SVNDiffOptions;

/**
 * Form controller for creating and updating wiki pages.
 */
public class CreateUpdateWikiPageController extends CancellableFormController {
	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private WikiPageControllerSupport wikiPageControllerSupport;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private VersionSelector versionSelector;

	@Override
	protected void onBindOnNewForm(final HttpServletRequest request, final Object command) throws Exception {
		// Opening the form runs the same path as an "edit" submit, which loads the content and
		// takes the edit lock.
		onEditSubmit(request, (CreateUpdateWikiPageForm) command);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Map referenceData(final HttpServletRequest request, final Object command, final Errors errors) throws Exception {
		final CreateUpdateWikiPageForm form = (CreateUpdateWikiPageForm) command;
		final Map referenceData = new HashMap();

		// Initial focus goes to the name field only while the name can still be edited.
		final String focus = Boolean.TRUE.equals(form.getNameEditable()) ? "name" : "editor";
		referenceData.put("focus", focus);

		final Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		referenceData.putAll(model);

		// determine parent wikiPage
		final UserDto user = (UserDto) request.getUserPrincipal();
		final WikiPageDto parentWikiPage = findParentWikiPage(user, form);
		referenceData.put("parentWikiPage", parentWikiPage);

		//it can be null for userpages
		final ProjectDto project = wikiPageControllerSupport.getProjectByRequest(request);
		// User pages have no project, so an empty string is sent instead of null.
		if (project != null) {
			referenceData.put("wikiPageProjectId", project.getId());
		} else {
			referenceData.put("wikiPageProjectId", "");
		}

		return referenceData;
	}

	/**
	 * Returns the parent wiki page referenced by the form, or null if there is none.
	 */
	private WikiPageDto findParentWikiPage(final UserDto user, final CreateUpdateWikiPageForm form) {
		if (form.getParent_id() == null) {
			return null;
		}
		return wikiPageManager.findById(user, form.getParent_id());
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors)
			throws Exception {
		final CreateUpdateWikiPageForm form = (CreateUpdateWikiPageForm)command;
		final String method = StringUtils.trimToEmpty(form.getMethod());
		if (method.equals("edit")) {
			return onEditSubmit(request, form);
		} else  {
			if (method.equals("create") || method.equals("update")) {
				return onCreateUpdateSubmit(form, request, errors);
			} else {
				// Unknown methods are logged and answered like an edit request, which also takes
				// the lock again.
				logger.warn("Unknown method value: \"" + method + "\"");
				return onEditSubmit(request, form);
			}
		}
	}

	/**
	 * Populates the form properties from an existing wiki page object.
	 *
	 * @param request the current request
	 * @param form the wiki page form backing object
	 * @return the edit page view
	 */
	@SuppressWarnings("unchecked")
	protected ModelAndView onEditSubmit(final HttpServletRequest request, final CreateUpdateWikiPageForm form) throws IOException {
		return onEditSubmit(request, form, true);
	}

	/**
	 * Populates the form properties from an existing wiki page object.
	 *
	 * @param request the current request
	 * @param form the wiki page form backing object
	 * @param lock whether to lock the page if the user can edit it
	 * @return the edit page view
	 */
	@SuppressWarnings("unchecked")
	protected ModelAndView onEditSubmit(final HttpServletRequest request, final CreateUpdateWikiPageForm form, final boolean lock) throws IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Integer pageId = form.getDoc_id();
		final String requestMethod = request.getMethod().toUpperCase();
		if (logger.isDebugEnabled()) {
			logger.debug("Request method <" + requestMethod + ">");
		}
		// a wiki link to a page not written yet names it decorated ("userId=1;projectId=2;Name"): the new page takes its own name
		if (!"POST".equals(requestMethod) && StringUtils.startsWith(form.getName(), "userId=")) {
			form.setName(ProviderUtils.extractOriginalNameFromDecoratedName(form.getName()));
		}
		final Map model = new HashMap();
		model.put(getCommandName(), form);

		if (pageId != null && pageId.intValue() > 0) {
			model.putAll(wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request));
			final ArtifactRevision<WikiPageDto> pageRevision = (ArtifactRevision<WikiPageDto>) model.get("pageRevision");
			final WikiPageDto wikiPage = pageRevision.getDto();
			if (lock) {
				// The lock is taken only for users allowed to edit. It is released on cancel or
				// after update.
				boolean canEdit = Boolean.TRUE.equals(model.get("canEditPage"));
				if (canEdit) {
					artifactManager.lock(user, wikiPage.getId(), false);
				}
			}

			// populate form if this is not a form submission request
			if (form != null && !super.isFormSubmission(request) && wikiPage != null) {
				String pageContent = wikiPageControllerSupport.getWikiPageContent(request, pageRevision, false);

				form.setName(wikiPage.getName());
				form.setDoc_id(wikiPage.getId());
				form.setParent_id(wikiPage.getParent() != null ? wikiPage.getParent().getId() : null);
				form.setNavigation_id(wikiPage.getGenericReferenceId());

				// if user wants to edit a section then filter the pageContent
				final String sectionTitle = form.getSection();
				// Editing a section that no longer exists yields null content.
				if (sectionTitle != null) {
					final WikiSectionParser sectionsParser = parseSections(request, wikiPage, user, pageContent);
					final WikiSectionParser.WikiSection section = findSection(form, sectionsParser);
					String sectionText = null;
					if (section != null) {
						sectionText = sectionsParser.getSectionText(section);
					}
					form.setPageContent(sectionText);
				} else {
					form.setPageContent(pageContent);
				}

			}
		}

		// check for blank names
		form.setNameEditable(new Boolean(StringUtils.isBlank(form.getName())));
		model.put("nameEditable", form.getNameEditable());

		// pass the forward_doc_id to form
		if (form.getForward_doc_id() != null && form.getForward_doc_id().intValue() > 0) {
			model.put("forward_doc_id", form.getForward_doc_id());
		}

		model.put("isEditing", Boolean.TRUE);

		// setup the overlay
		final Boolean ovelay = StringUtils.isBlank(request.getParameter("overlay")) ? Boolean.FALSE : Boolean.TRUE;
		form.setOverlay(ovelay);

		return  new ModelAndView("/wikispace/editPage.jsp", model);
	}


	/**
	 * Process the create/update request.
	 *
	 * @param form the wiki page form backing object
	 * @param request the current request
	 * @param errors the binding errors
	 * @return and model and view to show the wiki page or forward to previous page
	 * @throws Exception
	 */
	protected ModelAndView onCreateUpdateSubmit(final CreateUpdateWikiPageForm form, final HttpServletRequest request, final BindException errors) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		
		// A suspicious upload conversation id aborts before anything is saved.
		if (StringUtils.isNotBlank(form.getUploadConversationId()) && XSSPreventionTools.isXSSInjectionAttempt(form.getUploadConversationId())) {
			return GlobalExceptionHandler.buildErrorView(request);
		}

		WikiPageDto wikiPage = null;
		final GlobalMessages globalMessages = GlobalMessages.getInstance(request);

		final Integer pageId = form.getDoc_id();

		// Throws NullPointerException if doc_id is null. A value of 0 or less means a new page.
		if (pageId.intValue() > 0) {
			ArtifactRevision<WikiPageDto> wikiPageRef = wikiPageManager.findRevision(user, pageId, this.versionSelector.determineRevision(form.getRevision(), form.getVersion()));
			if (wikiPageRef != null) {
				wikiPage = wikiPageRef.getDto();
			}

			// Missing or read-only pages go straight to the success view without saving anything.
			if (wikiPage == null || !wikiPage.isWritable()) {
				logger.error("Wiki page #" + pageId + "is not accessible by user " + user);
				return new ModelAndView(getSuccessView(user, form, wikiPage));
			}
		}

		// new wiki page, or a copy of the existing one to update
		if (wikiPage == null) {
			final Integer parentId = form.getParent_id();
			wikiPage = createNewWikiPageDto(request, user, parentId);
		} else if (!wikiPage.isWritable()) {
			throw new AccessRightsException("User '" + user + "' has no write permission on " + wikiPage);
		} else {
			// Changes are made on a clone, so the fetched revision object is not modified before
			// the manager saves.
			wikiPage = (WikiPageDto) wikiPage.clone();
			wikiPage.setLastModifiedBy(user);
		}

		// The name is only taken from the form for new pages. Existing pages keep their name here.
		if (form.getName() != null && wikiPage.getId() == null) {
			wikiPage.setName(form.getName());
		}

		wikiPage.setComment(form.getCommitComment());
		// Throws NullPointerException if the posted content is null. Embedded data-URI images
		// become uploads tied to the upload conversation before any section merge.
		String postedPageContent = form.getPageContent().trim();
		postedPageContent = DataUriConverter.extractDataUriImagesToUploads(postedPageContent, user, form.getUploadConversationId());
		form.setPageContent(postedPageContent);

		// handle section overwrite
		final boolean isSectionEdit = form.getSectionNo() != null;
		// From here on postedPageContent holds the whole page, while the form keeps only the
		// section text.
		if (isSectionEdit) {
			postedPageContent = mergeEditedSection(form, request, user, wikiPage, postedPageContent);
		}

		// Both calls only change the DTO. The following create or update persists them.
		updateWikiPageParent(user, wikiPage, form);
		updateWikiPageNavigationBar(user, wikiPage, form);

		try {
			if (pageId.intValue() > 0) {
				wikiPageManager.update(user, wikiPage, postedPageContent, request);
				// The edit lock taken when the edit page was opened is released only after a
				// successful update.
				artifactManager.unlock(user, wikiPage.getId(), false);
			} else {
				wikiPageManager.create(user, wikiPage, postedPageContent, request);

				// setup notification configuration for the user
				if (wikiPage.getId() != null) {
					final ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();

					notification.setArtifact(wikiPage);
					notification.setUser(user);
					// Event mask 2 subscribes the creator to this page's notifications.
					notification.setEventMask(2);

					artifactDao.setNotificationConfig(PersistenceUtils.createSingleItemList(notification));

                    // resave the referring (parent) page after the new page has been created
                    WikiPageDto referringPage = findParentWikiPage(user, form);
                    if (referringPage != null) {
                        try {
                            final String referringMarkup = wikiPageManager.download(user, referringPage, ArtifactManager.SILENTLY);
                            if (StringUtils.isNotBlank(referringMarkup)) {
                                referringPage = (WikiPageDto) referringPage.clone();
                                referringPage.setLastModifiedBy(user);
                                referringPage.setComment("Referenced page \"" +
                                                wikiPage.getName() + "\" (" + wikiPage.getId() + ") created.");
                                wikiPageManager.update(user, referringPage, referringMarkup, request, false);
                            }
                        } catch (Throwable ex) {
                            logger.error("Unable to resave referring page", ex);
                        }
                    }

					// The success view then targets the new page instead of doc_id, which is 0 or
					// less.
					form.setForward_doc_id(wikiPage.getId());
				}

			}


			// Uploads are attached only once the page has an id. The markup is then rewritten to
			// link them by id.
			if (wikiPage.getId() != null) {
				// process the updated files:
				final UploadAttacherToArtifact attacher = new UploadAttacherToArtifact(request, user, form.getCommitComment(), wikiPage, true);
				form.handleUploadedFiles(user, attacher, request);
				wikiPage = updateNonImageLinksWithIDs(form, request, user, wikiPage);
			}

		} catch (AccessRightsException ex) {
			logger.debug("Exception", ex);
			throw ex;
		} catch (ArtifactNameConflictException ex) {
			globalMessages.warn("The name <b>" + StringEscapeUtils.escapeHtml(form.getName()) +  "</b> is either invalid, or there is already another page " +
										"with this name. Please enter a different name.");
			// Clearing the name makes the form offer an editable name field again.
			form.setName(null);
			return repopulateForEditing(form, request, errors);
		} catch (ChangeVetoedException ex) {
			globalMessages.error(ex);
		}

		final String view = getSuccessView(user, form, wikiPage);
		final HashMap model = new HashMap();
		model.put("wikiPage", wikiPage);

		return new ModelAndView(view, model);
	}

	/**
	 * Updates the page and replaces the non-image links with IDs, for example
	 *   artifact_id=2760
	 *   doc_id=13004
	 * @param form
	 * @param request
	 * @param user
	 * @param wikiPage
	 * @return
	 * @throws AccessRightsException
	 * @throws ArtifactNameConflictException
	 * @throws ChangeVetoedException
	 */
	private WikiPageDto updateNonImageLinksWithIDs(final CreateUpdateWikiPageForm form, final HttpServletRequest request, final UserDto user, WikiPageDto wikiPage)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		final List<ArtifactAttachmentGroup> attachmentGroups = artifactManager.getArtifactAttachmentGroups(user, wikiPage);
		final List<ArtifactDto> attachments = new ArrayList<>();
		for (final ArtifactAttachmentGroup group : attachmentGroups) {
			attachments.addAll(Lists.transform(group.getAttachments(), new Function<ArtifactRevision<ArtifactDto>, ArtifactDto>() {
				@Override
				public ArtifactDto apply(ArtifactRevision<ArtifactDto> artifactRevision) {
					return artifactRevision.getDto();
				}
			}));
		}

		String markup = wikiPageManager.download(user, wikiPage, ArtifactManager.SILENTLY);
		// Nothing is rewritten or saved when the page has no attachments or no markup.
		if (markup != null && CollectionUtils.isNotEmpty(attachments)) {
			// The trailing "]" replaces the closing bracket of the wiki link.
			final String replacementUrlformat = "?artifact_id=%d&doc_id=%d]";
			markup = artifactManager.updateNonImageLinksWithIDs(wikiPage, attachments, markup, replacementUrlformat);

			wikiPageManager.update(user, wikiPage, markup, request);

			// The page is reloaded after the extra save so the caller gets the current version. On
			// a failed lookup the old DTO is kept.
			ArtifactRevision<WikiPageDto> wikiPageRef = wikiPageManager.findRevision(user, form.getDoc_id(), this.versionSelector.determineRevision(form.getRevision(), form.getVersion()));
			wikiPage = wikiPageRef != null ? wikiPageRef.getDto() : wikiPage;
		}
		return wikiPage;
	}

	/**
	 * Merges the edited section text back into the full page markup.
	 *
	 * @param form
	 * @param request
	 * @param user
	 * @param wikiPage
	 * @param postedPageContent
	 * @return the full page markup containing the edited section
	 * @throws IOException
	 */
	private String mergeEditedSection(final CreateUpdateWikiPageForm form, final HttpServletRequest request, final UserDto user, final WikiPageDto wikiPage, String postedPageContent) throws IOException {
		// The section is located in the stored content of the page version being saved, not in the
		// posted text. The bounds are character offsets into this string.
		final String originalPageContent = wikiPageControllerSupport.getWikiPageContent(request, wikiPage, wikiPage.getVersion(), false);

		final WikiSectionParser sectionsParser = parseSections(request, wikiPage, user, originalPageContent);
		final WikiSectionParser.WikiSection section = findSection(form, sectionsParser);

		// Null bounds mean the section title or number no longer matches any section, and the
		// merge fails.
		final int[] sectionBounds = sectionsParser.getSectionBounds(section);
		if (sectionBounds != null) {
			final String contentToOverwrite = originalPageContent.substring(sectionBounds[0], sectionBounds[1]);
			final String originalSectionContent = form.getOriginalSectionContent();

			// A null original section content skips the concurrency check, so the whole current
			// section is overwritten.
			if (originalSectionContent != null && !contentToOverwrite.equals(originalSectionContent)) {
				// Merging is only possible when the current section still begins with what the
				// user loaded. Any other concurrent change aborts the save.
				if (!contentToOverwrite.startsWith(originalSectionContent)) {
					throw new UnableToMergeSection(form);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Merging at the START of the section only, because somebody has edited this meanwhile. original section content:<" + originalSectionContent + ">");
					}
					// Someone else appended to this section meanwhile. The end bound shrinks to
					// cover only the text this user started from, so their later additions stay in
					// place after the posted text. Example: bounds 10..40 with an original section
					// 12 chars long become 10..22.
					sectionBounds[1] = sectionBounds[0] + originalSectionContent.length();
				}
			}

			//Check if posted page content ends with new-line character and append it, if its needed.
			if (!StringUtils.endsWith(postedPageContent, "\n")) {
				postedPageContent += "\n";
				form.setPageContent(postedPageContent);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Replacing section #" + form.getSectionNo() + ", original content:<" + contentToOverwrite +">"
								+ ", section bounds:" + sectionBounds + " with <" + postedPageContent + ">");
			}
			// Splices the posted section into the full page markup over characters [start, end) of
			// the section. Example: full text "AB[sec]CD" with bounds 2..7 and posted "X\n" gives
			// "ABX\nCD".
			postedPageContent = StringUtils.overlay(originalPageContent, postedPageContent, sectionBounds[0], sectionBounds[1]);
		} else {
			throw new UnableToMergeSection(form);
		}
		return postedPageContent;
	}

	/**
	 * {@link CodebeamerRuntimeException} which is thrown when creating a wiki can not merge
	 * edited or null section text to its location in the original full page content.
	 *
	 */
	public static class UnableToMergeSection extends CodebeamerRuntimeException {
		private static final Logger logger = Logger.getLogger(UnableToMergeSection.class);

		public UnableToMergeSection(final CreateUpdateWikiPageForm form) {
			super("Unable to merge section text back to the original full page markup: section=" + form.getSection() + ", sectionNo=" + form.getSectionNo());
			// Every construction is logged as a warning, even if a caller catches it.
			logger.warn(this);
		}
	}

	/**
	 * Creates default wiki page.
	 * @param request
	 * @param user
	 * @param parentId
	 * @return
	 */
	private WikiPageDto createNewWikiPageDto(final HttpServletRequest request, final UserDto user, final Integer parentId) {
		final WikiPageDto wikiPage = new WikiPageDto();
		wikiPage.setOwner(user);
		// A missing parent_id, or one of 0 or less, leaves project and type unset.
		if (parentId != null && parentId.intValue() > 0) {
			final ArtifactDto parentPage = artifactDao.findById(parentId);
			// Wiki notes never get a parent. A child of a navigation bar page hangs under the
			// project's wiki homepage instead.
			if (parentPage.isWikiNotes()) {
				wikiPage.setProject(parentPage.getProject());
				wikiPage.setParent(null);
				wikiPage.setTypeId(new Integer(6));
			} else if (parentPage instanceof WikiPageDto && ((WikiPageDto)parentPage).isProjectNavigationBarPage()) {
				final WikiPageDto homepage = (WikiPageDto) artifactDao.findById(parentPage.getProject().getWikiHomepageId());
				wikiPage.setProject(homepage.getProject());
				wikiPage.setParent(homepage);
				wikiPage.setTypeId(new Integer(6));
			} else {
				wikiPage.setProject(parentPage.getProject());
				wikiPage.setParent(parentPage);
				// type 6 under parents of type 31 or 6, otherwise type 8
				int typeId = (parentPage.getTypeId().intValue() == 31 || parentPage.getTypeId().intValue() == 6) ? 6 : 8;
				wikiPage.setTypeId(typeId );
			}
		}
		// Pages with no project after parent resolution take the request's project unless they are
		// user pages.
		if (!wikiPage.isUserPage() && wikiPage.getProject() == null) {
			wikiPage.setProject(wikiPageControllerSupport.getProjectByRequest(request));
		}
		return wikiPage;
	}

	/**
	 * Show entry page to enable the user to re-edit forgotten data.
	 *
	 * @param form
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private ModelAndView repopulateForEditing(final CreateUpdateWikiPageForm form, final HttpServletRequest request, final BindException errors) throws Exception {
		final Map model = referenceData(request, form, errors);
		model.put(getCommandName(), form);

		form.setNameEditable(Boolean.TRUE);
		model.put("nameEditable", form.getNameEditable());

		// pass the forward_doc_id to form
		if (form.getForward_doc_id() != null && form.getForward_doc_id().intValue() > 0) {
			model.put("forward_doc_id", form.getForward_doc_id());
		}

		model.put("isEditing", Boolean.TRUE);

		return new ModelAndView(getFormView(), model);
	}

	/**
	 * Unlocks the page and closes the popup.
	 */
	@Override
	protected ModelAndView onCancel(final HttpServletRequest request, final HttpServletResponse response, final Object command) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		final Map model = wikiPageControllerSupport.buildWikiPageBaseModelByRequest(request);
		final WikiPageDto wikiPage = (WikiPageDto) model.get("wikiPage");
		// unlock the document
		if (wikiPage != null) {
			// The cancel path releases the lock that was taken when editing started.
			artifactManager.unlock(user, wikiPage.getId(), false);
		}

		// return the "closePopup" URL
		final CreateUpdateWikiPageForm formObject = (CreateUpdateWikiPageForm) command;
		final boolean showOverlay = BooleanUtils.isTrue(formObject.getOverlay());
		String forwardUrl = buildClosePopupUrl(showOverlay, true);
		return new ModelAndView(forwardUrl);
	}

	protected String buildClosePopupUrl(boolean showOverlay, boolean noReload) {
		final StringBuilder forwardUrl = new StringBuilder();
		if (showOverlay) {
			forwardUrl.append("forward:/menu/closeInlinePopup.jsp");
			if (noReload) {
				forwardUrl.append("?noReload=true");
			}
		} else {
			forwardUrl.append("forward:/menu/closePopup.jsp");
		}
		return forwardUrl.toString();
	}

	/** version of buildClosePopupUrl with added support for targetURL parameter */
	private String buildClosePopupUrlForSuccessView(boolean showOverlay, boolean noReload, String targetUrl) {
		StringBuilder forwardUrl = new StringBuilder(buildClosePopupUrl(showOverlay, noReload));
		if (StringUtils.isNotBlank(targetUrl)) {
			if (noReload) {
				// buildClosePopupUrl already added "?noReload=true" only in overlay mode.
				// Non-overlay with noReload would append "&" without a "?".
				forwardUrl.append("&targetURL=" + URLCoder.encode(targetUrl));
			} else {
				forwardUrl.append("?targetURL=" + URLCoder.encode(targetUrl));
			}
		}

		return forwardUrl.toString();
	}

	/**
	 * Returns the name of the URL and view name that can be returned to the browser on successfully creating a page
	 * (or having user to decide about the newer version of the page).
	 *
	 * @param user the current user
	 * @param form the form command
	 * @param wikiPage the new wiki page
	 * @return the forward URL in the form
	 */
	@SuppressWarnings("unchecked")
	protected String getSuccessView(final UserDto user, final CreateUpdateWikiPageForm form, final WikiPageDto wikiPage) {
		// && binds tighter than ||. A null page, or the current user's own home page, returns to
		// "/user".
		final boolean forwardToMyStart = wikiPage == null || wikiPage.isUserHomePage() && wikiPage.getOwner().getId().equals(user.getId());
		final boolean forwardToTrackerHome = wikiPage != null && wikiPage.isTrackerHomePage();

		String targetUrl = null;
		if (forwardToMyStart) {
			// redirect back to the user's own My Start page on the portal
			targetUrl = "/user";
	    } else if (forwardToTrackerHome) {
	    	// redirect back to the tracker home
	    	targetUrl = wikiPage.getProject().getUrlLink() + "/tracker";
	    } else {
	    	// forward to newly create wiki page.
			final Integer forwardWikiPageId = form.getForward_doc_id() != null ? form.getForward_doc_id() : form.getDoc_id();
			targetUrl = "/wiki/" + forwardWikiPageId;
	    }

		final boolean showOverlay = BooleanUtils.isTrue(form.getOverlay());
		return buildClosePopupUrlForSuccessView(showOverlay, false, targetUrl);
	}

	/**
	 * Update the refered subpage and parent page. Refer this parent page in wiki page as parent page and also
	 *  set the refered navigation page as a parent this wiki page(i.e Navigation page or home page).
	 *
	 * NOTE: It can not save/change the wiki page in the database. This method only set the parent page and navigation page
	 * property on the value object. It will be responsibility of the calle of this method to save this object later.
	 *
	 * @param wikiPage the wiki page which parent and navigation are updated
	 * @param form Holds the current parent_id and navigation_id page's basic info.
	 */
	private void updateWikiPageParent(final UserDto user, final WikiPageDto wikiPage, final CreateUpdateWikiPageForm form) {
		//Getting the current ID-s from the form
		Integer parentId = form.getParent_id();
		Integer oldParentId = wikiPage.getParent() == null ? null : wikiPage.getParent().getId();

		// -1 stands for "no parent" on both sides, so null and absent compare equal and no lookup
		// is done.
		if (parentId == null) {
			parentId = new Integer(-1);
		}

		if (oldParentId == null) {
			oldParentId = new Integer(-1);
		}

		if (!oldParentId.equals(parentId)) {
			final WikiPageDto parentPage = wikiPageManager.findById(user, parentId);
			if (parentPage != null) {
				if (parentPage.isWikiNotes()) {
					//No parent page allowable on Wiki Notes
					wikiPage.setParent(null);
				} else if (!parentPage.isProjectNavigationBarPage()) {
					wikiPage.setParent(parentPage);
				} else {
					//Set navigation parent (Primary Navigation or home page)
					final WikiPageDto homepage = wikiPageManager.findById(user, wikiPage.getProject().getWikiHomepageId());
					wikiPage.setParent(homepage);
					form.setNavigation_id(parentPage.getId());
				}
			}
		}

	}

	/**
	 * Update the referred navigation page. Refer this navigation page also as navigation page to this wiki page.
	 *
	 * NOTE: It can not save/change the wiki page in the database. This method only set the parent page and navigation page
	 * property on the value object. It will be responsibility of the calle of this method to save this object later.
	 *
	 * @param wikiPage the wiki page, which parent and navigation are updated
	 * @param form Holds the current parent_id and navigation_id page's basic info.
	 */
	private void updateWikiPageNavigationBar(final UserDto user, final WikiPageDto wikiPage, final CreateUpdateWikiPageForm form) {
		//Getting the current ID-s from the form
		Integer navigationId = form.getNavigation_id();
		if (navigationId == null) {
			navigationId = new Integer(-1);
		} else if (navigationId.equals(CreateUpdateWikiPageForm.USE_DEFAULT_NAVIGATION)) {
			final WikiPageDto projectHomePage = wikiPageManager.findById(user, wikiPage.getProject().getWikiHomepageId());
			if (projectHomePage != null) {
				navigationId = projectHomePage.getGenericReferenceId();
			}
		}

		//Get the old navigation id from the origianl wike page
		Integer oldNavigationId = wikiPage.getGenericReferenceId();

		if (oldNavigationId == null) {
			oldNavigationId = new Integer(-1);
		}

		//Update the navigation wiki page if it is really necessary
		if (!oldNavigationId.equals(navigationId)) {
			final WikiPageDto naviPage = wikiPageManager.findById(user, navigationId);
			if (naviPage != null) {
				wikiPage.setGenericReferenceId(navigationId);
			}
		}
	}


	private WikiSectionParser parseSections(final HttpServletRequest request, final WikiPageDto wikiPage, final UserDto user, final String originalPageContent)
			throws IOException {
		final WikiSectionParser sectionsParser = new WikiSectionParser();
		sectionsParser.setMarkupOwner(wikiPage).setRequest(request).setUser(user);
		sectionsParser.parseWiki(originalPageContent);
		return sectionsParser;
	}

	private WikiSectionParser.WikiSection findSection(final CreateUpdateWikiPageForm form, final WikiSectionParser sectionsParser) {
		final String sectionTitle = form.getSection();
		return sectionsParser.findSectionByTitleOrHash(sectionTitle, form.getSectionNo());
	}

	/**
	 * Three-way line merge of UTF-8 text. Non-overlapping changes from local and latest are
	 * applied on top of base. Conflicting regions are written between the "-start-", "-separator-"
	 * and "-end-" markers.
	 */
	protected static String merge(final String local, final String base, final String latest) throws IOException {
		final QSequenceLineRAData baseData = QSequenceLineRAByteData.create(new ByteArrayInputStream(base.getBytes("UTF-8")));
		final QSequenceLineRAData localData = QSequenceLineRAByteData.create(new ByteArrayInputStream(local.getBytes("UTF-8")));
		final QSequenceLineRAData latestData = QSequenceLineRAByteData.create(new ByteArrayInputStream(latest.getBytes("UTF-8")));
		// All three flags are false, so whitespace and end-of-line differences count as real
		// changes.
		final SVNDiffOptions diffOptions = new SVNDiffOptions(false, false, false);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final FSMergerBySequence merger = new FSMergerBySequence("-start-".getBytes(), "-separator-".getBytes(), "-end-".getBytes());
		merger.merge(baseData, localData, latestData, diffOptions, out, null);
		return out.toString("UTF-8");
	}
}
