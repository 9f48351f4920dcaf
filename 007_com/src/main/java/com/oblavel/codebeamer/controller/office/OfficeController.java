/*
 * Serves the Office edit plugin over JSON. checkIssuesChanged lets an open document poll for
 * issues whose description changed and returns fresh HTML for them. getUrlLogin builds the Office
 * live-edit URI for a wiki-format issue description, and getInfoAttributes returns the user's
 * instruction setting with a help link. Each endpoint resolves the current user from the request
 * and looks up issues through the tracker item manager as that user. Failures are logged as
 * warnings and turned into an empty or partial JSON answer rather than an error status.
 */
package com.oblavel.codebeamer.controller.office;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.View;

/**
 * The Office Plugin controller
 */
@Controller
public class OfficeController {

    private static final Logger logger = Logger.getLogger(OfficeController.class);

    @Autowired
    private TrackerItemManager trackerItemmanager;

    @Autowired
    private WikiMarkupProcessor wikiMarkupProcessor;

    @Autowired
    private UserSettingSupport userSettingSupport;

    /**
     * Checks whether the issues modified or not since the document has opened.
     *
     * @param request
     *         servlet request
     * @param pollData
     *         properties of the opened issue document
     * @return data to refresh the descriptions of the issues that have been modified since the document was opened
     */
    @RequestMapping(value = "/checkissuechanged.spr", method = RequestMethod.POST)
    @ResponseBody
    public List<DescriptionPollDto> checkIssuesChanged(HttpServletRequest request, @RequestBody List<DescriptionPollDto> pollData) {
        // Only entries whose issue changed are returned, so an empty list means there is nothing
        // to refresh.
        List<DescriptionPollDto> modifiedList = new ArrayList<DescriptionPollDto>();

        UserDto currentUser = ControllerUtils.getCurrentUser(request);
        // Each entry is handled in its own try block, so a lookup or rendering failure for one
        // issue is logged and skipped without losing the others.
        for (DescriptionPollDto pollDTO : pollData) {
            try {
                TrackerItemDto issue = null;
                if (pollDTO.getId() != null) {
                    Date lastModifiedTimeOnClient = new Date(pollDTO.getModified());
                    issue = trackerItemmanager.findById(currentUser, pollDTO.getId());
                    // The check is strictly later: an issue with no modifiedAt, or one equal to
                    // the client's millisecond timestamp, counts as unchanged. Example: the client
                    // sent 1000 and the server has 1500, so the entry is refreshed and its
                    // modified becomes 1500.
                    if (issue != null && issue.getModifiedAt() != null && issue.getModifiedAt().after(lastModifiedTimeOnClient)) {
                        // The incoming DTO is reused, with its value and timestamp overwritten, so
                        // the client's next poll carries the new timestamp and the same change is
                        // not reported twice.
                        pollDTO.setValue(convertWikiToHtml(request, currentUser, issue));
                        pollDTO.setModified(issue.getModifiedAt().getTime());
                        modifiedList.add(pollDTO);
                    }
                } else {
                    logger.warn("Issue id is not specified!");
                }
            } catch (Exception e) {
                logger.warn("Update status check failed.", e);
            }
        }

        return modifiedList;
    }

    /**
     * Creates the Office edit URI of the issue description
     *
     * @param request
     * @param issueId
     * @return the edit URI, or an error if the description format is not wiki
     */
    @RequestMapping(value = "/getofficeediturl.spr", method = RequestMethod.GET)
    public View getUrlLogin(HttpServletRequest request, @RequestParam("issueid") Integer issueId) {
        try {
            UserDto currentUser = ControllerUtils.getCurrentUser(request);
            TrackerItemDto issue = trackerItemmanager.findById(currentUser, issueId);
            // Only the "W" description format can be edited in Office; any other format, including
            // null, gets an error JSON instead of a URI.
            if (!"W".equals(issue.getDescriptionFormat())) {
                // The format's display name comes from the message key "text.format." plus the
                // format code, and is inserted as {0} into the warning text.
                String formatText = trackerItemmanager.getText(request, "text.format." + issue.getDescriptionFormat(), null);
                String warningText = trackerItemmanager.getText(request, "document.officeEdit.warning", "The issue description format is {0} which is not supported by the Office Edit. Please change the issue format type to WIKI to enable Office Edit!", formatText);
                return new JsonView().setJsonObject("error", warningText);
            }

            // The document name embeds the issue id, e.g. issue 42 gives "issue-desc-42.docx", and
            // the URI targets the issue description edit.
            String editUri = OfficeUtils.createLiveEditURI(OfficeEditTarget.EditIssueDescription, "issue-desc-" + issue.getId() + ".docx", currentUser, issue.getId());
            return new JsonView().setJsonObject("editUri", editUri);
        } catch (Exception e) {
            // Any failure, including an issue that cannot be found, yields an empty editUri rather
            // than an error status.
            logger.warn("Office edit URI generation failed!", e);
            try {
                return new JsonView().setJsonObject("editUri", "");
            } catch (Exception ignored) {
                // do nothing
            }
        }

        // Reached only when building the fallback JSON view itself throws.
        return null;
    }

    @RequestMapping(value = "/editinfoes.spr", method = RequestMethod.GET)
    public View getInfoAttributes(HttpServletRequest request) {
    	try {
    		final UserDto currentUser = ControllerUtils.getCurrentUser(request);

    		// The raw setting string is passed to the client as it is stored for this user.
    		final String instructionDisabled = userSettingSupport.getUserSetting(currentUser, UserSetting.SHOW_OFFICE_EDIT_INSTRUCTIONS);

    		JsonView jsonView = new JsonView();

        	Map<String, String> json = new HashMap<String, String>();
        	json.put("instructionDisabled", instructionDisabled);
        	// A fixed help page link is sent with the setting so the client can offer Office edit
        	// instructions.
        	json.put("officeInfoUrl", "https://help.example/wiki/531477");

        	jsonView.setJsonObject(json);
            return jsonView;
        } catch (Exception e) {
            logger.warn("Office editinfo properties generation failed!", e);
            try {
                // On failure the client receives an empty JSON payload instead of the map.
                return new JsonView().setJsonObject("");
            } catch (Exception ignored) {
                // do nothing
            }
        }

    	return null;
    }

    /**
     * Converting wiki markup to HTML
     *
     * @param request
     * @param user
     * @param itemDto
     * @return the HTML of the item description, empty if it has no description
     */
    public String convertWikiToHtml(HttpServletRequest request, UserDto user, TrackerItemDto itemDto) {
        // A null or empty description returns "" without building a wiki context.
        String content = itemDto.getDescription();
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        // we put here the MarkupContext of the description being previewed
        CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, itemDto, user);
        // Rendering has two stages: the markup is first preprocessed for preview, then transformed
        // as wiki ("W") markup to HTML, both with the same context bound to this item and user.
        String pageContent = wikiMarkupProcessor.processBeforePreviewing(request, content, wikiContext);
        pageContent = wikiMarkupProcessor.transformToHtml(pageContent, "W", false, false, wikiContext);
        pageContent = pageContent.replaceAll("\r", ""); // remove the windows specific line endings from the generated content
        return pageContent;
    }
}
