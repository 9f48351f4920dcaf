/*
 * Models one node of a tree of named sections that carry wiki markup, string properties, comments
 * and attachments. Adding to getChildren() sets the child's parent, and getLevel() walks those
 * parent links to find the depth used by toString(). The "id" and "requirement-ids" entries are
 * read from the property map on demand.
 */
package com.oblavel.codebeamer.wiki.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ExtendedElement implements Serializable {
	private String name;
	private String markup;
	private Map<String, String> properties = new HashMap<String, String>();
	private int size;

	//Adding a child links it to this element as its parent; null children are ignored
	private List<ExtendedElement> children = new ArrayList<ExtendedElement>() {
		@Override
		public boolean add(ExtendedElement element) {
			int oldSize = this.size();
			this.add(size(), element);
			return oldSize != size();
		}
		
		@Override
		public void add(int index, ExtendedElement element) {
			if (element != null) {
				super.add(index, element);
				element.setParent(ExtendedElement.this);
			}
		}

	};
	private List<ExtendedComment> comments = new ArrayList<ExtendedComment>();
	private List<ExtendedElementAttachment> attachments = new ArrayList<ExtendedElementAttachment>();
	private ExtendedElement parent;
	
	/**
	 * @return
	 * 		The parent element or {@code null}
	 */
	public ExtendedElement getParent() {
		return parent;
	}

	private void setParent(ExtendedElement parent) {
		// Rejects an element as its own parent, since getLevel() would then follow the same link
		// forever.
		if (parent == this) {
			throw new IllegalArgumentException();
		}
		this.parent = parent;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name != null) {
			//Replace each backslash (and the neighboring spaces) with a single space
			name = name.replaceAll("\\s*\\\\\\s*", " ").trim();
		}
		this.name = name;
	}

	public String getMarkup() {
		return markup;
	}

	public void setMarkup(String markup) {
		this.markup = markup;
	}

	public int getLevel() {
		// Counts ancestors: a top-level element is level 0, its child 1 and its grandchild 2.
		int level = 0;
		for (ExtendedElement prt = parent; prt != null; prt = prt.getParent()) {
			++level;
		}
		return level;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public List<ExtendedElement> getChildren() {
		return children;
	}

	public List<ExtendedComment> getComments() {
		return comments;
	}

	public String getId() {
		return this.properties.get("id");
	}
	
	public List<ExtendedElementAttachment> getAttachments() {
		return attachments;
	}

	public List<Integer> getRequirementIds() {
		List<Integer> requirementIds = new ArrayList<Integer>();
		String ids = this.properties.get("requirement-ids");

		if (ids != null) {
			// Commas become spaces, so "12, 7 9" yields 12, 7 and 9; a non-numeric token makes
			// Integer.valueOf throw NumberFormatException.
			StringTokenizer st = new StringTokenizer(ids.replace(',', ' '));
			while (st.hasMoreElements()) {
				requirementIds.add(Integer.valueOf(st.nextToken().trim()));
			}
		}
		
		return requirementIds;
	}
	
	@Override
	public String toString() {
		// An element named Intro at level 1 with markup x gives "[1]Intro:x".
		return "[" + getLevel() + "]" + name + ':' + this.markup;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return this.size;
	}
	
}
