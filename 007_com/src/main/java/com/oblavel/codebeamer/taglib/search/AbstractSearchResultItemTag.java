/*
 * Base tag that renders one search hit as HTML. doStartTag turns the assigned DTO into a
 * SearchResultItem through an autowired DtoToSearchResultBuilder and prints a single li or div
 * element with the configured class. Subclasses supply the reference, content and metadata blocks,
 * which are appended in that order. A Lucene highlighter built from the search parameters and the
 * current query is cached and rebuilt after the query changes.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.search.SearchParams;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.lucene.search.Query;

public abstract class AbstractSearchResultItemTag extends TagSupport {
    private static final Logger logger = Logger.getLogger(AbstractSearchResultItemTag.class);

    protected static final String REF_CSS_POSTFIX = "_ref";
    protected static final String CONTENT_CSS_POSTFIX = "_content";
    protected static final String META_CSS_POSTFIX = "_meta";

    /**
     * HTML placed between content samples by subclasses: two non-breaking spaces, a bold ellipsis
     * and two more spaces.
     */
    protected static final String CONTENT_SAMPLE_SEPARATOR = "&nbsp;&nbsp;<STRONG>...</STRONG>&nbsp;&nbsp;";


    private BaseDto resultDto;
    private boolean useDivForItemBlockTag = false;
    private String itemClass;

    private Query query;
    private SearchParams searchParams;
    /**
     * Set by setQuery and cleared when the highlighter is rebuilt, so that a new query forces a
     * fresh highlighter.
     */
    private boolean queryChanged;
    private LuceneHighlighter highlighter;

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

    /**
     * Sets the {@link SearchParams} for {@link LuceneHighlighter}
     * @param searchParams
     */
    public void setSearchParams(SearchParams searchParams) {
        this.searchParams = searchParams;
    }

    @Override
    public int doStartTag() throws JspException {
        // build the search result item
        DtoToSearchResultBuilder builder = new DtoToSearchResultBuilder();
        // The builder has to be autowired from the request before createSearchResultItem is
        // called.
        ControllerUtils.autoWire(builder, (HttpServletRequest) pageContext.getRequest());
        SearchResultItem item = builder.createSearchResultItem(resultDto, (HttpServletRequest) pageContext.getRequest(), pageContext, true);

        // render to the output
        JspWriter writer = pageContext.getOut();
        // When the builder returns null nothing is printed. A write failure is logged as a warning
        // and the page continues rendering.
        if (item!= null && writer != null) {
            try {
                writer.print(this.createListItemBlock(item));
                logger.debug("Search result item successfully rendered: <" + item.toString() + ">");
            } catch (IOException ex) {
                logger.warn("Unable to render search result item <" + item.toString() + ">", ex);
            }
        }

        return super.doStartTag();
    }

    /**
     * With itemClass "hit" and the div flag false, this produces the markup li class="hit", then
     * the three blocks, then the closing li.
     */
    protected String createListItemBlock(SearchResultItem item) {
        StringBuilder builder = new StringBuilder("<");

        if (useDivForItemBlockTag) {
            builder.append("div class=\"");
        } else {
            builder.append("li class=\"");
        }

        builder.append(this.itemClass);
        builder.append("\">");

        // populate reference block
        builder.append(this.createReferenceBlock(item));

        // populate content block
        builder.append(this.createContentBlock(item));

        // populate meta data block
        builder.append(this.createMetadataBlock(item));

        // close item div/li tag
        if (useDivForItemBlockTag) {
            builder.append("</div>");
        } else {
            builder.append("</li>");
        }

        return builder.toString();
    }

    protected abstract String createReferenceBlock(SearchResultItem item);

    protected abstract String createContentBlock(SearchResultItem item);

    protected abstract String createMetadataBlock(SearchResultItem item);

    public void setQuery(Query query) {
        this.query = query;
        this.queryChanged = true;
    }

    public Query getQuery() {
        return this.query;
    }

    /**
     * Without search parameters the shared NULL_HIGHLIGHTER is returned and nothing is cached.
     */
    protected LuceneHighlighter getHighligher() {
        if (searchParams == null) {
            return LuceneHighlighter.NULL_HIGHLIGHTER;
        }

        // The highlighter is rebuilt on first use and after each setQuery call, but not when only
        // the search parameters change. For example, setQuery(q1) followed by two calls builds one
        // highlighter; a later setQuery(q2) makes the next call build another.
        if (this.highlighter == null || queryChanged) {
            this.highlighter=new LuceneHighlighter(this.searchParams, this.query);
            this.queryChanged=false;
        }

        return this.highlighter;
    }
}
