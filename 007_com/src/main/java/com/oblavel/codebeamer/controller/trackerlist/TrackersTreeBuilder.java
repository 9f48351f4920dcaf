/*
 * Builds the JSON tree nodes for a project's trackers on the configuration page. Each instance is
 * created per request and takes its locale, message resolver and context path from that request;
 * its managers are autowired from the dispatcher's Spring context in the constructor. Trackers are
 * first filtered to licensed ones, then shaped either into one opened folder per tracker type or
 * into a flat list. Each tracker node's details are filled by
 * AbstractTrackerTreeBuilder.setupTrackerNode.
 */
package com.oblavel.codebeamer.controller.trackerlist;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.ajax.tree.NodeState;
import com.oblavel.codebeamer.ajax.tree.trackertree.AbstractTrackerTreeBuilder;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class TrackersTreeBuilder {
	private Locale locale;
	private SimpleMessageResolver resolver;
	/**
	 * Prefix passed to the node setup, used when building tracker links.
	 */
	private String contextPath="";
	@Autowired
	private TrackerManager trackerManager;
	@Autowired
	protected ColoredEntityIconProvider coloredEntityIconProvider;

	public TrackersTreeBuilder(Locale locale, SimpleMessageResolver resolver, ApplicationContext ctx, String contextPath) {
		this.locale=locale;
		this.resolver=resolver;
		this.contextPath = contextPath;
		// Fills the @Autowired fields; without this, trackerManager and the icon provider stay
		// null.
		ControllerUtils.autoWire(this, ctx);
	}
	public TrackersTreeBuilder(HttpServletRequest request) {
		this(ControllerUtils.getLocale(request),
				SimpleMessageResolver.getInstance(request), ControllerUtils.getSpringDispatcherServletContext(request),
				request.getContextPath());
	}
	
	/**
	 * Returns the manager's list with null entries and trackers lacking a license removed.
	 */
	public List<TrackerDto> findTrackersOfProject(UserDto user, Integer projectId) {
		List<TrackerDto> trackers = trackerManager.findTrackers(user, projectId, null);
		// Iterables.removeIf edits the list in place rather than copying it.
		Iterables.removeIf(trackers, new Predicate<TrackerDto>() {
			@Override
			public boolean apply(TrackerDto input) {
				return input==null || !trackerManager.hasLicenseToTracker(input);			}
		});				    
		return trackers;
	}
    
 	/**
 	 * @return List of a TrackerTreeNodes which are grouped by their TrackerType
 	 */
	public List<TrackerTreeNode> buildTreeGroupedByTrackerType(UserDto user, HttpServletRequest request, List<TrackerDto> trackers) {
		List<TrackerTreeNode> result = new ArrayList<TrackerTreeNode>();
		// A null or empty list gives an empty result.
		if (CollectionUtils.isEmpty(trackers)) {return result;}		
		
	    Comparator sorter = new TrackerListComparator(TrackerListComparator.SortingType.priority, locale);
        // Sorts the caller's list in place by priority, so trackers inside each folder follow
        // priority order.
        Collections.sort(trackers, sorter);
        
        // Insertion order makes folders appear in the order each type is first met after sorting;
        // for example [Bug A, Task B, Bug C] gives Bug with A and C, then Task with B. Grouping
        // follows TrackerTypeDto equality.
        Map<TrackerTypeDto, TrackerTreeNode> nodesForType = new LinkedHashMap<TrackerTypeDto, TrackerTreeNode>();
        for (TrackerDto tracker : trackers) {
        	
        	TrackerTypeDto type = tracker.getType();
        	TrackerTreeNode nodeForType = nodesForType.get(type);
	        if (nodeForType==null) {
	        	nodeForType = createTypeNode(type);
	        	
	        	nodesForType.put(type, nodeForType);
	            result.add (nodeForType) ;
	        }
        	
        	TrackerTreeNode trackerNode = createTrackerNode(user, request, tracker);
	        
	        nodeForType.getChildren().add(trackerNode);
        }
		return result;
	}
	private TrackerTreeNode createTypeNode(TrackerTypeDto type) {
		// Folder id is the type name and its label comes from the message key
		// "tracker.type.<name>.plural"; the folder starts opened.
		TrackerTreeNode nodeForType = new TrackerTreeNode(type.getName(), resolver.getMessage("tracker.type."+type.getName()+".plural"));
		nodeForType.setState(NodeState.openedState);
		return nodeForType;
	}
	private TrackerTreeNode createTrackerNode(UserDto user, HttpServletRequest request, TrackerDto tracker) {
		// Node id is the tracker id as text and its label is the tracker name.
		TrackerTreeNode trackerNode = new TrackerTreeNode(String.valueOf(tracker.getId()), tracker.getName());
		AbstractTrackerTreeBuilder.setupTrackerNode(trackerNode, user, request, tracker, resolver, coloredEntityIconProvider, contextPath);
		return trackerNode;
	}

	/**
	 * Keeps the given order; callers sort before calling.
	 */
	public List<TrackerTreeNode> buildFlatTreeForTrackers(UserDto user, HttpServletRequest request, List<TrackerDto> trackers) {
		List<TrackerTreeNode> result = new ArrayList<TrackerTreeNode>();
		if (CollectionUtils.isEmpty(trackers)) {return result;}		
		
        for (TrackerDto tracker : trackers) {
        	
        	TrackerTreeNode trackerNode = createTrackerNode(user, request, tracker);
	        result.add(trackerNode);
        }
		return result;
	}

}
