/*
 * Walks a DOCX tree and, while inside the Properties part of an exported entity, records the text
 * of properties that sit inside change-tracking nodes. Property names come from the SDT tags of
 * enclosing nodes, kept on a stack that enter pushes and leave pops; change nodes reported by
 * onChangeFound are kept on a second stack. A Text node counts as a changed value only when both
 * stacks are non-empty, and values are gathered per entity name for
 * getChangedPropertiesForEntities. The change stack is cleared at each part start and end, so
 * changes never carry across parts.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportPart;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.wml.Text;

/**
 * Collects changes related to properties.
 */
public class PropertyChangesCollector extends ChangeDetectorNodeVisitor<Void> {

	private static final Logger logger = Logger.getLogger(PropertyChangesCollector.class);

	/**
	 * A node is popped only when leave is called on that same object, so isChanged stays true for
	 * the whole subtree of an open change node.
	 */
	private Stack<Object> changeTrackingNodes = new Stack<Object>();

	/**
	 * The innermost SDT tag is on top, and a Text value is attributed to whichever tag is on top
	 * when that Text is entered.
	 */
	private Stack<String> currentPropertyName = new Stack<String>();

	/**
	 * 1st level: entity name
	 * 2nd level: property name to property value map
	 */
	private Map<String, Map<String, String>> changedPropertiesForEntities = new HashMap<String, Map<String, String>>();

	public PropertyChangesCollector() {
		// walk over changes in entities, will process just the part of properties
		stopWalkingOfChangedEntity = false;
	}

	private boolean isChanged() {
		return !changeTrackingNodes.isEmpty();
	}

	private void collectPopertyName(Object o, Traversals traversals, boolean enter) {
		if (getCurrentEntitityIfInsidePropertiesPart() != null) {
			String sdtTag = DocxUtils.getSdtTag(o);
			if (!StringUtils.isEmpty(sdtTag)) {
				if (enter) {
					logger.info("Entering property <" + sdtTag + ">");
					currentPropertyName.push(sdtTag);
				} else {
					logger.info("Leaving property <" + sdtTag + ">");
					currentPropertyName.pop();
				}
			}
		}
	}

	@Override
	protected void onEntityPartStart(Pair<RoundtripExportPart, String> part, Traversals traversals) {
		// Discards change nodes still open from the previous part.
		changeTrackingNodes.clear();

		if (getCurrentEntitityIfInsidePropertiesPart() != null) {
			logger.info("Entering properties part of " + getCurrentEntitityIfInsidePropertiesPart());
		}
	}

	@Override
	protected void onEntityPartEnd(Pair<RoundtripExportPart, String> part, Traversals traversals) {
		// reset change-flag, because we know it now after visiting just this section
		changeTrackingNodes.clear();
	}

	@Override
	protected void onChangeFound(Object node, Pair<RoundtripExportPart, String> part, Traversals traversals, ChangeKind changeKind) {
		super.onChangeFound(node, part, traversals, changeKind);

		if (getCurrentEntitityIfInsidePropertiesPart() != null) {
			logger.debug("Found change tracking node:" + node);
			changeTrackingNodes.push(node);
		}
	}

	/**
	 * Returns null outside a Properties part, which turns off both property-name tracking and
	 * value collection.
	 */
	protected String getCurrentEntitityIfInsidePropertiesPart() {
		if (currentEntityAndPart != null && RoundtripExportPart.Properties.equals(currentEntityAndPart.getLeft())) {
			return currentEntityAndPart.getRight();
		}

		return null;
	}

	@Override
	public void enter(Object o, Traversals traversals) {
		super.enter(o, traversals);

		String insidePropertiesOfEntity = getCurrentEntitityIfInsidePropertiesPart();
		if (insidePropertiesOfEntity != null) {
			// Text outside any tagged property is ignored, even within a change.
			if (o instanceof Text && !currentPropertyName.isEmpty()) {
				Text text = (Text) o;
				String value = text.getValue();

				String propertyName = currentPropertyName.peek();
				// Example: Text "Closed" inside a change node under the SDT tag "status" of entity
				// E stores E -> {status=Closed}.
				if (isChanged()) {
					logger.info("Found changed property for " + insidePropertiesOfEntity + ", property:" + propertyName + "=" + value);

					// store new property's value
					addProperty(insidePropertiesOfEntity, propertyName, value);
				} else {
					logger.info("Ignoring property because this does not seem to be changed: " + insidePropertiesOfEntity + ", property:"
							+ propertyName + "=" + value);
				}
			}
		}

		// store the property name
		collectPopertyName(o, traversals, true);
	}

	/**
	 * Per-entity maps are created on first use and keep properties in insertion order.
	 */
	private void addProperty(String entity, String propertyName, String value) {
		Map<String, String> propertiesForEntity = changedPropertiesForEntities.get(entity);
		if (propertiesForEntity == null) {
			propertiesForEntity = new LinkedHashMap<String, String>();
			changedPropertiesForEntities.put(entity, propertiesForEntity);
		}

		// A later value for the same property is appended to the earlier one, so a value split
		// over several text nodes is kept whole.
		String previousValue = propertiesForEntity.get(propertyName);
		propertiesForEntity.put(propertyName, previousValue == null ? value : previousValue + value);
	}

	@Override
	public void leave(Object o, Traversals traversals) {
		super.leave(o, traversals);

		if (!changeTrackingNodes.isEmpty() && o == changeTrackingNodes.peek()) {
			changeTrackingNodes.pop();
		}

		// release the property name
		collectPopertyName(o, traversals, false);
	}

	/**
	 * Returns the internal map itself, not a copy.
	 */
	public Map<String, Map<String, String>> getChangedPropertiesForEntities() {
		return changedPropertiesForEntities;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("changedPropertiesForEntities", changedPropertiesForEntities).toString();
	}
}
