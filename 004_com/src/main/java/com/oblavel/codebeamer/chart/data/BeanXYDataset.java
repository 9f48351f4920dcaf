/*
 * Fills a JFreeChart XY series collection from query rows, reading X from the category properties
 * and Y from the value properties. setValues first rebuilds the series through createSerieses.
 * Then, for each row, each X property and each Y property, it turns X into a Number and adds the
 * point to a series. That series is picked by position or by a series name read from the row. An
 * optional running sum turns Y into totals over the whole result.
 */
package com.oblavel.codebeamer.chart.data;

import com.oblavel.codebeamer.taglib.sql.ResultSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * An XYSeriesCollection filled from the rows of a ResultSet. The X-values may be numbers, {@link Date Date}
 * instances or date strings parsed with the date parsing format.
 */
public class BeanXYDataset extends XYSeriesCollection {

    private static final Logger log = Logger.getLogger(BeanXYDataset.class);

  /** Date formatter used to convert/parse time values into {@link Date} object. */
  private SimpleDateFormat dateFormat = null;

  private List valueProperties = null;

  private List seriesProperties = null;

  private List seriesLabels = null;

  private List categoryProperties = null;

  private boolean isCumulative = false;

  /**
   * Default constructor.
   */
  public BeanXYDataset() {
  }

  /**
   * Removes existing series from the highest index down, so each remaining index stays valid.
   * Without seriesProperties it creates one series per label, or else a single series named after
   * the first column, or "default" when there are no columns. With seriesProperties it returns an
   * empty map, and setValues creates series by name as the rows name them.
   */
  public Map createSerieses(final ResultSet data) {
      for (int i = this.getSeriesCount(); i > 0; i--) {
        this.removeSeries(i-1);
      }

      Map series = new HashMap();
      if (seriesProperties == null) {
        if (seriesLabels != null) {
          Iterator it = seriesLabels.iterator();
          while (it.hasNext()) {
            String nm = (String) it.next();
            XYSeries xYSeries = new XYSeries(nm);
            series.put(nm, xYSeries);
            this.addSeries(xYSeries);
          }
        }
        else {
          List cols = data.getColumnNames();
          String nm = ((cols != null && !cols.isEmpty()) ? (String)cols.get(0) : "default");
          XYSeries xYSeries = new XYSeries(nm);
          series.put(nm, xYSeries);
          this.addSeries(xYSeries);
        }
      }

      return series;
  }

  public void setValues(ResultSet data) throws JspException {
  	if (null == data)
  	{
  		log.info("No data available");
  		return;
  	}

    if (categoryProperties == null) {
      throw new JspException("categoryProperties is mandatory");
    }

    Map series = this.createSerieses(data);

    if (log.isDebugEnabled()) {
      log.debug("CategoryProperties size: " + categoryProperties.size() + " SeriesCount: " + getSeriesCount());
    }

    // Declared outside the loops, so the running sum spans every row, X property and Y property of
    // one call.
    Number cumulativeValue = null;

    Iterator it = data.iterator();
    while (it.hasNext()) {
      Map row = (Map) it.next();

      Iterator cit = categoryProperties.iterator();
      while (cit.hasNext()) {
        String cp = (String) cit.next();
        Object x = row.get(cp);

        //
        // cnt is used to iterates through Series labels or properties
        // The same series properties/labels is used for each row
        //
        int  cnt  = 0;

        Iterator sit = valueProperties.iterator();
        while (sit.hasNext()) {
          String vp = (String) sit.next();
          Object v  = row.get(vp);

          // Y cells must be a Number or null, or this cast throws ClassCastException.
          Number y  = (Number) v;

          XYSeries xYSeries = null;
          // Without seriesProperties the series is chosen by position, stopping at the last one,
          // so 3 value properties over 2 series go to series 0, 1, 1. With seriesProperties the
          // name comes from the row, and a name not seen before gets a new series.
          if (seriesProperties == null) {
            xYSeries = this.getSeries(cnt);
            if (cnt < (this.getSeriesCount()-1)) {
              cnt++;
            }
          }
          else {
            String seriesName = (String) row.get(seriesProperties.get(cnt));
            if (cnt < (seriesProperties.size()-1)) {
              cnt++;
            }

            xYSeries = (XYSeries) series.get(seriesName);

            if (xYSeries == null) {
              xYSeries = new XYSeries(seriesName);
              series.put(seriesName, xYSeries);
              this.addSeries(xYSeries);
            }
          }

          // A null X is plotted at 0. Dates, and strings parsed by dateFormat, become epoch
          // milliseconds. A parse failure leaves X null, and without a format the string must
          // parse as a Double.
          Number xNumber = null;
          if (x == null) {
            xNumber = Long.valueOf( 0L );
          }
          else if (x instanceof Number) {
            xNumber = (Number) x;
          }
          else if (x instanceof Date) {
            Date dt = (Date) x;
            xNumber = Long.valueOf(dt.getTime());
          }
          else if (dateFormat != null) {
            try {
              Date date = dateFormat.parse(x.toString());
              xNumber = Long.valueOf(date.getTime());
            }
            catch (ParseException ex) {
            }
          }
          else {
      		xNumber = Double.valueOf(x.toString());
          }

          // The first Y only starts the sum and is stored unchanged. Later non-null Y values are
          // replaced by Double running totals, while null values leave the sum as it is. Y values
          // 2, 3, 4 are stored as 2, 5.0, 9.0.
          if (this.isCumulative) {
            // calculate cumulated value
            if (cumulativeValue == null) {
              cumulativeValue = y;
            }
            else if (y != null) {
              cumulativeValue = Double.valueOf(y.doubleValue() + cumulativeValue.doubleValue());
              y = cumulativeValue;
            }
          }

          xYSeries.add(xNumber, y);
        }

      }
    }
  }

  /**
   * Set the list of property names holding the Y-values.
   * @param properties List of String
   */
  public void setValueProperties(List properties) {
    this.valueProperties = properties;
  }

  /**
   * Set the list of property names holding the X-values.
   * @param properties List of String
   */
  public void setCategoryProperties(List properties) {
    this.categoryProperties = properties;
  }

  public void setSeriesProperties(List properties) {
    this.seriesProperties = properties;
  }

  public void setSeriesLabels(List labels) {
    this.seriesLabels = labels;
  }

  /**
   * A null format is ignored, so any earlier format is kept.
   */
  public void setDateParsingFormat(SimpleDateFormat format) {
    if (format != null) {
      this.dateFormat = format;
    }
  }

  public void setCumulative(boolean cumulative) {
    this.isCumulative = cumulative;
  }
}
