/*
 * Exercises the dataset wiki plugin end to end. Each test fills the params map inherited from the
 * base test class and runs DataSetPlugin.execute against a fresh wiki context. It then checks
 * either the returned markup or the JFreeChart dataset that getDataSet exposes from the latest
 * execute call. Error cases expect PluginException for a missing or unknown producer, an
 * unparseable date or a missing document id. Data-driven tests first persist fixtures through the
 * inherited DAOs and managers so the producers have rows to aggregate. Rendering tests need
 * wikiMarkupProcessor to be set through its setter beforehand.
 */
package com.oblavel.codebeamer.wiki.plugins.dataset;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectSourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.plugins.dataset.producer.AbstractWikiDataSetProducer;
import com.oblavel.codebeamer.wiki.test.AbstractWikiPluginTests;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.velocity.VelocityContext;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class DataSetPluginTests extends AbstractWikiPluginTests {
	
	/**
	 * Used only by testRenderingResourceFile, and stays null until setWikiMarkupProcessor is
	 * called.
	 */
	private WikiMarkupProcessor wikiMarkupProcessor;
	
	/**
	 * Each step builds on the params left by the one before, so the order matters: empty params,
	 * then an unknown producer, then a project with no producer, then a known producer with a bad
	 * start date, each of which must throw PluginException.
	 */
	public void testBasic() {				
		CodeBeamerWikiContext context = createWikiContext();
		
		DataSetPlugin plugin = new DataSetPlugin();
		
		try {
			plugin.execute(context, params);
			fail("PluginException is expected");
		} catch (PluginException ex) {
			// exception is forecasted
		}	
		
		// The random suffix makes the value unique, so the message check below proves the plugin
		// echoes the given producer name rather than fixed text.
		String invalidDataProducer = "invalid-" + Math.random();
		
		try {
			params.put("data", invalidDataProducer);
			plugin.execute(context, params);
			fail("PluginException is expected");
		} catch (PluginException ex) {
			assertTrue("Message must contain the invalid value", ex.getMessage().indexOf(invalidDataProducer) != -1);
			// Clears the producer name so the next call fails only because no producer is given,
			// not because of the unknown name.
			params.put("data", null);
		}	
		
		ProjectDto project = findPopulatedProject();
		
		params.put("projectId", project.getId());
		
		try {
			// A project id alone is not enough; with data cleared, execute must still fail.
			plugin.execute(context, params);
			fail("PluginException is expected");
		} catch (PluginException ex) {
			// exception is forecasted
		}
		
		// invalid dateformat
		params.put("data", "trackerItemChangeTrend");
		// The producer is valid and projectId is still set from above, so the unparseable date is
		// the only bad input and must surface as PluginException.
		params.put("startDate", "bad-date-format");
		try {
			plugin.execute(context, params);
			fail("PluginException is expected");
		} catch (PluginException ex) {
			// exception is forecasted
		}
	}
	
	/**
	 * Covers the two ways producer lookup can fail: the data parameter is absent, or it names no
	 * registered producer.
	 */
	public void testProducers() {						
		CodeBeamerWikiContext context = createWikiContext();
		
		DataSetPlugin plugin = new DataSetPlugin();
		
		// data provider field missing
		try {
			plugin.execute(context, params);
			fail("PluginException is expected");
		} catch (PluginException ex) {
			// exception is forecasted
		}
		
		// data provider invalid
		try {
			params.put("data", "nosuchdataset");
			plugin.execute(context, params);
			fail("PluginException is expected");
		} catch (PluginException ex) {
			// exception is forecasted
		}		
	}
	
	/**
	 * One params map is reused, so format stays set from one step to the next until it is
	 * overwritten; defaultOutput is taken before any format is set and serves as the reference
	 * output for the table format.
	 */
	public void testFormatters() throws PluginException {
		CodeBeamerWikiContext context = createWikiContext();
		
		DataSetPlugin plugin = new DataSetPlugin();
		
		// test default formatter		
		params.put("data", "projectTrend");
		params.put("projectId", context.getProject().getId());
		// With no format parameter, the output is wiki table markup carrying the wikitable class.
		String defaultOutput = plugin.execute(context, params);
		assertTrue(defaultOutput.contains("wikitable"));
		
		// now default formatter when format is invalid
		params.put("data", "projectTrend");
		params.put("format", "nosuchformat");
		String output = plugin.execute(context, params);
		// An unknown format falls back to the default table output instead of throwing.
		assertEquals(defaultOutput, output);
		
		// Gantt chart
		params.put("data", "ganttActivities");
		params.put("format", "ganttChart");
		output = plugin.execute(context, params);
		// The Gantt output must declare a Start column with day granularity and an M/d/yyyy date
		// pattern.
		assertTrue(output.contains("Start|Day|M/d/yyyy"));
		
		// Line chart
        params.put("data", "projectTrend");
        params.put("format", "lineChart");
        String lineChartOutput = plugin.execute(context, params);
        assertTrue(lineChartOutput.contains(":Label|String"));
        		
		// Multiple pie chart, should be the same as the Line chart 
        params.put("data", "projectTrend");
        params.put("format", "multiplePieChart");
        output = plugin.execute(context, params);
        // For the same category data, multiplePieChart yields text identical to lineChart.
        assertEquals(lineChartOutput, output);
		
		// Pie chart
        params.put("data", "trackerItemsByLabel");
        params.put("format", "pieChart");
        output = plugin.execute(context, params);
        // Every line break but two must be matched by exactly one comma, so each data line holds
        // one comma-separated pair; for example, output with 5 newlines must contain exactly 3
        // commas.
        assertEquals(StringUtils.countMatches(output, "\n")-2, StringUtils.countMatches(output, ","));
		
		// Table
		params.put("data", "projectTrend");
		params.put("format", "table");
		output = plugin.execute(context, params);
		assertEquals(defaultOutput, output);
		
		// Time series chart
		params.put("data", "projectTrend");
		params.put("format", "timeSeriesChart");
		output = plugin.execute(context, params);
		// The projectTrend data must reach the time series chart output, which has to mention the
		// Users series.
		assertTrue(output.contains("Users"));
	}
	
	/**
	 * Producer returning a category dataset with two row keys and one column key, all containing
	 * pipe and tilde characters that have meaning in wiki markup; the table formatter must keep
	 * them as literal text.
	 */
	static class TestWikiTableEscapingDataProducer extends AbstractWikiDataSetProducer {
		@Override
		public Dataset produce(Map<String, String> params) throws PluginException {
			DefaultCategoryDataset defaultCategoryDataset = new DefaultCategoryDataset();
			// The arguments are value, row key and column key; both rows share the same column
			// key, which yields a single value column.
			defaultCategoryDataset.addValue(1.623, "Gip|sz Ja|kab", "Hei|ght");
			defaultCategoryDataset.addValue(1.850, "Joh|n Ram|bo ~the~best~", "Hei|ght");
			return defaultCategoryDataset;
		}
	}
	
	/**
	 * Registers the test producer in the static DataSetPlugin.producers map; because the map is
	 * static, the entry stays registered for later tests in the same JVM.
	 */
	public void testWikiTableDataSetFormatterEscaping() throws PluginException, JDOMException {
		CodeBeamerWikiContext context = createWikiContext();
		DataSetPlugin.producers.put("TestProducer", TestWikiTableEscapingDataProducer.class);
		
		DataSetPlugin plugin = new DataSetPlugin();
		
		params.put("data", "TestProducer");
		params.put("format", "table");
		String resultHTML = plugin.execute(context, params);
		
		assertNotNull(resultHTML);
		Document dom = parseXml(resultHTML, false);
		// The table is looked up through an XHTML-namespaced XPath, so the formatter output must
		// parse as XHTML containing exactly one table.
		XPath xpath = createXHTMLXPath("//html:table");
		List tables = xpath.selectNodes(dom.getRootElement());
		assertEquals(1, tables.size());
		Element table = (Element)tables.get(0);
		List trElements = table.getChildren();
		// One header row plus one row per row key; extra rows or cells would show that a special
		// character was taken as markup.
		assertEquals("3 rows, including header", 3, trElements.size());
		
		Element tableHeadRow = (Element)trElements.get(0);
		// The header starts with an empty corner cell, followed by the column key exactly as
		// given.
		assertDomElementHasChildrenWithText(tableHeadRow, new String[]{"", "Hei|ght"});
		
		Element firstRow = (Element)trElements.get(1);
		// Each data row has a single child element, and the row key together with its value cell
		// sits inside that element.
		assertEquals(1, firstRow.getChildren().size());
		Element firstRowTH = (Element)firstRow.getChildren().get(0);
		assertContains(firstRowTH.getText(), "Gip|sz Ja|kab");
		assertDomElementHasChildrenWithText(firstRowTH, new String[]{"1.623"});

		Element secondRow = (Element)trElements.get(2);
		assertEquals(1, secondRow.getChildren().size());
		Element secondRowTH = (Element)secondRow.getChildren().get(0);
		assertContains(secondRowTH.getText(), "Joh|n Ram|bo ~the~best~");
		// The stored value 1.850 is expected as 1.85, so the formatter prints the double without
		// trailing zeros.
		assertDomElementHasChildrenWithText(secondRowTH, new String[]{"1.85"});
	}
	
	/**
	 * Renders a page of charts built from the same special characters; it passes only if images
	 * are generated without errors.
	 */
	public void testEscapingOnAChartsDataSet() throws IOException {
		testRenderingResourceFile("dataset-plugin-escaping-test.wki");
	}

	
	/**
	 * With wikiVariable set, execute returns an empty string and stores the rendered table in the
	 * context variable instead.
	 */
	public void testWikiVariable() throws PluginException {
		
		CodeBeamerWikiContext context = createWikiContext();
		
		DataSetPlugin plugin = new DataSetPlugin();
		
		ProjectDto project = findPopulatedProject();
		
		params.put("projectId", project.getId());
		params.put("data", "trackerItemChangeTrend");
		params.put("startDate", "2001-01-01");
		String result = plugin.execute(context, params);
		
		assertNotNull(result);
		assertTrue(result.indexOf("</table>") != -1);
		
		// The random name ensures the variable is absent beforehand, so finding it non-null
		// afterwards proves the plugin set it.
		final String WIKI_VARIABLE = "testWikiVar" + TestObjectFactory.getRandomString();
		
		Object variable = context.getVariable(WIKI_VARIABLE);
		assertNull(variable);
		
		params.put("wikiVariable", WIKI_VARIABLE);
		result = plugin.execute(context, params);
		assertTrue(result.equals(""));
		
		variable = context.getVariable(WIKI_VARIABLE);
		assertNotNull(variable);
		assertTrue(((String)variable).indexOf("</table>") != -1);
	}	
	
	public void testRenderingTestPage() throws IOException {
		testRenderingResourceFile("dataset-plugin-testpage.wki");
	}
		
	/**
	 * getDataSet reflects only the latest execute call, so it is read right after each one; the
	 * first call names no project or dates and only needs to return a dataset.
	 */
	public void testCommitTrendsProducer() throws PluginException {
		final CodeBeamerWikiContext context = createWikiContext();
		final DataSetPlugin plugin = new DataSetPlugin();
		
		ScmChangeSetDto changeSet = prepareDummyScmChangeSet();
		// Persists one commit so the project-scoped query below finds at least one value.
		scmChangeSetDao.create(changeSet);
		
		params.put("data", "commitTrend");
		
		plugin.execute(context, params);
		TimeSeriesCollection timeSeriesCollection = (TimeSeriesCollection)plugin.getDataSet();
		assertNotNull(timeSeriesCollection);
		
		// try to define project and start date
		params.put("projectId", changeSet.getProject().getId());
		params.put("startDate", "2001-01-01"); 
		params.put("endDate", "2012-12-12");
		
		plugin.execute(context, params);
		timeSeriesCollection = (TimeSeriesCollection)plugin.getDataSet();
		assertNotNull(timeSeriesCollection);
		// Without groupByUser, all commits form a single series, and its first value must be
		// positive because of the commit created above.
		assertEquals(1, timeSeriesCollection.getSeriesCount());
		assertTrue(timeSeriesCollection.getSeries(0).getValue(0).longValue() > 0);
		
		UserDto anotherSubmitter = TestObjectFactory.createUser();
		userDao.create(anotherSubmitter);
		
		ScmChangeSetDto anotherChangeSet = prepareDummyScmChangeSet(); // same person
		scmChangeSetDao.create(anotherChangeSet);
		
		anotherChangeSet = prepareDummyScmChangeSet(); // another person
		anotherChangeSet.setSubmitter(anotherSubmitter);
		anotherChangeSet.setSubmitterName(anotherSubmitter.getName());
		
		scmChangeSetDao.create(anotherChangeSet);		
		
		// Two distinct submitters now exist, so grouping by user has more than one user to split
		// on; only a non-null result is checked.
		params.put("groupByUser", "true");
		
		plugin.execute(context, params);
		timeSeriesCollection = (TimeSeriesCollection)plugin.getDataSet();
		assertNotNull(timeSeriesCollection);
	}
	
	/**
	 * Builds a change set in the populated project and saves each linked tracker before its
	 * tracker item, which refers to it; the change set itself is not saved, so callers must create
	 * it.
	 */
	protected ScmChangeSetDto prepareDummyScmChangeSet() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet(findPopulatedProject());
		for (final TrackerItemDto trackerItem : changeSet.getTrackerItems()) {
			trackerDao.create(trackerItem.getTracker());
			trackerItemDao.create(trackerItem);
		}
		
		return changeSet;
	}
	
	/**
	 * Creates a document and then downloads it twice, so the expected counts are 1 for write, 2
	 * for read and 3 for readWrite, each in a single time period.
	 */
	public void testDocumentAccessTrendsProducer() throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, PluginException, ChangeVetoedException {
		ArtifactDto doc = new ArtifactDto();
		
		final ProjectDto project = findPopulatedProject();
		final UserDto user = project.getCreatedBy();
		
		doc.setProject(project);
		doc.setName("Test document " + TestObjectFactory.getRandomString(5));
		doc.setTypeId(1);
		
		ArtifactAdditionalInfoDto additionalInfo = new ArtifactAdditionalInfoDto();
		doc.setAdditionalInfo(additionalInfo);
		
		// This create call counts as the single write access.
		artifactManager.create(user,
				doc,
				new ActionData("Test document", "", new ByteArrayInputStream("Test content".getBytes()), null));

		// the creation is one write, the two downloads are reads
		artifactManager.download(user, doc, null);
		artifactManager.download(user, doc, null);

		CodeBeamerWikiContext context = createWikiContext();
		
		DataSetPlugin plugin = new DataSetPlugin();
		
		// it throws an exception if document id is not given
		params.put("data", "documentAccessTrend");
		params.put("type", "write");
		params.put("startDate", "2001-01-01");
		// The end date is set one day ahead so that today's accesses fall inside the range at any
		// time of day.
		params.put("endDate", DateFormatUtils.format(DateUtils.addDays(new Date(), 1), "yyyy-MM-dd"));
		// Without documentId the producer must reject the request.
		try {
			plugin.execute(context, params);
			fail("PluginException is expected");
		} catch (PluginException ex) {
			// exception is forecasted
		}	
		
		params.put("documentId", doc.getId().toString()); 
		plugin.execute(context, params);
		TimeSeriesCollection timeSeriesCollection = (TimeSeriesCollection)plugin.getDataSet();
		assertNotNull(timeSeriesCollection);
		
		TimeSeries timeSeries = timeSeriesCollection.getSeries(0);
		// A single item means all accesses fall into one time period.
		assertEquals(1, timeSeries.getItemCount());
		assertEquals(1L, timeSeries.getDataItem(0).getValue().longValue());
		
		params.put("type", "read");
		plugin.execute(context, params);
		timeSeriesCollection = (TimeSeriesCollection)plugin.getDataSet();
		assertNotNull(timeSeriesCollection);		
		timeSeries = timeSeriesCollection.getSeries(0);
		assertEquals(1, timeSeries.getItemCount());
		assertEquals(2L, timeSeries.getDataItem(0).getValue().longValue());
		

		params.put("type", "readWrite");
		plugin.execute(context, params);
		timeSeriesCollection = (TimeSeriesCollection)plugin.getDataSet();
		assertNotNull(timeSeriesCollection);		
		timeSeries = timeSeriesCollection.getSeries(0);
		assertEquals(1, timeSeries.getItemCount());
		assertEquals(3L, timeSeries.getDataItem(0).getValue().longValue());
	}
	
	public void testGanttActivitiesProducer() {
		// TODO: finish me
	}

	public void testGanttLabelsProducer() {
		// TODO: finish me
	}

	public void testGanttStatsProducer() {
		// TODO: finish me
	}

	public void testGanttStatusesProducer() {
		// TODO: finish me
	}

	public void testModificationsPerTrackerItemProducer() {
		// TODO: finish me
	}

	public void testProjectTrendProducer() {
		// TODO: finish me
	}

	/**
	 * Clears the project's daily stats, then stores yesterday's row with no counts and today's row
	 * with counts. The assertions fix the series order as files, total lines, code lines, comment
	 * lines, statements. Files stays raw at 10000, while the others are divided by 1000, so 14000
	 * becomes 14, 12000 becomes 12, and so on.
	 */
	public void testSourceCodeChangeTrendProducer() throws PluginException {
		final ProjectDto project = findPopulatedProject();

		// Removes earlier rows so only the two rows below feed the producer.
		projectDao.deleteDailyProjectStats(project.getId(), null);

		DailyProjectSourceCodeStatsDto sourceStats;

		sourceStats = new DailyProjectSourceCodeStatsDto();
		Calendar prev = Calendar.getInstance();
		prev.add(Calendar.DAY_OF_YEAR, -1);
		sourceStats.setDate(prev.getTime());
		sourceStats.setProject(project);
		projectDao.createDailyProjectSourceCodeStats(sourceStats);

		sourceStats = new DailyProjectSourceCodeStatsDto();
		// Today's date is truncated to midnight, whereas yesterday's keeps the current time of
		// day.
		final Date date = DateUtils.truncate(new Date(), Calendar.DATE);
		sourceStats.setDate(date);
		sourceStats.setProject(project);
		sourceStats.setFiles(new Integer(10000));
		sourceStats.setStatements(new Integer(11000));
		sourceStats.setCodeLines(new Integer(12000));
		sourceStats.setCommentLines(new Integer(13000));
		sourceStats.setTotalLines(new Integer(14000));
		projectDao.createDailyProjectSourceCodeStats(sourceStats);

		params.put("data", "sourceCodeChangeTrend");
		params.put("projectId", project.getId());
		params.put("startDate", "2001-01-01"); 
		params.put("endDate", DateFormatUtils.format(DateUtils.addDays(new Date(), 1), "yyyy-MM-dd"));

		DataSetPlugin plugin = new DataSetPlugin();
		CodeBeamerWikiContext context = createWikiContext();

		plugin.execute(context, params);		
		TimeSeriesCollection dataSet = (TimeSeriesCollection) plugin.getDataSet();
		assertNotNull(dataSet);		
		assertTrue(dataSet.getSeries(0).getItemCount() > 0);
		assertEquals(5, dataSet.getSeriesCount());
		// Index 0 must hold today's values, so the row from yesterday with empty counts does not
		// become the first item.
		assertEquals(10000, dataSet.getSeries(0).getValue(0).longValue());
		assertEquals(14, dataSet.getSeries(1).getValue(0).longValue());
		assertEquals(12, dataSet.getSeries(2).getValue(0).longValue());
		assertEquals(13, dataSet.getSeries(3).getValue(0).longValue());
		assertEquals(11, dataSet.getSeries(4).getValue(0).longValue());		
	}

	public void testTrackerItemChangesProducer() {
		// TODO: finish me
	}

	public void testTrackerItemHoursProducer() {
		// TODO: finish me
	}

	public void testTrackerItemsByLabelProducer() {
		// TODO: finish me
	}

	public void testTrackerItemsBySeverityProducer() {
		// TODO: finish me
	}

	public void testTrackerItemsByStatusAndSeverityProducer() {
		// TODO: finish me
	}

	public void testTrackerItemsPerSourceTrendProducer() {
		// TODO: finish me
	}
	
	
	/**
	 * Renders a classpath .wki file as a Velocity template, with a populated artifact and wiki
	 * page bound as artifact and wikiPage. It then converts the resulting markup to HTML for the
	 * populated project and user. It fails on any ImageGenError or Exception text, or if no
	 * generated image class appears.
	 */
	protected void testRenderingResourceFile(final String resourceFileName) throws IOException {
		final UserDto user = findPopulatedUser();
		final ProjectDto project = findPopulatedProject();
		
		// The relative resource name resolves against this class's package, and a missing file
		// fails at the assertion below.
		InputStream inputStream = this.getClass().getResourceAsStream(resourceFileName);
		assertNotNull(inputStream);
		final String markupTemplate = Common.readFileToString(inputStream, null);
		assertTrue(StringUtils.isNotBlank(markupTemplate));
		
		final VelocityContext context = new VelocityContext();
		context.put("artifact", findPopulatedArtifact());
		context.put("wikiPage", findPopulatedProjectWikiPage());
		final String markup = TemplateRenderer.getInstance().render(markupTemplate, context);
		
		// Needs wikiMarkupProcessor to have been set; null is passed as the first argument.
		final String html = wikiMarkupProcessor.transformToHtml(null, markup, "W", false, project, user);
		assertNotNull(html);
		int imageGenErrorCount = StringUtils.countMatches(html, "ImageGenError");
		assertEquals("ImageGenError appears " + imageGenErrorCount + " times in result: " + html, 0, imageGenErrorCount);
		int exceptionCount = StringUtils.countMatches(html, "Exception");
		// Any occurrence of the word Exception counts, including plain page text, so the rendered
		// test pages must never contain it.
		assertEquals("Exception appears " + exceptionCount + " times in result: \n" + html, 0, exceptionCount);
		assertContains(html, "class='generated_image'");
	}
	
	
	/**
	 * Sets the value of wikiMarkupProcessor.
	 *
	 * @param wikiMarkupProcessor The value for wikiMarkupProcessor.
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}

}
