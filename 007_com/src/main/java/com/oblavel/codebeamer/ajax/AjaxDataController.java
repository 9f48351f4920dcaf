package com.oblavel.codebeamer.ajax;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.exception.GlobalExceptionHandler;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerInputValidationException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorResults;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.BindingResultUtils;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class AjaxDataController extends MultiActionController {

	private static Logger log = Logger.getLogger(AjaxDataController.class);

	@Autowired
	private AjaxService ajaxService = null;

	@Autowired
	private UserSelectorController userSelectorController;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private EntityLabelManager entityLabelManager;

	@Autowired
	private MessageSource messageSource;

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("application/json");

		String methodName = getMethodNameResolver().getHandlerMethodName(request);

		int cacheSeconds = ("getMessageCodes".equals(methodName)) ? -1 : 0;
		checkAndPrepare(request, response, cacheSeconds, true);
		ModelAndView result;
		try {
			result = super.handleRequestInternal(request, response);
		} catch (CodebeamerInputValidationException ex) {
			log.log(Level.WARN, ex);
			response.setContentType("text/html");
			result = GlobalExceptionHandler.buildErrorView(request);
		}

		return result;
	}

	public void getLabelSuggestions(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		String labelPrefix = getParameter(request, "labelPrefix", false);
		if (Boolean.valueOf(request.getParameter("ignorePrivateLabels")) && StringUtils.isNotBlank(labelPrefix)
				&& labelPrefix.startsWith("#")) {
			labelPrefix = labelPrefix.substring(1);
		}

		String json = ajaxService.getLabelSuggestions(user, labelPrefix);
		log.info("Labels suggested: " + json);
		printJson(response, json);
	}

	private void printJson(HttpServletResponse response, String json) throws IOException {
		PrintWriter writer = response.getWriter();
		writer.print(json);
		writer.flush();
	}

	public void setNotification(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ReferenceDto entityRef = parseEntityReferenceParams(request);
		boolean subscribed = Boolean.valueOf(getParameter(request, "subscribed", true));

		ajaxService.setNotification(user, entityRef.getTypeId(), entityRef.getId(), subscribed);
	}

	private String getParameter(HttpServletRequest request, String paramName, boolean required) {
		String parameter = StringUtils.trimToNull(request.getParameter(paramName));
		if (required && parameter == null) {
			throw new CodebeamerRuntimeException("Missing required <" + paramName + "> parameter!").setLogLevel(Level.WARN);
		}

		return parameter;
	}

	// /////////////////////////////////// start tree methods
	// treeType to TreeBuilderFactory map { treeBuilderFactory.getType() :
	// TreeBuilderFactory }
	private Map<String, ITreeBuilderFactory> treeTypeRegistry = new HashMap<String, ITreeBuilderFactory>();

	/** add json nodes attribute name */
	private static final String JSON_NODES_ATTRIBUTE = "\"nodes\"";

	/** the delimiter of multiple node's ids in CloseNode call */
	public static final String CLOSE_NODES_SEPARATOR = "\u0001";

	public static final String PARAM_LOCK_DOC_ID = "doc_id";
	public static final String PARAM_LOCK = "lock";

	public void registerTreeType(ITreeBuilderFactory treeBuilderFactory) {

		log.info("Registered Ajax tree type:" + treeBuilderFactory.getType() + ", instance:" + treeBuilderFactory);

		treeTypeRegistry.put(treeBuilderFactory.getType(), treeBuilderFactory);
	}

	public void setTreeBuilders(Collection<ITreeBuilderFactory> treeBuilderFactories) {
		for (ITreeBuilderFactory treeBuilder : treeBuilderFactories) {
			registerTreeType(treeBuilder);
		}
	}

	private ITreeBuilderFactory getTreeType(String treeType) {
		ITreeBuilderFactory factory = treeTypeRegistry.get(treeType);
		if (factory == null) {
			throw new CodebeamerRuntimeException("Unknown tree type: " + treeType);
		}
		return factory;
	}

	private ITreeBuilderFactory getTreeBuilderFactory(HttpServletRequest request) {
		String treeType = getParameter(request, PARAM_TREE_TYPE, true);
		ITreeBuilderFactory factory = getTreeType(treeType);
		if (log.isDebugEnabled()) {
			log.debug("Tree-type found:" + treeType);
		}
		return factory;
	}

	/**
	 * parameters:
	 * <ul>
	 * <li><code>{@value #PARAM_TREE_TYPE}</code></li>
	 * <li><code>{@value #PARAM_TOP_NODE_ID}</code></li>
	 * </ul>
	 */
	public static final String PARAM_TREE_TYPE = "treeType";
	public static final String PARAM_TOP_NODE_ID = "topNodeId";
	public static final String PARAM_NODE_ID = "nodeId";
	public static final String PARAM_PROJ_ID = "proj_id";
	public static final String PARAM_REPO_ID = "repositoryId";
	public static final String PARAM_SELECTED_NODE_ID = "selectedNodeId"; // optional parameter

	public void getTreeStructure(HttpServletRequest request, HttpServletResponse response) throws IOException {

		ITreeBuilderFactory factory = null;
		try {
			factory = getTreeBuilderFactory(request);
		} catch (Exception e) {
			log.warn("Exception during get tree factory builder", e);
		}
		if (factory == null) {
			log.warn("getTreeBuilderFactory returned null");
			return;
		}

		ITreeBuilder builder = factory.createTreeBuilder(request);
		if (builder == null) {
			log.warn("createTreeBuilder returned null");
			return;
		}

		TreeState treeState = factory.getTreeState(request);

		// reveal the parent path of the selected node, if one was given
		List<String> pathToSelected = null;
		String selectedNodeId = getParameter(request, PARAM_SELECTED_NODE_ID, false);
		if (selectedNodeId != null) {
			pathToSelected = AbstractTreeBuilder.revealParentNodesOfSelected(builder, treeState, selectedNodeId);

			pathToSelected.add(selectedNodeId);
		}

		String[] topNodeIds = request.getParameterValues(PARAM_TOP_NODE_ID);
		List<TreeNode> nodes = buildTreeStructureForMultiTopNodes(topNodeIds, builder, treeState);

		ObjectMapper jsonMapper = new ObjectMapper();
		String jsonNodes = jsonMapper.writeValueAsString(nodes);

		String json = "{ " + JSON_NODES_ATTRIBUTE + " : " + jsonNodes;
		if (pathToSelected != null) {
			json += " , \"pathToSelected\" : " + jsonMapper.writeValueAsString(pathToSelected);
		}
		json += "}";

		if (log.isDebugEnabled()) {
			log.debug("Json for tree structure of tree <" + factory.getType() + "> json <" + json + ">");
		}

		printJson(response, json);
	}

	/**
	 * Builds the tree structure when we have one or optionally MULTIPLE top parent nodes.
	 * 
	 * @param topNodeIds
	 *            the parent nodes id list
	 * @param builder
	 *            the builder
	 * @param treeState
	 *            the tree state
	 * @return the nodes of all given top nodes, or of the whole tree if no top node was given
	 */
	public static List<TreeNode> buildTreeStructureForMultiTopNodes(String[] topNodeIds, ITreeBuilder builder,
			TreeState treeState) {
		List<TreeNode> nodes;
		if (topNodeIds == null || topNodeIds.length == 0) {
			nodes = builder.buildTreeStructure(null, treeState);
		} else {
			nodes = new ArrayList<TreeNode>();
			for (String topNodeId : topNodeIds) {
				if (topNodeId == null) {
					continue;
				}
				List<TreeNode> part = builder.buildTreeStructure(topNodeId, treeState);
				nodes.addAll(part);
			}
		}
		return nodes;
	}

	private String getNodeId(HttpServletRequest request) {
		return getParameter(request, PARAM_NODE_ID, true);
	}

	/**
	 * parameters:
	 * <ul>
	 * <li><code>{@link AjaxDataController#PARAM_NODE_ID}</code></li>
	 * <li><code>{@value #PARAM_TREE_TYPE}</code></li>
	 * <li><code>{@value #PARAM_TOP_NODE_ID}</code></li>
	 * </ul>
	 */
	public void openNode(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String nodeId = getNodeId(request);
		ITreeBuilderFactory factory = getTreeBuilderFactory(request);

		ITreeBuilder builder = factory.createTreeBuilder(request);
		TreeState treeState = factory.getTreeState(request);

		treeState.addOpenNode(nodeId);

		List nodes = builder.getSubNodes(nodeId);

		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);
		json = "{ " + JSON_NODES_ATTRIBUTE + " : " + json + "}";

		if (log.isDebugEnabled()) {
			log.debug("Json subnodes of node with id <" + nodeId + "> json <" + json + ">");
		}

		printJson(response, json);
	}

	/**
	 * parameters:
	 * <ul>
	 * <li><code>{@link AjaxDataController#PARAM_NODE_ID}</code></li>
	 * <li><code>{@value #PARAM_TREE_TYPE}</code></li>
	 * </ul>
	 */
	public void closeNodes(HttpServletRequest request, HttpServletResponse response) {

		String nodeId = getNodeId(request);
		String[] nodeIds = nodeId.split(AjaxDataController.CLOSE_NODES_SEPARATOR);

		if (log.isDebugEnabled()) {
			log.debug("Closing node(s), ids=" + Arrays.asList(nodeIds));
		}

		ITreeBuilderFactory factory = getTreeBuilderFactory(request);
		TreeState treeState = factory.getTreeState(request);
		for (int i = 0; i < nodeIds.length; i++) {
			treeState.removeOpenNode(nodeIds[i]);
		}
	}

	// /////////////////////////////////// end tree methods

	/**
	 * parameters:
	 * <ul>
	 * <li><code>{@link AjaxDataController#PARAM_LOCK_DOC_ID}</code></li>
	 * <li><code>{@link AjaxDataController#PARAM_LOCK}</code></li>
	 * </ul>
	 */
	public void artifactLock(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String doc_idStr = getParameter(request, PARAM_LOCK_DOC_ID, true);
		String lockStr = getParameter(request, PARAM_LOCK, true);

		Integer doc_id;
		try {
			doc_id = Integer.parseInt(doc_idStr);
		} catch (NumberFormatException ex) {
			throw new RuntimeException("Invalid parameter data expected integer:" + PARAM_LOCK_DOC_ID + "=" + doc_idStr, ex);
		}

		boolean lock;
		try {
			lock = Boolean.valueOf(lockStr);
		} catch (NumberFormatException ex) {
			throw new RuntimeException("Invalid parameter data expected boolean:" + PARAM_LOCK + "=" + lockStr, ex);
		}

		boolean result;
		if (lock) {
			result = artifactManager.lock(user, doc_id, true);
		} else {
			result = artifactManager.unlock(user, doc_id, true);
		}

		log.info("Ajax call on artifactLock() with params: doc_id=" + doc_id + ", lock=" + lock + ", result:" + result);

		printJson(response, Boolean.valueOf(result).toString());
	}

	public void setObjectRating(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ReferenceDto entityRef = parseEntityReferenceParams(request);
		Integer entityTypeId = entityRef.getTypeId();
		Integer entityId = entityRef.getId();
		Integer rating = Common.tryToCreateIntegerOrThrowException(getParameter(request, "rating", true));
		String comment = getParameter(request, "comment", false);

		boolean ratingType = true;
		String ratingTypeParam = getParameter(request, "ratingType", false);
		if (ratingTypeParam != null) {
			ratingType = Boolean.valueOf(ratingTypeParam);
		}

		ObjectRatingStatsDto newRatingStats = ajaxService.setObjectRating(user, entityTypeId, entityId, rating, comment, ratingType);

		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(newRatingStats);

		log.info("Rating of entityTypeId: " + entityTypeId + " entityId: " + entityId + " rating: " + rating + " json <" + json + ">");

		printJson(response, json);
	}

	public void getObjectRatingStats(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ReferenceDto entityRef = parseEntityReferenceParams(request);
		Integer entityTypeId = entityRef.getTypeId();
		Integer entityId = entityRef.getId();

		Map<String, IdentifiableDto> stats = ajaxService.getObjectRatingStats(user, entityTypeId, entityId);
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(stats);

		log.info("Rating of entityTypeId: " + entityTypeId + " entityId: " + entityId + " rating: " + stats + " json <" + json + ">");

		printJson(response, json);
	}

	public void getReferenceFieldSuggestions(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String autoCompleteFilter = getParameter(request, "autoCompleteFilter", true);

		SelectReferenceCommand command = new SelectReferenceCommand();

		ServletRequestDataBinder binder = new ServletRequestDataBinder(command);
		binder.bind(request);

		if (binder.getBindingResult().hasErrors()) {
			log.warn("Binding error in ajax request:" + binder.getBindingResult());
			throw new CodebeamerInputValidationException(new BindException(binder.getBindingResult()));
		}

		String json;
		if (StringUtils.isBlank(autoCompleteFilter) || autoCompleteFilter.trim().length() < 2) {
			json = "{\"resultset\":\"\"}";
		} else {
			json = ajaxService.getReferenceFieldSuggestions(user, autoCompleteFilter, command, request.getContextPath(), request.getLocale());
		}

		printJson(response, json);
	}

	public void getUserFieldSuggestions(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		String autoCompleteFilter = getParameter(request, "autoCompleteFilter", true);
		String selectedItems = getParameter(request, "selectedItems", false);

		try {
			ModelAndView mav = userSelectorController.handleAjaxRequest(request, response);

			BindingResult bindingResult = BindingResultUtils.getBindingResult(mav.getModel(), userSelectorController.getCommandName());
			if (bindingResult != null && bindingResult.hasErrors()) {
				log.warn("Binding error in ajax request:" + bindingResult);
				throw new CodebeamerRuntimeException(new BindException(bindingResult));
			}

			UserSelectorCommand command = (UserSelectorCommand) mav.getModel().get(userSelectorController.getCommandName());
			UserSelectorResults result = (UserSelectorResults) mav.getModel().get("results");

			List<RoleDto> roles = Collections.<RoleDto> emptyList();
			if (command.isAllowRoleSelection() && result != null) {
				roles = new RoleDecorator(request).localize(result.getRoles(), false);
			}

			List<ArtifactDto> groups = Collections.<ArtifactDto> emptyList();
			Set<UserGroup> groupSet = (result != null) ? result.getGroups() : null;
			if (groupSet != null && groupSet.size() > 0) {
				groups = new ArrayList<ArtifactDto>(groupSet.size());
				for (UserGroup group : groupSet) {
					ArtifactDto attributes = group.getAttributes().clone();
					attributes.setName(messageSource.getMessage("group." + group.getName() + ".label", null, group.getName(), request.getLocale()));
					attributes.setDescription(messageSource.getMessage("group." + group.getName() + ".tooltip", null,
							StringUtils.defaultString(group.getShortDescription(), attributes.getName()), request.getLocale()));

					groups.add(attributes);
				}
			}

			/*
			 * The client-side needs to know the standard fields of the changed tracker (the fields available at the time of client-side data model creation),
			 * also the "pseudo" fields, e.g. all member fields as a group, together with their references somehow
			 */
			List<TrackerLayoutLabelDto> memberFields = Collections.<TrackerLayoutLabelDto> emptyList();
			if (Boolean.TRUE.equals(mav.getModel().get("canSelectFields"))
					&& (memberFields = (List<TrackerLayoutLabelDto>) mav.getModel().get("memberFields")) != null && memberFields.size() > 0) {
				List<TrackerLayoutLabelDto> selectors = new ArrayList<TrackerLayoutLabelDto>(memberFields.size() + 1);

				List<String> allFieldRefs = new ArrayList<String>(memberFields.size());
				for (TrackerLayoutLabelDto memberField : memberFields) {
					TrackerLayoutLabelDto selector = new TrackerLayoutLabelDto();
					selector.setId(memberField.getId());
					selector.setLabel(messageSource.getMessage("tracker.field." + memberField.getLabel() + ".label", null, memberField.getLabel(),
							request.getLocale()));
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

			/* Normalize the request to use page defaults and actual values */
			command.setShowUnset(command.isShow_unset());
			command.setUnsetValue(StringUtils.defaultString(command.getUnsetValue(), "NULL"));

			String json = ajaxService.getUserFieldSuggestions(user, command, autoCompleteFilter, selectedItems, (result != null ? result.getUsers() : null), groups,
					roles, memberFields, request.getContextPath(), request.getLocale());

			printJson(response, json);
		} catch (Exception e) {
			throw new CodebeamerRuntimeException("UserSelectorController throws exception", e);
		}
	}

	public void renderWiki(HttpServletRequest request, HttpServletResponse response) throws IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		String doc_id = getParameter(request, "doc_id", false);

		String rendered = null;
		if (doc_id != null) {
			rendered = renderWikiPageToHTML(doc_id, request, user);
		} else {
			String wikiText = request.getParameter("wikiText");
			rendered = renderWikiTextToHTML(request, user, wikiText);
		}

		printJson(response, rendered);
	}

	private String renderWikiPageToHTML(String doc_id, final HttpServletRequest request, final UserDto user) {
		if (logger.isDebugEnabled()) {
			log.debug("Rendering WikiPage with id:'" + doc_id + "'");
		}

		WikiPageDto item = null;
		String html = null;
		try {
			final String revision = getParameter(request, "revision", false);
			final Integer version = StringUtils.equalsIgnoreCase(revision, "null") ? null : NumberUtils.createInteger(revision);
			ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(user, Integer.valueOf(doc_id), version);
			if (pageRevision != null) {
				ActionData action = new ActionData<>(request);
				action.setData(WikiPageManager.SILENT_DOWNLOAD);
				item = pageRevision.getDto();
				final String content = wikiPageManager.download(user, pageRevision, action);

				final WikiPageDto pageItem = item;
				html = ProviderUtils.withPageContext(pageRevision.getBaseline(), new Function<Void, String>() {

					@Override
					public String apply(Void input) {
						return wikiMarkupProcessor.transformToHtml(request, content, "W", false, pageItem, user);
					}
				});
			}
			return html;
		} catch (Exception ex) {
			logger.info("Can not render wiki page content for " + doc_id, ex);
			return "<div class='error'>Can not render Wiki page content for <b>" + (item == null ? "unknown" : StringEscapeUtils.escapeHtml(item.getName())) + "</b>, because "
					+ StringEscapeUtils.escapeHtml(ex.getMessage()) + "</div>";
		}
	}

	private String renderWikiTextToHTML(HttpServletRequest request, UserDto user, String content) {
		if (logger.isDebugEnabled()) {
			log.debug("Rendering wiki text <'" + content + "'>");
		}

		if (StringUtils.trimToNull(content) == null) {
			return "";
		}

		return wikiMarkupProcessor.transformToHtml(request, content, "W");
	}

	private ReferenceDto parseEntityReferenceParams(HttpServletRequest request) {
		Integer entityTypeId = Integer.valueOf(getParameter(request, "entityTypeId", true));
		Integer entityId = Integer.valueOf(getParameter(request, "entityId", true));
		return new ReferenceDto<>(entityTypeId, entityId);
	}

	public void setTagApplied(HttpServletRequest request, HttpServletResponse response) throws AccessRightsException, UnsupportedEncodingException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ReferenceDto entityRef = parseEntityReferenceParams(request);
		boolean apply = Boolean.valueOf(getParameter(request, "apply", true));

		String tagName = request.getParameter("tagName");
		tagName = URLDecoder.decode(tagName, "UTF-8");

		LabelDto label = LabelDto.parseLabelDisplayName(tagName);

		entityLabelManager.setTagApplied(user, label, entityRef, apply);
	}

	public void getTrackerItemsByVersion(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		try {
			// parameter versionId
			Integer versionId = Integer.valueOf(request.getParameter("task_id"));
			String json = ajaxService.getTrackerItemsByVersion(request, user, versionId);
			printJson(response, json);
		} catch (Exception ex) {
			logger.warn(ex.toString(), ex);
		}
	}

	public void getMessageCodes(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String language = getParameter(request, "language", false);
		String country = StringUtils.trimToEmpty(getParameter(request, "country", false));
		Locale locale = (language == null) ? request.getLocale() : new Locale(language, country);

		if (log.isDebugEnabled()) {
			log.debug("Fetching message-codes for locale:" + locale + " language: <" + language + ">, country:<" + country + ">");
		}
		String json = ajaxService.getMessageCodes(locale);
		printJson(response, json);
	}

	public void parseDateString(HttpServletRequest request, HttpServletResponse response)
		throws IOException
	{
		String dateString = request.getParameter("dateString");
		String json = null;
		if (!StringUtils.isEmpty(dateString)) {
			Locale locale = request.getLocale();
			UserDto user = ControllerUtils.getCurrentUser(request);

			if (log.isDebugEnabled()) {
				log.debug("Parsing date-string '" + dateString + "' for user:" + user + ", locale:" + locale);
			}
			Date date = FancyDate.getInstance(dateString, user, locale);

			if (date != null) {
				Calendar cal = FancyDate.getCalendar(user);
				cal.setTime(date);
				json = "{"
						+ "\"year\":" + cal.get(Calendar.YEAR)
						+ ",\"month\":" + (cal.get(Calendar.MONTH))
						+ ",\"day\":" + cal.get(Calendar.DAY_OF_MONTH)
						+ ",\"hour\":" + cal.get(Calendar.HOUR_OF_DAY)
						+ ",\"minute\":" + cal.get(Calendar.MINUTE)
						+ ",\"sec\":" + cal.get(Calendar.SECOND)
						+ ",\"timestamp\":" + cal.getTimeInMillis()
						+ "}";
				log.warn("json:" + json);
			}
		}
		printJson(response, json);
	}
}
