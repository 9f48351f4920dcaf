package com.oblavel.codebeamer.ajax;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorResults;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.BindingResultUtils;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * This controller class provides lightweight REST api to certain requests managed
 * via AJAX.
 */
public class AjaxDataController extends MultiActionController {

	/** For logging. */
	private static Logger log = Logger.getLogger(AjaxDataController.class);

	/** Manager for managing access to AJAX services. */
	@Autowired
	private AjaxService ajaxService = null;

	/** Controller for searching of users and fetching them in job roles. */
	@Autowired
	private UserSelectorController userSelectorController;

	/** Manager for locking artifacts. */
	@Autowired
	private ArtifactManager artifactManager;

	/** Manager for wiki pages. */
	@Autowired
	private WikiPageManager wikiPageManager;

	/** Formatter for WikiText pages. */
	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private EntityLabelManager entityLabelManager;

	@Autowired
	private MessageSource messageSource;

	/** Http request parameter name to hold the type of the tree. */
	public static final String PARAM_TREE_TYPE = "treeType";
	/** Http request parameter name to hold the id of the most top node to be displayed as root of the tree. */
	public static final String PARAM_TOP_NODE_ID = "topNodeId";
	/** Http request parameter name to hold the id of the node. */
	public static final String PARAM_NODE_ID = "nodeId";

	public static final String PARAM_PROJ_ID = "proj_id";
	public static final String PARAM_REPO_ID = "repositoryId";

	/** Http request parameter name to hold the data of the selected node. */
	public static final String PARAM_SELECTED_NODE_ID = "selectedNodeId";

	/**
	 * Resolves the "method" request parameter to a method name, to which the request should be routed to.
	 * This request also adds cache headers to every request, so that most of the reponses are not cached
	 * by the browser.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		//set the response header to JSON in all cases
		response.setContentType("application/json");

		// The handler name is resolved here only to choose the cache policy;
		// super.handleRequestInternal resolves it again for dispatch.
		final String methodName = getMethodNameResolver().getHandlerMethodName(request);
		//set cache headers for all calls except "getMessageCodes"
		final int cacheSeconds = "getMessageCodes".equals(methodName) ? -1 : 0;
		// With cacheSeconds 0 the response is marked not cacheable; -1 leaves cache headers
		// untouched, so message codes may be cached by the browser.
		checkAndPrepare(request, response, cacheSeconds, true);

		// handleRequestInternal is called directly so that this override, not the base
		// handleRequest, stays the single entry point for content type and cache headers.
		return super.handleRequestInternal(request, response);
	}

	/**
	 * Get the label for tags used in the selector brought up when the user wants to apply a label to a trackeritem.
	 */
	public void getLabelSuggestions(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		//call to the AjaxService
		String json = ajaxService.getLabelSuggestions(user, getParameter(request, "labelPrefix", false));
		log.info("Labels suggested: "+json);
		printJson(response, json);
	}

	/** Return JSON data to HTTP response. */
	private void printJson(final HttpServletResponse response, String json) throws IOException {
		PrintWriter writer = response.getWriter();
		writer.print(json);
		writer.flush();
	}

	/**
	 * Updates notification setting (subscribe/unsubscribe) for entity.
	 */
	public void setNotification(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Parse request parameters
		ReferenceDto entityRef = parseEntityReferenceParams(request);
		// Boolean.valueOf gives true only for "true" in any case; any other non-blank value means
		// unsubscribe.
		boolean subscribed = Boolean.valueOf(getParameter(request, "subscribed", true));

		// Call AjaxService to issue the call
		ajaxService.setNotification(user, entityRef.getTypeId(), entityRef.getId(), subscribed);
	}

	/**
	 * Blank and whitespace-only values count as absent: "  " yields null, and a required parameter
	 * then fails with a runtime exception naming it.
	 */
	private String getParameter(HttpServletRequest request, String paramName, boolean required) {
		String parameter = StringUtils.trimToNull(request.getParameter(paramName));
		if (required && parameter==null) {
			throw new CodebeamerRuntimeException("Missing required <"+paramName+"> parameter!");
		}
		return parameter;
	}

	/**
	 * Map type-of-tree to factory creating ITreeBuilder that takes care
	 * about building the tree.
	 */
	private Map<String, ITreeBuilderFactory> treeTypeRegistry = new HashMap<String, ITreeBuilderFactory>();

	/**
	 * Registers TreeType, so that when a request code this type, then
	 * tree-builder should be instantiated.
	 */
	public void registerTreeType(ITreeBuilderFactory treeBuilderFactory) {
		log.info("Registered Ajax tree type:"+treeBuilderFactory.getType()+
				", instance:"+treeBuilderFactory);
		// A later factory with the same type replaces the earlier one without warning.
		treeTypeRegistry.put(treeBuilderFactory.getType(), treeBuilderFactory);
	}

	/**
	 * Register all the tree-builder factories.
	 */
	public void setTreeBuilders(Collection<ITreeBuilderFactory> treeBuilderFactories) {
		for (ITreeBuilderFactory treeBuilder : treeBuilderFactories) {
			registerTreeType(treeBuilder);
		}
	}

	/**
	 * Returns a tree-type from the registry, and throws an exception
	 * if no particular tree-type found in the registry.
	 */
	private ITreeBuilderFactory getTreeType(String treeType) {
		// A null or unregistered type both end in the same "Unknown tree type" exception.
		ITreeBuilderFactory factory = treeTypeRegistry.get(treeType);
		if (factory==null) {
			throw new CodebeamerRuntimeException("Unknown tree type: "+treeType);
		}

		return factory;
	}

	/**
	 * Returns the tree-type factory associated with the tree type found in the
	 * request.
	 */
	private ITreeBuilderFactory getTreeBuilderFactory(HttpServletRequest request) {
		String treeType = getParameter(request, PARAM_TREE_TYPE, true);
		ITreeBuilderFactory factory = getTreeType(treeType);
		if (log.isDebugEnabled()) {
			log.debug("Tree-type found:"+treeType);
		}

		return factory;
	}

	/**
	 * Returns the whole visible tree structure in json format.
	 */
	public void getTreeStructure(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ITreeBuilderFactory factory = getTreeBuilderFactory(request);
		ITreeBuilder builder = factory.createTreeBuilder(request);
		// A null builder ends the request with an empty body, not a JSON object.
		if (builder==null) {
			log.warn("createTreeBuilder returned null");
			return;
		}

		final TreeState treeState = factory.getTreeState(request);

		String selectedNodeId = getParameter(request, PARAM_SELECTED_NODE_ID, false);
		List<String> pathToSelected = null;
		if (selectedNodeId!= null) {
			// The returned list is appended to, so revealParentNodesOfSelected must return a
			// modifiable list; its entries run from the top ancestor down, and the selected id is
			// added last.
			pathToSelected = AbstractTreeBuilder.revealParentNodesOfSelected(builder, treeState, selectedNodeId);
			pathToSelected.add(selectedNodeId);			
		}

		//collecting the top NodeIds
		String[] topNodeIds = request.getParameterValues(PARAM_TOP_NODE_ID);
		//building the nodes in Jackson appropriate structure
		List<TreeNode> nodes = buildTreeStructureForMultiTopNodes(topNodeIds, builder, treeState);

		//building a JSON string by Jackson
		ObjectMapper jsonMapper = new ObjectMapper();

		String jsonNodes = jsonMapper.writeValueAsString(nodes);
		// The envelope is assembled by hand, e.g. { "nodes" : [...] , "pathToSelected" :
		// ["a","b"]}; pathToSelected appears only when a selected node was requested.
		String json = "{ "+JSON_NODES_ATTRIBUTE + " : " + jsonNodes;
		if (pathToSelected!= null) {
			json += " , \"pathToSelected\" : " + jsonMapper.writeValueAsString(pathToSelected);
		}
		json += "}";

		if (log.isDebugEnabled()) {
			log.debug("Json for tree structure of tree <"+factory.getType()+
					"> json <"+json+">");
		}
		printJson(response, json);
	}

	/**
	 * Builds the tree structure below each of the given top nodes, or the whole tree if no top nodes are given.
	 *
	 * @param topNodeIds IDs of the top nodes when build the tree
	 * @param builder the tree builder
	 * @param treeState of the tree
	 * @return list of top nodes of the tree
	 */
	public static List<TreeNode> buildTreeStructureForMultiTopNodes(String[] topNodeIds, ITreeBuilder builder, TreeState treeState) {
		// No top node ids means one build from the root (null id); null entries inside the array
		// are skipped, so an array of only nulls yields an empty list rather than the whole tree.
		if (topNodeIds==null || topNodeIds.length==0) {
			return builder.buildTreeStructure(null, treeState);
		} else {
			List<TreeNode> nodes = new ArrayList<TreeNode>();
			for (String topNodeId: topNodeIds) {
				if (topNodeId!=null) {
					List<TreeNode> part = builder.buildTreeStructure(topNodeId, treeState);
					nodes.addAll(part);
				}
			}
			return nodes;
		}
	}

	/** Returns the currently selected nodeId. */
	private String getNodeId(HttpServletRequest request) {
		String nodeId = getParameter(request, PARAM_NODE_ID, true);
		return nodeId;
	}

	/** JSON attribute for holding children nodes, could be open or close node. */
	private static final String JSON_NODES_ATTRIBUTE = "\"nodes\"";

	/**
	 * Returns the sub-nodes of the given node, which is open, because the user
	 * only opens a node, which contains further nodes.
	 */
	public void openNode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String nodeId = getNodeId(request);
		ITreeBuilderFactory factory = getTreeBuilderFactory(request);
		ITreeBuilder builder = factory.createTreeBuilder(request);

		final TreeState treeState = factory.getTreeState(request);
		// The node is recorded as open before its children are fetched, so the tree state already
		// reflects it when the sub-nodes are built.
		treeState.addOpenNode(nodeId);

		List nodes = builder.getSubNodes(nodeId);

		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);

		json = "{ "+JSON_NODES_ATTRIBUTE + " : " + json + "}";

		if (log.isDebugEnabled()) {
			log.debug("Json subnodes of node with id <"+nodeId+
					"> json <"+json+">");
		}
		printJson(response, json);
	}

	/** Separator used for passing array of elements in one string. */
	public static final String CLOSE_NODES_SEPARATOR = "\001";

	/**
	 * Will close the nodes and it will never return the sub-nodes.
	 * Multiple nodes can be closed at once, by giving the list of separated nodes.
	 */
	public void closeNodes(HttpServletRequest request, HttpServletResponse response) {
		final String nodeId = getNodeId(request);

		// One nodeId parameter can hold several ids joined by CLOSE_NODES_SEPARATOR, e.g. "a\001b"
		// closes a and b; an id without the separator closes just that node.
		final String[] nodeIds = nodeId.split(CLOSE_NODES_SEPARATOR);
		if (log.isDebugEnabled()) {
			log.debug("Closing node(s), ids="+Arrays.asList(nodeIds));
		}

		ITreeBuilderFactory factory = getTreeBuilderFactory(request);
		final TreeState treeState = factory.getTreeState(request);
		for (int i=0; i< nodeIds.length; i++) {
			treeState.removeOpenNode(nodeIds[i]);
		}
	}

	/**
	 * Lock related requests.
	 */
	public static final String PARAM_LOCK_DOC_ID = "doc_id";
	public static final String PARAM_LOCK = "lock";

	/**
	 * Lock or un-lock a document.
	 */
	public void artifactLock(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String doc_idStr = getParameter(request, PARAM_LOCK_DOC_ID, true);
		String lockStr = getParameter(request, PARAM_LOCK, true);
		Integer doc_id = null;
		try {
			// A non-numeric doc_id becomes a RuntimeException that carries the offending value.
			doc_id = Integer.parseInt(doc_idStr);
		} catch (NumberFormatException ex) {
			throw new RuntimeException("Invalid parameter data expected integer:"+PARAM_LOCK_DOC_ID+"="+doc_idStr, ex);
		}

		boolean lock = false;
		try {
			// Boolean.valueOf never throws NumberFormatException; any value other than "true"
			// means unlock.
			lock = Boolean.valueOf(lockStr);
		} catch (NumberFormatException ex) {
			throw new RuntimeException("Invalid parameter data expected boolean:"+PARAM_LOCK+"="+lockStr, ex);
		}

		boolean result = false;
		if (lock) {
			result = artifactManager.lock(user, doc_id, true);
		} else {
			result = artifactManager.unlock(user, doc_id, true);
		}
		log.info("Ajax call on artifactLock() with params: doc_id="+doc_id+", lock="+lock+", result:"+result);

		// The body is the bare JSON literal true or false.
		printJson(response, Boolean.valueOf(result).toString());
	}

	/**
	 * Set rating and recalculates the rating of an object.
	 */
	public void setObjectRating(HttpServletRequest request,	HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Parse request parameters
		ReferenceDto entityRef = parseEntityReferenceParams(request);
		Integer entityTypeId = entityRef.getTypeId();
		Integer entityId = entityRef.getId();
		// A non-numeric rating throws NumberFormatException out of this method.
		Integer rating = Integer.valueOf(getParameter(request, "rating", true));

		// Call the manager to issue the change
		ObjectRatingStatsDto newRatingStats = ajaxService.setObjectRating(user, entityTypeId, entityId, rating);

		// build a json string of the ratingdto and send back to the client
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(newRatingStats);

		log.info("Rating of entityTypeId: "+entityTypeId+" entityId: "+entityId+" rating: "+rating+" json <"+json+">");

		printJson(response, json);
	}


	/**
	 * Fetches the possible values for a dynamic tracker field that is taken from a reference field within the same tracker.
	 */
	public void getReferenceFieldSuggestions(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final String autoCompleteFilter = getParameter(request, "autoCompleteFilter", true);

		SelectReferenceCommand command = new SelectReferenceCommand();
		ServletRequestDataBinder binder = new ServletRequestDataBinder(command);
		// Binds every request parameter onto the command; any binding error aborts the call with a
		// wrapped BindException.
		binder.bind(request);
		if (binder.getBindingResult().hasErrors()) {
			log.warn("Binding error in ajax request:"+binder.getBindingResult());
			throw new CodebeamerRuntimeException(new BindException(binder.getBindingResult()));
		}
		String json = ajaxService.getReferenceFieldSuggestions(user, autoCompleteFilter, command, request.getContextPath(), request.getLocale());
		printJson(response, json);
	}
	
	/**
	 * Fetches the possible values for a dynamic tracker field that is taken from a user field within the same tracker.
	 */
	public void getUserFieldSuggestions(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		final String autoCompleteFilter = getParameter(request, "autoCompleteFilter", true);
		final String selectedItems = getParameter(request, "selectedItems", false);

		//we invoke the serverside controller of UserSelectorController in order to gather
		//the users within a flat list (as json)
		try {
			// The user selector does the search; its model supplies the command, results and field
			// options read below.
			final ModelAndView mav = userSelectorController.handleAjaxRequest(request, response);
			final BindingResult bindingResult = BindingResultUtils.getBindingResult(mav.getModel(), userSelectorController.getCommandName());
			if (bindingResult!= null && bindingResult.hasErrors()) {
				log.warn("Binding error in ajax request:"+bindingResult);
				throw new CodebeamerRuntimeException(new BindException(bindingResult));
			}

			final UserSelectorCommand command = (UserSelectorCommand)mav.getModel().get(userSelectorController.getCommandName());
			final UserSelectorResults result = (UserSelectorResults)mav.getModel().get("results");

			// Stays empty unless role selection is allowed and some project has roles; only role
			// keys are kept, localized and sorted by the TreeSet.
			Map<ProjectDto, Set<RoleDto>> projectRoles = Collections.<ProjectDto, Set<RoleDto>> emptyMap();
			if (command.isAllowRoleSelection()) {
				final Map<ProjectDto, Map<RoleDto, Set<UserDto>>> projectRoleMembers = result.getProjectRoles();
				
				if (projectRoleMembers != null && projectRoleMembers.size() > 0) {
					// just need the project/roles pair but not their members
					final RoleDecorator decorator = new RoleDecorator(request);
					projectRoles = new HashMap<ProjectDto, Set<RoleDto>>(projectRoleMembers.size());
					
					for (Map.Entry<ProjectDto, Map<RoleDto, Set<UserDto>>> project: projectRoleMembers.entrySet()) {
						projectRoles.put(project.getKey(), new TreeSet<RoleDto>(decorator.localize(project.getValue().keySet(), false)));
					}
				}
			}

			List<TrackerLayoutLabelDto> memberFields = Collections.emptyList();
			// The assignment inside the condition loads memberFields from the model; if it is null
			// the empty list is replaced by null and passed on as such.
			if (Boolean.TRUE.equals(mav.getModel().get("canSelectFields"))
					&& (memberFields = (List<TrackerLayoutLabelDto>)mav.getModel().get("memberFields")) != null
					&& memberFields.size() > 0) {
				// One capacity slot more than the fields, for the combined "all" entry appended
				// after the loop.
				List<TrackerLayoutLabelDto> selectors = new ArrayList<TrackerLayoutLabelDto>(memberFields.size() + 1);
				List<String> allFieldRefs = new ArrayList<String>(memberFields.size());

				for (TrackerLayoutLabelDto memberField: memberFields) {
					TrackerLayoutLabelDto selector = new TrackerLayoutLabelDto();

					selector.setId(memberField.getId());
					// Falls back to the raw field label when no message exists for the key.
					selector.setLabel(messageSource.getMessage("tracker.field."+memberField.getLabel()+".label", null, memberField.getLabel(), request.getLocale()));
					// Each filter is a version reference string of tracker id and field id; the
					// combined entry joins them all with commas.
					selector.setFilter(new VersionReferenceDto<>(EntityCache.TRACKER_TYPE, command.getTracker_id(), memberField.getId()).toString());

					selectors.add(selector);
					allFieldRefs.add(selector.getFilter());
				}
				
				TrackerLayoutLabelDto all = new TrackerLayoutLabelDto();
				
				all.setLabel(messageSource.getMessage("tracker.fieldAccess.memberFields.label", null, "Staff", request.getLocale()));
				all.setFilter(StringUtils.join(allFieldRefs, ','));
				selectors.add(all);
				
				memberFields = selectors;
			}
			
			command.setShowUnset(command.isShow_unset());
			// A missing unset value defaults to "NULL".
			command.setUnsetValue(StringUtils.defaultString(command.getUnsetValue(), "NULL"));

			String json = ajaxService.getUserFieldSuggestions(user, command, autoCompleteFilter, selectedItems, result.getUsers(), projectRoles, memberFields, request.getContextPath(), request.getLocale());

			printJson(response, json);
			
		} catch(Exception e) {
			// Every failure, binding errors included, leaves as a CodebeamerRuntimeException with
			// this message.
			throw new CodebeamerRuntimeException("UserSelectorController throws exception",e);
		}
	}

	/**
	 * Renders the content for a request into HTML. The content could be either Wiki document, but it
	 * could be a Multi-line edit box also. In any case, it renders the content into HTML and returns 
	 * it in a form response.
	 */
	public void renderWiki(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final String doc_id = getParameter(request, "doc_id", false);
		final String rendered;
		if (doc_id!=null) {
			rendered = renderWikiPageToHTML(doc_id, request, user);
		} else {
			// The raw parameter is used; blank text renders to an empty string further on.
			String wikiText = request.getParameter("wikiText");
			rendered = renderWikiTextToHTML(request, user, wikiText);
		}
		printJson(response, rendered);
	}

	/**
	 * Render WikiPage from AjaxPageRequest.
	 *
	 * @return Errors are formatted also in HTML
	 */
	private String renderWikiPageToHTML(String doc_id, HttpServletRequest request, final UserDto user) {
		if (logger.isDebugEnabled()) {
			log.debug("Rendering WikiPage with id:'"+doc_id+"'");
		}
		WikiPageDto item = null;
		String html = null;
		try {
			final String revision = getParameter(request, "revision", false);
			// Absent revision or the text "null" (any case) both give a null version; a
			// non-numeric one throws and is caught below.
			final Integer version = StringUtils.equalsIgnoreCase(revision, "null") ? null : NumberUtils.createInteger(revision);
			final ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, Integer.valueOf(doc_id), version);
			if (pageRevision != null) {
				final ActionData action = new ActionData(request);
				action.setData(WikiPageManager.SILENT_DOWNLOAD);
				item = pageRevision.getDto();
				String content = wikiPageManager.download(user, pageRevision, action);

				try {
					// The page context is cleared in finally so a failed transform leaves no
					// baseline behind for later work on the same thread.
					ProviderUtils.setPageContext(pageRevision.getBaseline());
					html = wikiMarkupProcessor.transformToHtml(request, content, "W", false, item, user);
				} finally {
					ProviderUtils.setPageContext(null);
				}
			}

			// Null when no revision is found, so the response body is empty.
			return html;
		} catch(Exception ex) {
			logger.info("Can not render wiki page content for "+doc_id, ex);
			// Name and message are HTML-escaped because both go into the error markup sent to the
			// client.
			return "<div class='error'>Can not render Wiki page content for <b>"+
				(item==null ? "unknown" : StringEscapeUtils.escapeHtml(item.getName()))+"</b>, because "+StringEscapeUtils.escapeHtml(ex.getMessage())+"</div>";
		}
	}

	/**
	 * Render wikiText found in the request.
	 */
	private String renderWikiTextToHTML(HttpServletRequest request, final UserDto user, String content) {
		if (logger.isDebugEnabled()) {
			log.debug("Rendering wiki text <'"+content+"'>");
		}

		if (StringUtils.trimToNull(content)==null) {
			return "";
		}

		String html = wikiMarkupProcessor.transformToHtml(request, content, "W");

		return html;
	}

	public void queryEvents(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Without a current user the request ends with an empty body.
		if (user == null) {
			return;
		}
		try {
			// Integer.valueOf never returns null; a missing parameter throws
			// NumberFormatException, which the catch below only logs, leaving the response empty.
			final Integer groupType = Integer.valueOf(request.getParameter("groupType"));
			final Integer id = Integer.valueOf(request.getParameter("id"));
			final Long since = Long.valueOf(request.getParameter("since"));
			if (groupType == null || id == null) {
				logger.debug("Skipping request, because no groupType and id is found!");
				return;
			}

			String resp = ajaxService.queryEvents(user, groupType, id, since);
			printJson(response, resp);
		} catch (Exception ex) {
			logger.warn(ex.toString(), ex);
		}
	}

	/**
	 * Parses entity reference parameters: {@code entityTypeId} and {@code entityId}.
	 */
	private ReferenceDto parseEntityReferenceParams(HttpServletRequest request) {
		final Integer entityTypeId = Integer.valueOf(getParameter(request, "entityTypeId", true));
		final Integer entityId = Integer.valueOf(getParameter(request, "entityId", true));
		return new ReferenceDto<>(entityTypeId, entityId);
	}

	public void setTagApplied(HttpServletRequest request, HttpServletResponse response) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		// Parse request parameters
		ReferenceDto entityRef = parseEntityReferenceParams(request);
		boolean apply = Boolean.valueOf(getParameter(request, "apply", true));
		String tagName = request.getParameter("tagName");
		// tagName is passed on as sent, neither trimmed nor checked for presence.
		LabelDto label = LabelDto.parseLabelDisplayName(tagName);
		
		entityLabelManager.setTagApplied(user, label, entityRef, apply);
	}
	
	/** Show trackeritems for a version (release). */
	public void getTrackerItemsByVersion(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		try {
			// Any failure, including a missing or non-numeric task_id, is only logged, leaving the
			// response body empty.
			Integer versionId = Integer.valueOf(request.getParameter("task_id"));
			
			String json = ajaxService.getTrackerItemsByVersion(request, user, versionId);
			printJson(response, json);
			
		} catch(Exception ex) {
			logger.warn(ex.toString(), ex);
		}
	}

	/** Returns all message-codes as JSON data format. */
	public void getMessageCodes(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String language = getParameter(request, "language", false);
		final String country = StringUtils.trimToEmpty(getParameter(request, "country", false));
		// A blank country becomes "", so language "de" alone gives the locale de.
		Locale locale = language == null ? request.getLocale() : new Locale(language, country);
		if (log.isDebugEnabled()) {
			log.debug("Fetching message-codes for locale:" + locale+" language: <"+language+">, country:<"+country+">");
		}

		String json = ajaxService.getMessageCodes(locale);
		printJson(response, json);
	}

	public void parseDateString(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		final String dateString = request.getParameter("dateString");
		String json = null;
		if (!StringUtils.isEmpty(dateString)) {
			final Locale locale = request.getLocale();
			final UserDto user = ControllerUtils.getCurrentUser(request);
			if (log.isDebugEnabled()) {
				log.debug("Parsing date-string '" + dateString + "' for user:" + user + ", locale:" + locale);
			}
			Date date = FancyDate.getInstance(dateString, user, locale);
			if (date != null) {
				final Calendar cal = FancyDate.getCalendar(user);
				cal.setTime(date);
				json =
					new StringBuilder().append("{")
										.append("\"year\":").append(cal.get(Calendar.YEAR)).append(",")
										.append("\"month\":").append(cal.get(Calendar.MONTH)).append(",")
										.append("\"day\":").append(cal.get(Calendar.DAY_OF_MONTH)).append(",")
										.append("\"hour\":").append(cal.get(Calendar.HOUR_OF_DAY)).append(",")
										.append("\"minute\":").append(cal.get(Calendar.MINUTE)).append(",")
										.append("\"sec\":").append(cal.get(Calendar.SECOND)).append(",")
										.append("\"timestamp\":").append(cal.getTimeInMillis()).append("}").toString();
				log.warn("json:"+json);
			}
		}

		// When the date string is empty or cannot be parsed, json is null; what the writer prints
		// for null is up to PrintWriter.
		printJson(response, json);
	}
}
