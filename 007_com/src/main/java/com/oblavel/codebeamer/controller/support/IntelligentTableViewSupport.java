/*
 * Builds the HTML of a traceability table for a CbQL report. It runs the report query to get a
 * page of initial items, then follows the configured relation levels one at a time to grow a tree
 * of ItemTreeNode objects. Depending on the rendering method, that tree is flattened into
 * HtmlTable rows, either in one row stream with row spans or as nested inner tables. The rows and
 * header cells are stored as request attributes and rendered through a JSP into a JsonView. The
 * class also lists the trackers and tracker types that can be reached through reference fields,
 * and parses a configuration JSON onto a report.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityEntity;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.LevelFilter;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.TraceabilityInitialLevelResultDto;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.TraceabilityLevelResultDto;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.CbQLIntelligentTableViewConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.CbQLIntelligentTableViewConfigurationDto.LevelSetting;
import com.oblavel.codebeamer.persistence.dto.CbQLIntelligentTableViewConfigurationDto.LevelSetting.FieldId;
import com.oblavel.codebeamer.persistence.dto.CbQLIntelligentTableViewConfigurationDto.RenderingMethod;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator.SortingType;
import com.oblavel.codebeamer.ui.view.PriorityRenderer;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.CommonDtoFieldRenderers;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
@Qualifier("IntelligentTableView")
public class IntelligentTableViewSupport extends TraceabilityBrowserSupport {

	/**
	 * render uses this map to pick the JSP template from the configuration's rendering method, so
	 * each RenderingMethod that can be rendered needs an entry here.
	 */
	public static Map<RenderingMethod, String> RENDER_JSP = new HashMap<RenderingMethod, String>() {
		{
			put(RenderingMethod.HORIZONTALLY, "/bugs/intelligentTableView/horizontally.jsp");
			put(RenderingMethod.VERTICALLY, "/bugs/intelligentTableView/vertically.jsp");
		}
	};

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private ReferenceConfigurationSupport referenceConfigurationSupport;

	@Autowired
	private TraceabilitySupport traceabilitySupport;

	@Autowired
	private TraceabilityUISupport traceabilityUISupport;

	@Autowired
	private CommonDtoFieldRenderers trackerItemFieldRenderers;

	@Autowired
	private MessageSource messageSource;

	/**
	 * Returns two name-sorted lists under the keys "trackerTypes" and "trackers". The ids come
	 * from what the reference fields of the given trackers may point to. Ids below 1000 are
	 * treated as tracker types and the rest as trackers, with each tracker's branch entities
	 * placed right after it.
	 */
	public Map<String, List<TraceabilityEntity>> getAvailableEntitiesForTrackers(final HttpServletRequest request, final UserDto user, List<TrackerDto> trackers, final Locale locale) {
		Map<String, List<TraceabilityEntity>> result = new HashMap<>();
		// Each value is a map from field id to reference config, which is why it is cast to
		// Map<Integer, Object> below.
		Map<Integer, Object> configsPerTracker = getFieldConfigsPerTracker(request, user, trackers);
		// A set, so an id reachable through several fields or trackers is handled only once.
		Set<Integer> trackerAndTypeIds = new HashSet<>();
		for (Entry<Integer, Object> configsOfTracker : configsPerTracker.entrySet()) {
			for (Object referenceConfig : ((Map<Integer, Object>) configsOfTracker.getValue()).values()) {
				trackerAndTypeIds.addAll(referenceConfigurationSupport.getPossibleTrackerAndTrackerTypeIds(user, referenceConfig));
			}
		}

		EntityCache entityCache = EntityCache.getInstance(user);

		List<TraceabilityEntity> trackerTypeEntities = new ArrayList<>();
		List<TraceabilityEntity> trackerEntities = new ArrayList<>();
		List<TrackerDto> trackerList = new ArrayList<>();
		for (Integer trackerOrTypeId : trackerAndTypeIds) {
			// Same split as in getLevelFilters: ids under 1000 are tracker type ids, larger ids
			// are tracker ids.
			if (trackerOrTypeId < 1000) {
				TrackerTypeDto trackerType = TrackerTypeDto.getInstance(trackerOrTypeId);
				// An id with no matching tracker type yields null and is dropped, as is a tracker
				// id the cache cannot resolve.
				if (trackerType != null) {
					if (!TraceabilityUISupport.EXCLUDE_TYPES.contains(trackerType)) {
						trackerTypeEntities.add(createTrackerTypeEntity(trackerType, locale));
					}
				}
			} else {
				TrackerDto tracker = entityCache.getTracker(trackerOrTypeId);
				if (tracker != null) {
					trackerList.add(tracker);
				}
			}
		}

		// The HashSet gives no stable order, so both lists are sorted by name before they are
		// returned.
		Collections.sort(trackerTypeEntities, new TraceabilityEntityNameComparator());
		Collections.sort(trackerList, new TrackerListComparator(SortingType.name));
		for (TrackerDto tracker : trackerList) {
			// Branch trackers are not listed on their own; they come in through
			// getBranchEntitiesOfTracker right after their parent tracker.
			if (tracker.isBranch() || TraceabilityUISupport.EXCLUDE_TYPES.contains(tracker.getType())) {
				continue;
			}
			trackerEntities.add(createTrackerEntity(tracker, locale, user));
			trackerEntities.addAll(getBranchEntitiesOfTracker(user, tracker, locale));
		}

		result.put("trackerTypes", trackerTypeEntities);
		result.put("trackers", trackerEntities);

		return result;
	}

	/**
	 * Maps tracker id to a map of reference-field id and reference config, using each tracker's
	 * basic layout. Only fields with a reference type get an entry, and trackers without such
	 * fields are left out entirely.
	 */
	private Map<Integer, Object> getFieldConfigsPerTracker(final HttpServletRequest request, final UserDto user, final List<TrackerDto> trackers) {
		Map<Integer, Object> configsPerTracker = new HashMap<>();
		for (TrackerDto tracker : trackers) {
			ArtifactRevision trackerArtifact = new ArtifactRevision<>(tracker, null, null);
			List<TrackerLayoutLabelDto> fields = trackerManager.getBasicLayout(trackerArtifact).getFields();
			Map<Integer, Object> configsPerField = new HashMap<>();
			for (TrackerLayoutLabelDto field : fields) {
				// Layout field lists may hold null entries, so they are skipped.
				if (field != null) {
					Integer refType = field.getReferenceType();
					if (refType != null) {
						configsPerField.put(field.getId(), trackerController.getReferenceConfig(request, user, trackerArtifact, field, refType, field.getReferenceFilters()));
					}
				}
			}

			if (!configsPerField.isEmpty()) {
				configsPerTracker.put(tracker.getId(), configsPerField);
			}
		}

		return configsPerTracker;
	}

	/**
	 * Parses the JSON into a configuration DTO and sets it on the report. A malformed string
	 * throws IOException before the report is changed.
	 */
	public void saveConfiguration(CbQLDto report, String configuration) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		CbQLIntelligentTableViewConfigurationDto config = mapper.readValue(configuration, new TypeReference<CbQLIntelligentTableViewConfigurationDto>() {});
		report.setIntelligentTableViewConfig(config);
	}

	/**
	 * A node of the traceability tree. Roots are initial items at depth 0, children are related
	 * items at depth 1 and deeper, and a node built with the no-arg constructor acts as a limit
	 * warning without an item.
	 */
	public class ItemTreeNode {
		private TrackerItemDto item = null;
		private VersionReferenceDto versionReferenceDto = null;
		/**
		 * 0 for initial items and the level number for related items; findNodesByItemAndDepth
		 * matches on it so that the same item at another depth is not extended.
		 */
		private int depth = 0;
		private boolean limitWarningNode = false;
		/**
		 * Ids of the fields to render for this node; when null or empty, getCells falls back to
		 * field id 3.
		 */
		private List<Integer> fieldIds = null;
		/**
		 * Set on nodes created from outgoing references, while downstream marks nodes from
		 * incoming references.
		 */
		private boolean upstream = false;
		private boolean downstream = false;

		private List<ItemTreeNode> children = new ArrayList<>();

		/**
		 * Used for limit warning nodes; item and reference stay null, so such nodes never match in
		 * findNodesByItemAndDepth.
		 */
		public ItemTreeNode() {
			super();
		}

		public ItemTreeNode(TrackerItemDto item) {
			super();
			this.item = item;
			// The reference holds only the type and item id, so it can be used as the key into the
			// level result map returned by the traceability search.
			this.versionReferenceDto = createVersionReferenceDto(item);
		}

		public ItemTreeNode(TrackerItemDto item, int depth) {
			this(item);
			this.depth = depth;
		}

		/**
		 * Counts the leaf descendants, or 1 for a leaf; the horizontal layout uses it as row span.
		 * Example: a node with children A (leaf) and B (three leaf children) returns 1 + 3 = 4.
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

		public boolean isLimitWarningNode() {
			return limitWarningNode;
		}

		public void setLimitWarningNode(boolean limitWarningNode) {
			this.limitWarningNode = limitWarningNode;
		}

		public List<Integer> getFieldIds() {
			return fieldIds;
		}

		public void setFieldIds(List<Integer> fieldIds) {
			this.fieldIds = fieldIds;
		}

		public boolean isUpstream() {
			return upstream;
		}

		public void setUpstream(boolean upstream) {
			this.upstream = upstream;
		}

		public boolean isDownstream() {
			return downstream;
		}

		public void setDownstream(boolean downstream) {
			this.downstream = downstream;
		}

		public List<ItemTreeNode> getChildren() {
			return children;
		}

		public void setChildren(List<ItemTreeNode> children) {
			this.children = children;
		}
	}

	@SuppressWarnings("unchecked")
	public JsonView render(HttpServletRequest request, Integer trackerId, CbQLDto report, String cbQL, String configurationJson) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		CbQLIntelligentTableViewConfigurationDto config = report.getIntelligentTableViewConfig();
		// The given JSON arrives JavaScript-escaped, so it is unescaped before parsing, and a
		// parse failure is rethrown unchecked.
		if (StringUtils.isNotBlank(configurationJson)) { /* a given configuration overrides the saved one */
			try {
				ObjectMapper jsonMapper = new ObjectMapper();
				config = jsonMapper.readValue(StringEscapeUtils.unescapeJavaScript(configurationJson), new TypeReference<CbQLIntelligentTableViewConfigurationDto>() {
				});
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/* cbQL query */
		List<String> cbQLs = new ArrayList();
		// A non-blank cbQL argument replaces the report's stored query for this render only.
		cbQLs.add(StringUtils.isNotBlank(cbQL) ? cbQL : report.getQuery());

		/* load the initial items & save them to the result list */
		TraceabilityInitialLevelResultDto traceabilityResult = traceabilitySupport.findInitialLevelItems(user, cbQLs, new CbQLManager.PagingParams(request, true), true, false);
		List<TrackerItemDto> initialItems = traceabilityResult.getTrackerItems();
		List<ItemTreeNode> result = new ArrayList<>(initialItems.size());
		for (TrackerItemDto initialItem : initialItems) {
			ItemTreeNode initialItemNode = new ItemTreeNode(initialItem);
			// Every root node shares the same initial field id list from the configuration.
			initialItemNode.setFieldIds(config.getInitialFieldIds());
			result.add(initialItemNode);
		}

		/* load the related items level by level */
		List<VersionReferenceDto> EMPTY_LIST = new ArrayList<>();
		List<LevelFilter> levelFilters = getLevelFilters(config);
		// previousLevelItems is the current frontier: the references whose related items the next
		// level filter looks up.
		List<VersionReferenceDto> previousLevelItems = traceabilityUISupport.convertItemsToVersionReferenceDto(initialItems, false, EMPTY_LIST);

		int depth = 0;
		// Filters run in level order; once a level finds nothing, the loop stops and deeper levels
		// are not queried.
		for (LevelFilter levelFilter : levelFilters) {
			if (previousLevelItems.isEmpty()) {
				break;
			}
			levelFilter.setPreviousLevelItems(previousLevelItems);
			// The first level uses the first-level total and per-item limits, and every deeper
			// level uses the additional-level limits.
			TraceabilityNotInitialLevelResultDto levelResultDto = traceabilitySupport.findNotInitialLevelItems(
							user,
							levelFilter,
							depth == 0 ? TraceabilityUISupport.getMaxFirstLevelElements() : TraceabilityUISupport.getMaxAdditionalLevelElements(),
							depth == 0 ? TraceabilityUISupport.getMaxFirstLevelElementsPerItem() : TraceabilityUISupport.getMaxAdditionalLevelElementsPerItem());
			LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> levelResult = levelResultDto.getLevelResult();
			boolean reachLimit = levelResultDto.isReachLimit();

			// At the first level the frontier is exactly the roots, so each root looks up its own
			// entry by its reference.
			if (depth == 0) {
				for (ItemTreeNode node : result) {
					node.setChildren(convertLevelResultToNode(levelFilter, levelResult.get(node.getVersionReferenceDto()), 1, reachLimit));
				}
			} else {
				// Deeper down, one item can sit under several parents. Every node at the current
				// depth that holds this item gets its own freshly converted child list, so the
				// same node objects are never shared between branches.
				for (Entry<VersionReferenceDto, TraceabilityLevelResultDto> entry : levelResult.entrySet()) {
					List<ItemTreeNode> nodes = findNodesByItemAndDepth(result, entry.getKey(), depth);
					for (ItemTreeNode node : nodes) {
						node.setChildren(convertLevelResultToNode(levelFilter, entry.getValue(), depth + 1, reachLimit));
					}
				}
			}

			/* set previousLevelItems for the next step */
			List<VersionReferenceDto> possiblePreviousLevelItems = traceabilityUISupport.getPreviousLevelItems(levelResult, false, EMPTY_LIST);
			previousLevelItems = possiblePreviousLevelItems;

			depth++;
		}

		if (config.getRenderingMethod().equals(RenderingMethod.HORIZONTALLY)) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The number of level settings is passed as depth so that leaves ending before the
			// last level can be padded to full row width.
			HtmlTable horizontallyTable = convertTreeToHorizontallyTable(request, result, config.getLevelSettings().size());
			request.setAttribute("rows", horizontallyTable.getRows());
			List<HtmlHeaderCell> headerCells = getHeaderCells(request, trackerId, resolver, config);
			request.setAttribute("headerCells", headerCells);
			// The level header row is derived from the flat header list, where each field-less
			// placeholder cell opens a new level.
			request.setAttribute("levelHeaderCells", getLevelHeaderCells(headerCells, request.getLocale()));
		} else if (config.getRenderingMethod().equals(RenderingMethod.VERTICALLY)) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The vertical layout starts at depth 1 and nests child levels as inner tables; its
			// header cells are keyed by level, with 0 for the initial items.
			HtmlTable verticallyTable = convertTreeToVerticallyTable(request, user, resolver, result, 1);
			request.setAttribute("rows", verticallyTable.getRows());
			Map<Integer, List<HtmlHeaderCell>> headerCells = getHeaderCellsByLevel(request, trackerId, resolver, config);
			request.setAttribute("initialHeaderCells", headerCells.get(0));
			request.setAttribute("headerCells", headerCells);
		}

		final int count = traceabilityResult.getCount();
		final int page = traceabilityResult.getPage();
		final int pageSize = traceabilityResult.getPageSize();
		// Rounds up: count 45 with page size 20 gives 2 + 1 = 3 pages, count 40 gives 2, count 0
		// gives 0.
		final int numberOfPages = count / pageSize + ((count % pageSize == 0) ? 0 : 1);
		request.setAttribute("page", page);
		request.setAttribute("pageSize", pageSize);
		request.setAttribute("count", count);
		request.setAttribute("numberOfPages", numberOfPages);

		request.setAttribute("contextPath", request.getContextPath());


		// The JSP receives either the raw configuration string passed in or the report's saved
		// configuration JSON.
		String existingConfiguration = null;
		if (StringUtils.isNotBlank(configurationJson)) {
			existingConfiguration = configurationJson;
		} else {
			existingConfiguration = report.getIntelligentTableViewConfigJson();
		}
		request.setAttribute("existingConfiguration", existingConfiguration);

		// The JsonView carries rendered HTML rather than JSON, hence the text/html content type.
		JsonView jsonView = new JsonView("");
		jsonView.setContentType("text/html");
		String rendered = ControllerUtils.renderJSP(request, RENDER_JSP.get(config.getRenderingMethod()));
		jsonView.setJson(rendered);
		return jsonView;
	}

	/**
	 * Convert the level settings of configuration to LevelFilters.
	 */
	private List<LevelFilter> getLevelFilters(CbQLIntelligentTableViewConfigurationDto config) {
		List<LevelFilter> result = new ArrayList<>();
		Map<Integer, LevelSetting> levelSettings = config.getLevelSettings();
		// Because of the add(level - 1, …) below, the map must yield keys 1..n in ascending order
		// with no gaps; a key visited before its predecessor throws IndexOutOfBoundsException.
		for (Entry<Integer, LevelSetting> entry : levelSettings.entrySet()) {
			Integer level = entry.getKey();
			/* create different level filter */
			LevelSetting levelSetting = entry.getValue();
			levelSetting.getEntityIds();
			/* adjust the entity ids according the LevelFilter specifications */
			LevelFilter levelFilter = new LevelFilter();
			List<Integer> entityIds1 = levelSetting.getEntityIds();
			List<Integer> trackerIds = new ArrayList<>();
			List<TrackerTypeDto> trackerTypes = new ArrayList<>();
			for (Integer entityId : entityIds1) {
				if (entityId < 1000) { /* only tracker type id is less than 1000, tracker id is bigger! */
					trackerTypes.add(TrackerTypeDto.getInstance(entityId));
				} else {
					trackerIds.add(entityId);
				}
			}
			levelFilter.setTrackerIds(trackerIds);
			levelFilter.setTrackerTypes(trackerTypes);

			/* adjust the fieldIds */
			List<FieldId> fieldIds = levelSetting.getFieldIds();
			List<Integer> fieldIdsToLoad = new ArrayList<>();
			for (FieldId fieldId : fieldIds) {
				fieldIdsToLoad.add(fieldId.getFieldId());
			}
			levelFilter.setFieldIdsToLoad(fieldIdsToLoad);

			levelFilter.setIncludeOutgoingRelations(levelSetting.isUpstream());
			levelFilter.setIncludeIncomingRelations(levelSetting.isDownstream());

			result.add(level - 1, levelFilter); /* start from zero, level starts from one */
		}

		return result;
	}

	/**
	 * An ordered list of rows; in the vertical layout a cell may hold a further HtmlTable.
	 */
	public class HtmlTable {
		private List<HtmlRow> rows = new ArrayList<>();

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

	/**
	 * Keeps the given list as is, so addCell changes the caller's list, and it fails with
	 * UnsupportedOperationException on the singleton lists used by the vertical layout.
	 */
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
	 * One rendered field of one item. rowSpan is the leaf count of its node, level is zero-based,
	 * and firstCellOnLevel marks the node's first field cell, the only one carrying the direction
	 * flags.
	 */
	public class HtmlCell {
		private int rowSpan = 1;
		private int colSpan = 1;
		private TrackerItemDto item = null;
		private TrackerLayoutLabelDto field = null;
		private String value = null;
		private boolean limitWarningNode = false;
		private boolean upstream = false;
		private boolean downstream = false;
		private boolean firstCellOnLevel = false;
		private int level = 0;
		private HtmlTable innerTable;

		/**
		 * Blank cells act as padding in the horizontal layout and as inner-table holders in the
		 * vertical layout.
		 */
		public HtmlCell() {
			super();
		}

		public HtmlCell(TrackerItemDto item) {
			super();
			setItem(item);
		}

		public HtmlCell(TrackerItemDto item, int rowSpan) {
			this(item);
			this.rowSpan = rowSpan;
		}

		public int getRowSpan() {
			return rowSpan;
		}

		public void setRowSpan(int rowSpan) {
			this.rowSpan = rowSpan;
		}

		public int getColSpan() {
			return colSpan;
		}

		public void setColSpan(int colSpan) {
			this.colSpan = colSpan;
		}

		public TrackerItemDto getItem() {
			return item;
		}

		public void setItem(TrackerItemDto item) {
			this.item = item;
		}

		public TrackerLayoutLabelDto getField() {
			return field;
		}

		public void setField(TrackerLayoutLabelDto field) {
			this.field = field;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean isLimitWarningNode() {
			return limitWarningNode;
		}

		public void setLimitWarningNode(boolean limitWarningNode) {
			this.limitWarningNode = limitWarningNode;
		}

		public boolean isUpstream() {
			return upstream;
		}

		public void setUpstream(boolean upstream) {
			this.upstream = upstream;
		}

		public boolean isDownstream() {
			return downstream;
		}

		public void setDownstream(boolean downstream) {
			this.downstream = downstream;
		}

		public boolean isFirstCellOnLevel() {
			return firstCellOnLevel;
		}

		public void setFirstCellOnLevel(boolean firstCellOnLevel) {
			this.firstCellOnLevel = firstCellOnLevel;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public HtmlTable getInnerTable() {
			return innerTable;
		}

		public void setInnerTable(HtmlTable innerTable) {
			this.innerTable = innerTable;
		}
	}

	/**
	 * Marker that ends a row in the horizontal cell stream; sliceHtmlCellsToRows splits on it and
	 * never puts it into a row.
	 */
	public class HtmlCellRowEnd extends HtmlCell {

	}

	/**
	 * A header cell; one whose field is null serves as a placeholder that starts a new level,
	 * which getLevelHeaderCells relies on.
	 */
	public class HtmlHeaderCell {
		private TrackerLayoutLabelDto field = null;
		private String label;
		private List<Integer> entityIds;
		private int level = 0;
		private int colspan = 1;
		private int customFieldTrackerId = 0; /* tracker of the field, 0 for default fields */

		public HtmlHeaderCell() {
		}

		public HtmlHeaderCell(TrackerLayoutLabelDto field, String label, List<Integer> entityIds, int level) {
			super();
			this.field = field;
			this.label = label;
			this.entityIds = entityIds;
			this.level = level;
		}

		public TrackerLayoutLabelDto getField() {
			return field;
		}

		public void setField(TrackerLayoutLabelDto field) {
			this.field = field;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public List<Integer> getEntityIds() {
			return entityIds;
		}

		public void setEntityIds(List<Integer> entityIds) {
			this.entityIds = entityIds;
		}

		/**
		 * Comma-joined entity ids, for example [5, 1001] becomes "5,1001"; null ids give null.
		 */
		public String getEntityIdList() {
			return StringUtils.join(entityIds, ",");
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public int getColspan() {
			return colspan;
		}

		public void setColspan(int colspan) {
			this.colspan = colspan;
		}

		public int getCustomFieldTrackerId() {
			return customFieldTrackerId;
		}

		public void setCustomFieldTrackerId(int customFieldTrackerId) {
			this.customFieldTrackerId = customFieldTrackerId;
		}
	}

	/**
	 * Header cells for the initial items, resolved against the given tracker's layout and labelled
	 * with the message key "tracker.field.<name>.label". Without configured fields, a single field
	 * 3 cell is used, matching the fallback in getCells. addPlaceholder prepends the level-opening
	 * placeholder used by the flat horizontal header.
	 */
	private List<HtmlHeaderCell> getInitialHeaderCells(HttpServletRequest request, Integer trackerId, TrackerItemFieldHandler resolver, CbQLIntelligentTableViewConfigurationDto config, boolean addPlaceholder) {
		List<HtmlHeaderCell> cells = new ArrayList<>();
		if (addPlaceholder) {
			cells.add(new HtmlHeaderCell());
		}
		TrackerLayoutDto currentTrackerLayout = resolver.getTrackerLayout(trackerId);
		List<Integer> intialFieldIds = config.getInitialFieldIds();
		List<Integer> initialTrackerIds = new ArrayList<>();
		initialTrackerIds.add(trackerId);
		if ((intialFieldIds != null) && !intialFieldIds.isEmpty()) {
			for (Integer fieldId : intialFieldIds) {
				TrackerLayoutLabelDto field = getField(fieldId, currentTrackerLayout, resolver);
				cells.add(new HtmlHeaderCell(field, field != null ? messageSource.getMessage("tracker.field." + field.getName() + ".label", null, request.getLocale()) : "", initialTrackerIds, 0));
			}
		} else {
			cells.add(new HtmlHeaderCell(new TrackerLayoutLabelDto(3), messageSource.getMessage("tracker.field.Summary.label", null, request.getLocale()), initialTrackerIds, 0));
		}
		return cells;
	}

	/**
	 * Header cells for one level, preceded by a single placeholder. Fields with a tracker id are
	 * resolved in that tracker's layout, while those with null or 0 are looked up among the
	 * default fields. offsetLevel shifts only the placeholder's level by one.
	 */
	private List<HtmlHeaderCell> getNotInitialHeaderCells(HttpServletRequest request, TrackerItemFieldHandler resolver, List<Integer> entityIds, List<FieldId> fieldIds, int level, boolean offsetLevel) {
		List<HtmlHeaderCell> cells = new ArrayList<>();
		int index = 0;
		for (FieldId fieldId : fieldIds) {
			Integer customFieldTrackerId = (fieldId.getTrackerId() != null) && !fieldId.getTrackerId().equals(0) ? fieldId.getTrackerId() : null; /* null or 0 is used for default fields */
			TrackerLayoutLabelDto field = getField(fieldId.getFieldId(), customFieldTrackerId != null ? resolver.getTrackerLayout(customFieldTrackerId) : null, resolver);
			// The placeholder is added before the first field only, so a level with no field ids
			// adds no cells at all.
			if (index == 0) {
				HtmlHeaderCell cell = new HtmlHeaderCell();
				cell.setLevel(level + (offsetLevel ? 1 : 0));
				cells.add(cell);
			}
			HtmlHeaderCell cell = new HtmlHeaderCell(field, field != null ? messageSource.getMessage("tracker.field." + field.getName() + ".label", null, request.getLocale()) : "", entityIds, level);
			if (customFieldTrackerId != null) {
				cell.setCustomFieldTrackerId(customFieldTrackerId);
			}
			cells.add(cell);
			index++;
		}
		return cells;
	}

	/**
	 * Keys are 0 for the initial cells and then 1, 2, … in the iteration order of the level
	 * settings, whatever their own keys are; no placeholder is added to the initial list.
	 */
	private Map<Integer, List<HtmlHeaderCell>> getHeaderCellsByLevel(HttpServletRequest request, Integer trackerId, TrackerItemFieldHandler resolver, CbQLIntelligentTableViewConfigurationDto config) {
		Map<Integer, LevelSetting> levelSettings = config.getLevelSettings();
		Map<Integer, List<HtmlHeaderCell>> result = new HashMap<>();
		result.put(0, getInitialHeaderCells(request, trackerId, resolver, config, false));
		int level = 1;
		for (Entry<Integer, LevelSetting> entry : levelSettings.entrySet()) {
			LevelSetting levelSetting = entry.getValue();
			List<FieldId> fieldIds = levelSetting.getFieldIds();
			List<Integer> entityIds = levelSetting.getEntityIds();
			result.put(level, getNotInitialHeaderCells(request, resolver, entityIds, fieldIds, level, false));
			level++;
		}

		return result;
	}

	/**
	 * One flat list for the horizontal header, where every level, the initial one included, starts
	 * with a field-less placeholder.
	 */
	private List<HtmlHeaderCell> getHeaderCells(HttpServletRequest request, Integer trackerId, TrackerItemFieldHandler resolver, CbQLIntelligentTableViewConfigurationDto config) {
		Map<Integer, LevelSetting> levelSettings = config.getLevelSettings();
		List<HtmlHeaderCell> cells = new ArrayList<>();
		cells.addAll(getInitialHeaderCells(request, trackerId, resolver, config, true));
		int level = 1;
		for (Entry<Integer, LevelSetting> entry : levelSettings.entrySet()) {
			LevelSetting levelSetting = entry.getValue();
			List<FieldId> fieldIds = levelSetting.getFieldIds();
			List<Integer> entityIds = levelSetting.getEntityIds();
			cells.addAll(getNotInitialHeaderCells(request, resolver, entityIds, fieldIds, level, true));
			level++;
		}

		return cells;
	}

	/**
	 * Groups field cells by the placeholders before them. The counter starts at -1, so the first
	 * placeholder opens level 0. Each level yields a blank cell followed by a label spanning its
	 * field count. Example: [ph, Summary, ph, Status, Priority] yields [blank, initial label
	 * colspan 1, blank, "Level 1" colspan 2]; levels without fields yield nothing.
	 */
	public List<HtmlHeaderCell> getLevelHeaderCells(List<HtmlHeaderCell> cells, Locale locale) {
		List<HtmlHeaderCell> result = new ArrayList<>();
		Map<Integer, List<HtmlHeaderCell>> perLevel = new LinkedHashMap<>();
		int level = -1;
		for (HtmlHeaderCell cell : cells) {
			if (cell.getField() == null) {
				level++;
				continue;
			}
			List<HtmlHeaderCell> existing = perLevel.get(level);
			if (existing == null) {
				existing = new ArrayList<>();
			}
			existing.add(cell);
			perLevel.put(level, existing);
		}
		for (Entry<Integer, List<HtmlHeaderCell>> entry : perLevel.entrySet()) {
			result.add(new HtmlHeaderCell());
			int colspan = entry.getValue().size();
			HtmlHeaderCell levelCell = new HtmlHeaderCell();
			levelCell.setColspan(colspan);
			levelCell.setLabel(entry.getKey().equals(0) ? messageSource.getMessage("intelligent.table.view.initial.label", null, locale) : (messageSource.getMessage("tracker.traceability.browser.level", null, locale) + " " + entry.getKey()));
			result.add(levelCell);
		}

		return result;
	}

	/**
	 * Without a layout, the field is searched by id among the default fields; with a layout, the
	 * resolver looks it up. Returns null when nothing matches.
	 */
	private TrackerLayoutLabelDto getField(Integer fieldId, TrackerLayoutDto trackerLayout, TrackerItemFieldHandler resolver) {
		TrackerLayoutLabelDto field = null;
		if (trackerLayout == null) {
			for (final TrackerLayoutLabelDto defaultField : QueryConditionWidgetSupport.getDefaultfields()) {
				if (fieldId.equals(defaultField.getId())) {
					field = defaultField;
					break;
				}
			}
		} else {
			field = resolver.getTrackerField(trackerLayout, fieldId);
		}
		return field;
	}

	/**
	 * Creates a reference holding only the type and the item id, used to look up items in level results.
	 */
	private VersionReferenceDto createVersionReferenceDto(TrackerItemDto item) {
		if (item == null) {
			return null;
		}

		return new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, item.getId(), null);
	}

	/**
	 * Depth-first search over the whole tree that collects every node at the given depth whose
	 * reference equals the item, still descending below a match; a null item matches nothing.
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
	 * Convert a level result DTO to tree nodes list.
	 */
	private List<ItemTreeNode> convertLevelResultToNode(LevelFilter levelFilter, TraceabilityLevelResultDto levelResultDto, int depth, boolean reachLimit) {
		List<ItemTreeNode> result = new ArrayList<>();
		if (levelFilter.isIncludeOutgoingRelations()) {
			result.addAll(createNodesFromLevelResult(levelFilter, levelResultDto.getOutgoingReferences(), depth, true, false));
		}
		if (levelFilter.isIncludeIncomingRelations()) {
			result.addAll(createNodesFromLevelResult(levelFilter, levelResultDto.getIncomingReferences(), depth, false, true));
		}

		int firstLevelLimit = TraceabilityUISupport.getMaxFirstLevelElementsPerItem();
		int additionalLevelLimit = TraceabilityUISupport.getMaxAdditionalLevelElementsPerItem();
		if (reachLimit && (((depth == 1) && (result.size() == firstLevelLimit))
						|| ((depth > 1) && (result.size() == additionalLevelLimit)))) { /* only the per-item limit is checked here */
			ItemTreeNode limitWarningNode = new ItemTreeNode();
			limitWarningNode.setLimitWarningNode(true);
			result.add(limitWarningNode);
		}

		return result;
	}

	/**
	 * Create tree nodes from level result
	 */
	private List<ItemTreeNode> createNodesFromLevelResult(final LevelFilter levelFilter, final LinkedHashSet<? extends TrackerItemDto> items, final int depth, boolean upstream, boolean downstream) {
		// All created nodes share the filter's field id list, and the direction flags record which
		// reference set each node came from.
		List<ItemTreeNode> result = new ArrayList<>(items.size());
		for (TrackerItemDto item : items) {
			ItemTreeNode node = new ItemTreeNode(item, depth);
			node.setFieldIds(levelFilter.getFieldIdsToLoad());
			if (upstream) {
				node.setUpstream(true);
			}
			if (downstream) {
				node.setDownstream(true);
			}
			result.add(node);
		}

		return result;
	}

	/**
	 * Each node becomes one row of field cells. When it has children, the next row holds one cell
	 * spanning the node's field count, with the children's table nested at depth + 1. An empty
	 * tree gives a table without rows.
	 */
	private HtmlTable convertTreeToVerticallyTable(HttpServletRequest request, UserDto user, TrackerItemFieldHandler resolver, List<ItemTreeNode> tree, int depth) {
		HtmlTable table = new HtmlTable();
		if (tree.isEmpty()) {
			return table;
		}
		List<HtmlRow> rows = new ArrayList<>();
		for (ItemTreeNode node : tree) {
			List<HtmlCell> cells = getCells(request, user, resolver, node, depth);
			rows.add(new HtmlRow(cells));
			if ((node.getChildren() != null) && !node.getChildren().isEmpty()) {
				HtmlCell cell = new HtmlCell();
				cell.setLevel(depth);
				cell.setColSpan((node.getFieldIds() != null) && !node.getFieldIds().isEmpty() ? node.getFieldIds().size() : 1);
				cell.setInnerTable(convertTreeToVerticallyTable(request, user, resolver, node.getChildren(), depth + 1));
				rows.add(new HtmlRow(Collections.singletonList(cell)));
			}
		}
		table.setRows(rows);

		return table;
	}

	/**
	 * Flattens the tree depth-first into one cell stream and cuts it into rows at the row-end
	 * markers. A node's cells appear only in the row of its first leaf and span its leaf count.
	 * Example: root R with leaf children A and B gives R, A, end, B, end, so the rows are [R, A]
	 * and [B], with R spanning 2.
	 */
	private HtmlTable convertTreeToHorizontallyTable(HttpServletRequest request, List<ItemTreeNode> tree, int depth) {
		HtmlTable table = new HtmlTable();
		if (tree.isEmpty()) {
			return table;
		}
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		List<HtmlCell> cells = new ArrayList<>();
		for (ItemTreeNode node : tree) {
			cells.addAll(convertNodeToHtmlCells(request, user, resolver, node, 1, depth));
		}

		table.setRows(sliceHtmlCellsToRows(cells));

		return table;
	}

	private List<HtmlCell> convertNodeToHtmlCells(HttpServletRequest request, UserDto user, TrackerItemFieldHandler resolver, ItemTreeNode node, int level, int depth) {
		List<HtmlCell> cells = getCells(request, user, resolver, node, level);

		List<ItemTreeNode> childNodes = node.getChildren();
		if (!childNodes.isEmpty()) {
			for (ItemTreeNode childNode : childNodes) {
				cells.addAll(convertNodeToHtmlCells(request, user, resolver, childNode, level + 1, depth));
			}
		} else {
			// A leaf at level below depth gets depth - level blank cells before its row end; for
			// example level 1 with depth 2 adds one, and level 3 with depth 2 adds none.
			for (int i = level; i < depth; i++) {
				cells.add(new HtmlCell());
			}

			// Only leaves close a row, so every row ends after the deepest cell of a branch.
			cells.add(new HtmlCellRowEnd());
		}

		return cells;
	}

	/**
	 * One cell per field id, defaulting to field 3. Every cell spans the node's leaf count and
	 * stores level - 1, so levels are zero-based. Warning cells get no field or value, and only
	 * the first cell carries the direction flags.
	 */
	private List<HtmlCell> getCells(HttpServletRequest request, UserDto user, TrackerItemFieldHandler resolver, ItemTreeNode node, int level) {
		List<HtmlCell> cells = new ArrayList<>();
		List<Integer> fields = node.getFieldIds();
		if ((fields == null) || fields.isEmpty()) {
			fields = new ArrayList<>();
			fields.add(3);
		}

		int index = 0;
		for (Integer fieldId : fields) {
			HtmlCell cell = new HtmlCell(node.getItem(), node.countLeaves());
			cell.setLevel(level - 1);
			if (node.isLimitWarningNode()) {
				cell.setLimitWarningNode(true);
			} else {
				TrackerLayoutLabelDto field = resolver.getItemField(user, node.getItem(), fieldId, null);
				cell.setField(field);
				cell.setValue(renderField(request, user, resolver, field, node.getItem()));
			}
			if (index == 0) {
				cell.setFirstCellOnLevel(true);
				cell.setUpstream(node.isUpstream());
				cell.setDownstream(node.isDownstream());
			}
			cells.add(cell);
			index++;
		}

		return cells;
	}

	/**
	 * Picks a renderer by field: null gives "--", field 3 a wiki link built from the value, field
	 * 2 the PriorityRenderer, wiki text fields converted markup, field 7 the decorator's status,
	 * and anything else the decorator's generic cell.
	 */
	private String renderField(HttpServletRequest request, UserDto user, TrackerItemFieldHandler resolver, TrackerLayoutLabelDto field, TrackerItemDto item) {
		Object value = resolver.getItemFieldValue(user, item, resolver.getItemLayout(item), field);
		final String html;
		if (field == null) {
			html = "--";
		} else if (Integer.valueOf(3).equals(field.getId())) {
			String summary = value.toString();
			html = trackerItemFieldRenderers.renderWikiLink(item, request, summary);
		} else if (Integer.valueOf(2).equals(field.getId())) {
			PriorityRenderer priorityRenderer = new PriorityRenderer(request);
			html = priorityRenderer.render(item);
		} else if (field.isWikiTextField()) {
			WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
			html = wikiMarkupProcessor.transformToHtml(request, (String) value, "W");
		} else if (Integer.valueOf(7).equals(field.getId())) {
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
			decorator.initForTrackerItem(item);
			html = decorator.getStatus();
		} else {
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
			decorator.initForTrackerItem(item);
			html = decorator.renderTableCell(field, field, value);
		}

		// Blank output from any renderer is shown as "--", so a cell never appears empty.
		return StringUtils.isNotBlank(html) ? html : "--";
	}

	/**
	 * Cells collect until a row-end marker, which closes a row holding a copy of them, since the
	 * buffer is cleared right after. Every leaf ends with a marker, so nothing is left over at the
	 * end.
	 */
	private List<HtmlRow> sliceHtmlCellsToRows(List<HtmlCell> allCells) {
		List<HtmlRow> rows = new ArrayList<>();
		List<HtmlCell> cells = new ArrayList<>();
		for (HtmlCell cell : allCells) {
			if (cell instanceof HtmlCellRowEnd) {
				rows.add(new HtmlRow(new ArrayList<>(cells)));
				cells.clear();
			} else {
				cells.add(cell);
			}
		}

		return rows;
	}
}
