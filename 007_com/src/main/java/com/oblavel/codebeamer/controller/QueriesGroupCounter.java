/*
 * Turns a sorted list of CBQL group-by result rows into a flat list of QueriesGroupInfo entries:
 * one entry per row, then a trailing total. getGrouppings walks the rows in order. For each row,
 * createGroupInfoWithHeaders compares the row's rendered group values with the previous row's to
 * decide which levels open a new header. The row's count and aggregates are then added to the
 * entry that most recently opened each level. getGroupValue renders values as localized,
 * HTML-escaped text or links, and export mode turns the links off. Planner mode must be set before
 * getGrouppings runs; it also attaches each row's tracker item ids.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.QueriesGroupInfo.AGGR_FUNC;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLTrackerItemGroupImpl;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver.DateNamedDto;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver.DurationNamedDto;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver.NumberNamedDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stores group info for the CBQL queries
 *
 */
public class QueriesGroupCounter {

    /**
     * Supplies the locale for number and duration formatting, and is passed to UserLink.write.
     */
    private HttpServletRequest request;

    private SimpleMessageResolver messageResolver;

    /**
     * Prefixed to the URL link of each referable group value.
     */
    private String contextPath;

    /**
     * Shown for a null, missing or blank group value, and also used as the rendered value of the
     * absent previous row of the first row.
     */
    private String noGroupMessage;

    private String dateFormat;

    /**
     * Header of the single total entry appended last.
     */
    private String totalHeader;

    /**
     * When true, group values stay plain text: referable values get no anchors and users show
     * their alias name instead of a user link.
     */
    private boolean export;

    /**
     * When true, every entry gets the ids of its row's tracker items.
     */
    private boolean plannerMode = false;

    public QueriesGroupCounter(HttpServletRequest request, String noGroupMessage, String totalHeader) {
        // Uses the configured default date format and HTML (non-export) output.
        this(request, noGroupMessage, totalHeader, Config.getDateFormat(), false);
    }

    public QueriesGroupCounter(HttpServletRequest request, String noGroupMessage, String totalHeader, String dateFormat,
            boolean export) {

        this.request = request;
        this.messageResolver = SimpleMessageResolver.getInstance(request);
        this.contextPath = request.getContextPath();
        this.noGroupMessage = noGroupMessage;
        this.dateFormat = dateFormat;
        this.totalHeader = totalHeader;
        this.export = export;
    }

    /**
     * Returns with the groupping info
     *
     * @param list
     * @param grouppings
     * @param aggregateAliases
     *        for each aggregate function applied to an aggregatable entity we store the calculated value with an alias,
     *        aggregateAliases contains an entry for each aggregate function/alias pair
     * @return
     */
    public List<QueriesGroupInfo> getGrouppings(List<CbQLGroupByResultDto> list, List<String> grouppings,
            Map<String, List<AGGR_FUNC>> aggregateAliases) {

        List<QueriesGroupInfo> result = new ArrayList<>();
        // The total has a single level 0 and only receives level 0 counts and aggregates, which
        // makes them the grand totals over all rows.
        QueriesGroupInfo totalInfo = new QueriesGroupInfo(totalHeader);
        // Maps each grouping level to the index in result of the entry that last opened a header
        // at that level; later rows that keep that level's value add their numbers there.
        Map<Integer, Integer> lastTopLevel = new HashMap<>();
        // Running row offset, the sum of the tracker item counts of earlier rows, stored as each
        // entry's start row.
        int groupStart = 0;
        int groupSize = grouppings.size();

        for (int i = 0; i < list.size(); i++) {
            CbQLGroupByResultDto lastResult = i != 0 ? list.get(i - 1) : null;
            CbQLGroupByResultDto currentResult = list.get(i);
            CaseInsensitiveHashMap currentRowData = currentResult.getRowData();
            CaseInsensitiveHashMap lastRowData = lastResult != null ? lastResult.getRowData() : null;
            List<Integer> trackerItemIdsOfGroup = null;

            if (isPlannerMode()) {
                trackerItemIdsOfGroup = getTrackerItemIdsOfGroup(currentResult);
            }

            // The entry gets headers only from the first changed level down to the deepest, so its
            // header count tells how many trailing levels it opens.
            QueriesGroupInfo queriesGroupInfo = createGroupInfoWithHeaders(grouppings, groupStart, groupSize,
                    currentRowData, lastRowData, trackerItemIdsOfGroup);

            result.add(queriesGroupInfo);

            // set relation between group headers and groupop info
            int level = groupSize - queriesGroupInfo.getHeaders().size();
            // level is the first changed level; this entry becomes the owner of it and of every
            // deeper level. For groupings Status, Priority and rows (Open, High), (Open, Low), the
            // second row has one header, so level is 1 and only level 1 points to it, while level
            // 0 still points to the first entry. A row repeating the previous values has no
            // headers, so level equals groupSize and nothing is re-pointed.
            for (int j = level; j < groupSize; j++) {
                lastTopLevel.put(j, result.size() - 1);
            }

            // With counts 3 and 2 for the two rows above, the first entry ends with 5 at level 0
            // and 3 at level 1, and the second entry with 2 at level 1. The count is updated
            // before the aggregates because the AVG update divides by the level count, which must
            // already include this row.
            for (int j = 0; j < groupSize; j++) {
                Integer lastTop = lastTopLevel.get(j);
                Double rowCount = getCountFromRowdata(currentRowData);
                updateCount(result.get(lastTop), j, rowCount);
                // The total adds each row once, at level 0 only.
                if (j == 0) {
                    updateCount(totalInfo, j, rowCount);
                }

                // Each aggregate key has the form field@@@alias: the part before the separator
                // names the stored aggregate, and the part after is the row data key holding this
                // row's value.
                for (String fieldId : aggregateAliases.keySet()) {
                    for (AGGR_FUNC func : aggregateAliases.get(fieldId)) {
                        String[] keyAlias = fieldId.split("@@@");
                        String field = keyAlias[0];
                        String alias = keyAlias[1];
                        updateAggregate(result.get(lastTop), j, func, field, alias, currentRowData);
                        if (j == 0) {
                            updateAggregate(totalInfo, j, func, field, alias, currentRowData);
                        }
                    }
                }
            }

            // The next entry's start row follows this row's tracker items; a row without a tracker
            // item list adds nothing.
            int size = currentResult.getTrackerItems() != null ? currentResult.getTrackerItems().size() : 0;
            groupStart += size;
        }

        // The total is the last element even when the input list is empty.
        result.add(totalInfo);

        return result;
    }

    private List<Integer> getTrackerItemIdsOfGroup(CbQLGroupByResultDto result) {
        return PersistenceUtils.grabIds(result.getTrackerItems());
    }

    /**
     * Creates a new QueriesGroupInfo, and fills out its header fields from grouppings
     *
     * @param grouppings
     * @param groupStart
     * @param groupSize
     * @param currentRowData
     * @param lastRowData
     * @param trackerItemIdsOfGroup
     * @return
     */
    private QueriesGroupInfo createGroupInfoWithHeaders(List<String> grouppings, int groupStart, int groupSize,
            CaseInsensitiveHashMap currentRowData, CaseInsensitiveHashMap lastRowData,
            List<Integer> trackerItemIdsOfGroup) {

        // A value map is created for every grouping level, even though the headers cover only the
        // changed levels.
        QueriesGroupInfo queriesGroupInfo = new QueriesGroupInfo(groupStart, groupSize);

        for (int level = 0; level < groupSize; level++) {
            String last = getGroupValue(lastRowData, grouppings.get(level), level);
            String current = getGroupValue(currentRowData, grouppings.get(level), level);

            // Once a level differs from the previous row, or there is no previous row, lastRowData
            // is cleared so every deeper level gets a header too, even if its value matches.
            // Values are compared as rendered strings, so two values that display alike count as
            // the same group.
            if (!current.equals(last) || lastRowData == null) {
                lastRowData = null;

                String group = grouppings.get(level);
                String name = getGroupHeader(currentRowData, grouppings.get(level), level);
                queriesGroupInfo.addHeader(name);
                queriesGroupInfo.addHeaderValue(currentRowData.get(group));
                // The CBQL variable list is kept parallel to the headers, with null where the row
                // has no variable for this group.
                if(currentRowData.get("cbQLVariable[" + group + "]") != null) {
                	queriesGroupInfo.addCbQLVariable(((NamedDto)currentRowData.get("cbQLVariable[" + group + "]")).getName());
                } else {
                	queriesGroupInfo.addCbQLVariable(null);
                }

                // Records the row's count under the capitalized group name and the rendered group
                // value.
                queriesGroupInfo.addCountByGroup(StringUtils.capitalize(group.toLowerCase()),
                        getGroupValue(currentRowData, group, level), getCountFromRowdata(currentRowData).intValue());

                if (trackerItemIdsOfGroup != null) {
                    queriesGroupInfo.setTrackerItemIdsOfGroup(trackerItemIdsOfGroup);
                }
            }
        }

        return queriesGroupInfo;
    }

    /**
     * Collects the count value from rowdata
     *
     * @param currentRowData
     * @return
     */
    private Double getCountFromRowdata(CaseInsensitiveHashMap currentRowData) {
        // Starts at 0, which is the result when the row has neither a count column nor an aliased
        // count. The value is parsed from the NamedDto name, so a name of 12 gives 12.0.
        Double result = new Double(0);
        Object countValue = currentRowData.get(QueriesGroupInfo.COUNT_KEY);

        // A count selected under an alias of its own (count(item.id) AS 'Items') is the value of the
        // alias the query handler marks as COUNT (alias + CBQL_GROUPING_FUNCTION).
        for (Object key : currentRowData.keySet()) {
            // Once countValue is set, later keys are skipped, so only the first matching COUNT
            // marker is used.
            if (countValue == null && StringUtils.endsWithIgnoreCase((String) key, CbQLTrackerItemGroupImpl.CBQL_GROUPING_FUNCTION)
                    && CbQLGroupingFunction.COUNT.name().equals(((NamedDto) currentRowData.get(key)).getName())) {
                countValue = currentRowData.get(StringUtils.removeEndIgnoreCase((String) key, CbQLTrackerItemGroupImpl.CBQL_GROUPING_FUNCTION));
            }
        }

        if (countValue != null) {
            result = Double.valueOf(((NamedDto) countValue).getName());
        }

        return result;
    }

    private void updateCount(QueriesGroupInfo queriesGroupInfo, int level, Double value) {
        // A missing count reads as 0, so the first row simply sets the count.
        Double oldValue = getCount(queriesGroupInfo, level);
        queriesGroupInfo.setCountValue(level, oldValue + value);
    }

    private Double getCount(QueriesGroupInfo queriesGroupInfo, int level) {
        Double oldValue = queriesGroupInfo.getCountValue(level);

        if (oldValue == null) {
            oldValue = new Double(0);
        }
        return oldValue;
    }

    private void updateAggregate(QueriesGroupInfo queriesGroupInfo, int level, AGGR_FUNC func, String field,
            String alias, CaseInsensitiveHashMap currentRowData) {

        // A null here means no row has yet been aggregated for this function, field and level.
        Double oldValue = queriesGroupInfo.getAggregateValue(func, field, level);
        Double value = null;

        // A row without the alias contributes 0 to every function.
        if (currentRowData.get(alias) != null) {
            value = Double.valueOf(((NamedDto) currentRowData.get(alias)).getName());
        } else {
            value = new Double(0);
        }

        // MIN and MAX start from the first value seen, and replace the stored value only when the
        // new value is at or beyond it.
        if (func == AGGR_FUNC.MIN) {
            if (oldValue == null) {
                oldValue = value;
            }

            if (value <= oldValue) {
                queriesGroupInfo.setAggregateValue(func, field, level, value);
            }
        } else if (func == AGGR_FUNC.MAX) {
            if (oldValue == null) {
                oldValue = value;
            }

            if (value >= oldValue) {
                queriesGroupInfo.setAggregateValue(func, field, level, value);
            }
        } else if (func == AGGR_FUNC.AVG) {
            if (oldValue == null) {
                oldValue = value; // This will not be used
            }

            String avgSumKey = alias + "_avgsum"; // Use different key for the sum to avoid collision because we also have the average
            Double avgSum = queriesGroupInfo.getAggregateValue(func, avgSumKey, level);
            if (avgSum == null) {
                avgSum = new Double(0);
            }
            // The average is weighted by row counts: each row adds value times its count to a
            // running sum, and that sum is divided by the level count, which updateCount has
            // already raised. Rows averaging 10 over 2 items and 20 over 3 items give a sum of 80
            // and a count of 5, so the average is 16.
            double currentCount = getCountFromRowdata(currentRowData);
            double currentSum = value * currentCount;
            double newSum = avgSum + currentSum;
            double newAvg = newSum / queriesGroupInfo.getCountValue(level);
            queriesGroupInfo.setAggregateValue(func, avgSumKey, level, newSum);
            queriesGroupInfo.setAggregateValue(func, field, level, newAvg);
        } else {
            // SUM, the remaining function, adds the value to a running total that starts at 0.
            if (oldValue == null) {
                oldValue = new Double(0);
            }
            queriesGroupInfo.setAggregateValue(func, field, level, oldValue + value);
        }
    }

    private String getGroupHeader(CaseInsensitiveHashMap rowData, String group, int level) {
        // The group name is lower-cased and then capitalized, so STATUS gives "Status: Open"; the
        // value part comes already escaped or linked from getGroupValue.
        String groupName = StringEscapeUtils.escapeHtml(StringUtils.capitalize(group.toLowerCase()));
        String groupValue = getGroupValue(rowData, group, level);

        return String.format("%s: %s", groupName, groupValue);
    }

    /**
     * Returns the group value for a group, properly humanized and styled for the displayer
     *
     * @param rowData
     * @param group
     * @param level
     * @return
     */
    private String getGroupValue(CaseInsensitiveHashMap rowData, String group, int level) {
        // A null rowData, which the first row passes as its previous row, yields noGroupMessage.
        String result = noGroupMessage;

        if (rowData != null ) {
            Object value = rowData.get(group);
            if (value != null) {
                if (value instanceof DateNamedDto) {
                    // Dates are formatted with the configured or supplied pattern.
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    Date date = ((DateNamedDto) value).getDate();
                    result = sdf.format(date);
                } else if (value instanceof ReadOnlyTrackerItemDto) {
                    result = ((ReadOnlyTrackerItemDto) value).toString();
                } else if (value instanceof DurationNamedDto) {
                    DurationFormat durationFormat = new DurationFormat(request.getLocale());
                    result = durationFormat.format(((DurationNamedDto) value).getDuration());
                } else if(value instanceof NumberNamedDto) {
                	NumberNamedDto numberNamedDto = (NumberNamedDto) value;
                	NamedDto cbQLVariable = (NamedDto) rowData.get("cbqlvariable[" + level + "]");

                	// The variable is looked up by level index. For spentEstimatedTime the number
                	// is a percentage: 45.5 is divided by 100 to 0.455 and shown as 45.5% in the
                	// request locale, with at most two fraction digits; a null number shows 0%.
                	if(cbQLVariable != null && cbQLVariable.getName().equalsIgnoreCase("spentEstimatedTime")) {
	                	NumberFormat fmt = NumberFormat.getPercentInstance(request.getLocale());
						fmt.setMaximumFractionDigits(2);
						result = numberNamedDto.getNumber() == null ? "0%" : fmt.format((numberNamedDto).getNumber().doubleValue() / 100);
                	} else {
                    	// Other numbers use the request locale with at most two fraction digits,
                    	// and a null number shows 0.
                    	NumberFormat fmt = NumberFormat.getInstance(request.getLocale());
	                	fmt.setMaximumFractionDigits(2);
	                	result = numberNamedDto.getNumber() == null ? "0" : fmt.format((numberNamedDto).getNumber().doubleValue());
                	}
                } else if(value instanceof ArtifactDto && ((ArtifactDto) value).isA(18)) {
                    // These artifacts are labelled by a group.<name>.label message, which falls
                    // back to the raw name.
                    String groupName = ((ArtifactDto) value).getName();
                    result = messageResolver.getMessage("group." + groupName + ".label", null, groupName);
                } else {
                    try {
                        // Any other value is treated as a NamedDto and labelled by its tracker
                        // choice message. If the cast or the lookup throws, the empty result later
                        // becomes noGroupMessage.
                        String name =  ((NamedDto)value).getName();
                        result = messageResolver.getMessage("tracker.choice." + name + ".label", null, name);
                    } catch(Throwable e) {
                        result = "";
                    }
                }

                //escape result by default
                result = StringEscapeUtils.escapeHtml(result);

                // Escaping happens before wrapping, so only the link text is escaped. The anchor
                // is added only outside export, and only when the URL link is not blank.
                if (value instanceof ReferableDto && !export) {
                    ReferableDto referable = (ReferableDto) value;
                    String urlLink = referable.getUrlLink();
                    if (StringUtils.isNotBlank(urlLink)) {
                        result = String.format("<a target=\"blank\" href=\"%s\">%s</a>", contextPath + urlLink, result);
                    }
                }
                // Users replace the escaped text entirely: the alias name on export, otherwise the
                // UserLink output, falling back to the real name if writing the link throws
                // IOException.
                if (value instanceof UserDto) {
                    try {
                        result = export ? UserManager.getInstance().getAliasName((UserDto) value) : UserLink.write(request, null, (UserDto) value);
                    } catch (IOException e) {
                        result = ((UserDto) value).getRealName();
                    }
                }
            }
        }
        // Blank results, such as a blank formatted value or a failed label lookup, become
        // noGroupMessage.
        return StringUtils.isNotBlank(result) ? result : noGroupMessage;
    }

    public boolean isPlannerMode() {
        return plannerMode;
    }

    /**
     * Only takes effect if set before getGrouppings.
     */
    public void setPlannerMode(boolean plannerMode) {
        this.plannerMode = plannerMode;
    }
}
