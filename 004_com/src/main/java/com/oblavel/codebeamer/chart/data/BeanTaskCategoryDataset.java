/*
 * Builds a Gantt dataset of one task series from query rows and also serves as the chart's tooltip
 * and URL generator, so setValues must run before either generator is used. Each row that has a
 * description and both dates becomes a Task. A row with equal start and end dates is marked as a
 * milestone and also kept in a marker list. For links, setValues collects one parameter map per
 * task row, and generateURL picks the map by category index.
 */
package com.oblavel.codebeamer.chart.data;

import com.oblavel.codebeamer.taglib.sql.ResultSet;
import com.oblavel.codebeamer.utils.URLCoder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;

public class BeanTaskCategoryDataset extends TaskSeriesCollection implements CategoryURLGenerator, CategoryToolTipGenerator {

    static private Logger log = Logger.getLogger(BeanTaskCategoryDataset.class);

  private SimpleDateFormat dateFormat = null;

  private List valueProperties = null;

  private List seriesLabels = null;

  private List categoryProperties = null;

  private String urlPrefix = null;

  /**
   * Each entry is "name,property", or just "name", in which case the parameter reads the row
   * property of the same name.
   */
  private List urlParams = null;

  /**
   * Holds one parameter map per task row in row order. setValues fills it and generateURL indexes
   * it.
   */
  private List urlParamValues = new ArrayList();

  private SimpleDateFormat tooltipDateFormat = null;

  /**
   * Milestone tasks gathered over every setValues call. getMarkers returns this list itself.
   */
  private List markers = new ArrayList();

  public BeanTaskCategoryDataset() {
  }

  /**
   * Only the first series label is used, as the series name. valueProperties holds the start date,
   * end date and percent-complete properties, plus an optional task id property as a fourth
   * element.
   */
  public void setValues(ResultSet data) throws JspException {
    if (categoryProperties == null) {
      throw new JspException("categoryProperties is mandatory");
    }
    if (valueProperties == null || valueProperties.size() < 3 || valueProperties.size() > 4) {
      throw new JspException("valueProperties must contain 3 or 4 elements");
    }
    if (seriesLabels == null) {
      throw new JspException("seriesLabels is mandatory");
    }

    TaskSeries taskSeries = new TaskSeries((String)seriesLabels.get(0));
    if (log.isDebugEnabled()) {
      log.debug("CategoryProperties size: " + categoryProperties.size() + " SeriesCount: " + getSeriesCount());
    }

    Iterator it = data.iterator();
    while (it.hasNext()) {
      Map row = (Map) it.next();
      // The first category property names the row field used as the task description.
      String description = (String) row.get(categoryProperties.get(0));
      String start_date_property  = (String) valueProperties.get(0);
      String end_date_property    = (String) valueProperties.get(1);
      String percent_complete_property = (String) valueProperties.get(2);
      Number task_id = null;
      // With only three value properties, get(3) throws and task_id stays null. A non-Number id is
      // dropped the same way.
      try {
		String task_id_property = (String) valueProperties.get(3);
		task_id = (Number)row.get(task_id_property);
	} catch (Exception ex) { }
      Date start_date = getDate(row.get(start_date_property));
      Date end_date = getDate(row.get(end_date_property));
      Number percentComplete = (Number)row.get(percent_complete_property);

      // URL parameter maps are appended in row order for the rows that make a task only, so the
      // category index used in generateURL points at that task's row.
      if (urlParams != null && description != null && start_date != null && end_date != null) {
        // one map per row, holding all URL parameters of that row
        Map paramNameValue = new HashMap();
        Iterator uit = urlParams.iterator();
        while (uit.hasNext()) {
          String pvl = (String) uit.next();
          StringTokenizer st = new StringTokenizer(pvl.trim(), ",", false);

          String paramName = st.nextToken();
          String paramProperty = st.hasMoreTokens() ? st.nextToken() : paramName;
          Object v = row.get(paramProperty);
          paramNameValue.put(paramName, v);
        }
        if (!paramNameValue.isEmpty()) {
          urlParamValues.add(paramNameValue);
        }
      }

      if (description != null && start_date != null && end_date != null) {
      	if (null != task_id)
        {
        	description = "# [" + task_id + "] " + description;
        }
        // if for the exact same time then is considered a milestone
        boolean isMilestone = start_date.equals(end_date);
        if (isMilestone) {
            description += " (M)";
        }

        Task task = new Task(description, start_date, end_date);
        task.setId(task_id);

        if (percentComplete != null) {
          double p = percentComplete.doubleValue();
          // Only values above 1.0 are clamped, so 1.5 becomes 1.0, while negative values pass
          // through unchanged.
          if (p > 1.0) {
            p = 1.0;
          }
          task.setPercentComplete(p);
        }

        taskSeries.add(task);

        if (isMilestone) {
          markers.add(task);
        }
      }
    }

    // Each call adds another TaskSeries to the collection instead of replacing earlier ones.
    this.add(taskSeries);

    if (log.isDebugEnabled()) {
      log.debug("Row count: " + getRowCount());
    }
  }

  /**
   * Returns Date values directly and parses anything else with dateFormat when one is set. A null
   * input, a missing format or a parse error all give null, and the row is then skipped.
   */
  private Date getDate(Object dt) {
    if (dt == null) {
      return null;
    }
    if (dt instanceof Date) {
      return (Date) dt;
    }
    else if (dateFormat != null) {
      try {
        return dateFormat.parse(dt.toString());
      } catch (ParseException ex) {
        return null;
      }
    }

    return null;
  }

  /**
   * Reads start, end and percent complete from this collection by series and category, while the
   * label comes from the dataset argument. Duration is counted in whole days by integer division:
   * start 1 Jan 00:00 and end 3 Jan 12:00 give 216000 s, which shows as 2 day(s). A percentage of
   * 0.456 shows as "Complete: 45.6%".
   */
  public String generateToolTip(CategoryDataset dataset, int series, int category) {
    Comparable categoryKey = dataset.getColumnKey(category);
    Number st_dt = getStartValue(series, category);
    Number en_dt = getEndValue(series, category);

    String prc = "";
    Number percentage = getPercentComplete(series, category);
    if (percentage != null) {
      DecimalFormat nfmt = new DecimalFormat();
      nfmt.setMaximumFractionDigits(1);
      prc = "Complete: " + nfmt.format(percentage.floatValue() * 100) + "%";
    }

    Date start_date = new Date(st_dt.longValue());
    Date end_date = new Date(en_dt.longValue());
    long duration_in_sec = (end_date.getTime() - start_date.getTime()) / 1000;
    long duration = duration_in_sec / 60 / 60 / 24;

    // Created on first use, so a format given through setTooltipDateFormat takes precedence over
    // this pattern.
    if (tooltipDateFormat == null) {
      tooltipDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    }
    String start_date_str = tooltipDateFormat.format(start_date);
    String end_date_str = tooltipDateFormat.format(end_date);

    String tooltip = categoryKey + "; " + start_date_str + " - " + end_date_str + " duration: " +
            NumberFormat.getInstance().format(duration) + " day(s) " + prc;
    return tooltip;
  }

  /**
   * Returns null when no prefix is set. Otherwise it appends each parameter of the category's map.
   * The first separator is "?" unless the prefix already contains one, and every later separator
   * is the HTML-escaped "&amp;". Null values become empty strings. Prefix "/x" with a=1 and b=2
   * gives "/x?a=1&amp;b=2", though the parameter order follows HashMap iteration.
   */
  public String generateURL(CategoryDataset dataset, int series, int category) {
    if (urlPrefix == null) {
      return null;
    }
    String url = urlPrefix;
    if (!urlParamValues.isEmpty()) {
      Map paramNameValue = (Map) urlParamValues.get(category);
      boolean firstParameter = (url.indexOf("?") == -1);
      String sep = (firstParameter) ? "?" : "&amp;";
      Iterator it = paramNameValue.keySet().iterator();
      while (it.hasNext()) {
        String pn = (String) it.next();
        Object v = paramNameValue.get(pn);
        url += sep + pn + "=" + URLCoder.encode(((v == null) ? "" : v.toString()));
        sep = "&amp;";
      }
    }

    return url;
  }

  public void setValueProperties(List properties) {
    this.valueProperties = properties;
  }

  public void setCategoryProperties(List properties) {
    this.categoryProperties = properties;
  }

  public void setSeriesLabels(List labels) {
    this.seriesLabels = labels;
  }

  public void setURLparams(List params) {
    this.urlParams = params;
  }

  public void setURLprefix(String prefix) {
    this.urlPrefix = prefix;
  }

  /**
   * A null format is ignored, so an earlier format is kept.
   */
  public void setDateParsingFormat(SimpleDateFormat format) {
    if (format != null) {
      this.dateFormat = format;
    }
  }

  public void setTooltipDateFormat(SimpleDateFormat format) {
    this.tooltipDateFormat = format;
  }

  public List getMarkers() {
    return markers;
  }
}
