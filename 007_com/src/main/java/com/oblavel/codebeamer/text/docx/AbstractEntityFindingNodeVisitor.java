package com.oblavel.codebeamer.text.docx;

import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportPart;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.wml.Body;

/**
 * Delegates the {@link #enter(Object, Traversals)} and {@link #leave(Object, Traversals)} calls (for every DOCX node)
 * to {@link #onEntityPartStart(Pair, Traversals)} and {@link #onEntityPartEnd(Pair, Traversals)}  when another entity or
 * the same entity but another part is found.
 * 
 */
public abstract class AbstractEntityFindingNodeVisitor<T> implements Traversals.NodeVisitor<T> {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(AbstractEntityFindingNodeVisitor.class);

	/**
	 * Null when no interwiki entity is found yet.
	 * Marks the current entity-and-part.
	 */
	protected Pair<RoundtripExportPart, String> currentEntityAndPart;

	/**
	 * Sees if node contains entity interwiki ref or not.
	 * When it finds, then calls the {@link #onEntityPartChange(Pair, Traversals)}
	 *
	 * @param enter  when true then it's the {@link #enter(Object, Traversals)} otherwise the {@link #leave(Object, Traversals)}
	 */
	protected void checkIfContainsEntityLocation(Object node, boolean enter, Traversals traversals) {
		// Only enter can start a new entity-part; leave never changes the current one, so a part
		// stays open until the next tagged node or the end event.
		if (enter) {
			// A node carrying its own roundtrip tag takes precedence over any tags found among its
			// children.
			Pair<RoundtripExportPart, String> partAndInterwikiLink = RoundtripExportPart.parseRoundtripTagFromDocxNode(node);
			if (partAndInterwikiLink != null) {
				onEntityPartChange(partAndInterwikiLink, traversals);
			}
			else if (enter) {
				// it could be more than one entities on the same level, each WrapperNode/entity bookmark could contain only one node:
				// here we don't walk the entire plugin tree, only the top-level elements:
				boolean topLevelElement = traversals.getParents().size() == 1 && traversals.getParents().get(0) instanceof Body;
				// Only direct children of the Body are searched, so a tag deep inside a nested
				// structure is not picked up here.
				if (topLevelElement) {
					List<Pair<RoundtripExportPart, String>> entitiesAsChildren = findChildEntities(node, traversals);
					// With zero or several tagged children the node is ambiguous, so the current
					// entity-part is kept unchanged.
					if (entitiesAsChildren.size() == 1) {
						Pair<RoundtripExportPart, String> found = entitiesAsChildren.get(0);
						onEntityPartChange(found, traversals);
					}
				}
			}
		}
	}

	/**
	 * Looks for interwiki entities among the children of the node, without walking below a found entity.
	 * 
	 * @return the list of found children entities, can be empty when no entities are found 
	 */
	private List<Pair<RoundtripExportPart, String>> findChildEntities(Object node, Traversals parentTraversals) {
		// Final so the anonymous visitor can add to it; insertion order follows document order.
		final List<Pair<RoundtripExportPart, String>> entitiesFound = new ArrayList<Pair<RoundtripExportPart, String>>();
		// walks only the children, see Traversals#walkChildrenOnly
		new Traversals<Void>(parentTraversals.getTraversalsContext()).walkChildrenOnly(node, new Traversals.NodeVisitor<Void>() {
			@Override public void enter(Object o, Traversals<Void> traversals) {
				Pair<RoundtripExportPart, String> partAndInterwikiLink = RoundtripExportPart.parseRoundtripTagFromDocxNode(o);
				if (partAndInterwikiLink != null) {
					entitiesFound.add(partAndInterwikiLink);
					// Stops below a tagged child, so a tag nested inside it is neither counted
					// twice nor makes the result look ambiguous.
					traversals.skipChildren();
				}
			}
			@Override public void leave(Object o, Traversals<Void> traversals) {
			}
		});
		return entitiesFound;
	}

	/**
	 * Walking enter and leave calls will call this every time between two entities or it the same entity but another part parsed in docx xml
	 * @param partAndInterwikiLink  when it's NULL it means there's no more entities found anymore
	 *
	 * @see #onEntityPartStart(Pair, Traversals)
	 * @see #onEntityPartEnd(Pair, Traversals)
	 * @see #onEndOfTraversals(Traversals.EndEvent)
	 */
	protected final void onEntityPartChange(Pair<RoundtripExportPart, String> partAndInterwikiLink, Traversals traversals) {
		// this entity was visited before, or this part of the entity is already visited?
		if (currentEntityAndPart != null && currentEntityAndPart.equals(partAndInterwikiLink)) {
			// continue with the same entity or with the same part
			if (logger.isDebugEnabled()) {
				logger.debug("Continuing: visiting same entity-part:" + currentEntityAndPart);
			}
		}
		else {
			// Ends the previous part before the current one is replaced, so subclasses always see
			// end-then-start, never two open parts.
			if (currentEntityAndPart != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Ending entity-part:" + currentEntityAndPart);
				}
				// the previous entity-part ends here:
				onEntityPartEnd(currentEntityAndPart, traversals);
			}
			// from no-entity to first-entity is a part-change too, otherwise from entity_1 to entity_2
			currentEntityAndPart = partAndInterwikiLink;

			// A null argument only closes the open part; this is how the end-of-walk event flushes
			// the last entity.
			if (currentEntityAndPart != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Starting entity-part:" + currentEntityAndPart);
				}
				onEntityPartStart(currentEntityAndPart, traversals);
			}
		}
	}

	/**
	 * Fires when the event bus posts the end of the walk; without it the last entity-part would
	 * never get onEntityPartEnd.
	 */
	@Subscribe
	public void onEndOfTraversals(Traversals.EndEvent endEvent) {
		// Null closes the still-open entity-part and starts none.
		onEntityPartChange(null, endEvent.traversals);
	}

	protected abstract void onEntityPartStart(Pair<RoundtripExportPart, String> first, Traversals traversals);

	protected abstract void onEntityPartEnd(Pair<RoundtripExportPart, String> first, Traversals traversals);

	@Override
	public void enter(Object o, Traversals traversals) {
		checkIfContainsEntityLocation(o, true, traversals);
	}

	@Override
	public void leave(Object o, Traversals traversals) {
		checkIfContainsEntityLocation(o, false, traversals);
	}
}
