package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.manager.search.SearchParams;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.lucene.search.Query;

/**
 * Abstract tag to display a search result item in provided <code>resultDto</code> object.
 */
public abstract class AbstractSearchResultItemTag extends TagSupport {

	/** Use log4j to log something */
	private static final Logger logger = Logger.getLogger(AbstractSearchResultItemTag.class);

	/** CSS class for the reference data of an search item */
	protected static final String REF_CSS_POSTFIX = "_ref";
	/** CSS class for the content data of an search item */
	protected static final String CONTENT_CSS_POSTFIX = "_content";
	/** CSS class for the meta data of an search item */
	protected static final String META_CSS_POSTFIX = "_meta";

	/** Separator between the content fragments of an matched item */
	protected static final String CONTENT_SAMPLE_SEPARATOR = "&nbsp;&nbsp;<STRONG>...</STRONG>&nbsp;&nbsp;";

	/**
	 * Set by setQuery and cleared by getHighligher, so a new query forces the cached highlighter
	 * to be rebuilt on the next call.
	 */
	private boolean queryChanged;

	/** The object to render as a search result item. */
	private BaseDto resultDto;

	/** Determines if the DIV tag should be used for the list item block instead of LI. */
	private boolean useDivForItemBlockTag = false;

	/** CSS class for this item block, for instance 'search_……'. */
	private String itemClass;

	/** The query string entered by the user for this search. */
	private Query query;

	/** The optional search parameter that determine how the query should be matched by the search engine. Important for highlighting. It can be null. */
	private SearchParams searchParams;

	/** this optional highlighter object to mark the searched keywords. It can be <code>null</code>. */
	private LuceneHighlighter highlighter;

	/**
	 * Set the object for which to render the result.
	 *
	 * @param resultDto the object to transform into text.
	 */
	public void setResultDto(final BaseDto resultDto) {
		this.resultDto = resultDto;
	}

	/**
	 * Set the css for this search item block, for instance 'search_wikipage'.
	 *
	 * @param itemClass the css class to apply to this item block.
	 */
	public void setItemClass(final String itemClass) {
		this.itemClass = itemClass;
	}

	/** @return the css class for this item block, for instance 'search_item'. Use {@link #setItemClass(String)} to update it. */
	protected String getItemClass() {
		return itemClass;
	}

	/**
	 * By default the <LI> block is used to do the formatting of the search result items.
	 *
	 * @param useDivForItemBlockTag <code>true</code> to use <DIV > for the item block, or <code>false</code> whether fallback to <LI> tag.
	 */
	public void setUseDivForItemBlockTag(final boolean useDivForItemBlockTag) {
		this.useDivForItemBlockTag = useDivForItemBlockTag;
	}

	/**
	 * Optionaly highlight the search result.
	 * @param searchParams the search parameters used for highlighting, can be null
	 */
	public void setSearchParams(SearchParams searchParams) {
		this.searchParams = searchParams;
	}

	/**
	 * Creates a search item for the associated reference object and puts it in the resulting page.
	 */
	@Override
	public int doStartTag() throws JspException {
		DtoToSearchResultBuilder searchResultBuilder = new DtoToSearchResultBuilder();
		// The trailing true and the page context go to the builder unchanged; a null item means
		// there is nothing to render for this dto.
		final SearchResultItem searchResultItem = searchResultBuilder.createSearchResultItem(resultDto, (HttpServletRequest) pageContext.getRequest(), pageContext, true);
		final JspWriter out = pageContext.getOut();
		// A missing item or writer renders nothing, and the tag still returns the normal start-tag
		// result so the page goes on.
		if (searchResultItem == null || out == null) {
			return super.doStartTag();
		}
		try {
			out.print(createListItemBlock(searchResultItem));
			logger.debug("Search result item successfully rendered: <" + searchResultItem.toString() + ">");
		} catch (IOException e) {
			logger.warn("Unable to render search result item <" + searchResultItem.toString() + ">", e);
		}
		return super.doStartTag();
	}

	/**
	 * Create the LI or DIV block which renders the item.
	 */
	protected String createListItemBlock(final SearchResultItem searchResultItem) {
		// The opening and closing tag names are picked from the same flag, so LI and DIV blocks
		// always stay balanced.
		final StringBuilder builder = new StringBuilder("<");
		if (useDivForItemBlockTag) {
			builder.append("div class=\"");
		} else {
			builder.append("li class=\"");
		}
		// itemClass is written unescaped, and a null value appears as the literal text "null" in
		// the class attribute.
		builder.append(itemClass);
		builder.append("\">");
		// Reference, content and metadata are always emitted in this order inside the block;
		// subclasses supply only the inner markup.
		builder.append(createReferenceBlock(searchResultItem));
		builder.append(createContentBlock(searchResultItem));
		builder.append(createMetadataBlock(searchResultItem));
		if (useDivForItemBlockTag) {
			builder.append("</div>");
		} else {
			builder.append("</li>");
		}
		return builder.toString();
	}

	/**
	 * Return highlighter for this search result.
	 */
	protected LuceneHighlighter getHighligher() {
		// without search parameters nothing is highlighted
		if (searchParams == null) {
			return LuceneHighlighter.NULL_HIGHLIGHTER;
		}

		// The highlighter is cached across calls and rebuilt only when none exists yet or the
		// query was replaced through setQuery.
		if (highlighter == null || queryChanged) {
			highlighter = new LuceneHighlighter(searchParams, query);
			queryChanged = false;
		}
		return highlighter;
	}

	abstract protected String createReferenceBlock(final SearchResultItem searchResultItem);

	abstract protected String createContentBlock(final SearchResultItem searchResultItem);

	abstract protected String createMetadataBlock(final SearchResultItem searchResultItem);

	/**
	 * Set the query.
	 * @param query The query to set
	 */
	public void setQuery(Query query) {
		// Marking the change invalidates the cached highlighter without building a new one here;
		// the rebuild waits until highlighting is requested.
		this.query = query;
		this.queryChanged = true;
	}

	/**
	 * Return the query.
	 */
	public Query getQuery() {
		return query;
	}

}
