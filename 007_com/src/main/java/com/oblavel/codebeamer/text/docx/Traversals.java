package com.oblavel.codebeamer.text.docx;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;

/**
 * Walks the tree hierarchically, the parents and children, similar to SAX parsers, passing them to a given {@link NodeVisitor}
 * Features:
 * 1. Event based: generates 'enter' and 'leave' events for every visited node
 * 2. Preorder: generates 'enter' events for parents before its children
 * 3. Traverses the siblings between elements too.
 * 4. Handles warnings/errors gracefully instead of just failing
 * 5. Supports intermediate results anytime using stop(result)
 * 6. Traverser stops/skips customizable directly from visitor
 *
 */
public class Traversals<T>
{
	private static final Logger logger = Logger.getLogger(Traversals.class);

	private enum VisitorCommand {CONTINUE, SKIP_CHILDREN, STOP}

	private EventBus eventBus = new EventBus(getClass().getName());

	private Stack<Object> parents = new Stack<>();

	private boolean hasErrors = false;

	private TraversalsContext traversalsContext;

	public static class TraversalsContext {

		//the current document hierarchy and docx binary data
		private WordprocessingMLPackage wordMLPackage;

		public TraversalsContext(WordprocessingMLPackage wordMLPackage) {
			this.wordMLPackage = wordMLPackage;
		}

		public WordprocessingMLPackage getWordMLPackage() {
			return wordMLPackage;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Each node (e.g. paragraph, table, etc.) will be visited
	 */
	public interface NodeVisitor<R> {

		void enter(Object node, Traversals<R> traversals);

		void leave(Object node, Traversals<R> traversals);

	}

	public Traversals(TraversalsContext traversalsContext) {
		this.traversalsContext = traversalsContext;
	}

	public Traversals(TraversalsContext traversalsContext, T initialResult) {
		this(traversalsContext);
		setResult(initialResult);
	}

	private VisitorCommand command = VisitorCommand.CONTINUE;

	private T result;

	/**
	 * Don't traverse children too (optimization)
	 */
	public void skipChildren() {
		command = VisitorCommand.SKIP_CHILDREN;
	}

	/**
	 * Stops and clears the current result (result is set to null)
	 */
	public void stop() {
		stop(null);
	}

	/**
	 * @param _result new result, previous result will be discarded
	 */
	public void stop(T _result){
		command = VisitorCommand.STOP;
		setResult(_result);
	}

	public T getResult() {
		return result;
	}

	public void setResult(T _result) {
		result = _result;
	}

	/**
	 * Walks over the children, not handling this one. Used to handle the root one: body
	 * @param parent only children will be iterated, not this node. Used to handle body
	 */
	public T walkChildrenOnly(Object parent, NodeVisitor nodeVisitor) {
		registerEventListener(nodeVisitor);
		// The visitor is registered on the event bus before StartEvent is posted, so its subscribe
		// methods receive Start, Down, Up and End events. EndEvent is posted even if the walk
		// throws.
		eventBus.post(new StartEvent(this));
		try {
			walkChildren(parent, nodeVisitor);
		} finally {
			eventBus.post(new EndEvent(this));
		}
		return result;
	}

	public T walkCollection(Collection roots, NodeVisitor nodeVisitor) {
		registerEventListener(nodeVisitor);
		eventBus.post(new StartEvent(this));
		try {
			// With a null parent there is no Down or Up event and nothing on the parents stack for
			// the roots, so getLevel is 0 for them.
			walkElements(null, roots, nodeVisitor);
		} finally {
			eventBus.post(new EndEvent(this));
		}
		return result;
	}

	/**
	 * For debugging purposes
	 * @param o
	 */
	protected void log(Object o) {
		if(logger.isDebugEnabled()){
			String cont = DocxUtils.extractText(o);
			Object parent = getParent();
			logger.debug("Level: " + getLevel() + " processing " + o.getClass().getName() + " parent: " + (parent == null ? null : parent.getClass().getName())
				+ " text <" + cont + ">");
		}
	}

	private Collection siblings = Collections.EMPTY_LIST;

	public Collection getSiblings() {
		return siblings;
	}

	/**
	 * Splits the siblings list (paragraphs, tables, etc on the same level) into two parts: the one that
	 * was already visited, and the not yet see part
	 * @param node the last visited element at this hierarchy level
	 */
	public Pair<List, List> getSiblingsSplit(Object node) {

		List visited = new ArrayList();
		List willVisit = new ArrayList();

		boolean before = true;
		for (Object o : getSiblings()) {
			// A sibling matches either directly or after XmlUtils.unwrap, because walkElements
			// hands visitors the unwrapped node. The matching node is in neither list.
			if(node == o || node == XmlUtils.unwrap(o)){ //current node
				before = false;
				continue;
			}

			if(before){
				visited.add(o);
			} else {
				willVisit.add(o);
			}
		}

		return Pair.of(visited, willVisit);
	}


	abstract public static class AbstractTraversalsEvent {
		public Object node;
		public Traversals traversals;

		public AbstractTraversalsEvent(Object node, Traversals traversals) {
			this.node = node;
			this.traversals = traversals;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).
				add("node", node).
				add("traversals", traversals).
				toString();
		}
	}

	/**
	 * Some logic before children processed
	 */
	public static class DownEvent extends AbstractTraversalsEvent {
		public DownEvent(Object node, Traversals traversals) {
			super(node, traversals);
		}
	}

	/**
	 * Some logic after children processed
	 */
	public static class UpEvent extends AbstractTraversalsEvent {
		public UpEvent(Object node, Traversals traversals) {
			super(node, traversals);
		}
	}

	/**
	 * Before the whole Traversals lifecycle
	 */
	public static class StartEvent extends AbstractTraversalsEvent {
		public StartEvent(Traversals traversals) {
			super(null, traversals);
		}
	}

	/**
	 * After the whole Traversals lifecycle
	 */
	public static class EndEvent extends AbstractTraversalsEvent {
		public EndEvent(Traversals traversals) {
			super(null, traversals);
		}
	}

	public void registerEventListener(Object eventListener) {
		eventBus.register(eventListener);
	}

	/**
	 * Visits all children of this parent element
	 */
	private void walkChildren(Object parent, NodeVisitor nodeVisitor) {
		List children = getChildren(parent);
		walkElements(parent, children, nodeVisitor);
	}


	/**
	 * Visits the given elements (typically the children of 'parent'). If a parent is given,
	 * Down and Up events are generated for it. The parent maybe null.
	 *
	 * Visits each node twice: once for  'enter' and later for 'leave'
	 *
	 * Handles some exceptions
	 *
	 * @param elements the current children, that needs to be processed
	 * @param parent the parent of 'elements'
	 */
	private T walkElements(Object parent, Collection elements, NodeVisitor nodeVisitor) {

		// Push and DownEvent happen before the try, and the pop and UpEvent are in the finally
		// block. This keeps the parents stack balanced even on an early return or exception.
		if (parent != null) {
			parents.push(parent);
			eventBus.post(new DownEvent(parent, this));
		}

		try {

			// A null child list still produces balanced Down and Up events for the parent.
			if (elements == null) return result;

			for (Object o : elements) {

				// Assigned on every iteration because walking a child's children overwrites the
				// field with the grandchildren list.
				this.siblings = elements;


				// A SKIP_CHILDREN set while visiting the previous sibling applies only to that
				// sibling, so it is reset before the next one is entered.
				if (command == VisitorCommand.SKIP_CHILDREN) command = VisitorCommand.CONTINUE;

				o = DocxUtils.unwrap(o);

				log(o);

				// Always true here, so leave is called for every entered node unless the walk was
				// stopped first.
				boolean visitLeave = true;

				//enter for this node
				try {
					nodeVisitor.enter(o, this);
				} catch (Throwable th) {
					try {
						TraversalsWarning warnings = createTraversalWarning("Failed to process:" + o, th);
						// The warning node is passed in place of the failing node, so a visitor
						// that fails on the node cannot fail the same way again. Any failure here
						// is only logged and the walk goes on.
						nodeVisitor.enter(warnings, this); //don't use 'o' here to prevent endless failures
					} catch (Throwable th2) {
						logger.warn("Failed to add warning", th2);
					}
				}

				// STOP returns at once: children, leave and the remaining siblings are not
				// visited. The finally block still pops the parent and posts UpEvent.
				if (command == VisitorCommand.STOP) return result;

				//children if needed
				if (command == VisitorCommand.CONTINUE) {
					walkChildren(o, nodeVisitor); //this can screw up 'command'

					// Restores the sibling list that the nested walk replaced, so getSiblingsSplit
					// called from leave sees this level again.
					this.siblings = elements;

					// A STOP raised anywhere inside the nested walk ends this level too, so the
					// stop carries up the whole recursion.
					if (command == VisitorCommand.STOP) return result;
				}


				//leave this node
				if (visitLeave) {
					try {
						nodeVisitor.leave(o, this);
					} catch (Throwable th) {
						try {
							TraversalsWarning warnings = createTraversalWarning("Failed to process:" + o, th);
							nodeVisitor.leave(warnings, this); //don't use 'o' here to prevent endless failures
						} catch (Throwable th2) {
							logger.warn("Failed to add warning", th2);
						}
					}
				}

				if (command == VisitorCommand.STOP) return result;
			}

		} finally {
			if (parent != null) {
				parents.pop();
				eventBus.post(new UpEvent(parent, this));
			}
		}

		return result;
	}

	/**
	 * In case of serious processing error create a special node to notify user of failed items
	 */
	private TraversalsWarning createTraversalWarning(String msg, Throwable th) {
		// Sets the error flag that isHasErrors reports, for every warning created, whether from
		// enter, leave or getChildren.
		hasErrors = true;

		if(!StringUtils.isBlank(th.getMessage())) msg += ", reason:" + th.getMessage();

		logger.warn(msg + ", path is:" + getParents(), th);
		return new TraversalsWarning(msg);
	}


	/**
	 * Warning placed on the location where there is a problem
	 */
	public static class TraversalsWarning {
		public String message;
		public boolean handled = false;

		public TraversalsWarning(String message) {
			this.message = message;
		}

		/**
		 * Format specific
		 */
		public String getWiki() {
			return "%%error " + message + "%%\n";
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).
				add("message", message).
				add("handled", handled).
				toString();
		}
	}

	/**
	 * Prevents failures in case of elements that cannot be processed by org.docx4j.TraversalUtil,
	 * a warning node is returned instead
	 *
	 * @param o get direct children of this object
	 * @return a copy of the children, or a single warning if they could not be read
	 */
	public List<Object> getChildren(Object o) {
		// Warning nodes are leaves. Without this check, getChildrenImpl would be asked about a
		// TraversalsWarning.
		if(o == null || o instanceof TraversalsWarning) return Collections.EMPTY_LIST;

		try {
			List children = TraversalUtil.getChildrenImpl(o);
			// Copied so the loop over the children is not disturbed if a visitor changes the
			// document's child list during the walk.
			if(children != null)  children = new ArrayList(children); //prevent unwanted concurrent modification
			return children;
		} catch(Throwable th){
			String msg = "Failed to get children of <" + o + ">";
			// A failure to read the children turns into a single warning child, so the visitor
			// gets that warning instead of the walk aborting.
			return Arrays.asList(createTraversalWarning(msg, th));
		}
	}

	public Object getParent() {
		return parents.isEmpty() ? null : parents.peek();
	}

	/**
	 * Hierarchical tree path, like parent, grand parent etc.
	 */
	public List<Object> getParents() {
		// The stack's copy runs bottom-to-top, so it is reversed to list the nearest parent first.
		return Lists.reverse(new ArrayList<Object>(parents));
	}

	public int getLevel() {
		return parents.size();
	}

	public boolean isHasErrors() {
		return hasErrors;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).
			add("result", result).
			add("level", getLevel()).
			add("parents", getParents()).
			toString();
	}


	public TraversalsContext getTraversalsContext() {
		return traversalsContext;
	}



	/**
	 * Walks the children of the document body
	 */
	public static <T> Traversals<T> walkBody(WordprocessingMLPackage wordMLPackage, NodeVisitor<T> visitor) {
		// Returns the traversal even when nothing was walked, so callers can still read its result
		// and error flag.
		MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();
		Body body = DocxUtils.getBody(documentPart);

		Traversals<T> traversals = new Traversals<T>(new TraversalsContext(wordMLPackage));

		//Word document might have no body
		if (body != null) traversals.walkChildrenOnly(body, visitor);

		return traversals;
	}

}
