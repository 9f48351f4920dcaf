/*
 * Turns a JFreeChart TimeSeriesCollection into wiki chart text, and rejects any other dataset type
 * with a PluginException. The first series line starts with a colon, the series key and the HEADER
 * column description. Each series then lists one "*timestamp,value" row per data point, using the
 * inherited timestamp and value formatters, with CRLF line ends and a blank line closing each
 * series.
 */
package com.oblavel.codebeamer.wiki.plugins.dataset.formatter;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.dataset.WikiDataSetFormatter;

import java.util.List;

import org.jfree.data.general.Dataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class TimeSeriesChartDataSetFormatter extends
        AbstractWikiDataSetFormatter implements WikiDataSetFormatter {

    private static final String HEADER = "|Millisecond|yyyy/MM/dd-HH:mm:ss:SSS,actualvalue";

    /*
     * (non-Javadoc)
     * 
     * @see com.oblavel.codebeamer.wiki.plugins.dataset.WikiDataSetFormatter#format(org.jfree.data.general
     * .Dataset)
     */
    @SuppressWarnings("unchecked")
    @Override
    public String format(Dataset dataSet) throws PluginException {
        if (dataSet instanceof TimeSeriesCollection) {
            StringBuilder buffer = new StringBuilder();
            TimeSeriesCollection timeSeriesCollection = (TimeSeriesCollection) dataSet;
            if (timeSeriesCollection.getSeriesCount() > 0) {
                boolean firstTime = true;
                for (TimeSeries timeSeries : (List<TimeSeries>) timeSeriesCollection.getSeries()) {
                    // Only the first series gets the colon prefix and HEADER, so the header
                    // appears once; for example, series A then B give ":A|Millisecond|..." and
                    // then a plain "B".
                    if (firstTime) {
                        firstTime = false;
                        buffer.append(':');
                        buffer.append(timeSeries.getKey());
                        buffer.append(HEADER);
                    } else {
                        buffer.append(timeSeries.getKey());
                    }
                    buffer.append("\r\n");
                    for (int i = 0; i < timeSeries.getItemCount(); i++) {
                        buffer.append("*");
                        // The row timestamp is the start of the item's time period, not its end.
                        buffer.append(formatTimeStampForCharts(timeSeries.getDataItem(i).getPeriod().getStart()));
                        buffer.append(",");
                        buffer.append(formatValueForCharts(timeSeries.getValue(i)));
                        buffer.append("\r\n");
                    }
                    buffer.append("\r\n");
                }
            } else {
                // An empty collection still yields a header, labelled Value, with no data rows.
                buffer.append(":Value");
                buffer.append(HEADER);
            }
            return buffer.toString();
        } else {
            throw new PluginException(getUnsupportedDatasetTypeMessage(dataSet));
        }
    }

}
