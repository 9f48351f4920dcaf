/*
 * Serves the WYSIWYG editor's plugin dialogs at one URL, picking a dialog from the pageName
 * parameter and building its view. Both GET and POST go through getPage and then processRequest,
 * but POST first rejects robot user agents and missing or anonymous users by forwarding to the
 * permission-denied page. Each dialog reuses SearchController to run the reference search and
 * stores that search model in the request, while the returned ModelAndView names the dialog JSP.
 * The history link dialog also gathers attachments from an upload conversation and from a tracker
 * item or wiki page.
 */
package com.oblavel.codebeamer.controller.wysiwyg;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.SearchController;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * Controller, that handles WYSIWYG editor plugin search form (for internal cb reference search).
 *  Currently search form is browser via WYSIWYG plugins:
 *    - mxGraph plugin for attaching mxGraph image into WYSIWYG editor
 *    - History link dialog that allows create wiki history links
 */
@Controller
public class WysiwygPluginController extends SimpleFormController {

    private static final String MXGRAPH_VIEW = "/wysiwyg/plugins/mxGraph.jsp";
    private static final String WIKILINK_VIEW = "/wysiwyg/plugins/wikiHistoryLink.jsp";

    // search checkbox values kept for the wiki history link dialog
    private static final Set<Integer> WIKILINK_SEARCH_CHECKBOXES = ImmutableSet.of(2, 4, 64, 8192, 256, 65536);

    @Autowired
    private SearchController searchController;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private WikiPageManager wikiPageManager;

    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private UploadStorage uploadStorage;

    @Autowired
    private TrackerItemAttachmentRetriever trackerItemAttachmentRetriever;

    @Autowired
    private WikiPageAttachmentRetriever wikiPageAttachmentRetriever;

    /**
     * Maps the pageName request value to a dialog; the lowercase-style strings are what clients
     * send, not the constant names.
     */
    private enum Page {
        MXGRAPH("mxgraph"), WIKI_HISTORY_LINK("wikiHistoryLink");

        private String name;

        private Page(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Matching ignores case, so "WIKIHISTORYLINK" selects WIKI_HISTORY_LINK; a null, empty or
         * unmatched name falls back to MXGRAPH instead of failing.
         */
        public static Page getInstance(String name) {
            Page instance = MXGRAPH;
            if (StringUtils.isEmpty(name))
                return instance;

            for (Page page : Page.values()) {
                if (name.equalsIgnoreCase(page.getName())) {
                    instance = page;
                    break;
                }
            }

            return instance;
        }

    }

    /**
     * GET renders the chosen dialog and runs the search directly, without the robot and
     * anonymous-user checks that the POST handler applies.
     */
    @RequestMapping(value = "/wysiwyg/plugins/plugin.spr", method = RequestMethod.GET)
    public ModelAndView showSearchForm(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return processRequest(getPage(request), request, response);
    }

    @RequestMapping(value = "/wysiwyg/plugins/plugin.spr", method = RequestMethod.POST)
    public ModelAndView search(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The robot check runs before the user lookup, so crawlers get the robot message rather
        // than the anonymous-user one.
        if (UserAgent.isRobot(request)) {
            GlobalMessages.getInstance(request).error("error.robot.access.denied");
            return new ModelAndView("forward:/permissionDenied.do");
        }
        UserDto user = ControllerUtils.getCurrentUser(request);
        if (user == null || Config.isAnonymousUser(user)) {
            GlobalMessages.getInstance(request).error("association.warn.anonymous");
            return new ModelAndView("forward:/permissionDenied.do");
        }

        return processRequest(getPage(request), request, response);
    }

    /**
     * The switch covers both Page values, so the null start value is always replaced before it is
     * returned.
     */
    private ModelAndView processRequest(Page page, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ModelAndView modelAndView = null;
        switch(page) {
            case MXGRAPH: {
                modelAndView = new ModelAndView(MXGRAPH_VIEW);
                // The search's own model travels to the JSP through request attributes, while the
                // plugin JSP is the view actually rendered; its checkbox map is replaced with an
                // empty one so the mxGraph dialog shows no search-type checkboxes.
                ModelAndView mv = searchController.handleRequest(request, response);
                mv.getModel().put("searchCheckboxes", new HashMap<String,Boolean>());
                ControllerUtils.putModelAndViewToRequest(request, mv);

                // The selected value is passed through unchanged and only when non-empty, so
                // otherwise the JSP sees no such attribute.
                if (StringUtils.isNotEmpty(request.getParameter("selected"))) {
                    modelAndView.addObject("selected", request.getParameter("selected"));
                }
                break;
            }
            case WIKI_HISTORY_LINK: {
                modelAndView = new ModelAndView(WIKILINK_VIEW);
                ModelAndView mv = searchController.handleRequest(request, response);

                // Keeps only checkbox entries whose value is in WIKILINK_SEARCH_CHECKBOXES; the
                // cast assumes SearchController stored a Map<String,Integer> under this key, and
                // Guava's filterValues returns a live filtered view of that map, not a copy.
                Map<String, Integer> searchCheckboxes = Maps.filterValues((Map<String, Integer>) mv.getModel().get("searchCheckboxes"), new Predicate<Integer>() {
                    @Override
                    public boolean apply(Integer value) {
                        boolean result = false;
                        if (WIKILINK_SEARCH_CHECKBOXES.contains(value)) {
                            result = true;
                        }

                        return result;
                    }
                });

                // The reduced map must replace the original entry before the model is copied into
                // the request, or the dialog would render every checkbox.
                mv.getModel().put("searchCheckboxes", searchCheckboxes);

                ControllerUtils.putModelAndViewToRequest(request, mv);
                if (StringUtils.isNotEmpty(request.getParameter("selected"))) {
                    modelAndView.addObject("selected", request.getParameter("selected"));
                }

                // Uploaded files are added first and the item's or page's stored attachments after
                // them, so recent uploads lead the list.
                final List<Attachment> attachments = new ArrayList<>();

                if (StringUtils.isNotEmpty(request.getParameter("conversationId"))) {
                    modelAndView.addObject("conversationId", request.getParameter("conversationId"));

                    String conversationId = request.getParameter("conversationId");
                    // The conversation is looked up for the current user; a null result simply
                    // adds no uploaded files.
                    UploadStorage.UploadConversation conversation = uploadStorage.getConversation(ControllerUtils.getCurrentUser(request), conversationId, request);
                    if (conversation != null) {
                        for (String fileName : conversation.getFileNames()) {
                            File uploadedFile = conversation.getTempFile(fileName);
                            // Names whose temp file is missing, and empty names, are skipped.
                            if (uploadedFile != null) {
                                if (StringUtils.isNotEmpty(fileName)) {
                                    // The link is the document URL plus a doc_id query of the same
                                    // name, e.g. "a.png" gives buildUrl("a.png") followed by
                                    // "?doc_id=a.png"; the label is localised with "Recently
                                    // added" as default, and only these entries pass true as the
                                    // last argument.
                                    String urlLink = DisplayDocument.buildUrl(fileName) + ("?doc_id=" + fileName);
                                    attachments.add(new Attachment(null, urlLink, fileName, trackerItemManager.getText(request.getLocale(), "wysiwyg.history.link.plugin.attachment.recently.added", "Recently added"), true));
                                }
                            }
                        }
                    }
                }

                UserDto user = ControllerUtils.getCurrentUser(request);

                if (StringUtils.isNotEmpty(request.getParameter("itemId"))) {
                    // When this yields null the id is ignored entirely, and itemId is echoed into
                    // the model only when it is usable.
                    final Integer itemId = Common.tryToCreateInteger(request.getParameter("itemId"));

                    if (itemId != null) {
                        modelAndView.addObject("itemId", request.getParameter("itemId"));
                        // The same id is tried as a tracker item first and as a wiki page only
                        // when no item is found, so a tracker item wins if both exist.
                        TrackerItemDto item = trackerItemManager.findById(user, itemId);
                        if (item != null) {
                            // Attachments are read through a revision wrapper around the found
                            // item, grouped with the request locale, and then flattened by the
                            // retriever.
                            List<TrackerItemAttachmentGroup> attachmentGroups = TrackerItemManager.getAttachments(new TrackerItemRevisionDto(item, null, null), request.getLocale(), true);
                            attachments.addAll(trackerItemAttachmentRetriever.getAttachments(attachmentGroups));
                        } else {
                            WikiPageDto wikiPage = wikiPageManager.findById(user, itemId);
                            if (wikiPage != null) {
                                ArtifactRevision<WikiPageDto> pageRevision = new ArtifactRevision<>(wikiPage.getId(), null, null);

                                List<ArtifactAttachmentGroup> attachmentGroups = artifactManager.getArtifactAttachmentGroups(user, pageRevision);
                                attachments.addAll(wikiPageAttachmentRetriever.getAttachments(attachmentGroups));
                            }
                        }
                    }
                }

                // Always set, possibly as an empty list, so the JSP can iterate it without a null
                // check.
                modelAndView.addObject("attachments", attachments);

                String fieldId = request.getParameter("fieldId");
                // fieldId is forwarded only when non-empty.
                if (StringUtils.isNotEmpty(fieldId)) {
                    modelAndView.addObject("fieldId", fieldId);
                }
                break;
            }
        }

        return modelAndView;
    }

    /**
     * Only the first pageName value counts; a request with no parameters or no pageName gets
     * MXGRAPH.
     */
    private Page getPage(HttpServletRequest request) {
        Page page = Page.MXGRAPH;
        if (MapUtils.isNotEmpty(request.getParameterMap()) && ArrayUtils.isNotEmpty(request.getParameterMap().get("pageName"))) {
            page = Page.getInstance(request.getParameterMap().get("pageName")[0]);
        }

        return page;
    }
}
