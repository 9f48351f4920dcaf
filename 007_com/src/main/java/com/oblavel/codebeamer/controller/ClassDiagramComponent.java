package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.view.mxGraph;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders the tracker configuration (class) diagram of a project: the trackers are the classes, their
 * reference fields the associations. The diagram is drawn by the
 * {@link com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin}.
 */
@Component
public class ClassDiagramComponent {

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * @param context the wiki context to render in
	 * @param request the current request
	 * @param project the project of the trackers
	 * @param trackerId the tracker the diagram is about (tracker mode), or null for the whole project
	 * @param trackers the trackers to show
	 * @param defaultList true if there is no stored selection: then all trackers are shown and put into <code>selectedTrackers</code>
	 * @param selectedTrackers the ids of the trackers selected to be shown
	 * @param templateName the name of the MxGraph template to render with
	 * @param plugin whether the diagram is rendered by a wiki plugin
	 * @return the diagram html
	 */
	public String generateClassDiagram(WikiContext context, HttpServletRequest request, ProjectDto project, Integer trackerId,
			List<TrackerDto> trackers, boolean defaultList, Set<Integer> selectedTrackers, String templateName, boolean plugin)
			throws PluginException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		// Keeps the order of the given trackers, followed by referring trackers in the order
		// found. Vertices are inserted in this order.
		Map<Integer, TrackerDto> shown = new LinkedHashMap<Integer, TrackerDto>();
		for (TrackerDto tracker : trackers) {
			// In tracker mode every given tracker is shown. Otherwise only the selected ones are
			// shown, unless no selection is stored.
			if (trackerId != null || defaultList || selectedTrackers.contains(tracker.getId())) {
				shown.put(tracker.getId(), tracker);
			}
		}
		if (defaultList) {
			// Writes into the caller's set, so the caller gets the default selection: all shown
			// trackers.
			selectedTrackers.addAll(shown.keySet());
		}

		// the trackers referring to a shown tracker, by the referred tracker and the field name
		Map<Integer, Map<String, List<TrackerDto>>> references = new LinkedHashMap<Integer, Map<String, List<TrackerDto>>>();
		// Loops over a snapshot of the ids because the loop adds referring trackers to shown.
		// Trackers added here get no references of their own, so edges only lead into the first
		// shown set.
		for (Integer id : shown.keySet().toArray(new Integer[shown.size()])) {
			// The cast picks the overload that takes a commons-collections Predicate.
			Map<String, List<TrackerDto>> referring = trackerManager.findReferencingTrackers(user, id, (org.apache.commons.collections.Predicate) null);
			references.put(id, referring);

			// in tracker mode the trackers referring to the tracker are shown too
			if (trackerId != null && referring != null) {
				for (Collection<TrackerDto> referringTrackers : referring.values()) {
					for (TrackerDto referringTracker : referringTrackers) {
						if (!shown.containsKey(referringTracker.getId())) {
							shown.put(referringTracker.getId(), referringTracker);
						}
					}
				}
			}
		}

		mxGraph graph = new mxGraph();
		Object parent = graph.getDefaultParent();
		Map<Integer, Object> vertices = new HashMap<Integer, Object>();

		graph.getModel().beginUpdate();
		try {
			for (TrackerDto tracker : shown.values()) {
				// Each vertex id is the tracker id as text. All vertices start at 0,0 with a size
				// of 160 x 40 and are placed by the layout below.
				vertices.put(tracker.getId(), graph.insertVertex(parent, String.valueOf(tracker.getId()), tracker.getName(), 0, 0, 160, 40));
			}
			for (Map.Entry<Integer, Map<String, List<TrackerDto>>> referred : references.entrySet()) {
				if (referred.getValue() != null) {
					for (Map.Entry<String, List<TrackerDto>> field : referred.getValue().entrySet()) {
						for (TrackerDto referringTracker : field.getValue()) {
							Object source = vertices.get(referringTracker.getId());
							// A referring tracker that is not shown has no vertex, so no edge is
							// drawn for it.
							if (source != null) {
								// The edge label is the reference field name. The edge runs from
								// the referring tracker to the referred one.
								graph.insertEdge(parent, null, field.getKey(), source, vertices.get(referred.getKey()));
							}
						}
					}
				}
			}
			new mxHierarchicalLayout(graph).execute(parent);
		} finally {
			// In finally, so beginUpdate and endUpdate stay balanced when an insert or the layout
			// throws.
			graph.getModel().endUpdate();
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("plugin", Boolean.valueOf(plugin));
		if (project != null) {
			params.put("projectId", project.getId());
		}
		return StateTransitionComponent.renderDiagram(context, graph, templateName, params);
	}
}
