/*
 * Builds one fixed ExportRequest so the Word export can run against a local server without a
 * request file. A single tracker key looks up, in parallel maps that share the same key constants,
 * the item ids, tracker id, template file and tracker URLs. The five boolean parameters set the
 * query flags of several callback URLs and are also copied into ExportOptions. Every path is
 * rooted at the JVM working directory, so the result depends on where the process starts. Each
 * call builds new maps and objects, and calls share no state.
 */
package com.oblavel.codebeamer.export.msword.application;

import com.oblavel.codebeamer.export.api.loader.CbExportCallbackUrls;
import com.oblavel.codebeamer.export.api.loader.ExportOptions;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestExportRequests {

	/**
	 * These keys index every map in the method, but only itemIdMap and templateMap also have an
	 * entry for the traceability key.
	 */
	private final static String TRACKER_BUG = "bug";
	private final static String TRACKER_TASK = "task";
	private final static String TRACKER_TESTCASE = "testcase";
	private final static String TRACKER_REQUIREMENT = "requirement";
	private final static String TRACKER_TESTRUN = "testrun";
	private final static String TRACKER_TRACEABILITY = "traceability";

	static ExportRequest getTestExportRequest(boolean contentEditable, boolean propertiesEditable, boolean externalLinks, boolean pluginsAsSource, boolean reviewComments) {

		// Changing this one value switches the items, template, tracker id and tracker URLs
		// together. With the traceability key the items are 1107, 1106, 1065 and 1066, which also
		// appear in the requirement and testcase lists.
		String tracker = TRACKER_TRACEABILITY;

		Map<String, List<Integer>> itemIdMap = new LinkedHashMap<>();
		itemIdMap.put(TRACKER_BUG, Arrays.asList(1034, 1035, 1036, 1037, 1038, 1039, 1040, 1041, 1042));
		itemIdMap.put(TRACKER_TASK, Arrays.asList(1053));
		itemIdMap.put(TRACKER_TESTCASE, Arrays.asList(1065));
		itemIdMap.put(TRACKER_REQUIREMENT, Arrays.asList(1091, 1094, 1092, 1093, 1095, 1096, 1097, 1098, 1099, 1100, 1101, 1102, 1103, 1104, 1105, 1106, 1107, 1108, 1109, 1110, 1111, 1112, 1113, 1114, 1115, 1116, 1117, 1118));
		itemIdMap.put(TRACKER_TESTRUN, Arrays.asList(1142));
		itemIdMap.put(TRACKER_TRACEABILITY, Arrays.asList(1107, 1106, 1065, 1066));

		// This map has no traceability entry, so for the default tracker the trackerId lookup
		// further down yields null.
		Map<String, Integer> trackerIdMap = new LinkedHashMap<>();
		trackerIdMap.put(TRACKER_BUG, 2284);
		trackerIdMap.put(TRACKER_TASK, 2285);
		trackerIdMap.put(TRACKER_TESTCASE, 2286);
		trackerIdMap.put(TRACKER_REQUIREMENT, 2287);
		trackerIdMap.put(TRACKER_TESTRUN, 2290);

		Map<String, String> templateMap = new LinkedHashMap<>();
		templateMap.put(TRACKER_BUG, "cb-template-16.docx");
		templateMap.put(TRACKER_TASK, "cb-template-16.docx");
		templateMap.put(TRACKER_TESTCASE, "cb-template-test-cases-03.docx");
		templateMap.put(TRACKER_REQUIREMENT, "cb-template-16.docx");
		templateMap.put(TRACKER_TESTRUN, "cb-template-test-runs-04.docx");
		templateMap.put(TRACKER_TRACEABILITY, "cb-template-traceability.docx");

		// The template and Velocity folders are joined with backslashes, while the output path
		// uses a forward slash. The output file sits in the working directory and is named after
		// the template: for the traceability tracker it is out_cb-template-traceability.docx.
		String templateDir = System.getProperty("user.dir") + "\\components\\cb-msword-export-app\\src\\test\\resources\\";
		String templateDocxPath = templateDir + templateMap.get(tracker);
		String velocityLibPath = System.getProperty("user.dir") + "\\infrastructure\\msword-renderer-infrastructure\\src\\main\\resources\\";
		String exportFilePath = System.getProperty("user.dir") + "/out_" + new File(templateDocxPath).getName();

		String descriptionUrl;
		String commentContentUrl;
		String wikiToMhtmlUrl;
		// The two flags choose one of four query-string variants, shared by the description,
		// comment-content and wiki conversion URLs. For example, externalLinks=false with
		// pluginsAsSource=false takes the last branch, which is the case the command-line test
		// argument requests.
		if (externalLinks) {
			if (pluginsAsSource) {
				// EXT, plugin
				descriptionUrl = "http://localhost:8080/cb/rest/export/items/descriptions?externalLinks=true&pluginsAsSource=true&CB_TOKEN=YOUR_CB_TOKEN";
				commentContentUrl = "http://localhost:8080/cb/rest/export/items/comments/content?externalLinks=true&pluginsAsSource=true&CB_TOKEN=YOUR_CB_TOKEN";
				wikiToMhtmlUrl = "http://localhost:8080/cb/rest/export/items/wiki2mhtml?externalLinks=true&pluginsAsSource=true&CB_TOKEN=YOUR_CB_TOKEN";
			} else {
				// EXT, no plugin
				descriptionUrl = "http://localhost:8080/cb/rest/export/items/descriptions?externalLinks=true&CB_TOKEN=YOUR_CB_TOKEN";
				commentContentUrl = "http://localhost:8080/cb/rest/export/items/comments/content?externalLinks=true&pluginsAsSource=false&CB_TOKEN=YOUR_CB_TOKEN";
				wikiToMhtmlUrl = "http://localhost:8080/cb/rest/export/items/wiki2mhtml?externalLinks=true&pluginsAsSource=false&CB_TOKEN=YOUR_CB_TOKEN";
			}
		} else {
			if (pluginsAsSource) {
				// INT, plugin
				descriptionUrl = "http://localhost:8080/cb/rest/export/items/descriptions?externalLinks=false&pluginsAsSource=true&CB_TOKEN=YOUR_CB_TOKEN";
				commentContentUrl = "http://localhost:8080/cb/rest/export/items/comments/content?externalLinks=false&pluginsAsSource=true&CB_TOKEN=YOUR_CB_TOKEN";
				wikiToMhtmlUrl = "http://localhost:8080/cb/rest/export/items/wiki2mhtml?externalLinks=false&pluginsAsSource=true&CB_TOKEN=YOUR_CB_TOKEN";
			} else {
				// INT, no plugin
				descriptionUrl = "http://localhost:8080/cb/rest/export/items/descriptions?externalLinks=false&pluginsAsSource=false&CB_TOKEN=YOUR_CB_TOKEN";
				commentContentUrl = "http://localhost:8080/cb/rest/export/items/comments/content?externalLinks=false&pluginsAsSource=false&CB_TOKEN=YOUR_CB_TOKEN";
				wikiToMhtmlUrl = "http://localhost:8080/cb/rest/export/items/wiki2mhtml?externalLinks=false&pluginsAsSource=false&CB_TOKEN=YOUR_CB_TOKEN";
			}
		}

		String commentUrl;
		// This parameter sets only the reviewComments flag of the comment list URL. The
		// comment-content URL is chosen above and does not depend on it.
		if (reviewComments) {
			commentUrl = "http://localhost:8080/cb/rest/export/items/comments?reviewComments=true&CB_TOKEN=YOUR_CB_TOKEN";
		} else {
			commentUrl = "http://localhost:8080/cb/rest/export/items/comments?reviewComments=false&CB_TOKEN=YOUR_CB_TOKEN";
		}

		// These maps hold only the five single trackers, so for the traceability key the tracker
		// and outline lookups passed into the callback URLs return null.
		Map<String, String> trackerUrlMap = new LinkedHashMap<>();
		trackerUrlMap.put(TRACKER_BUG, "http://localhost:8080/cb/rest/tracker/2284?CB_TOKEN=YOUR_CB_TOKEN");
		trackerUrlMap.put(TRACKER_TASK, "http://localhost:8080/cb/rest/tracker/2285?CB_TOKEN=YOUR_CB_TOKEN");
		trackerUrlMap.put(TRACKER_TESTCASE, "http://localhost:8080/cb/rest/tracker/2286?CB_TOKEN=YOUR_CB_TOKEN");
		trackerUrlMap.put(TRACKER_REQUIREMENT, "http://localhost:8080/cb/rest/tracker/2287?CB_TOKEN=YOUR_CB_TOKEN");
		trackerUrlMap.put(TRACKER_TESTRUN, "http://localhost:8080/cb/rest/tracker/2290?CB_TOKEN=YOUR_CB_TOKEN");

		Map<String, String> trackerSchemaUrlMap = new LinkedHashMap<>();
		trackerSchemaUrlMap.put(TRACKER_BUG, "http://localhost:8080/cb/rest/tracker/2284/schema?CB_TOKEN=YOUR_CB_TOKEN");
		trackerSchemaUrlMap.put(TRACKER_TASK, "http://localhost:8080/cb/rest/tracker/2285/schema?CB_TOKEN=YOUR_CB_TOKEN");
		trackerSchemaUrlMap.put(TRACKER_TESTCASE, "http://localhost:8080/cb/rest/tracker/2286/schema?CB_TOKEN=YOUR_CB_TOKEN");
		trackerSchemaUrlMap.put(TRACKER_REQUIREMENT, "http://localhost:8080/cb/rest/tracker/2287/schema?CB_TOKEN=YOUR_CB_TOKEN");
		trackerSchemaUrlMap.put(TRACKER_TESTRUN, "http://localhost:8080/cb/rest/tracker/2290/schema?CB_TOKEN=YOUR_CB_TOKEN");

		Map<String, String> trackerOutlineUrlMap = new LinkedHashMap<>();
		trackerOutlineUrlMap.put(TRACKER_BUG, "http://localhost:8080/cb/rest/tracker/2284/outline?paragraph=true&flat=true&CB_TOKEN=YOUR_CB_TOKEN");
		trackerOutlineUrlMap.put(TRACKER_TASK, "http://localhost:8080/cb/rest/tracker/2285/outline?paragraph=true&flat=true&CB_TOKEN=YOUR_CB_TOKEN");
		trackerOutlineUrlMap.put(TRACKER_TESTCASE, "http://localhost:8080/cb/rest/tracker/2286/outline?paragraph=true&flat=true&CB_TOKEN=YOUR_CB_TOKEN");
		trackerOutlineUrlMap.put(TRACKER_REQUIREMENT, "http://localhost:8080/cb/rest/tracker/2287/outline?paragraph=true&flat=true&CB_TOKEN=YOUR_CB_TOKEN");
		trackerOutlineUrlMap.put(TRACKER_TESTRUN, "http://localhost:8080/cb/rest/tracker/2290/outline?paragraph=true&flat=true&CB_TOKEN=YOUR_CB_TOKEN");

		// The constructor is positional, so argument order alone decides which endpoint each URL
		// serves. Any new or reordered entry must follow its parameter list.
		CbExportCallbackUrls cbExportCallbackUrls = new CbExportCallbackUrls(
				"http://localhost:8080/cb/rest/export/items?CB_TOKEN=YOUR_CB_TOKEN",
				descriptionUrl,
				commentUrl,
				commentContentUrl,
				"http://localhost:8080/cb/rest/export/items/references/downstream?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/export/items/references/upstream?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/export/items/associations?inout=true&CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/export/items/history?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/export/items/reviewstat?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/export/testruns/testcases?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/export/testruns/testcaseruns?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/export/testruns/stats?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/rest/project/2?CB_TOKEN=YOUR_CB_TOKEN",
				trackerUrlMap.get(tracker),
				"http://localhost:8080/cb/rest/export/tracker/schema?CB_TOKEN=YOUR_CB_TOKEN",
				trackerOutlineUrlMap.get(tracker),
				"http://localhost:8080/cb/rest/export/items/summary?CB_TOKEN=YOUR_CB_TOKEN",
				"http://localhost:8080/cb/uploadRenderedExportDocx.spr?project_id=2&CB_TOKEN=YOUR_CB_TOKEN",
				wikiToMhtmlUrl
		);

		// For the default tracker, trackerId is null while multiTracker is true. Any
		// single-tracker key gives a tracker id and false.
		Integer trackerId = trackerIdMap.get(tracker);
		Integer projectId = 2;
		Boolean multiTracker = tracker.equals(TRACKER_TRACEABILITY);
		// These outline numbers are fixed, include nested ones such as 13.1, and are sent with
		// every request whatever the tracker.
		List<String> outline = Arrays.asList("12", "13", "13.1", "13.2");

		// ExportOptions takes the flags in the order externalLinks, contentEditable,
		// propertiesEditable, pluginsAsSource, reviewComments, which differs from this method's
		// parameter order. Reordering these arguments would silently swap options even though the
		// types still match.
		ExportRequest exportRequest = new ExportRequest(templateDocxPath,
				velocityLibPath,
				exportFilePath,
				projectId,
				trackerId,
				multiTracker,
				null,
				"BaselineName",
				itemIdMap.get(tracker),
				outline,
				Arrays.asList(1093),
				"Jane Doe",
				"http://localhost:8080/cb",
				cbExportCallbackUrls,
				new ExportOptions(externalLinks, contentEditable, propertiesEditable, pluginsAsSource, reviewComments));
		return exportRequest;
	}
}
