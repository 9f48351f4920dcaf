/*
 * Renders one search result as an HTML list item or div, with matched query terms wrapped in
 * highlight spans. A page sets the result object, CSS class and query through the setters.
 * doStartTag then turns the result object into a SearchResultItem, and createListItemBlock wraps
 * the reference, content and metadata blocks that subclasses produce. setSearchQuery must run
 * before rendering, or the highlighter and fragmenter getters return null. The static
 * getHighlights is also called by result classes to mark query terms in their names.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.search.highlight.QueryTermBasedFormatter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;

/**
 * Abstract implemetation for search result item's content
 *
 */
public abstract class AbstractSearchResultItemTag extends TagSupport {

	private static final Logger logger = Logger.getLogger(AbstractSearchResultItemTag.class);

	private BaseDto resultDto;
	/**
	 * When false the item is emitted as an li element; true switches both the opening and the
	 * closing tag to div.
	 */
	private boolean useDivForItemBlockTag = false;

	/**
	 * Written as is into the class attribute of the outer element.
	 */
	private String itemClass;
	private Query searchQuery;
	private Highlighter highlighter;
	private Fragmenter contentFragmenter;

	public static final String HIGHLIGHT_CSS_CLASS = "highlight";
	protected static final String REF_CSS_POSTFIX = "_ref";
	protected static final String CONTENT_CSS_POSTFIX = "_content";
	protected static final String META_CSS_POSTFIX = "_meta";
	protected final static String CONTENT_SAMPLE_SEPARATOR = "&nbsp;&nbsp;<STRONG>...</STRONG>&nbsp;&nbsp;";
	/**
	 * Upper bound on how many fragments getHighlights returns per call.
	 */
	public static final int MAX_HIGHLIGHT_FRAGMENT = 20;
	/**
	 * Passed to SimpleFragmenter as its fragment size, so content samples are cut into pieces of
	 * about 10 characters each.
	 */
	public static final int HIGHLIGHT_SAMPLE_SIZE = 10;

	public void setResultDto(BaseDto resultDto) {
		this.resultDto = resultDto;
	}

	public void setItemClass(String itemClass) {
		this.itemClass = itemClass;
	}

	protected String getItemClass() {
		return itemClass;
	}

	public void setUseDivForItemBlockTag(boolean useDivForItemBlockTag) {
		this.useDivForItemBlockTag = useDivForItemBlockTag;
	}

	protected Query getSearchQuery() {
		return searchQuery;
	}

	/**
	 * Set and initializes the search query
	 * @param searchQuery search query
	 */
	public void setSearchQuery(Query searchQuery) {
		this.searchQuery = searchQuery;
		// The formatter and scorer both depend on the query, so they are rebuilt whenever it is
		// set. The scorer only considers terms of the text field, which is the field name
		// getHighlights uses for its token stream.
		Formatter formatter = new QueryTermBasedFormatter("<span class=\"" + HIGHLIGHT_CSS_CLASS + "\">", "</span>", searchQuery);
		highlighter = new Highlighter(formatter, new QueryScorer(searchQuery, "text"));
		contentFragmenter = new SimpleFragmenter(HIGHLIGHT_SAMPLE_SIZE);
	}

	protected Highlighter getHighlighter() {
		return highlighter;
	}

	protected Fragmenter getContentFragmenter() {
		return contentFragmenter;
	}

	/**
	 * Builds the item from the result object, the request and the page context, then prints its
	 * block. An I/O failure is logged, not rethrown, so one bad result does not abort the page.
	 * Nothing is printed when the builder returns null, and TagSupport's default return skips the
	 * tag body.
	 */
	@Override
	public int doStartTag() throws JspException {
		SearchResultItem item;
		DtoToSearchResultBuilder builder = new DtoToSearchResultBuilder();
		item = builder.createSearchResultItem(resultDto, (HttpServletRequest) pageContext.getRequest(), pageContext, true);
		JspWriter writer = pageContext.getOut();
		if (item != null && writer != null) {
			try {
				writer.print(createListItemBlock(item));
				logger.debug("Search result item successfully rendered: <" + item.toString() + ">");
			} catch (IOException ex) {
				logger.warn("Unable to render search result item <" + item.toString() + ">", ex);
			}
		}

		return super.doStartTag();
	}

	/**
	 * The same flag chooses the opening and the closing tag, so they always pair.
	 */
	protected String createListItemBlock(SearchResultItem item) {
		StringBuilder builder = new StringBuilder("<");
		if (useDivForItemBlockTag) {
			builder.append("div class=\"");
		} else {
			builder.append("li class=\"");
		}
		builder.append(itemClass);
		builder.append("\">");

		builder.append(createReferenceBlock(item));
		builder.append(createContentBlock(item));
		builder.append(createMetadataBlock(item));

		if (useDivForItemBlockTag) {
			builder.append("</div>");
		} else {
			builder.append("</li>");
		}
		return builder.toString();

	}

	/**
	 * Tokenizes the content with the configured search analyzer under the text field and returns
	 * up to MAX_HIGHLIGHT_FRAGMENT best fragments. The fragmenter is set on the passed
	 * highlighter, so it stays set for any later caller sharing that highlighter. With a null
	 * fragmenter, NullFragmenter keeps the whole content as one fragment. Any failure, including
	 * null content or a null highlighter, yields an empty list, which callers treat as no match.
	 */
	public static List<String> getHighlights(String content, Highlighter highlighter, Fragmenter fragmenter) {
		Analyzer analyzer = Config.getSearchAnalyzer();
		try {
			TokenStream tokenStream = analyzer.tokenStream("text", new StringReader(content));
			if (fragmenter != null) {
				highlighter.setTextFragmenter(fragmenter);
			} else {
				highlighter.setTextFragmenter(new NullFragmenter());
			}
			String[] highlights = highlighter.getBestFragments(tokenStream, content, MAX_HIGHLIGHT_FRAGMENT);
			return Arrays.asList(highlights);
		} catch (Throwable ex) {
			return ListUtils.EMPTY_LIST;
		}
	}

	/**
	 * Highlights the text as one whole fragment; getReference uses this form for result names.
	 */
	public static List<String> getHighlights(String content, Highlighter highlighter) {
		return getHighlights(content, highlighter, null);
	}

	/**
	 * Each hook returns an HTML fragment, and createListItemBlock concatenates them in this order.
	 */
	abstract protected String createReferenceBlock(SearchResultItem item);
	abstract protected String createContentBlock(SearchResultItem item);
	abstract protected String createMetadataBlock(SearchResultItem item);
}
