package com.oblavel.codebeamer.text.docx;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportPart;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.CTMarkupRange;
import org.springframework.beans.BeanUtils;

/**
 * Records which entities, and which of their parts, carry tracked changes in the DOCX.
 */
class ChangeDetectorNodeVisitor<T> extends AbstractEntityFindingNodeVisitor<T> {
	/** The logger. */
	private static final Logger logger = Logger.getLogger(ChangeDetectorNodeVisitor.class);

	/**
	 * Set when a change is found in the current entity-part and cleared when that part starts or
	 * ends.
	 */
	private boolean changed = false;
	private Set<String> entitiesChanged = new LinkedHashSet<>();
	/**
	 * Insertion-ordered, so the results follow document order and a duplicate entity-part is kept
	 * once.
	 */
	private Set<Pair<RoundtripExportPart, String>> entitiesAndPartsChanged = new LinkedHashSet<>();
	private Set<String> entitiesFound = new LinkedHashSet<String>();



	public enum ChangeKind {
		changeInContent, changeInProperties;
	}

	/**
	 * Skip the children of the current entity once a change was found in it?
	 */
	protected boolean stopWalkingOfChangedEntity = true;

	/**
	 * Walks all nodes, tries to detect the tracked-changes
	 * @param enter  when true then it's the {@link #enter(Object, Traversals)} otherwise the {@link #leave(Object, Traversals)}
	 */
	private void changeDetection(Object node, boolean enter, Traversals traversals) {
		if (enter) {
			ChangeKind changeKind = null;
			// Changes found before the first tagged entity are ignored because they cannot be
			// attributed to one.
			if (currentEntityAndPart != null && (changeKind = isChangeTrackingNode(node, traversals)) != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Change " + changeKind + " found in <" + currentEntityAndPart + ">, node:" + node);
				}
				onChangeFound(node, currentEntityAndPart, traversals, changeKind);
				changed = true;
			}
		}
		// Once a change is known for this part there is nothing more to learn below, so the
		// children are skipped.
		if (stopWalkingOfChangedEntity && currentEntityAndPart != null && changed) {
			traversals.skipChildren();
		}
	}

	/**
	 * Will be after the {@link #onEntityPartChange(Pair, Traversals)} callback.
	 * It will have the current {@link #currentEntityAndPart}.
	 *
	 * @see #onEntityPartStart(Pair, Traversals)
	 * @see #onEntityPartEnd(Pair, Traversals)
	 */
	protected void onChangeFound(Object node, Pair<RoundtripExportPart, String> part, Traversals traversals, ChangeKind changeKind) {
	}

	/**
	 * Resets the changed flag.
	 */
	@Override
	protected void onEntityPartStart(Pair<RoundtripExportPart, String> part, Traversals traversals) {
		String interwikiLink = part.getRight();
		entitiesFound.add(interwikiLink);
		// Clears a leftover flag so that a change in one part is not counted for the next.
		changed = false;
	}

	/**
	 * When changed flag is set then sets-up the entities-changed from the part's entity.
	 */
	@Override
	protected void onEntityPartEnd(Pair<RoundtripExportPart, String> part, Traversals traversals) {
		// Null comes when the walk ends with no open part; unchanged parts are not recorded.
		if (part != null && changed) {
			entitiesChanged.add(part.getRight());
			entitiesAndPartsChanged.add(part);
			changed = false;
		}
	}

	public static ChangeKind isChangeTrackingNode(Object node, Traversals traversals) {
		// Bookmarks and markup ranges are CTMarkup subtypes too, so they must be excluded before
		// the CTMarkup test.
		if (node instanceof CTBookmark || node instanceof CTMarkupRange) {
			// skip this, this is not a tracked-change child-node
			return null;
		}

		// Any other CTMarkup, such as an insertion or deletion, is treated as a change to the
		// content.
		if (node instanceof CTMarkup) {
			return ChangeKind.changeInContent;
		}
		// let's see the node's properties and look for ChangeTracking objects:
		if (hasChangeInProperties(node)) {
			return ChangeKind.changeInProperties;
		}

		return null;
	}

	private static boolean hasChangeInProperties(Object node) {
		return hasChangeInProperties(node, 0, new IdentityHashMap(), "");
	}

	/**
	 * Without parent the reflection would walk back up the tree; content children are visited by
	 * the traversal itself.
	 */
	private static List<String> IGNORED_PROPERTIES = Arrays.asList("class", "parent", "content");
	private static boolean hasChangeInProperties(Object node, int depth, Map visited, String propertyPath) {
		// The depth limit of 3 keeps the reflection walk on property objects bounded.
		if (node != null && depth <= 3) {
			// Identity rather than equals is used, so equal but different objects are still
			// checked while cycles stop.
			if (visited.containsKey(node)) {
				// this very object was visited already
				return false;
			}
			else {
				visited.put(node, null);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Checking if " + node + " has track-change objects in one of its properties. Path=" + propertyPath);
			}
			PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(node.getClass());

			Map<String, Object> propsAndValues = new HashMap<>();

			for (PropertyDescriptor property : descriptors) {
				final String propertyName = property.getName();
				if (IGNORED_PROPERTIES.contains(propertyName)) {
					// Ignoring these properties for example to avoid endless loop on parent and child:
					continue;
				}
				try {
					final Object value = property.getReadMethod().invoke(node);
					if (value != null) {
						if (value instanceof CTMarkup) {
							// yes, the node has change-tracking in one of its properties:
							if (logger.isDebugEnabled()) {
								logger.debug("Change found on node " + node + " and on property:" + propertyPath);
							}
							return true;
						}
						else {
							// postpone and store it, later we can see what we have here:
							final String packageName = value.getClass().getPackage().getName();
							// Only docx4j model values are followed; Strings, numbers and the like
							// cannot hold tracked changes.
							if (packageName.startsWith("org.docx4j")) {
								propsAndValues.put(propertyName, value);
							}
						}
					}
				}
				catch (final Throwable ignored) {
					if (logger.isDebugEnabled()) {
						logger.debug("Can not read property " + propertyName + " on " + node, ignored);
					}
				}
			}

			// All direct properties are checked before recursing, so a shallow change is found
			// before any deeper walk.
			for(final Map.Entry<String, Object> propAndValue  : propsAndValues.entrySet()) {
				Object value = propAndValue.getValue();
				String propertyName = propAndValue.getKey();
				boolean hasChange = hasChangeInProperties(value, depth + 1, visited, propertyPath.isEmpty() ? propertyName :  propertyPath + "." + propertyName);
				if (hasChange) {
					return true;
				}
			}

		}
		return false;
	}

	@Override
	public void enter(Object o, Traversals traversals) {
		// The superclass runs first so that currentEntityAndPart already names the entity holding
		// this node.
		super.enter(o, traversals);
		changeDetection(o, true, traversals);
	}

	@Override
	public void leave(Object o, Traversals traversals) {
		super.leave(o, traversals);
		changeDetection(o, false, traversals);
	}

	/**
	 * Returns the entities found still having any change.
	 * 
	 * @return the interwiki links of the changed entities
	 */
	public Set<String> getEntitiesChanged() {
		return entitiesChanged;
	}

	/**
	 * Returns the interwiki links of the entities found
	 *
	 * @return the interwiki links of the entities found
	 */
	public Set<String> getEntitiesFound() {
		return entitiesFound;
	}

	/**
	 * Returns the entity parts changed
	 *
	 * @return the entity interwiki link to entity parts
	 */
	public Map<String, Set<RoundtripExportPart>> getEntityPartsChanged() {
		// Groups the parts by interwiki link; for example (A,x),(B,x),(A,y) gives x to {A,B}.
		Map<String, Set<RoundtripExportPart>> result = new LinkedHashMap<>();
		for (Pair<RoundtripExportPart, String> change : entitiesAndPartsChanged) {
			String interwikiLink = change.getRight();
			Set<RoundtripExportPart> parts = result.get(interwikiLink);
			if (parts == null) {
				parts = new HashSet<>();
				result.put(interwikiLink, parts);
			}
			parts.add(change.getLeft());
		}
		return result;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).
				add("entitiesChanged", entitiesChanged).
				add("entitiesAndPartsChanged", entitiesAndPartsChanged).
				add("entitiesFound", entitiesFound).
				toString();
	}
}
