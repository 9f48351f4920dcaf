/*
 * Formats query result cells in a displaytag table, finding each cell's field by counting calls.
 * Each decorate call takes the layout label at the current column index from the page's
 * "layoutList" attribute, with nulls removed and the list loaded once. It reformats decimal and
 * integer values through QueryConditionWidgetSupport, and for the release label it appends sprint
 * history HTML taken from the page's "decorator" attribute. The counter advances on every call and
 * wraps after the last layout column, so cells must arrive one per call in left-to-right row
 * order.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.decorator.DisplaytagColumnDecorator;
import org.displaytag.properties.MediaTypeEnum;

/**
 * Cell decorator for query results that formats number values
 * and adds the sprint history to the release field.
 *
 */
public class QueriesColumnDecorator implements DisplaytagColumnDecorator {

	private static final Logger logger = Logger.getLogger(QueriesColumnDecorator.class);

	private Map<String, Map<String, String>> formatMap;

	private List<TrackerLayoutLabelDto> layoutList;

	private Locale locale;

	/**
	 * Stays 0 until the layout is first loaded, which disables the wrap check in decorate.
	 */
	private int layoutSize = 0;

	/**
	 * Zero-based index of the cell being decorated; it is the only link between a value and its
	 * layout label.
	 */
	private int column = 0;

	private MessageSource messageSource;


	public QueriesColumnDecorator(Locale locale, Map<String, Map<String, String>> formatMap) {
		this.locale = locale;
		// An empty map is stored as null, the same as no map.
		if (formatMap != null && formatMap.keySet().size() > 0) {
			this.formatMap = formatMap;
		}
		messageSource = MessageSource.getInstance();
	}

	private TrackerLayoutLabelDto getLayoutLabel(PageContext pageContext, int index) {

		if(layoutList == null) {
			layoutList = getLayoutWithoutNulls(pageContext);
			layoutSize = layoutList.size();
		}
		TrackerLayoutLabelDto label = null;
		try{
			label = layoutList.get(index);
		}catch (IndexOutOfBoundsException e) {
			logger.warn(e);
		}
		return label;
	}

	@Override
	public Object decorate(Object columnValue, PageContext pageContext, MediaTypeEnum media)
	{
		//we know that the column values are String-s at this point
		String result=(String) columnValue;

		//wrap around to the first column once past the last layout column
		if(layoutSize != 0 && column > (layoutSize - 1)) {
			// E.g. with layoutSize 4, the fifth call finds column 4 and reuses label 0.
			column = 0;
		}

        // Blank values become null and thus skip number formatting.
        result = StringUtils.trimToNull(result);
		TrackerLayoutLabelDto label = getLayoutLabel(pageContext, column);

		//format number values
		if ( result != null && !result.equals("--") && !result.equals("NaN") &&
			 label != null && (label.getTypeName().equals("decimal") ||
							   label.getTypeName().equals("integer"))) {
			// Parsing follows the locale, e.g. "1.234,5" under a German locale gives 1234.5;
			// unparsable text is logged and formatted as 0.
			NumberFormat format = NumberFormat.getInstance(locale);
			Double value = null;
			try {
				value = new Double(format.parse(result).doubleValue());
			} catch (ParseException e) {
				value = new Double(0);
				logger.warn(e);
			}
			result = QueryConditionWidgetSupport.getFormattedNumber(formatMap, label, value, locale);
		}
		if(label != null && label.getId() != null && label.getId().equals(31)){ //Release
			// Sprint history is appended only when the page-level decorator reports
			// isSprintHistory.
			QueryResultTrackerLayoutDecorator decorator = (QueryResultTrackerLayoutDecorator) pageContext.getAttribute("decorator");
			if(decorator.isSprintHistory()){
				result = addSprintHistoryToReleaseField(pageContext, decorator, label, result);
			}
		}

		// Advances after every cell, formatted or not, to keep later cells aligned with their
		// labels.
		column++;
		return result;
	}

	@SuppressWarnings("unchecked")
	private String addSprintHistoryToReleaseField(PageContext pageContext, QueryResultTrackerLayoutDecorator decorator, TrackerLayoutLabelDto label, String result) {
		TrackerItemDto item = decorator.getItem();
		// Previous release values are looked up by the current item's id; none means the result is
		// returned unchanged.
		List<VersionReferenceDto> previousValues = decorator.getReleaseFieldValues().get(item.getId());
		if(CollectionUtils.isNotEmpty(previousValues)){
			List<ReferableDto> dtos = new ArrayList<>();
			for (VersionReferenceDto previousValue : previousValues) {
				dtos.add(previousValue.getDto());
			}
			// The history label is localized for the request's locale and placed into the title
			// attribute as is.
			String historyLabel = messageSource.getMessage("tracker.item.sprint.history.label", null, ControllerUtils.getLocale((HttpServletRequest) pageContext.getRequest()));
			StringBuilder out = new StringBuilder();
			out.append("<div class=\"sprint-history\">");
			out.append("<div class=\"history-icon\" title=\""+historyLabel+"\">H\u276f</div>");
			out.append(decorator.convertCollectionToString(dtos));
			out.append("</div>");
			result += out.toString();
		}
		return result;
	}


	private List<TrackerLayoutLabelDto> getLayoutWithoutNulls(PageContext pageContext) {

		// Nulls are dropped so the column index counts only real labels.
		List<TrackerLayoutLabelDto> layoutListWithNulls = (List<TrackerLayoutLabelDto>) pageContext.getAttribute("layoutList");
		List<TrackerLayoutLabelDto> layoutListWithoutNulls = new ArrayList<TrackerLayoutLabelDto>();

		for (TrackerLayoutLabelDto label : layoutListWithNulls) {
			if(label != null) {
				layoutListWithoutNulls.add(label);
			}
		}
		return layoutListWithoutNulls;
	}
}
