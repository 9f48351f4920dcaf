/*
 * Renders rows of a navigation history table: links, summaries and sort keys. init creates a
 * zero-padding number format, takes the request locale and autowires the field renderers and text
 * retriever, which the link and summary getters rely on. Each getter casts the current row to
 * NavigationHistoryDto, ReferableDto or NamedDto, so the table's rows must match the getters its
 * columns use. The sort getters append a padded timestamp to the sort value so that rows with
 * equal values are ordered by date.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;

/**
 * Wrap all methods which provide data of a formatted string.
 */
public class HistoryDecorator extends AbstractTableDecorator {

    /**
     * Pads to 20 digits; Long.MAX_VALUE has 19, so every non-negative long fits and string order
     * matches numeric order.
     */
    private NumberFormat fmt = null;
    private DtoFieldRenderers dtoFieldRenderers;
    private LocalizedTextRetriever localizedTextRetriever;
    private Locale locale;
    private HttpServletRequest request;

    /**
     * Filled by ControllerUtils.autoWire in init; null before init runs.
     */
    @Autowired
    public void setTrackerItemFieldRenderers(DtoFieldRenderers dtoFieldRenderers) {
        this.dtoFieldRenderers = dtoFieldRenderers;
    }
    
    @Autowired
    public void setLocalizedTextRetriever(LocalizedTextRetriever localizedTextRetriever) {
        this.localizedTextRetriever = localizedTextRetriever;
    }

    /* (non-Javadoc)
     * @see org.displaytag.decorator.TableDecorator#init(javax.servlet.jsp.PageContext, java.lang.Object, org.displaytag.model.TableModel)
     */
    public void init(PageContext pageContext, Object decorated, TableModel tableModel) {

        super.init(pageContext, decorated, tableModel);
        fmt = new DecimalFormat("00000000000000000000" );

        request = (HttpServletRequest) getPageContext().getRequest();
        this.locale = request.getLocale();

        // Must follow the request lookup, since autowiring needs the request and the link getters
        // need the injected renderers.
        ControllerUtils.autoWire(this, request);
    }

    public String getSortInterwikiLink() {
        NavigationHistoryDto entry = getEntryAsNavigationHistoryDto();
        // Uses the interwiki link up to its first colon as the sort value, e.g. "ISSUE:42" gives
        // "ISSUE"; a link without a colon is used whole.
        String ref = StringUtils.substringBefore(entry.getInterwikiLink(), ":");
        return sortByValueAndDate(entry, ref);
    }

    public String getSortNavigationHistoryDtoAsWikiOrTrackerLink() {
        NavigationHistoryDto entry = getEntryAsNavigationHistoryDto();
        return getWikiOrTrackerLink(entry.getDto());
    }

    public String getSortReferableDtoDtoAsWikiOrTrackerLink() {
        ReferableDto entry = getEntryAsReferableDto();
        return getWikiOrTrackerLink(entry);
    }

    public String getNavigationHistoryDtoAsWikiLinkWithShortDescription() {
        NavigationHistoryDto entry = getEntryAsNavigationHistoryDto();
        return createLinkWithIconAndInterwikiLink((NamedDto) entry.getDto());
    }

    public String getReferableDtoDtoAsWikiLinkWithShortDescription() {
        NamedDto entry = getEntryAsNamedDto();
        return createLinkWithIconAndInterwikiLink(entry);
    }

    /**
     * Tracker items show their summary, or a localized placeholder when it is null; other entries
     * show their short description.
     */
    public String getSummaryWithPlaceholder() {
        NavigationHistoryDto dto = (NavigationHistoryDto) getCurrentRowObject();
        String result = "";
        if (dto.getDto() instanceof TrackerItemDto) {
            TrackerItemDto trackerItem = (TrackerItemDto) dto.getDto();
            result = trackerItem.getReqIfSummary();
            if (result == null) {
                // "[No Summary]" is the fallback when the key has no text for the locale.
                result = localizedTextRetriever.getText(locale,"tracker.view.layout.document.no.summary", "[No Summary]");        
            }
        } else {
            ReferableDto referableDto = dto.getDto();
            result = referableDto.getShortDescription();
        }    
        return result;
    }

    public String getSortShortDescription() {
        NavigationHistoryDto entry = getEntryAsNavigationHistoryDto();
        return sortByValueAndDate(entry, entry.getShortDescription());
    }

    /**
     * Appends a timestamp so equal values sort newest first in both directions. Ascending appends
     * MAX - time: for time 1000 the suffix is 09223372036854774807, which shrinks as time grows.
     * Descending appends time directly, so larger (newer) times sort first.
     */
    private String sortByValueAndDate(NavigationHistoryDto entry, String value) {
        String res = value;

        // Entries without a date sort by their value alone.
        if (entry.getDate() != null) {
            if (tableModel.isSortOrderAscending()){
                res += fmt.format(Long.MAX_VALUE - entry.getDate().getTime());
            }else{
                res += fmt.format(entry.getDate().getTime());
            }
        }
        return res;
    }

    private String createLinkWithIconAndInterwikiLink(NamedDto dto) {
        return dtoFieldRenderers.renderWikiLink(dto, request, null);
    }

    /**
     * Tracker items are rendered through the field renderer; anything else becomes an HTML-escaped
     * plain-text description.
     */
    private String getWikiOrTrackerLink(ReferableDto dto) {
        String ref;
        if (dto instanceof TrackerItemDto) {
            TrackerItemDto item = (TrackerItemDto) dto;

            ref = dtoFieldRenderers.renderName(item, locale, true);
        } else {
            ref = createDescription(dto);
        }
        return ref;
    }
    
    private String createDescription(ReferableDto dto) {
        // Interwiki link and short description joined by a space, then escaped so the text cannot
        // inject markup into the cell.
        String desc = dto.getInterwikiLink() + " " + dto.getShortDescription();  
        desc = HtmlUtils.htmlEscape(desc);
        return desc;
    }

    /**
     * Throws ClassCastException if the row is not a NavigationHistoryDto.
     */
    private NavigationHistoryDto getEntryAsNavigationHistoryDto() {
        return (NavigationHistoryDto) getCurrentRowObject();
    }

    private ReferableDto getEntryAsReferableDto() {
        return (ReferableDto) getCurrentRowObject();
    }

    private NamedDto getEntryAsNamedDto() {
        return (NamedDto) getCurrentRowObject();
    }
}
