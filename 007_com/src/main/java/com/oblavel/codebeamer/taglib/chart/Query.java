/*
 * A body tag that collects named parameters while it is open and, when it closes, stores a
 * ResultSet under var in the page context. doStartTag creates a fresh parameter map that addParam
 * then fills, so addParam depends on doStartTag having run first. doEndTag logs that the named
 * dataset is unsupported and converts a fixed empty list, so the stored ResultSet has no columns
 * and no rows. dataToResultSet turns a list of maps into rows, and release nulls the parameters,
 * name and var.
 */
package com.oblavel.codebeamer.taglib.chart;

import com.oblavel.codebeamer.taglib.sql.ResultSet;
import com.oblavel.codebeamer.taglib.sql.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * Query tag specifies the query for a dataset.
 * In the <i>doEndTag()</i> the result is exposed as a ResultSet in the page context.
 */
public class Query extends BodyTagSupport {
    private static final Logger log = Logger.getLogger(Query.class);
    private String name;
    private String var;
    private String scope = null;
    /**
     * Holds the parameters given by addParam; a later value for the same name replaces the earlier
     * one.
     */
    private Map<String, Object> params;

    private void initParameters() {
        if (log.isDebugEnabled()) {
            log.debug("Initiate parameters.");
        }
        params = new HashMap<String, Object>();
    }


    @Override
    public int doStartTag() throws JspException {
        // Runs on each tag start, so parameters from an earlier use of this instance are dropped.
        initParameters();
        return super.doStartTag();
    }

    @Override
    public int doEndTag() throws JspException {
        List data = Collections.EMPTY_LIST;

        log.warn("Chart dataset \"" + name + "\" is not supported");

        ResultSet result = dataToResultSet(data);
        // scope is turned into a PageContext scope constant by the JSTL helper.
        this.pageContext.setAttribute(var, result, Util.getScope(scope));

        return super.doEndTag();
    }

    /**
     * Column names come from the first map's keys in its iteration order, and each row takes its
     * own map's values in that map's order. For example, a first row {a=1, b=2} iterated as a, b
     * gives columns [a, b] and values [1, 2]. Elements that are not Maps cause a
     * ClassCastException.
     */
    private ResultSet dataToResultSet(List data) {
        // A list that is already a ResultSet is returned as the same object.
        if (data instanceof ResultSet)
            return (ResultSet) data;

        if (data != null && !data.isEmpty()) {
            Map firstRow = (Map) data.get(0);
            Set keySet = firstRow.keySet();

            List<String> columnNames = new ArrayList<String>();
            for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
                String columnName = (String) iterator.next();
                columnNames.add(columnName);
            }

            ResultSet res = new ResultSet(columnNames);

            for (Iterator iterator = data.iterator(); iterator.hasNext();) {
                Map dataRow = (Map) iterator.next();

                // The array is sized from this row's own values, which can differ from the number
                // of columns.
                Object[] row = new Object[dataRow.values().size()];

                int i = 0;
                for (Iterator iterator2 = dataRow.values().iterator(); iterator2.hasNext();) {
                    Object rowColumnValue = iterator2.next();
                    row[i] = rowColumnValue;
                    i++;
                }

                Row r = new Row(row, columnNames.toArray());
                res.add(r);
            }

            return res;
        } else {
            // Null or empty input gives a ResultSet with no column names.
            return new ResultSet(new ArrayList<String>());
        }

    }

    /**
     * Throws for a null, empty or whitespace-only name; params exists only between doStartTag and
     * release.
     */
    public void addParam(String paramName, Object paramValue) {
        if (StringUtils.isBlank(paramName)) {
            throw new IllegalArgumentException("Cannot add parameter with blank name.");
        }

        if (log.isDebugEnabled()) {
            log.debug("Add query parameter <" + paramName + "> = <" + paramValue + ">");
        }

        params.put(paramName, paramValue);
    }


    @Override
    public void release() {
        if (log.isDebugEnabled()) {
            log.debug("Released.");
        }

        super.release();
        this.params = null;
        this.name = null;
        this.var = null;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
