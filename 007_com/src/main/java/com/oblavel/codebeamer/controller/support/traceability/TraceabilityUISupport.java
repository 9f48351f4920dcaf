/*
 * Builds the traceability browser's tree of tracker items and turns it into a table of rows and
 * cells for display. getTree takes a first level of items from a CbQL query or from initial
 * tracker filters. It then walks one LevelFilter for each comma-separated level of the tracker
 * list, asks TraceabilitySupport for the items related to the previous level, and hangs them as
 * child nodes under every matching node of the previous depth. convertTreeToHtmlTable flattens
 * that tree depth-first into cells with row spans and cuts them into rows. The parameter strings
 * are parsed here into filters, per-level relation flags, permanent links and header descriptions,
 * with limits and defaults taken from static fields that are capped against the configuration.
 */
package com.oblavel.codebeamer.controller.support.traceability;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.support.TraceabilityBrowserSupport;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.InitialLevelFilter;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.LevelFilter;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.TraceabilityLevelResultDto;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton that holds no per-request state. Every tree, filter and table is built fresh on
 * each call, so concurrent requests share only the static settings below.
 */
@Component
public class TraceabilityUISupport {

	public static final Logger logger = Logger.getLogger(TraceabilityUISupport.class);
	@Autowired
	TraceabilitySupport support;
	@Autowired
	TrackerManager trackerManager;
	@Autowired
	TrackerItemManager trackerItemManager;
	@Autowired
	CbQLManager cbQLManager;

	/**
	 * Kind of link through which a node was reached from its parent. The enum order matches the
	 * order in which convertLevelResultToNode adds the groups of related items.
	 */
	public enum RelationType {
		INCOMING_ASSOCIATION("❮A"),
		OUTGOING_ASSOCIATION("A❯"),
		INCOMING_REFERENCE("❮R"),
		OUTGOING_REFERENCE("R❯"),
		CHILD("C❯");

		private final String label;

		RelationType(String label) {
			this.label = label;
		}

		/** @return the short name of the relation, as the browser's table and its Excel export show it */
		public String getLabel() {
			return label;
		}
	}

	//=== Top limits for fail-safety ===
	public static int TOP_MAX_FIRST_LEVEL_ELEMENTS = 100000;
	public static int TOP_MAX_ADDITIONAL_LEVEL_ELEMENTS = 100000;
	/**
	 * Per-source-item cap for the first level after the initial one. For example, a configured
	 * value of 300 gives min(300, 500) = 300, while 1000 gives 500. convertLevelResultToNode
	 * compares a node's child count against the capped value to decide whether to add a
	 * limit-warning node.
	 */
	public static int TOP_MAX_FIRST_LEVEL_ELEMENTS_PER_ITEM = 500;
	public static int TOP_MAX_ADDITIONAL_LEVEL_ELEMENTS_PER_ITEM = 200;
	public static int TOP_PAGE_SIZE = 250;

	//=== Default settings ===
	public static boolean DEFAULT_SHOW_INCOMING_ASSOCIATIONS = true;
	public static boolean DEFAULT_SHOW_OUTGOING_ASSOCIATIONS = true;
	public static boolean DEFAULT_SHOW_INCOMING_REFERENCES = true;
	public static boolean DEFAULT_SHOW_OUTGOING_REFERENCES = true;

	// show TrackerTypeDto.FOLDER and TrackerTypeDto.INFORMATION
	public static boolean DEFAULT_SHOW_FOLDERS_AND_INFORMATION = true;

	// show parent-child relation
	public static boolean DEFAULT_SHOW_CHILDREN = true;

	/**
	 * Kept as a setting, but nothing in this class reads it. createPermanentLink writes "true" for
	 * a null showDescription.
	 */
	public static boolean DEFAULT_SHOW_DESCRIPTION = false;

	/**
	 * Applied as setExcludePreviousLevelTypes on every level filter, but only when the browse
	 * starts from tracker lists or CbQL rather than from a single initial item.
	 */
	public static List<TrackerTypeDto> EXCLUDE_PREVIOUS_LEVEL_TYPES = new ArrayList<TrackerTypeDto>() {{
		add(TrackerTypeDto.TESTRUN);
		add(TrackerTypeDto.TESTSET);
		add(TrackerTypeDto.TESTCONF);
		add(TrackerTypeDto.RELEASE);
		add(TrackerTypeDto.TEAM);
	}};

	/**
	 * Same list object as TraceabilityBrowserSupport.excludedTrackerTypes. It is kept out of the
	 * initial CbQL result, and it is what a CHANGESET type id in a level expands to. HtmlCell uses
	 * it to flag commit items.
	 */
	public static List<TrackerTypeDto> SCM_TRACKER_TYPES = TraceabilityBrowserSupport.excludedTrackerTypes;

	/**
	 * Types always excluded from each level. The one exception is a browse that starts from a
	 * single item that is itself a test run.
	 */
	public static List<TrackerTypeDto> EXCLUDE_TYPES = new ArrayList<TrackerTypeDto>() {{
		add(TrackerTypeDto.TESTRUN);
	}};

	/**
	 * Fields that TraceabilitySupport loads for every item on every level, plus the fields
	 * TrackerItemRowHandler needs to resolve permissions.
	 */
	public static List<Integer> FIELD_IDS_TO_LOAD = new ArrayList<Integer>() {{
		add(TrackerItemFieldHandler.NAME_LABEL_ID);
		add(TrackerItemFieldHandler.STATUS_LABEL_ID);
		add(TrackerItemFieldHandler.DESCRIPTION_LABEL_ID);
		add(TrackerItemFieldHandler.DESCRIPTION_FORMAT_ID);
		add(TrackerItemFieldHandler.TYPE_LABEL_ID);
		add(TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID);
		addAll(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
	}};

	/**
	 * Convenience overload for the live (non-baseline) view.
	 */
	public HtmlTable getHtmlTable(HttpServletRequest request, UserDto user, TraceabilityParameters parameters, int page, int pageSize) {
		return getHtmlTable(request, user, parameters, null, page, pageSize);
	}

	public HtmlTable getHtmlTable(HttpServletRequest request, UserDto user, TraceabilityParameters parameters, Integer baselineId, int page, int pageSize) {
		// The table is one column wider than the number of levels, because the initial items take
		// the first column.
		List<ItemTreeNode> tree = getTree(request, user, parameters, baselineId, page, pageSize);
		return convertTreeToHtmlTable(tree, baselineId, countDepth(parameters)+1);
	}

	/**
	 * Returns per-depth node counts alongside the table. With a tracker list of three levels, the
	 * left list has four entries: the number of initial items, then the number of nodes at depth
	 * 1, 2 and 3. Marker nodes are counted too.
	 */
	public Pair<List<Integer>, HtmlTable> getHtmlTableWithCount(HttpServletRequest request, UserDto user, TraceabilityParameters parameters, Integer baselineId, int page, int pageSize) {
		List<ItemTreeNode> tree = getTree(request, user, parameters, baselineId, page, pageSize);
		int depthCount = countDepth(parameters);
		return Pair.of(getItemCountByLevel(tree, depthCount), convertTreeToHtmlTable(tree, baselineId, depthCount + 1));
	}

	/**
	 * Convenience overload for the live (non-baseline) view.
	 */
	public List<ItemTreeNode> getTree(HttpServletRequest request, UserDto user, TraceabilityParameters parameters, int page, int pageSize) {
		return getTree(request, user, parameters, null, page, pageSize);
	}

	private List<Integer> getItemCountByLevel(List<ItemTreeNode> tree, int depthCount) {
		List<Integer> result = new ArrayList<>();
		// Inclusive upper bound: depth 0 holds the initial items, so depthCount levels give
		// depthCount + 1 counts.
		for (int i = 0; i <= depthCount; i++) {
			result.add(countNodesByDepth(tree, i));
		}
		return result;
	}

	/**
	 * Returns the initial items as root nodes with related items nested below them, one depth per
	 * level of the tracker list. Any Throwable is logged as a warning, and the tree built so far
	 * is returned, so a caller cannot tell a failed level from an empty one. It returns early with
	 * only the roots when there are no initial items, or when a level yields nothing new to
	 * expand.
	 */
	public List<ItemTreeNode> getTree(HttpServletRequest request, UserDto user, TraceabilityParameters parameters, Integer baselineId, int page, int pageSize) {
		List<ItemTreeNode> result = new ArrayList<>();
		// A non-null parameter wins. Otherwise the browser-specific configuration value decides
		// whether items already shown on earlier levels are hidden.
		boolean ignoreRedundants = parameters.getIgnoreRedundants() == null ? TraceabilityUISupport.isIgnoreRedundantsInBrowser() : parameters.getIgnoreRedundants();
		try {
			//get initial level id's
			InitialLevelFilter initialLevelFilter = getInitialLevelFilter(parameters, baselineId);
			List<TrackerItemDto> initialItems = new ArrayList<>();
			if (parameters.getInitialCbQL() != null) {
				// The CbQL parameter arrives URL-encoded. It is decoded and then widened with
				// extra conditions before it runs.
				String cbQL = URLCoder.decode(parameters.getInitialCbQL());
				List<String> typeNames = new ArrayList<>();
				for (TrackerTypeDto type : SCM_TRACKER_TYPES) {
					typeNames.add("'" + type.getName() + "'");
				}
				// Builds a prefix such as "type NOT IN ('A','B') AND ", so SCM items never appear
				// as initial items. The trailing AND joins the prefix to the user's own
				// conditions.
				String additionalCbQL = "type NOT IN (" + StringUtils.join(typeNames, ",") + ") AND ";
				if (!initialLevelFilter.isIncludeFolderAndInformation()) {
					additionalCbQL += "category NOT IN ('Folder','Information') AND ";
				}
				// When the query contains WHERE, the prefix goes right after it, turning "...
				// WHERE x = 1" into "... WHERE type NOT IN (...) AND x = 1". Otherwise the query
				// is assumed to be a bare condition and the prefix is put in front. Only the first
				// occurrence is not singled out: every "WHERE" in the text is replaced.
				if (StringUtils.contains(cbQL, "WHERE")) {
					cbQL = StringUtils.replace(cbQL, "WHERE", "WHERE " + additionalCbQL);
				} else {
					cbQL = additionalCbQL + cbQL;
				}
				// CbQL paging takes page - 1, while the support branch below takes page unchanged,
				// so page 1 maps to CbQL page index 0.
				QueriesResult cbQLResult = cbQLManager.runQuery(request, cbQL, new CbQLManager.PagingParams(pageSize, page - 1));
				initialItems = cbQLResult.getTrackerItems().getList();
			} else {
				initialItems = support.findInitialLevelItems(user, initialLevelFilter, page, pageSize).getTrackerItems();
			}
			result = new ArrayList<>(initialItems.size());
			for (TrackerItemDto initialItem : initialItems) {
				result.add(new ItemTreeNode(initialItem));
			}
			if (result.isEmpty()) {
				return result;
			}
			//list of level filters
			List<LevelFilter> levelFilters = getLevelFilters(parameters, baselineId, user);
			// Turns the initial items into id-only references. The empty "previous" list means
			// nothing is filtered here, even when redundants are ignored.
			List<VersionReferenceDto> previousLevelItems = convertItemsToVersionReferenceDto(initialItems, ignoreRedundants, new ArrayList<VersionReferenceDto>());
			// Same list object, not a copy. The addAll at the end of each pass therefore grows it
			// with every level's references, and it serves as the record of everything already
			// placed in the tree for redundancy checks.
			List<VersionReferenceDto> allPreviousLevelItems = previousLevelItems;
			int depth = 0;
			for (LevelFilter levelFilter : levelFilters) {
				if (previousLevelItems.isEmpty()) {
					return result;
				}
				levelFilter.setPreviousLevelItems(previousLevelItems);
				// The first level after the initial items uses the first-level total and per-item
				// limits. Every deeper level uses the additional-level limits.
				TraceabilityNotInitialLevelResultDto levelResultDto = support.findNotInitialLevelItems(user, levelFilter,
						depth == 0 ? getMaxFirstLevelElements() : getMaxAdditionalLevelElements(),
						depth == 0 ? getMaxFirstLevelElementsPerItem() : getMaxAdditionalLevelElementsPerItem());

				LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> levelResult = levelResultDto.getLevelResult();
				boolean reachLimit = levelResultDto.isReachLimit();
				// At depth 0 each root node looks up its own result by its reference. Deeper
				// levels go the other way: for each source item in the result they search the
				// whole tree, because one item can appear under several parents.
				if (depth == 0) {
					for (ItemTreeNode node : result) {
						node.setChildren(convertLevelResultToNode(levelResult.get(node.getVersionReferenceDto()), 1, reachLimit, ignoreRedundants, allPreviousLevelItems));
					}
				} else {
					for (Entry<VersionReferenceDto, TraceabilityLevelResultDto> entry : levelResult.entrySet()) {
						List<ItemTreeNode> nodes = findNodesByItemAndDepth(result, entry.getKey(), depth);
						for (ItemTreeNode node : nodes) {
							// Each matching node gets its own freshly built child list, so
							// repeated occurrences of an item never share child nodes.
							node.setChildren(convertLevelResultToNode(entry.getValue(), depth + 1, reachLimit, ignoreRedundants, allPreviousLevelItems));
						}
					}
				}
				// Collects every distinct item found on this level, minus already-seen ones when
				// redundants are ignored, as the sources for the next level. An empty result ends
				// the walk on the next pass.
				List<VersionReferenceDto> possiblePreviousLevelItems = getPreviousLevelItems(levelResult, ignoreRedundants, allPreviousLevelItems);
				previousLevelItems = possiblePreviousLevelItems;
				allPreviousLevelItems.addAll(previousLevelItems);
				depth++;
			}
		} catch (Throwable e) {
			logger.warn(e);
		}
		return result;
	}

	public static TraceabilityConfig getConfig() {
		return Config.getTraceabilityConfig();
	}

	public static int getMaxFirstLevelElements() {
		// Smaller of the configured and hard-coded values. For example, a configuration of 200000
		// yields 100000.
		return Math.min(getConfig().getMaxFirstLevelElements(), TOP_MAX_FIRST_LEVEL_ELEMENTS);
	}

	public static int getMaxAdditionalLevelElements() {
		return Math.min(getConfig().getMaxAdditionalLevelElements(), TOP_MAX_ADDITIONAL_LEVEL_ELEMENTS);
	}

	public static int getMaxFirstLevelElementsPerItem() {
		return Math.min(getConfig().getMaxFirstLevelElementsPerItem(), TOP_MAX_FIRST_LEVEL_ELEMENTS_PER_ITEM);
	}

	public static int getMaxAdditionalLevelElementsPerItem() {
		return Math.min(getConfig().getMaxAdditionalLevelElementsPerItem(), TOP_MAX_ADDITIONAL_LEVEL_ELEMENTS_PER_ITEM);
	}

	public static int getPageSize() {
		// For example, a configured page size of 500 is reduced to 250.
		return Math.min(getConfig().getPageSize(), TOP_PAGE_SIZE);
	}

	public static boolean isIgnoreRedundantsInBrowser() {
		return getConfig().isIgnoreRedundantsInBrowser();
	}

	public static boolean isIgnoreRedundantsInTab() {
		return getConfig().isIgnoreRedundantsInTab();
	}

	/**
	 * Builds an id-only tracker item reference with no revision. ItemTreeNode keys and level
	 * lookups compare these objects, so their equality decides which nodes receive children.
	 */
	private VersionReferenceDto createVersionReferenceDto(TrackerItemDto item) {
		if (item == null) {
			return null;
		}
		return new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, item.getId(), null);
	}

	/**
	 * Compares by item id only, with a linear scan. Revisions are ignored, so two versions of the
	 * same item count as the same item.
	 */
	private boolean isExistsPrevious(TrackerItemDto item, List<VersionReferenceDto> previousItems) {
		for (VersionReferenceDto previousItem : previousItems) {
			if (item.getId().equals(previousItem.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when at least one related item of any relation kind was already placed earlier in the
	 * tree, meaning that createNodesFromLevelResult dropped it. The caller then appends a marker
	 * node. Objects that are not TrackerItemDto instances are never counted.
	 */
	private boolean needIgnoreRedundantsNode(TraceabilityLevelResultDto result, List<VersionReferenceDto> previousItems) {
		LinkedHashSet<Object> items = new LinkedHashSet<>();
		items.addAll(result.getIncomingAssociations());
		items.addAll(result.getOutgoingAssociations());
		items.addAll(result.getIncomingReferences());
		items.addAll(result.getOutgoingReferences());
		items.addAll(result.getChildren());
		for (Object item : items) {
			if ((item instanceof TrackerItemDto) && isExistsPrevious((TrackerItemDto)item, previousItems)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set variant that keeps encounter order. It skips items already in previousItems when
	 * redundants are ignored, and otherwise copies each item as an id-only reference.
	 */
	private LinkedHashSet<VersionReferenceDto> convertItemsToVersionReferenceDto(LinkedHashSet<? extends TrackerItemDto> items, boolean ignoreRedundats, List<VersionReferenceDto> previousItems) {
		LinkedHashSet<VersionReferenceDto> result = new LinkedHashSet<>();
		for (TrackerItemDto item : items) {
			if (ignoreRedundats && isExistsPrevious(item, previousItems)) {
				continue;
			}
			result.add(createVersionReferenceDto(item));
		}
		return result;
	}

	/**
	 * List variant of the conversion above. It keeps duplicates that the input list may contain,
	 * and the caller in getTree passes an empty previous list, so nothing is skipped there.
	 */
	public List<VersionReferenceDto> convertItemsToVersionReferenceDto(List<? extends TrackerItemDto> items, boolean ignoreRedundats, List<VersionReferenceDto> previousItems) {
		List<VersionReferenceDto> result = new ArrayList<>();
		for (TrackerItemDto item : items) {
			if (ignoreRedundats && isExistsPrevious(item, previousItems)) {
				continue;
			}
			result.add(createVersionReferenceDto(item));
		}
		return result;
	}

	/**
	 * Rebuilds the browser's state as a relative URL. Each string value is passed through
	 * removeXSSCodeAndHtmlEncode before it is appended. A null Boolean is written as "true",
	 * except excludeFoldersAndInformation, which becomes the inverse of
	 * DEFAULT_SHOW_FOLDERS_AND_INFORMATION, and ignoreRedundants, which becomes the browser
	 * configuration value as text.
	 */
	public String createPermanentLink(Integer trackerId, Integer viewId, Integer revision, TraceabilityParameters parameters) {
		String link = "/proj/tracker/loadTraceability.spr?tracker_id=" + trackerId + "&view_id=" + viewId;
		link += "&initialTrackerList=" + XSSPreventionTools.removeXSSCodeAndHtmlEncode(parameters.getInitialTrackerList());
		if (parameters.getInitialCbQL() != null) {
			link += "&initialCbQL=" + XSSPreventionTools.removeXSSCodeAndHtmlEncode(parameters.getInitialCbQL());
		}
		link += "&trackerList=" + XSSPreventionTools.removeXSSCodeAndHtmlEncode(parameters.getTrackerList());
		link += "&showIncomingAssociations=" + (parameters.getShowIncomingAssociations() == null ? "true" : (parameters.getShowIncomingAssociations().equals(Boolean.TRUE) ? "true" : "false"));
		link += "&showIncomingRelations=" + (parameters.getShowIncomingRelations() == null ? "true" : (parameters.getShowIncomingRelations().equals(Boolean.TRUE) ? "true" : "false"));
		link += "&showOutgoingAssociations=" + (parameters.getShowOutgoingAssociations() == null ? "true" : (parameters.getShowOutgoingAssociations().equals(Boolean.TRUE) ? "true" : "false"));
		link += "&showOutgoingRelations=" + (parameters.getShowOutgoingRelations() == null ? "true" : (parameters.getShowOutgoingRelations().equals(Boolean.TRUE) ? "true" : "false"));
		// The stored flag means "exclude", so a default of showing folders (true) is written as
		// excludeFoldersAndInformation=false.
		link += "&excludeFoldersAndInformation=" + (parameters.getExcludeFoldersAndInformation() == null ? (DEFAULT_SHOW_FOLDERS_AND_INFORMATION ? "false" : "true") : (parameters.getExcludeFoldersAndInformation().equals(Boolean.TRUE) ? "true" : "false"));
		link += "&showChildren=" + (parameters.getShowChildren() == null ? "true" : (parameters.getShowChildren().equals(Boolean.TRUE) ? "true" : "false"));
		link += "&showDescription=" + (parameters.getShowDescription() == null ? "true" : (parameters.getShowDescription().equals(Boolean.TRUE) ? "true" : "false"));
		link += "&ignoreRedundants=" + (parameters.getIgnoreRedundants() == null ? isIgnoreRedundantsInBrowser() : (parameters.getIgnoreRedundants().equals(Boolean.TRUE) ? "true" : "false"));
		if (parameters.getLevelReferenceTypes() != null) {
			link += "&levelReferenceTypes=" + XSSPreventionTools.removeXSSCodeAndHtmlEncode(parameters.getLevelReferenceTypes());
		}
		// Only present when browsing a specific revision. Without it, the link opens the live
		// view.
		if (revision != null) {
			link += "&revision=" + revision;
		}
		return link;
	}

	/**
	 * Returns a map from level index to six relation flags plus "isDefault". Index 0 of
	 * htmlParameters is the initial column, so only indexes 1 and up get an entry, filled from the
	 * global parameters. The levelReferenceTypes string then overrides a level only when its flags
	 * differ from those defaults; that level's isDefault becomes false.
	 */
	public Map<Integer, Map<String, Boolean>> parseLevelReferenceTypes(List<HtmlParameter> htmlParameters, TraceabilityParameters parameters) {
		Map<Integer, Map<String, Boolean>> result = new HashMap<>();
		for (int index = 0; index < htmlParameters.size(); index++) {
			if (index == 0) {
				continue;
			}
			Map<String, Boolean> types = new HashMap<>();
			types.put("assocIn", parameters.getShowIncomingAssociations() == null ? DEFAULT_SHOW_INCOMING_ASSOCIATIONS : parameters.getShowIncomingAssociations());
			types.put("assocOut", parameters.getShowOutgoingAssociations() == null ? DEFAULT_SHOW_OUTGOING_ASSOCIATIONS : parameters.getShowOutgoingAssociations());
			types.put("refIn", parameters.getShowIncomingRelations() == null ? DEFAULT_SHOW_INCOMING_REFERENCES : parameters.getShowIncomingRelations());
			types.put("refOut", parameters.getShowOutgoingRelations() == null ? DEFAULT_SHOW_OUTGOING_REFERENCES : parameters.getShowOutgoingRelations());
			types.put("folder", parameters.getExcludeFoldersAndInformation() == null ? DEFAULT_SHOW_FOLDERS_AND_INFORMATION : (parameters.getExcludeFoldersAndInformation().equals(Boolean.FALSE) ? Boolean.TRUE : Boolean.FALSE));
			types.put("child", parameters.getShowChildren() == null ? DEFAULT_SHOW_CHILDREN : parameters.getShowChildren());
			types.put("isDefault", Boolean.TRUE);
			result.put(index, types);
		}
		// Each entry has the form "index-flags". The flags string holds six characters in the
		// order assocIn, assocOut, refIn, refOut, folder, child. For example, "2-110101" gives
		// level 2 incoming and outgoing associations, no incoming references, outgoing references,
		// folders shown and children shown.
		String[] levels = StringUtils.split(parameters.getLevelReferenceTypes(), ',');
		for (String level : levels) {
			Map<String, Boolean> types = new HashMap<>();
			String[] parts = StringUtils.split(level, "-");
			// A non-numeric index makes the helper throw outside the try below, so the exception
			// leaves this method.
			Integer levelIndex = Common.tryToCreateIntegerOrThrowException(parts[0]);
			String values = parts[1];
			try {
				types.put("assocIn", values.charAt(0) == '1');
				types.put("assocOut", values.charAt(1) == '1');
				types.put("refIn", values.charAt(2) == '1');
				types.put("refOut", values.charAt(3) == '1');
				// The folder character is inverted: '0' means folders and information items are
				// included, matching the "exclude" meaning of the URL flag.
				types.put("folder", values.charAt(4) == '0');
				types.put("child", values.charAt(5) == '1');
				Map<String, Boolean> defaultTypes = result.get(levelIndex);
				// An entry for a level that has no default entry, or one with fewer than six flag
				// characters, throws here and is skipped by the catch below. Such an entry leaves
				// that level on its defaults.
				if (!defaultTypes.get("assocIn").equals(types.get("assocIn")) ||
						!defaultTypes.get("assocOut").equals(types.get("assocOut")) ||
						!defaultTypes.get("refIn").equals(types.get("refIn")) ||
						!defaultTypes.get("refOut").equals(types.get("refOut")) ||
						!defaultTypes.get("folder").equals(types.get("folder")) ||
						!defaultTypes.get("child").equals(types.get("child"))) {
					types.put("isDefault", Boolean.FALSE);
					result.put(levelIndex, types);
				}
			} catch (Throwable e) {
				//trapping
			}
		}
		return result;
	}

	/**
	 * depth is the total column count. Shorter branches are padded with empty cells up to it, so
	 * every row ends at the same column.
	 */
	private HtmlTable convertTreeToHtmlTable(List<ItemTreeNode> tree, Integer baselineId, int depth) {
		HtmlTable table = new HtmlTable();
		if (tree.isEmpty()) {
			return table;
		}
		List<HtmlCell> cells = new ArrayList<>();
		for (ItemTreeNode node : tree) {
			cells.addAll(convertNodeToHtmlCells(node, baselineId, 1, depth));
		}
		//Create HtmlTable
		table.setRows(sliceHtmlCellsToRows(cells));
		return table;
	}

	/**
	 * Emits the node's cell and then, depth-first, its children's cells. The node's row span is
	 * its leaf count. Only a leaf closes a row: it adds one empty cell for each column from level
	 * + 1 through depth, then a row-end marker. For example, with depth 3, a root with two leaf
	 * children gives cells root(span 2), child1, empty, END, child2, empty, END, which become the
	 * rows [root, child1, empty] and [child2, empty].
	 */
	private List<HtmlCell> convertNodeToHtmlCells(ItemTreeNode node, Integer baselineId, int level, int depth) {
		List<HtmlCell> cells = new ArrayList<>();
		HtmlCell cell = new HtmlCell(node.getItem(), node.countLeaves());
		cell.setType(node.getType());
		cell.setPropagateSuspect(node.isPropagateSuspect());
		cell.setReverseSuspect(node.isReverseSuspect());
		cell.setBidirectionalSuspect(node.isBidirectionalSuspect());
		cell.setSuspected(node.isSuspected());
		cell.setOutgoingSuspected(node.isOutgoingSuspected());
		cell.setIncomingSuspected(node.isIncomingSuspected());
		cell.setPropagateDependencies(node.isPropagateDependencies());
		cell.setUnresolvedDependencies(node.isUnresolvedDependencies());
		cell.setVersion(node.getVersion());
		// Nodes without a pinned reference revision carry the baseline instead, so the view can
		// show the item as it was in that baseline.
		if (node.getVersion() == null) {
			cell.setBaselineId(baselineId);
		}
		cell.setAssociationId(node.getAssociationId());
		if (node.getReferenceTargetTrackerItemId() != null) {
			cell.setReferenceTargetTrackerItemId(node.getReferenceTargetTrackerItemId());
		}
		if (node.isLimitWarningNode()) {
			cell.setLimitWarningNode(true);
		}
		if (node.isIgnoreRedundantsNode()) {
			cell.setIgnoreRedundantsNode(true);
		}
		cells.add(cell);
		List<ItemTreeNode> childNodes = node.getChildren();
		if (!childNodes.isEmpty()) {
			for (ItemTreeNode childNode : childNodes) {
				cells.addAll(convertNodeToHtmlCells(childNode, baselineId, level + 1, depth));
			}
		} else {
			for (int i = level; i < depth; i++) {
				cells.add(new HtmlCell());
			}
			cells.add(new HtmlCellRowEnd());
		}
		return cells;
	}

	/**
	 * Cuts the flat cell stream at each HtmlCellRowEnd marker. The markers themselves are dropped.
	 * The list is copied before it is cleared because HtmlRow keeps the list it receives.
	 */
	private List<HtmlRow> sliceHtmlCellsToRows(List<HtmlCell> allCells) {
		//Slice HtmlCells on HtmlRows
		List<HtmlRow> rows = new ArrayList<>();
		List<HtmlCell> cells = new ArrayList<>();
		for (HtmlCell cell : allCells) {
			if (cell instanceof HtmlCellRowEnd) {
				rows.add(new HtmlRow(new ArrayList<HtmlCell>(cells)));
				cells.clear();
			} else {
				cells.add(cell);
			}
		}
		return rows;
	}

	/**
	 * Number of non-empty comma-separated levels. StringUtils.split drops empty tokens, so
	 * "1001,,1002" counts as 2. A null parameter object or tracker list gives 0.
	 */
	private int countDepth(TraceabilityParameters parameters) {
		if (parameters != null && parameters.getTrackerList() != null) {
			String[] list = StringUtils.split(parameters.getTrackerList(), ",");
			return list.length;
		}
		return 0;
	}

	/**
	 * Unions the five relation groups of every source item into a HashSet, so the returned order
	 * is not the order of the levelResult. Each item appears once even if several sources point at
	 * it.
	 */
	public List<VersionReferenceDto> getPreviousLevelItems(LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> levelResult, boolean ignoreRedundats, List<VersionReferenceDto> previousItems) {
		Set<VersionReferenceDto> items = new HashSet<>();
		for (Entry<VersionReferenceDto, TraceabilityLevelResultDto> entry : levelResult.entrySet()) {
			TraceabilityLevelResultDto levelResultDto = entry.getValue();
			//Add associated items to the current level
			items.addAll(convertItemsToVersionReferenceDto(levelResultDto.getIncomingAssociations(), ignoreRedundats, previousItems));
			items.addAll(convertItemsToVersionReferenceDto(levelResultDto.getOutgoingAssociations(), ignoreRedundats, previousItems));
			//Add referenced to the current level
			items.addAll(convertItemsToVersionReferenceDto(levelResultDto.getIncomingReferences(), ignoreRedundats, previousItems));
			items.addAll(convertItemsToVersionReferenceDto(levelResultDto.getOutgoingReferences(), ignoreRedundats, previousItems));
			//Add children to the current level
			items.addAll(convertItemsToVersionReferenceDto(levelResultDto.getChildren(), ignoreRedundats, previousItems));
		}
		return new ArrayList<>(items);
	}

	/**
	 * Searches the whole forest recursively, not just one depth, and returns every node at the
	 * given depth whose reference equals the item. This can return several nodes when the same
	 * item sits under different parents.
	 */
	private List<ItemTreeNode> findNodesByItemAndDepth(List<ItemTreeNode> nodeList, VersionReferenceDto item, int depth) {
		List<ItemTreeNode> result = new ArrayList<>();
		for (ItemTreeNode node : nodeList) {
			if (item != null && item.equals(node.getVersionReferenceDto()) && node.getDepth() == depth) {
				result.add(node);
			}
			result.addAll(findNodesByItemAndDepth(node.getChildren(), item, depth));
		}
		return result;
	}

	/**
	 * Recursive count over the whole forest. Marker nodes count too, because they carry the depth
	 * they were given.
	 */
	private int countNodesByDepth(List<ItemTreeNode> tree, int depth) {
		int result = 0;
		for (ItemTreeNode node : tree) {
			if (node.getDepth() == depth) {
				result++;
			}
			result += countNodesByDepth(node.getChildren(), depth);
		}
		return result;
	}

	/**
	 * Builds one node's child list in a fixed order: incoming associations, outgoing associations,
	 * incoming references, outgoing references, children. Two kinds of marker nodes may follow:
	 * one when already-seen items were hidden, and one when the level hit its limit.
	 */
	private List<ItemTreeNode> convertLevelResultToNode(TraceabilityLevelResultDto levelResultDto, int depth, boolean reachLimit, boolean ignoreRedundats, List<VersionReferenceDto> previousItems) {
		List<ItemTreeNode> result = new ArrayList<>();
		//Add associated items to the current level
		result.addAll(createNodesFromLevelResult(levelResultDto.getIncomingAssociations(), RelationType.INCOMING_ASSOCIATION, depth, ignoreRedundats, previousItems));
		result.addAll(createNodesFromLevelResult(levelResultDto.getOutgoingAssociations(), RelationType.OUTGOING_ASSOCIATION, depth, ignoreRedundats, previousItems));
		//Add referenced to the current level
		result.addAll(createNodesFromLevelResult(levelResultDto.getIncomingReferences(), RelationType.INCOMING_REFERENCE, depth, ignoreRedundats, previousItems));
		result.addAll(createNodesFromLevelResult(levelResultDto.getOutgoingReferences(), RelationType.OUTGOING_REFERENCE, depth, ignoreRedundats, previousItems));
		//Add children to the current level
		result.addAll(createNodesFromLevelResult(levelResultDto.getChildren(), RelationType.CHILD, depth, ignoreRedundats, previousItems));

		if (ignoreRedundats && needIgnoreRedundantsNode(levelResultDto, previousItems)) {
			ItemTreeNode ignoreRedundantsNode = new ItemTreeNode();
			ignoreRedundantsNode.setIgnoreRedundantsNode(true);
			result.add(ignoreRedundantsNode);
		}
		int firstLevelLimit = getMaxFirstLevelElementsPerItem();
		int additionalLevelLimit = getMaxAdditionalLevelElementsPerItem();
		// The warning is added only when the overall limit was hit and this list is exactly at the
		// per-item cap for its depth. Depth 1 uses the first-level cap and deeper levels use the
		// additional one. Any ignore-redundants marker added above counts toward that size.
		if (reachLimit) {
			if ((depth == 1 && result.size() == firstLevelLimit) ||
				(depth > 1 && result.size() == additionalLevelLimit)) {
					ItemTreeNode limitWarningNode = new ItemTreeNode();
					limitWarningNode.setLimitWarningNode(true);
					result.add(limitWarningNode);
			}
		}
		return result;
	}

	/**
	 * Creates one node for each item that is not redundant. Reference wrappers also carry suspect
	 * flags, association data and an optional revision from the link itself. The dependency flags
	 * are read from the wrapped original item, and they overwrite the values the constructor took
	 * from the wrapper.
	 */
	private List<ItemTreeNode> createNodesFromLevelResult(LinkedHashSet<? extends TrackerItemDto> items, RelationType type, int depth, boolean ignoreRedundats, List<VersionReferenceDto> previousItems) {
		List<ItemTreeNode> result = new ArrayList<>(items.size());
		for (TrackerItemDto item : items) {
			if (ignoreRedundats && isExistsPrevious(item, previousItems)) {
				continue;
			}
			ItemTreeNode node = new ItemTreeNode(item, type, depth);
			if (item instanceof TrackerItemReferenceWrapperDto) {
				TrackerItemReferenceDataDto referenceData = ((TrackerItemReferenceWrapperDto)item).getReferenceDataDto();
				boolean hasUnresolvedDependencies = ((TrackerItemReferenceWrapperDto)item).getOriginalTrackerItem().getHasUnresolvedDependency();
				boolean hasPropagateUnresolvedDependency = ((TrackerItemReferenceWrapperDto)item).getOriginalTrackerItem().getHasPropagateUnresolvedDependency();
				node.setPropagateSuspect(referenceData.isPropagatingSuspects());
				node.setReverseSuspect(referenceData.isReverse());
				node.setBidirectionalSuspect(referenceData.isBiDirectReference());
				node.setSuspected(referenceData.isSuspected());
				node.setOutgoingSuspected(referenceData.isBiDirectOutgoingSuspected());
				node.setIncomingSuspected(referenceData.isBiDirectIncomingSuspected());
				node.setPropagateDependencies(hasPropagateUnresolvedDependency);
				node.setUnresolvedDependencies(hasUnresolvedDependencies);
				node.setAssociationId(referenceData.getAssocId());
				node.setReferenceTargetTrackerItemId(referenceData.getReferrerItemId());
				// A null revision leaves the node unversioned, and convertNodeToHtmlCells then
				// attaches the baseline id to its cell.
				if (referenceData.getRevision() != null) {
					node.setVersion(referenceData.getRevision());
				}
			}
			result.add(node);
		}
		return result;
	}

	/**
	 * A single initial item id takes priority over the initial tracker list, which is then not
	 * parsed. Branch items are always included.
	 */
	private InitialLevelFilter getInitialLevelFilter(TraceabilityParameters parameters, Integer baseLineId) {
			InitialLevelFilter levelFilter = new InitialLevelFilter();
			if (baseLineId != null) {
				levelFilter.setBaselineId(baseLineId);
			}
			//Parse initial tracker id's
			if (parameters.getInitialTrackerItemId() != null) {
				levelFilter.setTrackerItemIds(Collections.singletonList(parameters.getInitialTrackerItemId()));
			} else {
				levelFilter.setInitialTrackerFilters(parseInitialTrackerList(parameters));
			}
			if (parameters.getExcludeFoldersAndInformation() != null) {
				// The parameter means "exclude" while the filter means "include", hence the
				// negation.
				levelFilter.setIncludeFolderAndInformation(!parameters.getExcludeFoldersAndInformation());
			} else {
				levelFilter.setIncludeFolderAndInformation(DEFAULT_SHOW_FOLDERS_AND_INFORMATION);
			}
			levelFilter.setFieldIdsToLoad(FIELD_IDS_TO_LOAD);
			levelFilter.setShowBranchItems(true);
			return levelFilter;
	}

	/**
	 * Each comma-separated entry is "trackerId [viewId [branchId]]", split on spaces. A missing
	 * part raises IndexOutOfBoundsException, which leaves the view at ATV_ALL_ITEMS and the branch
	 * null. When a branch id is present, it replaces the tracker id in the filter. A non-numeric
	 * part throws NumberFormatException, which is not caught here.
	 */
	private List<InitialLevelFilter.InitialTrackerFilter> parseInitialTrackerList(TraceabilityParameters parameters) {
		String initialTrackerList = parameters.getInitialTrackerList();
		List<InitialLevelFilter.InitialTrackerFilter> trackerFilters = new ArrayList<>();
		if (initialTrackerList != null) {
			List<String> params = Arrays.asList(StringUtils.split(initialTrackerList, ","));
			for (String param : params) {
				//36 6403 6095
				List<String> trackerIdAndViewId = Arrays.asList(StringUtils.split(param, " "));
				Integer trackerId = Integer.valueOf(trackerIdAndViewId.get(0));
				Integer viewId = TrackerViewManager.ATV_ALL_ITEMS;
				Integer branchId = null;
				try {
					if (trackerIdAndViewId.get(1) != null) {
						viewId = Integer.valueOf(trackerIdAndViewId.get(1));
					}
					if (trackerIdAndViewId.get(2) != null) {
						branchId = Integer.valueOf(trackerIdAndViewId.get(2));
					}
				} catch (IndexOutOfBoundsException ioobe) {
					//Just trapping exception
				}
				if (branchId != null) {
					trackerId = branchId;
				}
				trackerFilters.add(new InitialLevelFilter.InitialTrackerFilter(trackerId, viewId));
			}
		}
		return trackerFilters;
	}

	/**
	 * Builds one LevelFilter per comma-separated level of the tracker list, in order. Relation
	 * flags start from the global parameters and defaults; a levelReferenceTypes entry keyed by
	 * position + 1 then overrides them, so the first level is 1.
	 */
	private List<LevelFilter> getLevelFilters(TraceabilityParameters parameters, Integer baselineId, UserDto user) {
		List<LevelFilter> result = new ArrayList<>();
		List<String> levels = Arrays.asList(StringUtils.split(parameters.getTrackerList(), ","));
		List<String> levelReferenceTypes = new ArrayList<>();
		String levelReferenceTypesString = parameters.getLevelReferenceTypes();
		if (levelReferenceTypesString != null) {
			levelReferenceTypes = Arrays.asList(StringUtils.split(levelReferenceTypesString, ","));
		}
		Map<Integer, String> levelReferenceTypeMap = new HashMap<>();
		for (String levelReferenceType : levelReferenceTypes) {
			String[] parts = StringUtils.split(levelReferenceType, "-");
			try {
				Integer levelIndex = Integer.valueOf(parts[0]);
				levelReferenceTypeMap.put(levelIndex, parts[1]);
			} catch (NumberFormatException nfe) {
				//Trapping parsing exception
			}
		}
		int index = 0;
		for (String level : levels) {
			LevelFilter levelFilter = new LevelFilter();
			List<String> entities = Arrays.asList(StringUtils.split(level, " "));
			List<Integer> trackerIds = new ArrayList<>();
			List<TrackerTypeDto> trackerTypes = new ArrayList<>();
			for (String entity : entities) {
				// toInt returns 0 for text that is not a number. Both a 0 and a non-numeric entry
				// clear the lists gathered so far and stop reading that level, leaving it with no
				// tracker ids and no types.
				Integer id = NumberUtils.toInt(entity);
				if (id.equals(0)) {
					trackerIds = new ArrayList<Integer>();
					trackerTypes = new ArrayList<TrackerTypeDto>();
					break;
				}
				if (id.intValue() < 1000) {
					//These are tracker types
					if (id.equals(TrackerTypeDto.CHANGESET.getId())) {
						trackerTypes.addAll(SCM_TRACKER_TYPES);
					} else {
						trackerTypes.add(TrackerTypeDto.getInstance(id));
					}
				} else {
					//These are tracker id's
					trackerIds.add(id);
				}
			}
			levelFilter.setTrackerIds(trackerIds);
			levelFilter.setTrackerTypes(trackerTypes);
			if (parameters.getInitialTrackerItemId() == null) {
				levelFilter.setExcludePreviousLevelTypes(EXCLUDE_PREVIOUS_LEVEL_TYPES);
			}
			List<TrackerTypeDto> excludeTypes = new ArrayList<>();
			boolean excludeTestRuns = true;
			// Loads the initial item once for each level. A missing item keeps test runs excluded.
			if (parameters.getInitialTrackerItemId() != null) {
				TrackerItemDto trackerItem = trackerItemManager.findById(user, parameters.getInitialTrackerItemId());
				if (trackerItem != null && trackerItem.isA(TrackerTypeDto.TESTRUN)) {
					excludeTestRuns = false;
				}
			}
			if (excludeTestRuns) {
				excludeTypes.addAll(EXCLUDE_TYPES);
			}
			// A single-item browse hides SCM items unless showSCMCommits is explicitly true.
			if (parameters.getInitialTrackerItemId() != null && (parameters.getShowSCMCommits() == null || parameters.getShowSCMCommits().equals(Boolean.FALSE))) {
				excludeTypes.addAll(SCM_TRACKER_TYPES);
			}
			levelFilter.setExcludeTrackerTypes(excludeTypes);
			if (baselineId != null) {
				levelFilter.setBaselineId(baselineId);
			}
			levelFilter.setFieldIdsToLoad(FIELD_IDS_TO_LOAD);
			levelFilter.setIncludeIncomingAssociations(parameters.getShowIncomingAssociations() == null ? DEFAULT_SHOW_INCOMING_ASSOCIATIONS : parameters.getShowIncomingAssociations());
			levelFilter.setIncludeOutgoingAssociations(parameters.getShowOutgoingAssociations() == null ? DEFAULT_SHOW_OUTGOING_ASSOCIATIONS : parameters.getShowOutgoingAssociations());
			levelFilter.setIncludeIncomingRelations(parameters.getShowIncomingRelations() == null ? DEFAULT_SHOW_INCOMING_REFERENCES : parameters.getShowIncomingRelations());
			levelFilter.setIncludeOutgoingRelations(parameters.getShowOutgoingRelations() == null ? DEFAULT_SHOW_OUTGOING_REFERENCES : parameters.getShowOutgoingRelations());
			levelFilter.setIncludeFolderAndInformation(parameters.getExcludeFoldersAndInformation() == null ? DEFAULT_SHOW_FOLDERS_AND_INFORMATION : !parameters.getExcludeFoldersAndInformation());
			levelFilter.setShowChildren(parameters.getShowChildren() == null ? DEFAULT_SHOW_CHILDREN : parameters.getShowChildren());
			try {
				// The flags use the same character layout as in parseLevelReferenceTypes. A flags
				// string shorter than six characters applies the characters before the break, and
				// the rest keep their defaults because the exception is caught.
				String levelReferenceType = levelReferenceTypeMap.get(index + 1);
				if (levelReferenceType != null) {
					levelFilter.setIncludeIncomingAssociations(levelReferenceType.charAt(0) == '1');
					levelFilter.setIncludeOutgoingAssociations(levelReferenceType.charAt(1) == '1');
					levelFilter.setIncludeIncomingRelations(levelReferenceType.charAt(2) == '1');
					levelFilter.setIncludeOutgoingRelations(levelReferenceType.charAt(3) == '1');
					levelFilter.setIncludeFolderAndInformation(levelReferenceType.charAt(4) == '0');
					levelFilter.setShowChildren(levelReferenceType.charAt(5) == '1');
				}
			} catch (IndexOutOfBoundsException ioobe) {
				//Just trapping this exception
			}
			result.add(levelFilter);
			index++;
		}
		return result;
	}

	/**
	 * Describes each table column for the header. Entry 0 is the initial column: either a CbQL
	 * marker or the resolved initial trackers. One entry per level of the tracker list follows.
	 * With neither a CbQL query nor an initial tracker list, no initial entry is added, and the
	 * level entries start at index 0.
	 */
	public List<HtmlParameter> getHtmlParameters(UserDto user, TraceabilityParameters parameters) {
		List<HtmlParameter> result = new ArrayList<>();
		String initialTrackerList = parameters.getInitialTrackerList();
		String initialCbQL = parameters.getInitialCbQL();
		if (initialCbQL != null) {
			HtmlParameter htmlParameter = new HtmlParameter();
			htmlParameter.setCbQL(true);
			result.add(htmlParameter);
		} else if (initialTrackerList != null) {
			List<String> params = Arrays.asList(StringUtils.split(initialTrackerList, ","));
			List<TrackerDto> trackers = new ArrayList<>();
			Map<Integer, BranchDto> branches = new HashMap<>();
			int index = 0;
			for (String param : params) {
				//36 6403 6095
				List<String> trackerIdAndViewId = Arrays.asList(StringUtils.split(param, " "));
				Integer trackerId = Integer.valueOf(trackerIdAndViewId.get(0));
				Integer branchId = null;
				try {
					// The branch id is the third space-separated part. A shorter entry throws
					// IndexOutOfBoundsException, which is caught here and leaves it null.
					branchId = Integer.valueOf(trackerIdAndViewId.get(2));
				} catch (IndexOutOfBoundsException ioobe) {
					//Trapping exception
				}
				if (branchId != null) {
					TrackerDto branchTracker = trackerManager.findById(user, branchId);
					// Keyed by the position the tracker will take in the trackers list. index only
					// advances when the tracker is found, so the keys stay aligned with the list.
					branches.put(index, BranchDto.narrow(branchTracker));
				}
				TrackerDto tracker = trackerManager.findById(user, trackerId);
				if (tracker != null) {
					trackers.add(tracker);
					index++;
				}
			}
			HtmlParameter htmlParameter = new HtmlParameter();
			htmlParameter.setTrackers(trackers);
			htmlParameter.setBranches(branches);
			result.add(htmlParameter);
		}
		List<String> levels = Arrays.asList(StringUtils.split(parameters.getTrackerList(), ","));
		for (String level : levels) {
			List<String> entities = Arrays.asList(StringUtils.split(level, " "));
			List<TrackerDto> trackers = new ArrayList<>();
			List<TrackerTypeDto> trackerTypes = new ArrayList<>();
			for (String entity : entities) {
				Integer id = NumberUtils.toInt(entity);
				// As in getLevelFilters, 0 or non-numeric text ends the level. Here it leaves no
				// trackers and a single type looked up for id 0.
				if (id.equals(0)) {
					trackers = new ArrayList<>();
					trackerTypes = Collections.singletonList(TrackerTypeDto.getInstance(id));
					break;
				}
				if (id.intValue() < 1000) {
					//These are tracker types
					trackerTypes.add(TrackerTypeDto.getInstance(id));
				} else {
					TrackerDto tracker = trackerManager.findById(user, id);
					if (tracker != null) {
						trackers.add(tracker);
					}
				}
			}
			HtmlParameter htmlParameter = new HtmlParameter();
			htmlParameter.setTrackers(trackers);
			htmlParameter.setTrackerTypes(trackerTypes);
			result.add(htmlParameter);
		}
		return result;
	}

	/**
	 * Header data for one table column: the trackers, branches keyed by position in that list, and
	 * tracker types, or a flag marking the initial column as a CbQL result.
	 */
	public class HtmlParameter {
		private List<TrackerDto> trackers = new ArrayList<>();
		private Map<Integer, BranchDto> branches = new HashMap<>();
		private List<TrackerTypeDto> trackerTypes = new ArrayList<>();
		private boolean isCbQL = false;

		public HtmlParameter() {
		}

		public List<TrackerDto> getTrackers() {
			return trackers;
		}

		public void setTrackers(List<TrackerDto> trackers) {
			this.trackers = trackers;
		}

		public Map<Integer, BranchDto> getBranches() {
			return branches;
		}

		public void setBranches(Map<Integer, BranchDto> branches) {
			this.branches = branches;
		}

		public List<TrackerTypeDto> getTrackerTypes() {
			return trackerTypes;
		}

		public void setTrackerTypes(List<TrackerTypeDto> trackerTypes) {
			this.trackerTypes = trackerTypes;
		}

		public boolean isCbQL() {
			return isCbQL;
		}

		public void setCbQL(boolean cbQL) {
			isCbQL = cbQL;
		}
	}

	/**
	 * Rows as produced by sliceHtmlCellsToRows. A row only holds the cells that start in it,
	 * because cells from earlier rows span down into it.
	 */
	public class HtmlTable {
		private List<HtmlRow> rows = new ArrayList<>();

		public HtmlTable() {
		}

		public List<HtmlRow> getRows() {
			return rows;
		}

		public void setRows(List<HtmlRow> rows) {
			this.rows = rows;
		}

		public void addRow(HtmlRow row) {
			rows.add(row);
		}
	}

	public class HtmlRow {
		private List<HtmlCell> cells = new ArrayList<>();

		public HtmlRow(List<HtmlCell> cells) {
			this.cells = cells;
		}

		public List<HtmlCell> getCells() {
			return cells;
		}

		public void setCells(List<HtmlCell> cells) {
			this.cells = cells;
		}

		public void addCell(HtmlCell cell) {
			cells.add(cell);
		}
	}

	/**
	 * One table cell. It copies the node's flags, and its row span equals the node's leaf count.
	 * Cells built without an item serve as padding, or as the carrier of a marker flag.
	 */
	public class HtmlCell {
		private int rowSpan = 1;
		private TrackerItemDto item = null;
		private RelationType type = null;
		private boolean propagateSuspect = false;
		private boolean reverseSuspect = false;
		private boolean bidirectionalSuspect = false;
		private boolean suspected = false;
		private boolean outgoingSuspected = false;
		private boolean incomingSuspected = false;
		private boolean propagateDependencies = false;
		private boolean unresolvedDependencies = false;
		private Integer associationId = null;
		private Integer referenceTargetTrackerItemId = null;
		private Integer version = null;
		private Integer baselineId = null;
		private boolean commitType = false;
		private boolean limitWarningNode = false;
		private boolean ignoreRedundantsNode = false;
		public HtmlCell() {
		}

		public HtmlCell(TrackerItemDto item) {
			setItem(item);
		}

		public HtmlCell(TrackerItemDto item, int rowSpan) {
			this.setItem(item);
			this.rowSpan = rowSpan;
		}

		public int getRowSpan() {
			return rowSpan;
		}

		public void setRowSpan(int rowSpan) {
			this.rowSpan = rowSpan;
		}

		public TrackerItemDto getItem() {
			return item;
		}

		public void setItem(TrackerItemDto item) {
			this.item = item;
			// Turns commitType on when the item's tracker has an SCM type. It never switches it
			// back off, even if another item is set later.
			if (item != null && SCM_TRACKER_TYPES.contains(item.getTracker().getType())) {
				commitType = true;
			}
		}

		public RelationType getType() {
			return type;
		}

		public void setType(RelationType type) {
			this.type = type;
		}

		public boolean isPropagateSuspect() {
			return propagateSuspect;
		}

		public void setPropagateSuspect(boolean propagateSuspect) {
			this.propagateSuspect = propagateSuspect;
		}

		public boolean isReverseSuspect() {
			return reverseSuspect;
		}

		public void setReverseSuspect(boolean reverseSuspect) {
			this.reverseSuspect = reverseSuspect;
		}

		public boolean isBidirectionalSuspect() {
			return bidirectionalSuspect;
		}

		public void setBidirectionalSuspect(boolean bidirectionalSuspect) {
			this.bidirectionalSuspect = bidirectionalSuspect;
		}

		public boolean isSuspected() {
			return suspected;
		}

		public void setSuspected(boolean suspected) {
			this.suspected = suspected;
		}

		public boolean isOutgoingSuspected() {
			return outgoingSuspected;
		}

		public void setOutgoingSuspected(boolean outgoingSuspected) {
			this.outgoingSuspected = outgoingSuspected;
		}

		public boolean isIncomingSuspected() {
			return incomingSuspected;
		}

		public void setIncomingSuspected(boolean incomingSuspected) {
			this.incomingSuspected = incomingSuspected;
		}

		public boolean isPropagateDependencies() {
			return propagateDependencies;
		}

		public void setPropagateDependencies(boolean propagateDependencies) {
			this.propagateDependencies = propagateDependencies;
		}

		public boolean isUnresolvedDependencies() {
			return unresolvedDependencies;
		}

		public void setUnresolvedDependencies(boolean unresolvedDependencies) {
			this.unresolvedDependencies = unresolvedDependencies;
		}

		public Integer getAssociationId() {
			return associationId;
		}

		public void setAssociationId(Integer associationId) {
			this.associationId = associationId;
		}

		public Integer getReferenceTargetTrackerItemId() {
			return referenceTargetTrackerItemId;
		}

		public void setReferenceTargetTrackerItemId(Integer referenceTargetTrackerItemId) {
			this.referenceTargetTrackerItemId = referenceTargetTrackerItemId;
		}

		public Integer getVersion() {
			return version;
		}

		public void setVersion(Integer version) {
			this.version = version;
		}

		public Integer getBaselineId() {
			return baselineId;
		}

		public void setBaselineId(Integer baselineId) {
			this.baselineId = baselineId;
		}

		public boolean isCommitType() {
			return commitType;
		}

		public void setCommitType(boolean commitType) {
			this.commitType = commitType;
		}

		public boolean isLimitWarningNode() {
			return limitWarningNode;
		}

		public void setLimitWarningNode(boolean limitWarningNode) {
			this.limitWarningNode = limitWarningNode;
		}

		public boolean isIgnoreRedundantsNode() {
			return ignoreRedundantsNode;
		}

		public void setIgnoreRedundantsNode(boolean ignoreRedundantsNode) {
			this.ignoreRedundantsNode = ignoreRedundantsNode;
		}
	}

	/**
	 * Marker type that only ends a row in the flat cell stream. sliceHtmlCellsToRows drops it, so
	 * it never reaches a table.
	 */
	public class HtmlCellRowEnd extends HtmlCell {
		public HtmlCellRowEnd() {
			super();
		}
	}

	/**
	 * ItemTreeNode is a non-static inner class that needs an enclosing instance, so code outside
	 * this class creates empty nodes through this bean.
	 */
	public ItemTreeNode createItemTreeNode() {
		return new ItemTreeNode();
	}

	/**
	 * Tree node for one occurrence of an item. The same item may appear in several nodes with
	 * different relation types. A node built with the no-argument constructor has no item and no
	 * reference, and is used for limit-warning and ignore-redundants markers.
	 */
	public class ItemTreeNode {
		private TrackerItemDto item = null;
		private VersionReferenceDto versionReferenceDto = null;
		private int depth = 0;
		private RelationType type = null;
		private boolean propagateSuspect = false;
		private boolean reverseSuspect = false;
		private boolean bidirectionalSuspect = false;
		private boolean suspected = false;
		private boolean outgoingSuspected = false;
		private boolean incomingSuspected = false;
		private boolean propagateDependencies = false;
		private boolean unresolvedDependencies = false;
		private Integer associationId = null;
		private Integer referenceTargetTrackerItemId = null;
		private Integer version = null;
		private boolean limitWarningNode = false;
		private boolean ignoreRedundantsNode = false;
		private List<ItemTreeNode> children = new ArrayList<>();
		/**
		 * Returns how many table rows this subtree occupies: 1 for a node without children,
		 * otherwise the sum over its children. For example, a node whose children have 2 leaves
		 * and 1 leaf returns 3.
		 */
		public int countLeaves() {
			int sum = 0;
			if (!children.isEmpty()) {
				for (ItemTreeNode subTree : children) {
					sum += subTree.countLeaves();
				}
			} else {
				sum = 1;
			}
			return sum;
		}
		public ItemTreeNode() {
		}

		/**
		 * Requires a non-null item, because its dependency flags are read right away. The
		 * reference is derived from the item id for later matching. Depth stays 0, which is the
		 * depth of initial-level nodes.
		 */
		public ItemTreeNode(TrackerItemDto item) {
			this.item = item;
			this.versionReferenceDto = createVersionReferenceDto(item);
			propagateDependencies = item.getHasPropagateUnresolvedDependency();
			unresolvedDependencies = item.getHasUnresolvedDependency();
		}

		public ItemTreeNode(TrackerItemDto item, int depth) {
			this(item);
			this.depth = depth;
		}

		public ItemTreeNode(TrackerItemDto item, RelationType type, int depth) {
			this(item);
			this.type = type;
			this.depth = depth;
		}

		public TrackerItemDto getItem() {
			return item;
		}

		public void setItem(TrackerItemDto item) {
			this.item = item;
		}

		public VersionReferenceDto getVersionReferenceDto() {
			return versionReferenceDto;
		}

		public void setVersionReferenceDto(VersionReferenceDto versionReferenceDto) {
			this.versionReferenceDto = versionReferenceDto;
		}

		public int getDepth() {
			return depth;
		}

		public void setDepth(int depth) {
			this.depth = depth;
		}

		public RelationType getType() {
			return type;
		}

		public void setType(RelationType type) {
			this.type = type;
		}

		public boolean isPropagateSuspect() {
			return propagateSuspect;
		}

		public void setPropagateSuspect(boolean propagateSuspect) {
			this.propagateSuspect = propagateSuspect;
		}

		public boolean isReverseSuspect() {
			return reverseSuspect;
		}

		public void setReverseSuspect(boolean reverseSuspect) {
			this.reverseSuspect = reverseSuspect;
		}

		public boolean isBidirectionalSuspect() {
			return bidirectionalSuspect;
		}

		public void setBidirectionalSuspect(boolean bidirectionalSuspect) {
			this.bidirectionalSuspect = bidirectionalSuspect;
		}

		public boolean isSuspected() {
			return suspected;
		}

		public void setSuspected(boolean suspected) {
			this.suspected = suspected;
		}

		public boolean isOutgoingSuspected() {
			return outgoingSuspected;
		}

		public void setOutgoingSuspected(boolean outgoingSuspected) {
			this.outgoingSuspected = outgoingSuspected;
		}

		public boolean isIncomingSuspected() {
			return incomingSuspected;
		}

		public void setIncomingSuspected(boolean incomingSuspected) {
			this.incomingSuspected = incomingSuspected;
		}

		public boolean isPropagateDependencies() {
			return propagateDependencies;
		}

		public void setPropagateDependencies(boolean propagateDependencies) {
			this.propagateDependencies = propagateDependencies;
		}

		public boolean isUnresolvedDependencies() {
			return unresolvedDependencies;
		}

		public void setUnresolvedDependencies(boolean unresolvedDependencies) {
			this.unresolvedDependencies = unresolvedDependencies;
		}

		public Integer getAssociationId() {
			return associationId;
		}

		public void setAssociationId(Integer associationId) {
			this.associationId = associationId;
		}

		public Integer getReferenceTargetTrackerItemId() {
			return referenceTargetTrackerItemId;
		}

		public void setReferenceTargetTrackerItemId(Integer referenceTargetTrackerItemId) {
			this.referenceTargetTrackerItemId = referenceTargetTrackerItemId;
		}

		public Integer getVersion() {
			return version;
		}

		public void setVersion(Integer version) {
			this.version = version;
		}

		public List<ItemTreeNode> getChildren() {
			return children;
		}

		public void setChildren(List<ItemTreeNode> children) {
			this.children = children;
		}

		public boolean isLimitWarningNode() {
			return limitWarningNode;
		}

		public void setLimitWarningNode(boolean limitWarningNode) {
			this.limitWarningNode = limitWarningNode;
		}

		public boolean isIgnoreRedundantsNode() {
			return ignoreRedundantsNode;
		}

		public void setIgnoreRedundantsNode(boolean ignoreRedundantsNode) {
			this.ignoreRedundantsNode = ignoreRedundantsNode;
		}
	}
}
