/*
 * Flattens a traceability item tree into a numbered outline and exports it as a Word document.
 * Either constructor walks the tree depth-first down to depth. The walk gives each item a
 * ReleaseId made from its 1-based position at every level, stores the item under that id in a
 * sorted map, and records each item's parent; the map is then handed to the command. export()
 * builds a Velocity context from the command and creates an anonymous DocxRoundtripExporter. That
 * exporter adds each item's outline number and parent to the item's context, derives heading
 * levels, and writes the items in outline order.
 */
package com.oblavel.codebeamer.controller.support.traceability.export;

import com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.support.TraceabilityBrowserSupport;
import com.oblavel.codebeamer.controller.support.traceability.ItemTreeNode;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;

/**
 * Handles the WORD format for TraceabilityUISupport.
 */
public class TraceabilityBrowserWordExporter {

	private final TraceabilityBrowserExportCommand command;

	private final HttpServletRequest request;
	private final int depth;
	private final SortedMap<ReleaseId, TrackerItemDto> requirements;
	/**
	 * Current 1-based position at each tree level during the walk, keyed by level. It is shared by
	 * the recursive calls, so it holds the path of the node being visited, and deeper entries are
	 * overwritten as new siblings are entered.
	 */
	private final Map<Integer, Integer> levelIndexes = new HashMap<>();
	private final TrackerItemExportContextBuilder exportContextBuilder;
	/**
	 * Maps each child item to the item of the node above it, which is null when that node has no
	 * item. An item found under several parents keeps only the last parent put, since HashMap
	 * overwrites.
	 */
	private Map<TrackerItemDto, TrackerItemDto> itemToParentNodeMap;

	public TraceabilityBrowserWordExporter(TraceabilityBrowserExportCommand command, List<TraceabilityUISupport.ItemTreeNode> tree, Integer depth, HttpServletRequest request, TrackerItemExportContextBuilder exportContextBuilder, TraceabilityUISupport traceabilityUISupport) {
		this.itemToParentNodeMap = new HashMap<>();
		requirements = new TreeMap<ReleaseId, TrackerItemDto>();
		this.depth = depth;
		this.request = request;

		// The list has no common parent, so a fresh node from the support class wraps it as root
		// and the walk starts at level 0.
		TraceabilityUISupport.ItemTreeNode root = traceabilityUISupport.createItemTreeNode();
		root.setChildren(tree);
		populateRequirements( 0, 1, root );

		// createExportContext reads the requirements back from the command, so they must be set
		// here before export() runs.
		command.setRequirements(requirements);
		this.command = command;
		this.exportContextBuilder = exportContextBuilder;
	}

	public TraceabilityBrowserWordExporter(TraceabilityBrowserExportCommand command, ItemTreeNode tree, Integer depth, HttpServletRequest request, TrackerItemExportContextBuilder exportContextBuilder ) {
		this.itemToParentNodeMap = new HashMap<>();
		requirements = new TreeMap<ReleaseId, TrackerItemDto>();
		this.depth = depth;
		this.request = request;
		populateRequirements( 0, 1, tree );
		command.setRequirements(requirements);
		this.command = command;
		this.exportContextBuilder = exportContextBuilder;
	}

	/**
	 * Numbers a node and its descendants. A node with an item is stored under the path of indexes
	 * from level 1 to its own level; at level 0 that path is empty. Example: the second child of
	 * the first top-level item gets the path [1, 2]. Children are visited only while level is
	 * below depth, so depth 1 keeps just the top-level items.
	 */
	private void populateRequirements(int level, int itemIndex, ItemTreeNode tree) {
		TrackerItemDto item = tree.getHead();
		if(null != item) {
			levelIndexes.put(level, itemIndex);
			List<Integer> releaseIdList = new ArrayList<>();
			for(int i = 1; i <= level; i++) {
				releaseIdList.add(levelIndexes.get(i));
			}
			requirements.put(new ReleaseId(releaseIdList), item);
		}
		List<ItemTreeNode> children = tree.getChildren();
		if(children.size() != 0 && level < depth) {
			int nextLevel = level + 1;
			int currentItemIndex = 1;
			// Starts the new level at 1 so an index left over from an earlier subtree is not
			// reused.
			levelIndexes.put(nextLevel, currentItemIndex);
			for(ItemTreeNode child : children) {
				itemToParentNodeMap.put(child.getHead(), item);
				populateRequirements(nextLevel, currentItemIndex, child);
				currentItemIndex++;
			}
		}
	}

	/**
	 * Same walk as the ItemTreeNode overload, for the support class's own node type, which exposes
	 * its item through getItem.
	 */
	private void populateRequirements(int level, int itemIndex, TraceabilityUISupport.ItemTreeNode node) {
		TrackerItemDto item = node.getItem();
		if(null != item) {
			levelIndexes.put(level, itemIndex);
			List<Integer> releaseIdList = new ArrayList<>();
			for(int i = 1; i <= level; i++) {
				releaseIdList.add(levelIndexes.get(i));
			}
			requirements.put(new ReleaseId(releaseIdList), item);
		}
		List<TraceabilityUISupport.ItemTreeNode> children = node.getChildren();
		if(children.size() != 0 && level < depth) {
			int nextLevel = level + 1;
			int currentItemIndex = 1;
			levelIndexes.put(nextLevel, currentItemIndex);
			for(TraceabilityUISupport.ItemTreeNode child : children) {
				itemToParentNodeMap.put(child.getItem(), item);
				populateRequirements(nextLevel, currentItemIndex, child);
				currentItemIndex++;
			}
		}
	}

	public File export() throws Exception {
		final VelocityContext context = createExportContext(this.command);
		// One item may sit at several outline positions; this groups its ReleaseIds in key order
		// so the exporter can hand them out one at a time.
		Map<TrackerItemDto, List<ReleaseId>> reqToReleaseId = createRequirementsToReleaseIdMap();

		List<TrackerItemDto> items = new ArrayList<>();
		// Values come in ReleaseId order, so an item that appears at several positions is listed
		// once per position.
		for(Map.Entry<ReleaseId, TrackerItemDto> entry : this.requirements.entrySet()) {
			items.add(entry.getValue());
		}
		DocxRoundtripExporter<TrackerItemDto> docxExporter = new DocxRoundtripExporter<TrackerItemDto>(this.request, context) {
			private final Map<TrackerItemDto, Integer> releaseIdCount = new HashMap<>();

			// Returns the next ReleaseId for an item. With only one, that one is returned.
			// Otherwise index 0 is returned on the first call, then 1, then 2, with releaseIdCount
			// holding the index last returned. Example: an item at [1] and [2, 1] gets [1] first,
			// then [2, 1].
			private ReleaseId getReleaseId(TrackerItemDto entity) {
				List<ReleaseId> releaseIdList = reqToReleaseId.get(entity);
				if(releaseIdList.size() == 1) {
					return releaseIdList.get(0);
				}
				if(this.releaseIdCount.containsKey(entity)) {
					Integer actualReleaseIdCount = this.releaseIdCount.get(entity);
					this.releaseIdCount.put(entity, actualReleaseIdCount + 1);
					return releaseIdList.get((actualReleaseIdCount + 1));
				} else {
					this.releaseIdCount.put(entity, 0);
					return releaseIdList.get(0);
				}
			}

			@Override
			protected void setupContextForEntity(HttpServletRequest req, TrackerItemDto entity, VelocityContext ctx) {
				super.setupContextForEntity(req, entity, ctx);
				ctx.put("requirementId", getReleaseId(entity));
				// The parent comes from itemToParentNodeMap, so a repeated item always gets the
				// last parent recorded.
				TrackerItemDto parentNode =  itemToParentNodeMap.get(entity);
				if (exportContextBuilder != null) {
					exportContextBuilder.setupContextForEntity(req, parentNode, entity, ctx);
				}
			}

			@Override
			public Integer getHeadingLevel(TrackerItemDto entity) {
				if(entity == null) {
					return null;
				}
				List<ReleaseId> releaseIdList = reqToReleaseId.get(entity);
				// For a repeated item this uses the ReleaseId last handed out by getReleaseId, so
				// it matches the position just set up in the context.
				ReleaseId releaseId =  (releaseIdList.size() == 1) ? releaseIdList.get(0) : releaseIdList.get(releaseIdCount.get(entity));
				if(releaseId == null || releaseId.getRelease() == null) {
					return null;
				}
				// Each dot in the release string adds one level above the base of 3; a release
				// with two dots gives heading level 5.
				int level = StringUtils.countMatches(releaseId.getRelease(), ".");
				return 3 + level;
			}
		};

		docxExporter.setExportOptions(this.command);
		// Without a builder the entity type falls back to TraceabilityBrowserSupport.
		docxExporter.setEntityType(exportContextBuilder == null ? TraceabilityBrowserSupport.class : exportContextBuilder.getEntityType());
		this.command.getTemplateSelection().useTemplate(request, docxExporter, false, RoundtripExportCommand.ExportKind.simpleWordExport);
		return docxExporter.export(command.getTracker(), items);
	}



	/**
	 * Fills the document-wide context with the defaults from DocxRoundtripExporter and the
	 * baseline, only when one is set. It also adds the user, the project, the tracker under two
	 * keys, and the numbered requirements map.
	 */
	private VelocityContext createExportContext(TraceabilityBrowserExportCommand requirementsToExport) {
		UserDto user = requirementsToExport.getUser();
		TrackerDto tracker = requirementsToExport.getTracker();
		SortedMap<ReleaseId, TrackerItemDto> reqs = requirementsToExport.getRequirements();

		VelocityContext htmlPartContext = new VelocityContext();
		DocxRoundtripExporter.initVelocityContext(tracker, htmlPartContext, requirementsToExport.getRequest());

		Baseline baseline = requirementsToExport.getBaseline();
		if (baseline != null) {
			htmlPartContext.put("baseline", baseline);
		}
		htmlPartContext.put("user", user);
		htmlPartContext.put("project", tracker.getProject());
		htmlPartContext.put("requirementTracker", tracker);
		htmlPartContext.put("tracker", tracker);
		htmlPartContext.put("requirements", reqs);
		return htmlPartContext;
	}

	/**
	 * Inverts requirements. The LinkedHashMap keeps items in the order of their first ReleaseId,
	 * and each list is in ascending key order because the TreeMap is iterated in order.
	 */
	private Map<TrackerItemDto, List<ReleaseId>> createRequirementsToReleaseIdMap() {
		Map<TrackerItemDto, List<ReleaseId>> reqToReleaseId = new LinkedHashMap<>();
		for(Map.Entry<ReleaseId, TrackerItemDto> entry : this.requirements.entrySet()) {
			TrackerItemDto item = entry.getValue();
			ReleaseId releaseId = entry.getKey();
			if(reqToReleaseId.containsKey(item)) {
				List<ReleaseId> releaseIdList = reqToReleaseId.get(item);
				releaseIdList.add(releaseId);
			} else {
				List<ReleaseId> releaseIdList = new ArrayList<>();
				releaseIdList.add(releaseId);
				reqToReleaseId.put(item, releaseIdList);
			}
		}
		return reqToReleaseId;
	}
}
