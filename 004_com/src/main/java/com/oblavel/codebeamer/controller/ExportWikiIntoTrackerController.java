/*
 * Turns the structured elements of one wiki page into tracker items. The GET handler checks that
 * the user can read the page, offers the trackers in the page's project where the user may add
 * items, preselects the first one, and shows how many elements the page parses into. The POST
 * handler parses the same page again and walks its element tree depth-first, creating one item per
 * non-empty element, with nested elements becoming child items. A POST carrying _cancel only
 * closes the popup and returns to the page. Both handlers parse the page through
 * getExtendedWikiDocument.
 */
package com.oblavel.codebeamer.controller;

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
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.document.ExtendedElement;
import com.oblavel.codebeamer.wiki.document.ExtendedElementAttachment;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ExportWikiIntoTrackerController {

	private static final Logger logger = Logger.getLogger(ExportWikiIntoTrackerController.class);

	private static final String CONTROLLER_URI = "/exportWikiIntoTracker.spr";

	@Autowired
    private WikiPageManager wikiPageManager;

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * Placeholder for a missing name or description. It is needed only when one of the two is
     * blank, because an element with both blank is dropped.
     */
    private static final String EMPTY = "--";

    /**
     * Builds the export form for page doc_id. The view receives the form as "command", the tracker
     * choices, the page, and the element count.
     */
    @RequestMapping(value = CONTROLLER_URI, method = RequestMethod.GET)
    public String exportWikiIntoTracker(
            @RequestParam(value = "doc_id", required = true) Integer docId,
            HttpServletRequest request, Model model) throws Exception {

        UserDto user = ControllerUtils.getCurrentUser(request);

        WikiPageDto wikiPage = wikiPageManager.findById(user, docId);
        // A null lookup covers both a missing page and a page the user may not read, and both are
        // treated as an access violation.
        if (wikiPage == null) {
            logger.warn(user + " is not authorized access document: " + docId);
            throw new AccessRightsException(user + " is not authorized to access page: " + docId);
        }

        // A page without a project passes a null project id to the tracker lookup.
        Integer projectId = wikiPage.getProject() == null ? null :
                wikiPage.getProject().getId();

        List<TrackerDto> trackers = trackerManager.findTrackersWhereUserCanAddItems(user, projectId);

        ExportForm form = new ExportForm();
        form.setDocId(docId);

        // Preselects the first tracker the user may add items to. With no such tracker, trackerId
        // stays null.
        if (!trackers.isEmpty()) {
            form.setTrackerId(trackers.get(0).getId());
        }

        // The page is parsed here only to count its elements. getAllElements is counted, while the
        // export walks getElements recursively. Elements whose name and markup are both blank are
        // counted here but are dropped during the export.
        ExtendedWikiDocument doc = getExtendedWikiDocument(request, user, form.getDocId());

        model.addAttribute("command", form);
        model.addAttribute("trackers", trackers);
        model.addAttribute("document", wikiPage);
        model.addAttribute("issuesShouldBeImported", doc.getAllElements().size());

        return "/wikispace/exportIntoTracker.jsp";
    }

    /**
     * Because of params = "_cancel", this mapping is chosen over the general POST mapping when the
     * cancel button is submitted. No items are created.
     */
    @RequestMapping(value = CONTROLLER_URI, method = RequestMethod.POST, params = "_cancel")
    public String cancel(HttpServletRequest request, ExportForm form) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        WikiPageDto wikiPage = wikiPageManager.findById(user, form.getDocId());

        return "redirect:/menu/closeInlinePopup.jsp?targetURL=" + wikiPage.getUrlLink();
    }

    /**
     * Shared by the GET and POST handlers. It looks the page up again and builds a wiki context
     * bound to the request, project, page and user. It downloads the raw markup with
     * ArtifactManager.SILENTLY and converts it into a tree of elements with names, markup,
     * attachments and children.
     */
    protected ExtendedWikiDocument getExtendedWikiDocument(HttpServletRequest request, UserDto user, Integer documentId) {
        WikiPageDto wikiPage = wikiPageManager.findById(user, documentId);

        WikiToRtfConverter wikiToRtfConverter = new WikiToRtfConverterImpl();

        CodeBeamerWikiContext ctx = new CodeBeamerWikiContext(request, wikiPage.getProject(), wikiPage, user);

        String wikiMarkup = wikiPageManager.download(user, wikiPage, ArtifactManager.SILENTLY);

        ExtendedWikiDocument doc = wikiToRtfConverter.wikiToExtendedDocument(wikiMarkup, ctx);
        return doc;
    }

    /**
     * Performs the export into the tracker chosen on the form, then redirects through the
     * close-popup page to the tracker's URL.
     */
    @RequestMapping(value = CONTROLLER_URI, method = RequestMethod.POST)
    public String exportWikiIntoTracker(
            @ModelAttribute("command") ExportForm form, HttpServletRequest request, Model model)
            throws Exception {

        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerDto tracker = trackerManager.findById(user, form.getTrackerId());

        ExtendedWikiDocument doc = getExtendedWikiDocument(request, user, form.getDocId());

        // One ActionData built from the request is shared by every item created in this export.
        // Its data is replaced with each item's attachment list just before that item is created.
        parseTrackerItems(user, tracker, doc, new ActionData(request));

        return "redirect:/menu/closeInlinePopup.jsp?targetURL=" + tracker.getUrlLink();
    }

    /**
     * Takes one timestamp so every item created in this run has the same submittedAt. It then
     * starts the recursion at the top-level elements, which have no parent.
     */
    protected void parseTrackerItems(UserDto user, TrackerDto tracker, ExtendedWikiDocument doc, ActionData data)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
    	Date now = new Date();
        createRequirement(user, tracker, doc.getElements(), null, data, now);
    }

    /**
     * Depth-first walk: each element is created before its children, and each child receives the
     * created item as its parent. When an element is dropped and null comes back, its children are
     * created with a null parent. For example, a blank element A with a child B yields B as a
     * top-level item.
     */
    private void createRequirement(UserDto user, TrackerDto tracker, Collection<ExtendedElement> elements, TrackerItemDto parent, ActionData data, Date now)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

        for (ExtendedElement element: elements) {
            TrackerItemDto issue = createRequirement(user, tracker,
                    element.getName(),
                    element.getMarkup(),
                    element.getAttachments(), parent, data, now);
            createRequirement(user, tracker, element.getChildren(), issue, data, now);
        }
    }

    /**
     * Builds and persists a single item and returns it, or returns null for an empty entry.
     */
    private TrackerItemDto createRequirement(UserDto user, TrackerDto tracker, String summary, String description, Collection<ExtendedElementAttachment> attachments, TrackerItemDto parent, ActionData data,
    		Date now)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

        // trimToNull maps whitespace-only text to null, so a blank name or blank markup counts as
        // missing.
        summary = StringUtils.trimToNull(summary);
        description = StringUtils.trimToNull(description);

        // strip trailing spaces and '#' characters from the description
        description = StringUtils.trimToNull(StringUtils.stripEnd(description, " #"));

        if (logger.isDebugEnabled()) {
            logger.debug("Summary <" + summary + "> Description <" + description + ">");
        }

        // Dropped only when both parts are missing after trimming and stripping.
        if (summary == null && description == null) {
            logger.info("Dropping empty entry");
            return null;
        }

        TrackerItemDto trackerItem = new TrackerItemDto();

        trackerItem.setParent(parent);

        trackerItem.setTracker(tracker);

        trackerItem.setSubmittedAt(now);
        // Example: name "  " with markup "Text ##" gives summary null and description "Text", so
        // the item is stored with name "--" and description "Text".
        trackerItem.setName(StringUtils.defaultString(summary, EMPTY));
        trackerItem.setDescription(StringUtils.defaultString(description, EMPTY));
        trackerItem.setDescriptionFormat("W");
        trackerItem.setPriority(3);

        // Each element attachment is copied into a BinaryStreamDto that keeps the attachment's
        // name. The list is set on the shared ActionData, which replaces the previous item's
        // attachments, and is then handed to create.
        final List<BinaryStreamDto> atts = new ArrayList<BinaryStreamDto>(attachments.size());

        for (ExtendedElementAttachment bis: attachments) {
            BinaryStreamDto att = BinaryStreamDtoHelper.createFromBytes(bis.getData());
            att.setFileName(bis.getName());
            atts.add(att);
        }

        data.setData(atts);

        trackerItemManager.create(user, trackerItem, data);
        return trackerItem;
    }

    /**
     * Form bean bound as "command". docId and trackerId go from the GET view back into the POST
     * and cancel handlers.
     */
    static class ExportForm {
        Integer docId;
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
