/*
 * Models one node of a document tree with a name, wiki markup, a string property map, comments,
 * attachments and child nodes. Each node links back to its parent, and its depth, ancestor checks
 * and printed form all come from walking that chain of parent links. The property map carries the
 * id, style id, style name and requirement ids. cleanupNameAndMarkup turns a wiki-formatted name
 * into plain text without losing its formatting, and joinMarkup merges a following node into this
 * one.
 */
package com.oblavel.codebeamer.wiki.document;

import com.oblavel.codebeamer.text.WikiToPlainTextConverter;
import com.oblavel.codebeamer.text.docx.WikiMarkupWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Element Based document model.
 */
public class ExtendedElement implements Serializable, Iterable<ExtendedElement> {
	private static final Logger logger = Logger.getLogger( ExtendedElement.class );

	public static final String STYLE_ID = "style-id";
	public static final String STYLE_NAME = "style-name";

	private String name;
	private String markup;
	private Integer generatedId;
	private Map<String, String> properties = new HashMap<String, String>();
	private int size;
	private int[] bounds;

	/**
	 * Both add overloads end in add(int, ExtendedElement), which drops null elements and makes
	 * this node the child's parent; add(ExtendedElement) returns false for a null argument because
	 * the size does not change.
	 */
	private List<ExtendedElement> children = new ArrayList<ExtendedElement>() {
		@Override
		public boolean add(ExtendedElement element) {
			int oldSize = this.size();

			add(this.size(), element);

			return oldSize != this.size();
		}

		@Override
		public void add(int index, ExtendedElement element) {
			if (element != null) {
				super.add(index, element);

				element.setParent( ExtendedElement.this );
			}
		}
	};

	private List<ExtendedComment> comments = new ArrayList<ExtendedComment>();
	private List<ExtendedElementAttachment> attachments = new ArrayList<ExtendedElementAttachment>();

	private ExtendedElement parent;

	public ExtendedElement() {
		super();
	}

	public ExtendedElement getParent() {
		return this.parent;
	}

	private void setParent(ExtendedElement parent) {
		// Only a node naming itself as its own parent is rejected; longer cycles are not detected
		// here.
		if (parent == this) {
			throw new IllegalArgumentException();
		}

		this.parent = parent;
	}

	/**
	 * Ancestors are returned nearest first, with the root last; a root node gets an empty list.
	 */
	private List<ExtendedElement> getParents() {
		List<ExtendedElement> parents = new ArrayList<ExtendedElement>();

		ExtendedElement p = this.getParent();

		while (p != null) {
			parents.add(p);

			p = p.getParent();
		}

		return parents;
	}

	public boolean isChildOf(ExtendedElement other) {
		return this.getParents().contains( other );
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		if (name != null) {
			// A backslash together with any whitespace around it becomes a single space, so "Intro
			// \ Scope" becomes "Intro Scope".
			name = name.replaceAll( "\\s*\\\\\\s*", " " );
			name = name.trim();
		}

		this.name = name;
	}

	public String getMarkup() {
		return this.markup;
	}

	public void setMarkup(String markup) {
		this.markup = markup;
	}

	/**
	 * A root is level 0, its children level 1, and so on.
	 */
	public int getLevel() {
		return this.getParents().size();
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public List<ExtendedElement> getChildren() {
		return this.children;
	}

	public void setChildren(Collection<ExtendedElement> newChildren) {
		this.children.clear();

		if (newChildren != null) {
			this.children.addAll(newChildren);
		}
	}

	public List<ExtendedComment> getComments() {
		return this.comments;
	}

	public String getId() {
		return this.properties.get( "id" );
	}

	public List<ExtendedElementAttachment> getAttachments() {
		return this.attachments;
	}

	public List<Integer> getRequirementIds() {

		List<Integer> requirementIds = new ArrayList<>();

		String ids = this.properties.get("requirement-ids");
		if (ids != null) {
			// Commas are turned into spaces so that "12, 34 56" yields [12, 34, 56]; a token that
			// is not an integer throws NumberFormatException.
			StringTokenizer st = new StringTokenizer(ids.replace(',', ' '));
			while (st.hasMoreElements()) {
				String token = st.nextToken().trim();
				requirementIds.add(Integer.valueOf(token));
			}
		}

		return requirementIds;
	}

	public Integer getGeneratedId() {
		return generatedId;
	}

	public void setGeneratedId(Integer id) {
		this.generatedId = id;
	}

	@Override
	public String toString() {
		return "[" + this.getLevel() + "]" + this.name +':'+ this.markup;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return this.size;
	}

	public String getStyleName() {
		return this.getProperties().get( STYLE_NAME );
	}

	public void addStyleName(String style) {
		if (style != null && style.length() != 0) {
			this.getProperties().put( STYLE_NAME, style );
		}
	}

	public String getStyleId() {
		return this.getProperties().get( STYLE_ID );
	}

	public void addStyleId(String style) {
		if (style != null && style.length() != 0) {
			this.getProperties().put( STYLE_ID, style );
		}
	}

	public void setBounds(int[] bounds) {
		this.bounds = bounds;
	}

	public int[] getBounds() {
		return this.bounds;
	}

	/**
	 * Markup that holds only empty breaks counts as empty, but the node is empty only if its name
	 * is also blank.
	 */
	public boolean isEmpty() {
		return StringUtils.isBlank(name) &&
				(StringUtils.isBlank(markup) ||
						StringUtils.isBlank( WikiMarkupWriter.removeEmptyBreaks(markup) )
				);
	}

	@Override
	public Iterator<ExtendedElement> iterator() {
		return this.getChildren().iterator();
	}

	public void cleanupNameAndMarkup( HttpServletRequest request )
	{
		// Trailing spaces and '#' characters are stripped, so "Text ##" becomes "Text" and "# #"
		// becomes null.
		if(markup != null)
			markup = StringUtils.trimToNull(StringUtils.stripEnd(markup, " #"));

		if(name != null)
		{
			Pair<String, Boolean> cleaned = WikiToPlainTextConverter.extractTextFromWiki(name, request);
			// A TRUE flag means the plain text can stand in for the name on its own.
			if ( Boolean.TRUE.equals( cleaned.getRight() ) )
			{
				name = cleaned.getLeft();
			}
			else
			{
				// this.markup is logged before it is changed below.
				logger.info( "Cleaned differs from original, keeping it partly. "
						+ "Cleaned:<" +  cleaned.getLeft()+ ">, Original markup:<" + this.markup + ">" );
				if ( StringUtils.isBlank( markup ) )
				{
					// The original wiki name is placed in front of the markup so its formatting is
					// kept, while the name itself becomes plain text.
					markup = name;
				}
				else
				{
					markup = name + "\n" + markup;
				}
				name = cleaned.getLeft();
			}
		}
	}

	public void joinMarkup(ExtendedElement other) {

		if(other == null)
			return;

		// The texts are joined with no separator, so markup "a", other name "b" and other markup
		// "c" give "abc"; null parts add nothing.
		StringBuilder joined = new StringBuilder(512);
		joined.append(StringUtils.defaultString(markup));
		joined.append(StringUtils.defaultString(other.getName()));
		joined.append(StringUtils.defaultString(other.getMarkup()));
		markup = joined.toString();

		this.comments.addAll(other.getComments());
		this.attachments.addAll(other.getAttachments());
		// Each moved child is re-parented to this node by the children list's add.
		for (ExtendedElement child : new ArrayList<ExtendedElement>(other.getChildren())) {
			this.children.add(child);
		}
		// no properties
		this.bounds[1] = Math.max(this.bounds[1], other.bounds[1]);
	}

}
