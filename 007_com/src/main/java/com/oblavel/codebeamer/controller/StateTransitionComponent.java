package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin;
import com.mxgraph.io.mxCodec;
import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.util.mxXmlUtils;
import com.mxgraph.view.mxGraph;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders the state transition diagram of a tracker (revision): the status options are the states,
 * the state transitions of the workflow the edges. The diagram is drawn by the {@link MxGraphPlugin}.
 */
@Component
public class StateTransitionComponent {

	/** Id of the state that stands for a new item (transitions without source status) */
	static final String INITIAL_STATE_ID = "status-new";

	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	/**
	 * @param context the wiki context to render in
	 * @param request the current request
	 * @param user the current user
	 * @param tracker the tracker
	 * @param distance spacing between the levels of the diagram: 0 is the narrowest
	 * @param templateName the name of the MxGraph template to render with
	 * @param readOnly whether the diagram is only shown
	 * @param trackerRevision the tracker revision to show, or null for the revision given by <code>revision</code>
	 * @param revision the tracker revision number, or null for the head revision
	 * @param showObsolete whether obsolete (deleted) statuses and their transitions are shown
	 * @return the diagram html
	 */
	public String generateStateTransitionDiagram(WikiContext context, HttpServletRequest request, UserDto user, TrackerDto tracker,
			int distance, String templateName, boolean readOnly, ArtifactRevision<TrackerDto> trackerRevision, Integer revision,
			boolean showObsolete) throws PluginException {
		if (trackerRevision == null) {
			trackerRevision = trackerManager.findArtifactRevision(user, tracker.getId(), revision);
			// With no stored revision, the given tracker is wrapped so that its current statuses
			// and transitions are still drawn.
			if (trackerRevision == null) {
				trackerRevision = new ArtifactRevision<TrackerDto>(tracker, null, null);
			}
		}

		List<TrackerChoiceOptionDto> statuses = trackerManager.findTrackerRevisionFieldChoiceOptions(trackerRevision, TrackerItemFieldHandler.STATUS_LABEL_ID);
		List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerRevisionAndEvent(trackerRevision, WorkflowTransitionDto.Event.StateTransition);

		mxGraph graph = new mxGraph();
		Object parent = graph.getDefaultParent();
		// Insertion order is kept, so vertices are created in the order of the status options.
		Map<Integer, Object> states = new LinkedHashMap<Integer, Object>();

		// All insertions and the layout form one model update. The finally block keeps beginUpdate
		// and endUpdate paired even if the layout throws.
		graph.getModel().beginUpdate();
		try {
			if (statuses != null) {
				for (TrackerChoiceOptionDto status : statuses) {
					// Obsolete statuses are only drawn when asked for, and then with a dashed
					// outline.
					if (showObsolete || status.isVisible()) {
						states.put(status.getId(), graph.insertVertex(parent, "status-" + status.getId(), status.getName(), 0, 0, 120, 40,
								status.isVisible() ? "rounded=1" : "rounded=1;dashed=1"));
					}
				}
			}
			Object initial = null;
			Object any = null;
			if (transitions != null) {
				for (WorkflowTransitionDto transition : transitions) {
					Object source;
					if (transition.isWildcard()) {
						// All wildcard transitions share one lazily created "any" vertex, which is
						// absent when there are none.
						if (any == null) {
							any = graph.insertVertex(parent, "status-any", WorkflowTransitionDto.ANY_STATUS.getName(), 0, 0, 120, 40, "rounded=1");
						}
						source = any;
					} else if (transition.getFromStatusId() == null) {
						// All transitions without a source status start from one small ellipse
						// with the fixed id INITIAL_STATE_ID.
						if (initial == null) {
							initial = graph.insertVertex(parent, INITIAL_STATE_ID, "--", 0, 0, 40, 40, "ellipse");
						}
						source = initial;
					} else {
						source = states.get(transition.getFromStatusId());
					}
					Object target = states.get(transition.getToStatusId());

					// transitions from or to a status not shown are left out
					if (source != null && target != null) {
						graph.insertEdge(parent, "transition-" + transition.getId(), transition.getName(), source, target,
								Boolean.TRUE.equals(transition.getHidden()) ? "dashed=1" : null);
					}
				}
			}

			mxHierarchicalLayout layout = new mxHierarchicalLayout(graph);
			// Levels are 50 apart times (1 + distance): distance 0 gives 50, distance 2 gives 150,
			// and a negative distance counts as 0.
			layout.setInterRankCellSpacing(50.0 * (1 + Math.max(0, distance)));
			// Every vertex is inserted at 0,0, so only this layout positions them; renderDiagram's
			// bounds depend on it having run.
			layout.execute(parent);
		} finally {
			graph.getModel().endUpdate();
		}

		return renderDiagram(context, graph, templateName, null);
	}

	/**
	 * Renders the graph with the MxGraph plugin in the format "diagram"
	 * @param context the wiki context to render in
	 * @param graph the graph to render
	 * @param templateName the name of the MxGraph template
	 * @param extraParams further plugin parameters, or null
	 * @return the diagram html
	 */
	static String renderDiagram(WikiContext context, mxGraph graph, String templateName, Map<String, Object> extraParams) throws PluginException {
		String model = mxXmlUtils.getXml(new mxCodec().encode(graph.getModel()));
		mxRectangle bounds = graph.getGraphBounds();
		// Size is the right and bottom edge rounded up, e.g. x 10.2 and width 300.5 give 311. With
		// no bounds it is 0.
		int width = bounds != null ? (int) Math.ceil(bounds.getX() + bounds.getWidth()) : 0;
		int height = bounds != null ? (int) Math.ceil(bounds.getY() + bounds.getHeight()) : 0;

		String body = "<root><model>" + model + "</model><state><infoAttributes><graphWidth>" + width + "</graphWidth><graphHeight>"
				+ height + "</graphHeight></infoAttributes></state></root>";

		Map<String, Object> params = new HashMap<String, Object>();
		if (extraParams != null) {
			params.putAll(extraParams);
		}
		// These entries are put after extraParams, so they override any extra parameter with the
		// same key.
		params.put(MxGraphPlugin.FORMAT_PARAMETER_NAME, MxGraphPlugin.FormatType.DIAGRAM.getFormat());
		params.put(MxGraphPlugin.TEMPLATE_PARAMETER_NAME, templateName);
		params.put("_body", body);

		return new MxGraphPlugin().execute(context, params);
	}
}
