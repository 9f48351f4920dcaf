package com.oblavel.codebeamer.export.infrastructure.renderer.word.docx;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigation and editing helpers for docx4j trees; most rely on Child parent references being set,
 * see resetParentRefs.
 */
public class DocxUtil {

	private static final Logger logger = LoggerFactory.getLogger(DocxUtil.class);

	/**
	 * @return the (0-based) index of first occurrence of a type in a list,
	 *		 or -1 if this item does not occur.
	 */
	public int getFirstIndexOf(Class<?> clazz, List<Object> list) {
		for (int i = 0; i < list.size(); i++) {
			if (clazz.isInstance(list.get(i))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get the paragraph where the textElement is located.
	 */
	public P getParagraphOf(Text text) {
		// Only a text directly inside a run directly inside a paragraph is recognised; other
		// nesting gives null.
		if (text.getParent() instanceof R) {
			R run = (R) text.getParent();
			if (run.getParent() instanceof P) {
				return (P) run.getParent();
			}
		}

		return null;
	}

	/**
	 * @return the list containing the object, or null if not possible
	 * @see P#getParent()
	 */
	public List<Object> getParentListOf(Object object) {
		List<Object> result = null;

		if (object instanceof Child) {
			Object parent = ((Child) object).getParent();

			if (parent instanceof ContentAccessor) {
				result = ((ContentAccessor) parent).getContent();
			}
			else if (parent instanceof List) {
				// The body of the main document part is a plain list, set as parent by
				// resetParentRefs.
				result = ((List<Object>) parent);
			}
		}

		return result;
	}

	/**
	 * Get the Table containing the textElement or null if not inside a Table. 
	 */
	public Tbl getContainingTable(Text text) {
		// Recognises only the direct chain text, run, paragraph, cell, row, table; a paragraph in
		// a content control inside the cell gives null.
		if (!(text.getParent() instanceof R)) {
			return null;
		}

		R run = (R) text.getParent();

		if (!(run.getParent() instanceof P)) {
			return null;
		}

		P paragraph = (P) run.getParent();

		if (!(paragraph.getParent() instanceof Tc)) {
			return null;
		}

		Tc tc = (Tc) paragraph.getParent();

		if (!(tc.getParent() instanceof Tr)) {
			return null;
		}

		Tr tr = (Tr) tc.getParent();

		if (!(tr.getParent() instanceof Tbl)) {
			return null;
		}

		return (Tbl) tr.getParent();
	}

	/**
	 * @return the next sibling of the object, or null if no next.
	 */
	public Object getNextSibling(Object object) {
		return getSibling(object, 1);
	}

	/**
	 * @return the previous sibling of the object, or null if no previous.
	 */
	public Object getPrevSibling(Object object) {
		return getSibling(object, -1);
	}

	/**
	 * @return the sibling of the object, or null if not possible
	 * @param object from which to relocate
	 * @param offset a positive or negative number, 1 to relocate next sibling, -1 previous sibling
	 */
	public Object getSibling(Object object, int offset) {
		if (!(object instanceof Child)) {
			return null;
		}

		Child child = (Child) object;
		List<Object> parentList = getParentListOf(child);
		if (parentList == null) {
			return null;
		}
		// Entries may be JAXBElement wrappers, so the match is by identity after unwrapping.
		int index = indexOfUnwrap(child, parentList);

		if (index < 0) {
			return null;
		}

		int siblingIndex = index + offset;

		if (siblingIndex < 0 || siblingIndex >= parentList.size()) {
			return null;
		}

		// The sibling is returned unwrapped, so it cannot be used to locate the wrapper in the
		// list by identity.
		return XmlUtils.unwrap(parentList.get(siblingIndex));
	}

	/**
	 * @return the next element of specified type in the same container of the object, or null if no next.
	 */
	public Object getNextSiblingOfType(Object object, Class<?> clazz) {
		if (!(object instanceof Child)) {
			return null;
		}

		Child child = (Child) object;
		List<Object> parentList = getParentListOf(child);
		if (parentList == null) {
			return null;
		}
		int index = indexOfUnwrap(child, parentList);

		if (index < 0) {
			return null;
		}

		for (int i = index + 1; i < parentList.size(); i++) {
			Object sibling = XmlUtils.unwrap(parentList.get(i));

			if (clazz.isInstance(sibling)) {
				return sibling;
			}
		}

		return null;
	}

	/**
	 * @return the previous element of specified type in the same container of the object, or null if no previous.
	 */
	public Object getPrevSiblingOfType(Object object, Class<?> clazz) {
		if (!(object instanceof Child)) {
			return null;
		}

		Child child = (Child) object;
		List<Object> parentList = getParentListOf(child);
		if (parentList == null) {
			return null;
		}
		int index = indexOfUnwrap(child, parentList);

		if (index < 0) {
			return null;
		}

		for (int i = index - 1; i >= 0; i--) {
			Object sibling = XmlUtils.unwrap(parentList.get(i));

			if (clazz.isInstance(sibling)) {
				return sibling;
			}
		}

		return null;
	}

	/**
	 * Set the {@link Child#parent} reference of a collection.
	 * @param items whose {@link Child#parent}s will be set
	 * @param parent the {@link Child#parent} value to set
	 */
	public void setParentRefs(List<Object> items, Object parent) {
		for (Object childItem : items) {
			if (childItem instanceof Child) {
				((Child) childItem).setParent(parent);
			}
		}
	}

	/**
	 * Replace the previous object with the next object.
	 * @param previous object that will be removed from its parent
	 * @param next to add to the parent instead of the previous
	 */
	public void replace(Object previous, Object next) {
		if (!(previous instanceof Child) || !(next instanceof Child)) {
			return;
		}

		Child previousChild = (Child) previous;
		Child nextChild = (Child) next;
		Object parent = previousChild.getParent();

		// A missing parent means the position is unknown, so nothing is replaced.
		if (parent == null) {
			return;
		}

		List<Object> parentList = getParentListOf(previousChild);
		if (parentList == null) {
			return;
		}

		// Negative means the previous object was not found, and next is then not inserted.
		int index = removeChild(previousChild);

		if (index < 0) {
			return;
		}

		parentList.add(index, nextChild);
		nextChild.setParent(parent);
	}

	/**
	 * Insert the object immediately before the reference object.
	 * @param object to insert
	 * @param referenceObject will be the next sibling of object After insert
	 */
	public void insertBefore(Object object, Object referenceObject) {
		insertRelative(object, referenceObject, 0);
	}

	/**
	 * Insert the object at the given offset relative to the reference object location.
	 * @param object to insert
	 * @param referenceObject the object whose position is the base of the insert
	 * @param offset 0 to insert before, 1 to insert after, -1 to insert before the previous sibling...
	 */
	private void insertRelative(Object object, Object referenceObject, int offset) {
		List<Object> parentList = getParentListOf(referenceObject);

		if (parentList == null) {
			return;
		}

		int index = indexOfUnwrap(referenceObject, parentList);

		// An offset that would land exactly at the list end is rejected, so this cannot append
		// after the last element.
		if (index < 0 || index + offset < 0 || index + offset >= parentList.size()) {
			return;
		}

		parentList.add(index + offset, object);

		// Set the parent so that getsibling works
		if ((referenceObject instanceof Child) && (object instanceof Child)) {
			Child objectAsChild = (Child) object;
			Child refObjectAsChild = (Child) referenceObject;
			objectAsChild.setParent(refObjectAsChild.getParent());
		}
	}

	/**
	 * @return the (0-based) index of the first occurrence of the element in the list,
	 *		 or -1 if this element does not occur.
	 */
	public int indexOfUnwrap(Object object, List<Object> list) {
		for (int i = 0; i < list.size(); i++) {
			Object entry = list.get(i);
			Object unwrapped = XmlUtils.unwrap(entry);

			// Identity, not equals, so structurally equal elements are not confused.
			if (unwrapped == object) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove the child element with reference equality.
	 * @param child the element to remove.
	 * @return the index of the place where the element was removed, or -1 if not found, or -2 if not possible
	 */
	public int removeChild(Child child) {
		List<Object> list = getParentListOf(child);

		if (list == null) {
			// -2 is kept apart from -1 so callers can tell "no parent list" from "not in the
			// list".
			return -2;
		}

		int index = indexOfUnwrap(child, list);

		if (index >= 0) {
			list.remove(index);
			child.setParent(null);
		}

		return index;
	}

	/**
	 * Remove the bookmarkStart, the bookmarkEnd and the runs and run properties between them.
	 * @param containerP is the parent of all three: bookmarkStart, bookmarkEnd, and the nodes to remove
	 */
	public void removeBookmarkIncludingContent(CTBookmark bookmarkStart, CTMarkupRange bookmarkEnd, P containerP) {
		List<Object> content = containerP.getContent();
		List<Object> toRemoveList = new ArrayList<>();
		boolean insideRange = false;

		// Elements before the start and after the end are kept; runs and properties between them
		// are removed, but other elements such as nested bookmarks stay.
		for (Object contentObject : content) {
			Object entry = XmlUtils.unwrap(contentObject);

			if (entry.equals(bookmarkStart)) {
				toRemoveList.add(contentObject);
				insideRange = true;
			}
			else if (entry.equals(bookmarkEnd)) {
				toRemoveList.add(contentObject);
				break;
			}
			else if (insideRange && (entry instanceof R || entry instanceof RPr)) {
				toRemoveList.add(contentObject);
			}
		}

		for (Object objToRemove : toRemoveList) {
			// Removal happens after the loop to avoid modifying the list while iterating it.
			content.remove(objToRemove);
		}

		// Delete from the containerP in memory
		bookmarkStart.setParent(null);
		// Without clearing, the removed markers would still report this paragraph as their parent.
		bookmarkEnd.setParent(null);
	}

	/**
	 * Set the document parent refs.
	 * @param wordMLPackage represents a .docx
	 */
	public void resetParentRefs(WordprocessingMLPackage wordMLPackage) {
		List<Object> bodyContent = wordMLPackage.getMainDocumentPart().getContent();

		for (Object childObject : bodyContent) {
			// Top-level body elements get the body list as parent because getParentListOf accepts
			// a List parent.
			if (childObject instanceof Child) {
				((Child) childObject).setParent(bodyContent);
			}
		}

		// Only paragraphs with a null parent are fixed below the top level; see ParentRefResetter.
		new TraversalUtil(bodyContent, new ParentRefResetter());
	}

	/**
	 * Set the missing parent refs of the paragraphs under root.
	 */
	public void resetParentRefs(Object root) {
		// Existing parent references are not overwritten.
		new TraversalUtil(root, new ParentRefResetter());
	}

	/**
	 * Get the contents of a JaxbXmlPart, or null if cannot be retrieved.
	 */
	public <E> E getPartContents(JaxbXmlPart<E> part) {
		try {
			return part.getContents();
		} catch (Docx4JException e) {
			logger.error(e.getMessage(), e);
		}

		return null;
	}

}
