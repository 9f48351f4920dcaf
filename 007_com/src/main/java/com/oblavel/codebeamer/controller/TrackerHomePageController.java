/*
 * Serves the tracker home page of a project. JSON endpoints load the tracker tree, build a node's
 * context menu, save a reordered tree and rename a tracker, while a GET/POST pair shows and saves
 * the page's configuration form. Each handler resolves the current user from the request and hands
 * the real work to TrackerHomePageSupport or to a menu builder; the controller only converts
 * inputs and results. JSON is written with a fresh ObjectMapper per call, and a failed
 * configuration save falls back to redisplaying the form.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.JsTreeAjaxContextMenuSupport;
import com.oblavel.codebeamer.ajax.tree.TrackerHomePageTreeNode;
import com.oblavel.codebeamer.controller.support.TrackerHomePageSupport;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.TrackerHomePageTreeActionMenuBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for tracker home page specific requests
 */
@Controller
public class TrackerHomePageController {
	
	/**
	 * View rendered by displayConfiguration, and also by saveConfiguration whenever saving throws.
	 */
	private static final String CONFIGURATION_JSP = "/bugs/trackerHomePageConfiguration.jsp";

	@Autowired
	private TrackerHomePageSupport support;
	
	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private JsTreeAjaxContextMenuSupport jsTreeAjaxContextMenuSupport;

	/**
	 * Controller for retrieving the tree structure for the tracker home page
	 */
	@RequestMapping(value = "/ajax/getTrackerHomePageTree.spr", method = RequestMethod.GET)
	public JsonView getTree(
		HttpServletRequest request,
		@RequestParam(value = "proj_id") Integer projectId,
		@RequestParam(value = "mode", required = false) String mode,
		@RequestParam(value = "revision", required = false) Integer revision) throws JsonProcessingException, AccessRightsException {
	
		UserDto user = ControllerUtils.getCurrentUser(request);		
		// Revision and mode are optional and are passed through as given, possibly null.
		List<TrackerHomePageTreeNode> nodes = this.support.getTreeNodes(request, user, projectId, revision, mode, true);

		ObjectMapper jsonMapper = new ObjectMapper();
		// The node list is serialized as is, so the JSON shape follows the node class's
		// properties.
		String json = jsonMapper.writeValueAsString(nodes);
		return new JsonView(json);
	}

	/**
     * Show context menu of tracker home page tree items 
     */
    @RequestMapping(value = "/ajax/getTrackerHomePageContextMenu.spr", method = RequestMethod.GET)
    public JsonView getContextMenu(
        HttpServletRequest request, 
        @RequestParam(value = "node_id") String nodeId,
        @RequestParam(value = "id", required = false) String trackerId,
        @RequestParam(value = "revision", required = false) Integer revision) throws Exception {
        
        UserDto user = ControllerUtils.getCurrentUser(request);
        
        if (revision != null) {
            // Exposed as a request attribute; the builder below receives only the request, the
            // user and the node, so this is how the revision reaches it from here.
            request.setAttribute("revision", revision);
        }
        
        // The node id is stripped of script content and JavaScript-encoded before it goes into the
        // menu; the tracker half starts as null.
        Pair<String, TrackerDto> node = Pair.of(XSSPreventionTools.removeXSSCodeAndJavascriptEncode(nodeId), (TrackerDto)null);
        // A missing or non-numeric tracker id leaves the tracker null, so the menu is built from
        // the node id alone.
        if (trackerId != null && NumberUtils.isNumber(trackerId)) {
            TrackerDto tracker = this.trackerManager.findById(user, Integer.valueOf(NumberUtils.toInt(trackerId)));
            node = Pair.of(XSSPreventionTools.removeXSSCodeAndJavascriptEncode(nodeId), tracker);
        }

        ApplicationContext ctx = ControllerUtils.getSpringDispatcherServletContext(request);
        // The builder is fetched by bean name from the dispatcher servlet's application context on
        // every call rather than being injected.
        TrackerHomePageTreeActionMenuBuilder builder = ctx.getBean("trackerHomePageTreeActionMenuBuilder", TrackerHomePageTreeActionMenuBuilder.class);
        Map<String, ActionItem> actions = builder.build(request, user, node);
        
        // The request's locale is passed along with the actions to build the JSON reply.
        return this.jsTreeAjaxContextMenuSupport.buildJson(actions, request.getLocale());
    }
	
	/**
	 * Controller for saving the tree structure
	 */
	@RequestMapping(value = "/ajax/saveTrackerHomePageStructure.spr", method = RequestMethod.POST)
	public JsonView saveStructure(
		HttpServletRequest request,
		@RequestParam(value = "proj_id") Integer projectId,
		@RequestParam String structure) {
	
		UserDto user = ControllerUtils.getCurrentUser(request);		
		boolean stored = this.support.storeStructure(request, user, projectId, structure);

		// The boolean from support maps to the shared TRUE or FALSE JSON views; no error detail is
		// returned.
		return (stored ? JsonView.TRUE : JsonView.FALSE);
	}

    /**
     * Rename a tracker. Used from the tracker homepage tree.
     */
    @RequestMapping(value = "/ajax/renameTrackerFromTree.spr", method = RequestMethod.POST)
    public JsonView renameTracker(
        HttpServletRequest request,
        @RequestParam(value = "tracker_id") Integer trackerId,
        @RequestParam String name) throws JsonProcessingException {
    
        UserDto user = ControllerUtils.getCurrentUser(request);
        Map<String,String> result = new HashMap<String,String>();
        // Every Exception from the rename is caught, so the reply holds exactly one key: success
        // set to true, or error holding the exception message, which may be null.
        try {
            this.support.renameTracker(request, user, trackerId, name);
            result.put("success", "true");
        } catch (Exception e){
            result.put("error", e.getMessage());
        }
    
        ObjectMapper mapper = new ObjectMapper();
        return new JsonView(mapper.writeValueAsString(result));
    }
    
	/**
	 * Displays the configuration form of the tracker home page
	 */
	@RequestMapping(value = "/trackers/trackerHomePageConfiguration.spr", method = RequestMethod.GET)
	public String displayConfiguration(
		HttpServletRequest request,
		@RequestParam(value = "proj_id") Integer projectId,
		Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		
		// A null result means nothing is stored yet; a new command defaults showHiddenTrackers to
		// false.
		TrackerHomePageConfigurationCommand configuration = this.support.getConfigurationCommand(user, projectId);
		if (configuration == null) {
			configuration = new TrackerHomePageConfigurationCommand();
		}
		
		model.addAttribute("projectId", projectId);
		// The form object is published under the name command, next to projectId.
		model.addAttribute("command", configuration);
		
		return CONFIGURATION_JSP;
	}

	/**
	 * Saves the configuration
	 */
	@RequestMapping(value = "/trackers/trackerHomePageConfiguration.spr", method = RequestMethod.POST)
	public String saveConfiguration(
		HttpServletRequest request,
		@RequestParam(value = "proj_id") Integer projectId,
		TrackerHomePageConfigurationCommand configuration,
		Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		
		try {
			// On success the popup-closing page is returned, with the home page URL appended as
			// targetURL.
			this.support.saveConfiguration(user, projectId, configuration);
			
			return "/menu/closeInlinePopup.jsp?targetURL=" + this.support.getTrackerHomePageUrl(user, projectId);		
		} catch (Exception ex) {
			// On failure the message goes into the model and the form is rendered through
			// displayConfiguration, which reloads the stored configuration, so the values just
			// submitted are not shown again.
			model.addAttribute("errorMessage", ex.getMessage());
		}
		
		return displayConfiguration(request, projectId, model);
	}

}
