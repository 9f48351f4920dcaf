/*
 * During a docx4j traversal, gives each paragraph that has no parent the node whose content list
 * holds it, so DocxUtil's parent-list and sibling lookups can find it; when that node is a plain
 * list, the list itself becomes the parent.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.docx;

import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.jvnet.jaxb2_commons.ppp.Child;

/**
 * Sets the parent of paragraphs that have none to their containing object.
 */
public class ParentRefResetter extends TraversalUtil.CallbackImpl {

	@Override
	public List<Object> apply(Object o) {
		List<Object> children = null;

		if (o instanceof ContentAccessor) {
			children = ((ContentAccessor) o).getContent();
		}
		else if (o instanceof List) {
			children = (List<Object>) o;
		}

		if (children != null) {
			for (Object childObject : children) {
				Child child = getIfParentNull(childObject);

				if (child != null) {
					child.setParent(o);
				}
			}
		}

		return null;
	}

	private Child getIfParentNull(Object childObject) {
		Object unwrapped = XmlUtils.unwrap(childObject);

		if (unwrapped instanceof Child) {
			Child child = (Child) unwrapped;
			// Only parentless paragraphs change; other children, and paragraphs that already have
			// a parent, keep theirs.
			if ((child.getParent() == null) && (child instanceof P)) {
				return child;
			}
		}

		return null;
	}
}
