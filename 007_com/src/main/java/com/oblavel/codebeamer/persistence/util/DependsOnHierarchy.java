/*
 * Builds a tree of field dependencies on top of NodeHierarchy, where each child field id points to
 * the field it depends on, and answers which chain of ids leads to a field. The constructor turns
 * each accepted dependency into a node, adds nodes for parent ids that have none yet, and then
 * calls setup. The chain queries read the resulting tree. getDependencies derives the input map
 * from a tracker layout.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.NodeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <code>DependsOnHierarchy</code> detects hierarchy loops too.
 * 
 */
public class DependsOnHierarchy extends NodeHierarchy {

	/**
	 * The chain (root first) of the attachment visibility rules: submitter role, allowed visibility, default visibility.
	 */
	public static final List<Integer> ATTACHMENT_VISIBILITY_CHAIN = Collections.unmodifiableList(Arrays.asList(
			TrackerLayoutLabelDto.SUBMITTED_BY_LABEL_ID, TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID, TrackerLayoutLabelDto.ATTACHMENTS_LABEL_ID));

	/**
	 * Each entry maps a child field id to the id it depends on. A null or empty map still yields a
	 * hierarchy, since setup runs regardless.
	 */
	public DependsOnHierarchy(Map<Integer, Integer> dependencies) {
		if (dependencies != null && dependencies.size() > 0) {
			Set<Integer> parentIds = new HashSet<Integer>(dependencies.size());
			for (Map.Entry<Integer, Integer> dependency : dependencies.entrySet()) {
				// An entry is kept only if both ids are non-null and the parent is either outside
				// any table (index -1) or in the same table as the child.
				if (dependency.getKey() != null && dependency.getValue() != null &&
					(TrackerLayoutLabelDto.getTableIndex(dependency.getValue()) == -1 || // parent has no table index, or is in the same table as the child
					 TrackerLayoutLabelDto.getTableIndex(dependency.getValue()) == TrackerLayoutLabelDto.getTableIndex(dependency.getKey()))) {
					// check dependency loop
					boolean cyclic = false;
					Integer dependsOn = dependency.getValue();
					Set<Integer> visited = new HashSet<Integer>();
					// Follows parent links starting from the entry's parent; reaching the child
					// means the entry closes a loop, and it is dropped. For example, with {5→7,
					// 7→5} the walk for 5 goes to 7 and then to 5, hits the key, and is cyclic;
					// the same happens for 7, so neither entry becomes a node.
					while (dependsOn != null) {
						if (dependsOn.equals(dependency.getKey())) {
							cyclic = true;
							break;
						}
						else if (!visited.add(dependsOn)) {
							break;
						}
						else {
							dependsOn = dependencies.get(dependsOn);
						}
					}
					if (!cyclic) {
						parentIds.add(dependency.getValue());
						add(new Node(new NodeDto(dependency.getKey(), dependency.getValue(), 0, null)));
					}
				}
			}
			// Parent ids that have no node of their own become nodes with a null parent; for
			// {5→7}, a node 7 is added alongside 5.
			for (Integer dependsOn : parentIds) {
				if (!containsKey(dependsOn)) {
					add(new Node(new NodeDto(dependsOn, null, 0, null)));
				}
			}
		}
		// Runs after all nodes are added, even when none were added.
		setup();
	}
	
	public DependsOnHierarchy(TrackerLayoutDto layout) {
		this(getDependencies(layout));
	}
	
	public Map<Integer, List<Integer>> getDependencyChains() {
		Map<Integer, List<Integer>> result=new TreeMap<Integer, List<Integer>>();
		for (NodeDto value : values()) {
			Node node=(Node)value;
			// Only nodes without children get an entry, and the TreeMap keeps keys in ascending id
			// order.
			if (!node.hasChildren()) {
				result.put(node.getId(), getChain(node));
			}
		}
		return result;
	}
	
	public Map<Integer, List<Integer>> getDependencyChains(Integer fieldId) {
		// An unknown id yields this empty, unmodifiable map.
		Map<Integer, List<Integer>> result = Collections.emptyMap();
		Node field = getNode(fieldId);
		if (field != null) {
			if (field.hasChildren()) {
				result = new TreeMap<Integer, List<Integer>>();
				for (Enumerator it = field.descendantEnumerator(); it.hasMoreElements();) {
					Node node = it.nextElement();
					if (!node.hasChildren()) {
						result.put(node.getId(), getChain(node));
					}
				}
			}
			else {
				result = Collections.singletonMap(field.getId(), getChain(field));
			}
		}
		return result;
	}
	
	public List<Integer> getDependencyChain(Integer id, boolean evenIfHasChildren) {
		List<Integer> result = Collections.emptyList();
		Node node=getNode(id);
		// Empty for an unknown id, and for a node with children unless evenIfHasChildren is set.
		if (node != null && (!node.hasChildren() || evenIfHasChildren)) {
			result = getChain(node);
		}
		return result;
	}
	
	public List<Integer> getDependencyChain(Integer id) {
		return getDependencyChain(id, false);
	}
	
	/**
	 * Returns the ids on the path of the node, in reverse order.
	 */
	protected List<Integer> getChain(Node node) {
		final IdCollector collector = new IdCollector(node.getPath());
		List<Integer> result = (List<Integer>)collector;
		// The reversal is done in place on the collector, which is the same list that is returned.
		Collections.reverse(collector);
		return result;
	}

	public static Map<Integer, Integer> getDependencies(TrackerLayoutDto layout) {
		Map<Integer, Integer> dependencies = null;
		if (layout != null) {
			for (TrackerLayoutLabelDto field : layout.getFlatFieldList()) {
				TrackerLayoutLabelDto dependsOn = layout.getField(field.getDependsOn());
				// Only dependencies on choice, language, country or boolean fields are recorded.
				if (dependsOn != null && (dependsOn.isChoiceField() || dependsOn.isLanguageField() || dependsOn.isCountryField()
						|| dependsOn.isBooleanField())) {
					if (dependencies == null) {
						dependencies = new HashMap<Integer, Integer>();
					}
					dependencies.put(field.getId(), dependsOn.getId());
				}
			}
		}
		// Null, not an empty map, when layout is null or no field qualifies; the constructor
		// accepts null.
		return dependencies;
	}
	
}
