/*
 * Fills a JFreeChart category dataset from the rows of a query result. Each row adds one cell for
 * every category entry and every value property. The series key of a cell comes from fixed labels
 * or from a row property. The setters must supply valueProperties and either categoryProperties or
 * categoryLabels before setValues is called. setValues then reads every row, turns each cell into
 * a Number and stores it with setValue. An optional running sum adds up the cells of one row in
 * order.
 */
package com.oblavel.codebeamer.chart.data;

import com.oblavel.codebeamer.taglib.sql.ResultSet;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * CategoryDataset filled from the rows of a ResultSet.
 */
@SuppressWarnings("unchecked")
public class BeanCategoryDataset extends DefaultCategoryDataset {

	private static Logger logger = Logger.getLogger(BeanCategoryDataset.class);

	private List valueProperties = null;

	private List seriesProperties = null;

	private List seriesLabels = null;

	private List categoryLabels = null;

	private List categoryProperties = null;

	private SimpleDateFormat dateFormat = null;

	/**
	 * When true, each stored cell is the sum of itself and the earlier converted cells of the same
	 * row, as computed in setValues.
	 */
	private boolean isCumulative = false;

	/**
	 * Starting value of the cumulated sum of each row.
	 */
	private static final Integer zeroValue  = Integer.valueOf( 0 );

  public BeanCategoryDataset() {
  }

  /**
   * Walks rows, then categories, then value properties, so a row with 2 categories and 3 value
   * properties makes 6 setValue calls. A later cell with the same series and category keys
   * replaces the earlier one.
   */
  public void setValues(ResultSet data) {
    boolean isTrace = logger.isTraceEnabled();

    Iterator it = data.iterator();
    while (it.hasNext()) {
      Map row = (Map) it.next();
      Number previousValue = zeroValue;

      // categoryProperties wins when both lists are set. Its names are looked up in each row,
      // while labels are used as category keys exactly as given.
      List categoryList = (categoryProperties != null) ? categoryProperties : categoryLabels;

      Iterator cit = categoryList.iterator();
      while (cit.hasNext()) {
        String cp = (String) cit.next();
        Comparable category = null;
      	if (categoryList == categoryProperties) {
          category = this.getComparableObject(row, cp);
      	}
        else {
          category = cp;
        }

        //
        // cnt is used to iterates through Series labels or properties
        // The same series properties/labels is used for each row
        //
        int  cnt  = 0;

        Iterator vit = valueProperties.iterator();
        while (vit.hasNext()) {
          String vp = (String) vit.next();
          Object value  = row.get(vp);
          Comparable series = null;
          // Labels take priority over seriesProperties. cnt moves forward once per value property
          // but stops at the last index, so 3 value properties with labels A and B give the series
          // A, B, B.
          if (seriesLabels != null) {
            series = this.getComparableObject(seriesLabels, cnt);
            if (cnt < (seriesLabels.size()-1)) {
              cnt++;
            }
          }
          else if (seriesProperties != null) {
            String sp = (String) seriesProperties.get(cnt);
            if (cnt < (seriesProperties.size()-1)) {
              cnt++;
            }
            series = this.getComparableObject(row, sp);
          }
          if (isTrace) {
            logger.trace("series " + series + " category " + category + ", " + value);
          }

          // Numbers pass through and Dates become epoch milliseconds. Strings are parsed with
          // dateFormat when one is set, otherwise as a Double. A failed parse or any other type
          // leaves n null, which is stored as a null cell.
          Number n = null;
          if (value instanceof Number) {
            n = (Number) value;
          }
          else if (value instanceof Date) {
            Date date = (Date) value;
            n = Long.valueOf(date.getTime());
          }
          else if (value instanceof String) {
            if (dateFormat != null) {
              try {
                Date date = dateFormat.parse(value.toString());
                n = Long.valueOf(date.getTime());
              }
              catch (ParseException ex) {
              }
            }
            else {
              // if value is a string, we will attempt to convert it to a Number
              try {
                n = Double.valueOf(value.toString());
              } catch (NumberFormatException e) {
              }
            }
          }

          // Integer and Long stay whole numbers as Long sums, while any other Number type switches
          // the sum to Double. Integer row values 2 and 3 are stored as 2 and 5.
          if (this.isCumulative && n != null) {
            // calculate cumulated value
            if ((n instanceof Integer) ||  (n instanceof Long)) {
              n =  Long.valueOf(n.longValue() + previousValue.longValue());
            }
            else {
              n = Double.valueOf(n.doubleValue() + previousValue.doubleValue());
            }
          }

          this.setValue(n, series, category);

          // A null cell restarts the running sum at zero for the next value property or category
          // of the row.
          previousValue = (n == null) ? Integer.valueOf( 0 ) : n;
        }

      }
    }
  }

  /**
   * Reads by position and converts like the Map overload. A byte[] is decoded as UTF-8 and logged
   * as a warning. A non-Comparable object is logged as an error and gives null, and so does a null
   * entry.
   */
  private Comparable getComparableObject(final List row, int key) {
  	Comparable comparableObject = null;
  	Object object = row.get(key);
  	if (object instanceof byte[]) {
		try {
			comparableObject = new String((byte[]) object, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}

		logger.warn("Processed byte[], <" + comparableObject + ">, size: " + ((byte[]) object).length);
  	}
  	else {
  		try {
  			comparableObject = (Comparable) object;
  		}
  		catch (ClassCastException ex) {
  			logger.error("Instance: "  +object.getClass() + " value: <" + object + ">", ex);
  		}
  	}

  	return comparableObject;
  }

  /**
   * Reads the cell named by key from the row. byte[] and non-Comparable values are handled as in
   * the List overload.
   */
  private Comparable getComparableObject(final Map row, Object key) {
  	Comparable comparableObject = null;
  	Object object = row.get(key);
  	if (object instanceof byte[]) {
		try {
			comparableObject = new String((byte[]) object, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}

		logger.warn("Processed byte[], <" + comparableObject + ">, size: " + ((byte[]) object).length);
  	}
  	else {
  		try {
  			comparableObject = (Comparable) object;
  		}
  		catch (ClassCastException ex) {
  			logger.error("Instance: "  +object.getClass() + " value: <" + object + ">", ex);
  		}
  	}

  	return comparableObject;
  }

  /**
   * Set the list of property names to be displayed as the column/headings
   * @param properties
   */
  public void setCategoryProperties(List properties) {
    this.categoryProperties = properties;
  }

  /**
   * Set the list of column labels to be displayed as the column/headings
   * @param labels list of labels
   */
  public void setCategoryLabels(List labels) {
    this.categoryLabels = labels;
  }

  public void setValueProperties(List properties) {
    this.valueProperties = properties;
  }

  public void setSeriesProperties(List properties) {
    this.seriesProperties = properties;
  }

  public void setSeriesLabels(List labels) {
    this.seriesLabels = labels;
  }

  /**
   * A null format is ignored, so a format once set stays in use.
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
