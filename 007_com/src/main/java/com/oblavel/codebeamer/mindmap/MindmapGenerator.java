package com.oblavel.codebeamer.mindmap;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates mind maps of tracker items.
 */
public class MindmapGenerator {

	private static final MindmapGenerator instance = new MindmapGenerator();

	public static MindmapGenerator getInstance() {
		return instance;
	}

	/**
	 * The mind map of the items of a report: the report's name in the middle, the trackers of the
	 * items around it and each tracker's items (by id) around the tracker, each item with its
	 * "[key-id] name" and a link to it.
	 *
	 * @param title the name of the report
	 * @param items the tracker items of the report
	 * @return the mind map, as FreeMind (.mm) text
	 */
	public String generateReportMindMap(String title, Collection<? extends TrackerItemDto> items) {
		// Sorts a copy, so the input is left as it was; every item needs a non-null id.
		List<TrackerItemDto> sorted = new ArrayList<TrackerItemDto>(items);
		Collections.sort(sorted, new Comparator<TrackerItemDto>() {
			@Override
			public int compare(TrackerItemDto a, TrackerItemDto b) {
				return a.getId().compareTo(b.getId());
			}
		});

		MindmapNode root = new MindmapNode("report", title);
		root.setIcon("gohome");

		// Insertion-ordered, so trackers appear in the order of their lowest item id.
		Map<Integer, MindmapNode> trackerNodes = new LinkedHashMap<Integer, MindmapNode>();
		for (TrackerItemDto item : sorted) {
			TrackerDto tracker = item.getTracker();
			// Items without a tracker share one node under the null key, with id "tracker-null"
			// and empty text.
			Integer trackerId = tracker != null ? tracker.getId() : null;
			MindmapNode trackerNode = trackerNodes.get(trackerId);
			if (trackerNode == null) {
				trackerNode = new MindmapNode("tracker-" + trackerId, tracker != null ? tracker.getName() : "");
				trackerNodes.put(trackerId, trackerNode);
				root.addChild(trackerNode);
			}
			MindmapNode itemNode = new MindmapNode("item-" + item.getId(), "[" + item.getKeyAndId() + "] " + item.getName());
			itemNode.setLink(item.getUrlLink());
			trackerNode.addChild(itemNode);
		}

		return MindmapWriter.getInstance().write(root);
	}
}
