/*
 * Collects code-quality figures for one build from a reports directory into a single
 * DailySourceCodeStatsDto. The constructor looks for five fixed XML file names and calls the
 * matching reader for each file whose length is above zero. Because File.length() returns 0 for a
 * missing file, both absent and empty files are skipped. Each reader gets the root element through
 * Common.getXmlRootElement, reads named attributes off it, parses them as int or float and stores
 * them on the shared stats object. Callers fetch the result with getStats once the constructor has
 * finished.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.persistence.dto.DailySourceCodeStatsDto;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MetricsValueExtractor {
	private static final Logger			log			 	= Logger.getLogger(MetricsValueExtractor.class);
		
	/**
	 * Filled in place by the readers, and getStats hands out this same instance; fields belonging
	 * to skipped reports keep whatever the DTO was constructed with.
	 */
	private DailySourceCodeStatsDto stats = new DailySourceCodeStatsDto();

	public MetricsValueExtractor(File reports) throws IOException, SAXException {
		log.debug("Reading metric in directory '" + reports.getAbsolutePath() + "'");
		
		File checkstyleMetricsFile  = new File(reports, "checkstyle-metrics.xml");
		File cpdMetricsFile         = new File(reports, "cpd-metrics.xml");
		File jDependMetricsFile     = new File(reports, "jdepend-metrics.xml");
		File pmdMetricsFile         = new File(reports, "pmd-metrics.xml");
		File simianMetricsFile      = new File(reports, "simian-metrics.xml");
		
		// Readers run in this fixed order, so an exception from an earlier report stops the later
		// ones from being read at all.
		if (checkstyleMetricsFile.length() > 0) {
			readCheckStyleValues(checkstyleMetricsFile);
		}
		if (cpdMetricsFile.length() > 0) {
			readCpdValues(cpdMetricsFile);
		}
		if (jDependMetricsFile.length() > 0) {
			readJdependValues(jDependMetricsFile);
		}
		if (pmdMetricsFile.length() > 0) {
			readPmdValues(pmdMetricsFile);
		}
		if (simianMetricsFile.length() > 0) {
			readSimianValues(simianMetricsFile);
		}
	}

	protected void readCheckStyleValues(File checkstyleFile) throws SAXException, IOException {
		Element root = Common.getXmlRootElement(checkstyleFile);

		// Values come only from attributes of the root element. A missing or non-numeric value
		// makes the parse throw NumberFormatException, which escapes the constructor.
		int numoferrors = Integer.parseInt(readMetricValue(root, "numoferrors"));
		stats.setCheckstyleErrors(new Integer(numoferrors));

		float fileerrorratio = Float.parseFloat(readMetricValue(root, "fileerrorratio"));
		stats.setCheckstyleFileErrorRatio(new Float(fileerrorratio));
		
		// Logs the whole extractor through the reflective toString, which shows the stats gathered
		// so far.
		log.debug(this);
	}


	protected void readCpdValues(File cpdMetricsFile) throws SAXException, IOException {
		Element root = Common.getXmlRootElement(cpdMetricsFile);

		int cpoccur = Integer.parseInt(readMetricValue(root, "cpoccur"));
		// The copy-paste count from the CPD report is stored in the PMD copy-paste field of the
		// DTO.
		stats.setPmdCopyPastes(new Integer(cpoccur));

		log.debug(this);
	}

	protected void readJdependValues(File jDependMetricsFile) {
	}

	protected void readPmdValues(File pmdMetricsFile) throws SAXException, IOException {
		Element root = Common.getXmlRootElement(pmdMetricsFile);

		int numoffiles = Integer.parseInt(readMetricValue(root, "numoffiles"));
		stats.setPmdFiles(new Integer(numoffiles));

		int numofviolations = Integer.parseInt(readMetricValue(root, "numofviolations"));
		stats.setPmdViolations(new Integer(numofviolations));

		float filevioratio = Float.parseFloat(readMetricValue(root, "filevioratio"));
		stats.setPmdFileViolationRatio(new Float(filevioratio));

		log.debug(this);
	}

	protected void readSimianValues(File simianMetricsFile) throws SAXException, IOException {
		Element root = Common.getXmlRootElement(simianMetricsFile);

		int numoffiles = Integer.parseInt(readMetricValue(root, "numoffiles"));
		stats.setSimianFiles(new Integer(numoffiles));

		float filedupratio = Float.parseFloat(readMetricValue(root, "filedupratio"));
		stats.setSimianFileDuplicationsRatio(new Float(filedupratio));

		int numofduplines = Integer.parseInt(readMetricValue(root, "numofduplines"));
		stats.setSimianDuplicatedLines(new Integer(numofduplines));

		log.debug(this);
	}

	private String readMetricValue(Element root, String attributeName) {
		String attribute = root.getAttribute(attributeName);
		return attribute;
	}

	public DailySourceCodeStatsDto getStats() {
		return stats;
	}
	
	public String toString(){
		return ReflectionToStringBuilder.toString(this);
	}

}
