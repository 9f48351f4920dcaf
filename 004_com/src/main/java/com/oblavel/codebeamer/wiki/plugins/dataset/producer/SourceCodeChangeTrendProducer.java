/*
 * Builds a chart dataset of source code metrics over time for one project. The producer reads the
 * user, the project and the start and end dates held by the base producer, not the params
 * argument, so those must be set before produce is called. It fetches the trend rows for the
 * project's repositories. It then copies each row into five parallel daily time series: files,
 * total lines, program lines, comment lines and statements.
 */
package com.oblavel.codebeamer.wiki.plugins.dataset.producer;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.persistence.dao.impl.ChartDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ScmRepositoryDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ChartSourceCodeTrendDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.wiki.plugins.dataset.WikiDataSetProducer;

import java.util.List;
import java.util.Map;

import org.jfree.data.general.Dataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class SourceCodeChangeTrendProducer extends AbstractWikiDataSetProducer implements WikiDataSetProducer {

    @SuppressWarnings("unchecked")
    @Override
    public Dataset produce(Map<String, String> params) throws PluginException {
        ProjectDto project = getProject();
        // The project check runs before any query, so a missing project fails fast with a
        // PluginException.
        if (project == null) {
            throw new PluginException("Parameter 'projectId' is required");
        }

        // Repositories are looked up with the current user, and trend rows are then limited to the
        // inherited date range.
        List<ChartSourceCodeTrendDto> sourceCodeChanges = ChartDaoImpl.getInstance().getSourceCodeTrend(
                ScmRepositoryDaoImpl.getInstance().findByProject(getUser(), project.getId()), getStartDate(), getEndDate());

        TimeSeries filesTimeSeries = new TimeSeries("Files");
        TimeSeries totalLinesTimeSeries = new TimeSeries("Lines");
        TimeSeries codeLinesTimeSeries = new TimeSeries("Program Lines");
        TimeSeries commentLinesTimeSeries = new TimeSeries("Comment Lines");
        TimeSeries statementsTimeSeries = new TimeSeries("Statements");

        for (ChartSourceCodeTrendDto sourceCodeChange : sourceCodeChanges) {
            // Each row is bucketed to its calendar day. JFreeChart's TimeSeries.add throws a
            // SeriesException if the same day is added twice to one series, so rows must fall on
            // distinct days.
            Day day = new Day(sourceCodeChange.getDate());

            filesTimeSeries.add(day, sourceCodeChange.getFiles());
            totalLinesTimeSeries.add(day, sourceCodeChange.getTotalLines());
            codeLinesTimeSeries.add(day, sourceCodeChange.getCodeLines());
            commentLinesTimeSeries.add(day, sourceCodeChange.getCommentLines());
            statementsTimeSeries.add(day, sourceCodeChange.getStatements());
        }

        // The order of addSeries fixes the series indexes: Files is 0 through Statements at 4. If
        // no rows are found, the result is five empty series.
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
        timeSeriesCollection.addSeries(filesTimeSeries);
        timeSeriesCollection.addSeries(totalLinesTimeSeries);
        timeSeriesCollection.addSeries(codeLinesTimeSeries);
        timeSeriesCollection.addSeries(commentLinesTimeSeries);
        timeSeriesCollection.addSeries(statementsTimeSeries);

        return timeSeriesCollection;
    }

}
