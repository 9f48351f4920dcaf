/*
 * Spring controller for a popup that turns the parts of a wiki page into requirement items in a
 * tracker. The GET handler loads the page and fails with AccessRightsException when the user
 * cannot see it. It then lists the requirement trackers of the page's project where the user may
 * add items, preselects the first one and reports how many elements the page parses into. A POST
 * with "_cancel" only closes the popup. Any other POST checks the chosen tracker, parses the page
 * markup again and walks the element tree depth first, creating one item per non-empty element
 * under the item of its parent element, then redirects to the tracker.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.WordImportSupport;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverter;
import com.oblavel.codebeamer.controller.wiki.rtfeditor.WikiToRtfConverterImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.document.ExtendedElement;
import com.oblavel.codebeamer.wiki.document.ExtendedElementAttachment;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This is the main controller for the 'exportWikiIntoTracker' popup.
 */
@Controller
public class ExportWikiIntoTrackerController {
	private static final Logger logger = Logger.getLogger(ExportWikiIntoTrackerController.class);
	/**
	 * All three handlers share this URI: GET shows the popup, and a POST is sent to cancel() when
	 * it carries a "_cancel" parameter and to the export handler otherwise.
	 */
	private static final String CONTROLLER_URI = "/exportWikiIntoTracker.spr";

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private WordImportSupport wordImportSupport;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Stands in for whichever of summary or description is empty, so an item with text in only one
	 * of them still gets both; elements with neither are dropped instead.
	 */
	private static final String EMPTY = "--";

	/**
	 * Show the popup for the first time.
	 *
	 * @param docId document id
	 * @param request HTTP context
	 * @param model JSP context
	 * @return JSP
	 */
	@RequestMapping(value = CONTROLLER_URI, method = RequestMethod.GET)
	public String exportWikiIntoTracker(@RequestParam(value="doc_id", required=true) Integer docId, HttpServletRequest request, Model model) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// A null result is how the manager reports that the page is missing or hidden from this
		// user, so it is turned into an access error.
		WikiPageDto wikiPage = wikiPageManager.findById(user, docId);
		if (wikiPage == null) {
			logger.warn(user + " is not authorized access document: " + docId);
			throw new AccessRightsException(user + " is not authorized to access page: " + docId);
		}

		// Pages outside a project pass a null project id to the tracker lookup.
		Integer projectId = wikiPage.getProject() == null ? null : wikiPage.getProject().getId();

		List<TrackerDto> trackers = trackerManager.findTrackersWhereUserCanAddItems(user, projectId, Collections.singleton(TrackerTypeDto.REQUIREMENT.getId()), Boolean.TRUE);

		ExportForm form = new ExportForm();
		form.setDocId(docId);
		// The first tracker in the list becomes the default choice; with an empty list trackerId
		// stays null and a submitted export fails with "No tracker was provided".
		if (! trackers.isEmpty()) {
			form.setTrackerId(trackers.get(0).getId());
		}

		ExtendedWikiDocument doc = getExtendedWikiDocument(request, user, form.getDocId());

		model.addAttribute("command", form);
		model.addAttribute("trackers", trackers);
		model.addAttribute("document", wikiPage);
		// The count covers every parsed element, but elements whose text is blank are dropped at
		// export, so fewer items may actually be created.
		model.addAttribute("issuesShouldBeImported", doc.getAllElements().size());

		return "/wikispace/exportIntoTracker.jsp";
	}

	@RequestMapping(value = CONTROLLER_URI, method = RequestMethod.POST, params="_cancel")
	public String cancel(HttpServletRequest request, ExportForm form) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		WikiPageDto wikiPage = wikiPageManager.findById(user, form.getDocId());

		return "redirect:/menu/closeInlinePopup.jsp?targetURL=" + wikiPage.getUrlLink();
	}

	/**
	 * Get the element tree extracted from the Wiki document.
	 * 
	 * @param request HTTP context
	 * @param user current user
	 * @param documentId document id
	 * @return root of the tree
	 */
	protected ExtendedWikiDocument getExtendedWikiDocument(HttpServletRequest request, UserDto user, Integer documentId) {
		// The page is reloaded and its markup downloaded every time, so GET and POST each parse
		// the current content independently.
		WikiPageDto wikiPage = wikiPageManager.findById(user, documentId);
		WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl(true);
		CodeBeamerWikiContext ctx = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);
		String wikiMarkup = wikiPageManager.download(user, wikiPage, ArtifactManager.SILENTLY);
		return wikiToRtfConverter.wikiToExtendedDocument(wikiMarkup, ctx);
	}

	/**
	 * Export the Wiki document elements into the selected tracker.
	 *
	 * @param form form information
	 * @param request HTTP context
	 * @param model JSP context
	 * @return JSP
	 */
	@RequestMapping(value = CONTROLLER_URI, method = RequestMethod.POST)
	public String exportWikiIntoTracker(@ModelAttribute("command") ExportForm form, HttpServletRequest request, Model model) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (form.getTrackerId() == null) {
			throw new RuntimeException("No tracker was provided");
		}
		TrackerDto tracker = trackerManager.findById(user, form.getTrackerId());
		if (tracker == null) {
			String message = user + " has no access to tracker: " + form.getTrackerId();
			throw new AccessRightsException(message);
		}

		// Mandatory tracker fields cannot be filled from wiki text, so the export is refused: a
		// warning with the tracker name and its field configuration link is queued, and the GET
		// handler rebuilds the whole popup model.
		if (wordImportSupport.hasTrackerMandatoryFields(user, tracker)) {
			Locale locale = request.getLocale();
			// The key is "tracker." plus the tracker name plus ".label", and the raw tracker name
			// is the fallback when no message exists.
			String trackerName = messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale);
			String fieldConfigUrl = wordImportSupport.getFieldConfigUrl(request.getContextPath(), tracker);
			GlobalMessages.getInstance(request).warn("word.import.mandatory.field.alert", trackerName, fieldConfigUrl);
			return this.exportWikiIntoTracker(form.getDocId(), request, model);
		}

		ExtendedWikiDocument doc = getExtendedWikiDocument(request, user, form.getDocId());

		// A single ActionData built from this request is shared by every item created in the walk.
		parseTrackerItems(user, tracker, doc, new ActionData(request));

		return "redirect:/menu/closeInlinePopup.jsp?targetURL=" + tracker.getUrlLink();
	}


	/**
	 * Starts the walk at the top-level elements with no parent item, so those become root items of
	 * the tracker.
	 */
	protected void parseTrackerItems(UserDto user, TrackerDto tracker, ExtendedWikiDocument doc, ActionData data) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// All issues are marked with the same submission date
		Date now = new Date();

		createRequirement(user, tracker, doc.getElements(), null, data, now);
	}

	/**
	 * Pre-order recursion: each element's item is created before its children, which receive that
	 * item as parent. When an element is dropped as empty, the returned null becomes the parent of
	 * its children, so they are created as root items.
	 */
	private void createRequirement(UserDto user, TrackerDto tracker, Collection<ExtendedElement> elements, TrackerItemDto parent, ActionData data, Date now) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		for (ExtendedElement element: elements) {
			TrackerItemDto issue = createRequirement(user, tracker, element.getName(), element.getMarkup(), element.getAttachments(), parent, data, now);
			createRequirement(user, tracker, element.getChildren(), issue, data, now);
		}
	}

	private TrackerItemDto createRequirement(UserDto user, TrackerDto tracker, String summary, String description, Collection <ExtendedElementAttachment> attachments, TrackerItemDto parent, ActionData data, Date now) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// Trimming first lets whitespace-only text count as absent in the empty check below.
		summary        = StringUtils.trimToNull(summary);  // remove empty lines, giving us a chance to detect empty text pieces
		description    = StringUtils.trimToNull(description);
		// Trailing spaces and '#' characters are removed and the result trimmed again, e.g. "Intro
		// ## " becomes "Intro", and "###" becomes null.
		description    = StringUtils.trimToNull(StringUtils.stripEnd(description, " #"));

		if (logger.isDebugEnabled()) {
			logger.debug("Summary <" + summary + "> Description <" + description + ">");
		}

		// Returning null here tells the caller the element produced no item.
		if (summary == null && description == null) {
			logger.info("Dropping empty entry");
			return null;
		}

		TrackerItemDto trackerItem = new TrackerItemDto();
		trackerItem.setParent(parent);
		trackerItem.setTracker(tracker);
		trackerItem.setSubmittedAt(now);
		// Example: summary null and description "Details" gives name "--" and description
		// "Details".
		trackerItem.setName(StringUtils.defaultString(summary, EMPTY));
		trackerItem.setDescription(StringUtils.defaultString(description, EMPTY));
		trackerItem.setDescriptionFormat("W");
		trackerItem.setPriority(3);
		// Each attachment's bytes become a BinaryStreamDto named after the original attachment.
		final List<BinaryStreamDto> atts = new ArrayList<BinaryStreamDto>(attachments.size());
		for (ExtendedElementAttachment bis: attachments) {
			final BinaryStreamDto att = BinaryStreamDtoHelper.createFromBytes(bis.getData());
			att.setFileName(bis.getName());
			atts.add(att);
		}
		// The shared ActionData is given this item's attachment list right before create, so each
		// create call sees only its own attachments.
		data.setData(atts);
		trackerItemManager.create(user, trackerItem, data);

		// The returned item is used as the parent for the element's children.
		return trackerItem;
	}

	/**
	 * Simple form bean.
	 */
	static class ExportForm {
		/**
		 * Carries the wiki page id from the GET form to both POST handlers.
		 */
		Integer docId;
		/**
		 * Id of the chosen tracker; null when the user had no tracker to choose, which the export
		 * handler rejects.
		 */
		Integer trackerId;

		public ExportForm() {
		}

		public Integer getDocId() {
			return docId;
		}

		public void setDocId(Integer docId) {
			this.docId = docId;
		}

		public Integer getTrackerId() {
			return trackerId;
		}

		public void setTrackerId(Integer trackerId) {
			this.trackerId = trackerId;
		}

	}
}
