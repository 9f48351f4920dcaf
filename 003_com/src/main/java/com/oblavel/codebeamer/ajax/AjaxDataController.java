package com.oblavel.codebeamer.ajax;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.lock.ArtifactLocks;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorResults;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.BindingResultUtils;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

@SuppressWarnings("unchecked")
public class AjaxDataController extends MultiActionController {

    private static Logger log = Logger.getLogger(AjaxDataController.class);

    /**
     * Ajax service for the AjaxDataController
     */
    private AjaxService ajaxService = null;

    /**
     * User selector
     */
    private UserSelectorController userSelectorController;

    /**
     * wiki manager
     */
    private WikiPageManager wikiPageManager;

    /**
     * wiki renderer
     */
    private WikiMarkupProcessor wikiMarkupProcessor;

    public AjaxDataController() {
        super();
    }

    @Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // setting ContentType to be application/json
        response.setContentType("application/json");
        
        return super.handleRequestInternal(request, response);
    }
    
	public void getLabelSuggestions(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
		
		UserDto user = ControllerUtils.getCurrentUser(request);
        String json = ajaxService.getLabelSuggestions(user, getParameter(request, "labelPrefix", false));
        
        log.info("Labels suggested: " + json);

        response.getWriter().print(json);
    }

    public void setNotification(HttpServletRequest request, HttpServletResponse response) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Integer entityTypeId = new Integer(getParameter(request, "entityTypeId", true));
        Integer entityId = new Integer(getParameter(request, "entityId", true));
        boolean subscribed = Boolean.valueOf(getParameter(request, "subscribed", true)).booleanValue();
        ajaxService.setNotification(user, entityTypeId, entityId, subscribed);
    }

    /**
     * Extracts String from the request with the given name
     */
    private String getParameter(HttpServletRequest request, String paramName, boolean required) {
        String parameter = request.getParameter(paramName);
        if (parameter != null) {
            return StringUtils.trimToEmpty(Utils.decodeParameterString(parameter));
        }
        if(required) {
            checkRequiredParam(paramName, parameter);
        }

        return null;
    }

    private void checkRequiredParam(String paramName, String parameter) {
        if (parameter == null) {
            throw new CodebeamerRuntimeException("Missing required <" + paramName + "> parameter!");
        }
    }

    /**
     * Map <String (treetype),ITreeBuilderFactory (tree builder)>
     */
    private Map treeTypeRegistry = new HashMap();

    private static final String JSON_NODES_ATTRIBUTE = "\"nodes\"";

    /**
     * The separator for the "closeNode" (JSON) request in case of multiple node id values specifed
     */
    public static final String CLOSE_NODES_SEPARATOR = "\u0001";

    public static final String PARAM_LOCK_DOC_ID = "doc_id", PARAM_LOCK = "lock";

    /**
     * spring use interface setter based injection
     */
    public void registerTreeType(ITreeBuilderFactory treeBuilderFactory) {
        log.info("Registered Ajax tree type:" + treeBuilderFactory.getType() + ", instance:" + treeBuilderFactory);
        treeTypeRegistry.put(treeBuilderFactory.getType(), treeBuilderFactory);
    }



    public static final String PARAM_TREE_TYPE = "treeType";
    public static final String PARAM_TOP_NODE_ID = "topNodeId";
    public static final String PARAM_NODE_ID = "nodeId";
    public static final String PARAM_PROJ_ID = "proj_id";
    public static final String PARAM_SELECTED_NODE_ID = "selectedNodeId";

    /**
     * spring use interface setter based injection
     */
    public void setTreeBuilders(Collection<ITreeBuilderFactory> treeBuilderFactories) {
        for (ITreeBuilderFactory treeBuilder : treeBuilderFactories) {
            registerTreeType(treeBuilder);
        }
    }


    private ITreeBuilderFactory getTreeType(String treeType) {
        ITreeBuilderFactory factory = (ITreeBuilderFactory) treeTypeRegistry.get(treeType);
        if (factory == null) {
            throw new CodebeamerRuntimeException("Unknown tree type: " + treeType);
        }
        return factory;
    }

    /**
     * to get the treebuilder factory based on the request's parameters
     */
    private ITreeBuilderFactory getTreeBuilderFactory(HttpServletRequest request) {
        String treeType  = getParameter(request, PARAM_TREE_TYPE, true);
        ITreeBuilderFactory factory = getTreeType(treeType);
        if (log.isDebugEnabled()) {
            log.debug("Tree-type found:" + treeType);
        }
        return factory;
    }


    /**
     * Returns the JSON tree-structure of the tree
     *
     * @throws IOException
     */
    public void getTreeStructure(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        ITreeBuilderFactory factory = getTreeBuilderFactory(request);

        UserDto user = ControllerUtils.getCurrentUser(request);

        Integer projId = getProjectId(request);
        ITreeBuilder builder = factory.createTreeBuilder(request, user, projId);
        if (builder == null) {
            log.warn("createTreeBuilder returned null");
            return;
        }

        TreeState treeState = factory.getTreeState(request, projId);


        //If it was a recall of the page maybe the user is selected an entity
        //in this case let's expand its parents parents!
        String selectedNodeId = request.getParameter(PARAM_SELECTED_NODE_ID);
        List<String> pathToSelected = null;
        if (null != selectedNodeId) {
            pathToSelected = AbstractTreeBuilder.revealParentNodesOfSelected(builder, treeState, selectedNodeId);
        }

        String[] topNodeIds = request.getParameterValues(PARAM_TOP_NODE_ID);
        List nodes = buildTreeStructureForMultiTopNodes(topNodeIds, builder, treeState);
        String jsonNodes = JSONSerializer.toJSON(nodes).toString();
        String json = "{ " + JSON_NODES_ATTRIBUTE + " : " + jsonNodes;
        
        if (pathToSelected != null) {
            json += " , \"pathToSelected\" : " + JSONSerializer.toJSON(pathToSelected);
        }
        json += "}";
        
	if (log.isDebugEnabled()) {
	    log.debug("Json for tree structure of tree: " + factory.getType() + ", json:" + json);
	}

        response.getWriter().print(json);
    }

    /**
     * supports multiple top nodes
     */
    public static List<TreeNode> buildTreeStructureForMultiTopNodes(String[] topNodeIds, ITreeBuilder builder,
	    TreeState treeState) {
	if(topNodeIds != null && topNodeIds.length != 0) {
	    List<TreeNode> nodes = new ArrayList<TreeNode>();
	    for (String topNodeId : topNodeIds) {
		if (topNodeId != null) {
		    List<TreeNode> part = builder.buildTreeStructure(topNodeId, treeState);
		    nodes.addAll(part);
		}
	    }
	    return nodes;
	}
	return builder.buildTreeStructure(null, treeState);
    }

    /**
     * tries to get the project id from the request's parameter
     * if not found get it from the current project
     * @return null - in case of not found
     */
    protected Integer getProjectId(HttpServletRequest request) {
        int projectId = NumberUtils.toInt(getParameter(request, PARAM_PROJ_ID, false));
        
        if (projectId <= 0) {
            ProjectDto project = ControllerUtils.getCurrentProject(request);
            if (project != null) {
                projectId = project.getId();
            }
        }
        if(projectId > 0) {
            return projectId;
        }
        return null;
    }

    /**
     * returns the "nodeId" request parameter
     */
    private String getNodeId(HttpServletRequest request){
        String nodeId = request.getParameter(PARAM_NODE_ID);
        checkRequiredParam(PARAM_NODE_ID, nodeId);
        return nodeId;
    }



    /**
     * Returns the JSON data representing the children nodes of the given node
     *
     * @throws IOException
     */
    public void openNode(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String nodeId = getNodeId(request);
        ITreeBuilderFactory factory = getTreeBuilderFactory(request);
        UserDto user = ControllerUtils.getCurrentUser(request);

        Integer projId = getProjectId(request);
        ITreeBuilder builder = factory.createTreeBuilder(request, user, projId);
        TreeState treeState = factory.getTreeState(request, projId);

        treeState.addOpenNode(nodeId);
        List nodes = builder.getSubNodes(nodeId);
        String json = JSONSerializer.toJSON(nodes).toString();

        json = "{ " + JSON_NODES_ATTRIBUTE + " : " + json + "}";
	if (log.isDebugEnabled()){
	    log.debug("Json subnodes of node with id:" + nodeId + ", json:" + json);
	}

        response.getWriter().print(json);
    }


    /**
     * Handling the close node request
     *
     * In case of "nodeId" parameter value is the node-id concatenated with the CLOSE_NODES_SEPARATOR
     */
    public void closeNodes(HttpServletRequest request, HttpServletResponse response) {
        String nodeId = getNodeId(request);
        String[] nodeIds = nodeId.split(CLOSE_NODES_SEPARATOR);
        if(log.isDebugEnabled()) {
            log.debug("Closing node(s), ids=" + Arrays.asList(nodeIds));
        }
        ITreeBuilderFactory factory = getTreeBuilderFactory(request);
        Integer projId = getProjectId(request);
        TreeState treeState = factory.getTreeState(request, projId);
        for (int i = 0; i < nodeIds.length; i++) {
            treeState.removeOpenNode(nodeIds[i]);
        }
    }

    public void artifactLock(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String doc_idStr = getParameter(request, PARAM_LOCK_DOC_ID, true);
        String lockStr = getParameter(request, PARAM_LOCK, true);

        Integer doc_id;
        try {
            doc_id = new Integer(Integer.parseInt(doc_idStr));
        } catch (NumberFormatException ex) {
            throw new RuntimeException("Invalid parameter data expected integer:" + PARAM_LOCK_DOC_ID + "=" + doc_idStr, ex);
        }
        boolean lock;
        try {
            lock = Boolean.valueOf(lockStr);
        } catch (NumberFormatException ex) {
            throw new RuntimeException("Invalid parameter data expected boolean:" + PARAM_LOCK + "=" + lockStr, ex);
        }
        ArtifactLocks locksHelper = new ArtifactLocks(request);
        boolean result;
        if (lock) {
            result = locksHelper.lock(doc_id, request);
        } else {
            result = locksHelper.unlock(doc_id, request);
        }

        log.info("Ajax call on artifactLock() with params: doc_id=" + doc_id + ", lock=" + lock + ", result:" + result);
        response.getWriter().print(result);
    }




    public void setObjectRating(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);

        Integer entityTypeId = new Integer(getParameter(request, "entityTypeId", true));
        Integer entityId = new Integer(getParameter(request, "entityId", true));
        Integer rating = new Integer(getParameter(request, "rating", true));

        ObjectRatingStatsDto newRatingStats = ajaxService.setObjectRating(user, entityTypeId, entityId, rating);

        String json = JSONSerializer.toJSON(newRatingStats).toString();

        log.info("Rating of entityTypeId: " + entityTypeId + " entityId: " + entityId + " rating: " + rating
                + " json:" + json);

        response.getWriter().print(json);
    }

    /**
     * get artifact suggestions for autocomplete fields
     */
    public void getReferenceFieldSuggestions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);

        String autoCompleteFilter = getParameter(request, "autoCompleteFilter", true);

        SelectReferenceCommand command = new SelectReferenceCommand();
        ServletRequestDataBinder binder = new ServletRequestDataBinder(command);
        binder.bind(request);

        if (binder.getBindingResult().hasErrors()) {
            log.warn("Binding error in ajax request:" + binder.getBindingResult());
            throw new CodebeamerRuntimeException(new BindException(binder.getBindingResult()));
        }

        String json = ajaxService.getReferenceFieldSuggestions(user, autoCompleteFilter, command, request.getContextPath());

        log.info("Reference fields suggested for autoCompleteFilter:'" + autoCompleteFilter + "' is:" + json);

        response.getWriter().print(json);
    }

    /**
     * get user suggestions for autocomplete fields in user mode and role mode
     */
    public void getUserFieldSuggestions(HttpServletRequest request, HttpServletResponse response) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        String autoCompleteFilter = getParameter(request, "autoCompleteFilter", true);
        String selectedItems = getParameter(request, "selectedItems", false);

        try {
            request.setAttribute("AjaxRequest", "true");

            ModelAndView mav = userSelectorController.handleRequest(request, response);

            BindingResult bindingResult = BindingResultUtils.getBindingResult(mav.getModel(),
                    userSelectorController.getCommandName());
            if (null != bindingResult && bindingResult.hasErrors()) {
                log.warn("Binding error in ajax request:" + bindingResult);
                throw new CodebeamerRuntimeException(new BindException(bindingResult));
            }

            UserSelectorCommand command = (UserSelectorCommand) mav.getModel()
                    .get(userSelectorController.getCommandName());
            UserSelectorResults result = (UserSelectorResults) mav.getModel().get("results");

            Map<ProjectDto, Set<RoleDto>> projectRoles = Collections.emptyMap();
            if (command.isAllowRoleSelection()) {
                Map<ProjectDto, Map<RoleDto, Set<UserDto>>> projectRoleMembers = result.getProjectRoles();

                if (projectRoleMembers != null && projectRoleMembers.size() > 0) {

                    projectRoles = new HashMap<ProjectDto, Set<RoleDto>>(projectRoleMembers.size());

                    for (Map.Entry<ProjectDto, Map<RoleDto, Set<UserDto>>> project : projectRoleMembers.entrySet()) {
                        projectRoles.put(project.getKey(), project.getValue().keySet());
                    }
                }
            }

            String json = ajaxService.getUserFieldSuggestions(user, autoCompleteFilter, selectedItems, result.getUsers(),
                    projectRoles, request.getContextPath());

            log.info("Users/roles suggested for autoCompleteFilter:'" + autoCompleteFilter + "' is:" + json);

            response.getWriter().print(json);
        } catch (Exception e) {
            throw new CodebeamerRuntimeException("UserSelectorController throws exception", e);
        }
    }

    /**
     * render the content of a wiki page identified by doc_id
     * @throws IOException
     */
    public void renderWiki(HttpServletRequest request, HttpServletResponse response) throws IOException {
	UserDto user = ControllerUtils.getCurrentUser(request);

	String doc_id = request.getParameter("doc_id");

	String rendered = null;

	if (doc_id != null) {
	    rendered = renderWikiPageToHTML(doc_id, request, user);
	} else {
	    String wikiText = request.getParameter("wikiText");
	    rendered = renderWikiTextToHTML(request, user, wikiText);
	}

        response.getWriter().print(rendered);
    }

    private String renderWikiPageToHTML(String doc_id, HttpServletRequest request, UserDto user) {
        if (logger.isDebugEnabled()) {
            log.debug("Rendering WikiPage with id:'" + doc_id + "'");
        }
        WikiPageDto item = null;
        ActionData action = new ActionData(request);
        try {
            action.setData(WikiPageManager.SILENT_DOWNLOAD);
            item = wikiPageManager.findById(user, Integer.valueOf(doc_id));
            String content = wikiPageManager.download(user, item, action);
            String html = wikiMarkupProcessor.transformToHtml(request, content, "W", false, item, user);
            
            return html;
        } catch (Exception ex) {
            logger.info("Can not render wiki page content for " + doc_id, ex);
            return "<div class='error'>Can not render Wiki page content for <b>" + (item==null ? "unknown" : StringEscapeUtils.escapeHtml(item.getName())) + "</b>, because " + StringEscapeUtils.escapeHtml(ex.getMessage()) + "</div>";
        }
    }

    private String renderWikiTextToHTML(HttpServletRequest request, UserDto user, String content) {
        if (logger.isDebugEnabled()) {
            log.debug("Rendering wiki text <'" + content + "'>");
        }
        if(StringUtils.trimToNull(content) == null) {
            return "";
        }
        String html = wikiMarkupProcessor.transformToHtml(request, content, "W");
        return html;
    }
    
      
    public void queryEvents(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserDto user = ControllerUtils.getCurrentUser(request);
        if(user == null) {
            return;
        }
        try {            
            Integer groupType = Integer.valueOf(request.getParameter("groupType"));
            Integer id = Integer.valueOf(request.getParameter("id"));
            Long since = Long.valueOf(request.getParameter("since"));
            
            if(groupType == null || id == null) {
                logger.debug("Skipping request, because no groupType and id is found!");
                return;
            }
            
            String resp = ajaxService.queryEvents(user, groupType, id, since);
            response.getWriter().print(resp);
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
        }
    }
    
    public void setAjaxService(AjaxService ajaxService) {
	this.ajaxService = ajaxService;
    }

    public void setUserSelectorController(UserSelectorController userSelectorController) {
	this.userSelectorController = userSelectorController;
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
	this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

    public void setWikiPageManager(WikiPageManager wikiPageManager) {
	this.wikiPageManager = wikiPageManager;
    }
}
