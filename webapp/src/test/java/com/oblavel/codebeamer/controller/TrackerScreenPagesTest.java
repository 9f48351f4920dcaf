package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.jasper.JspC;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the pages of trackers and items rest on, without the application: each page compiles in
 * Tomcat's JSP engine (its tags, tag files and EL as the tag libraries declare them), and each message key a page names
 * without a default text is in the application's bundle.
 */
class TrackerScreenPagesTest {

	/** the folders of these screens, and the single pages of them in other folders */
	private static final String[] FOLDERS = { "bugs", "agile", "testmanagement", "queries", "report", "mxGraph" };
	private static final String[] PAGES = { "diff/biDirectSuspectedDiff.jsp", "diff/diff.jsp", "diff/diffCombined.jsp", "diff/trackerdiff.jsp",
			"docs/status.jsp", "export/releaseStatsExport.jsp", "menu/closeInlinePopup.jsp", "menu/closePopup.jsp", "menu/showMessageInOverlay.jsp",
			"scm/includes/changesets.jsp", "admin/project/projectTrackerConfig.jsp", "workingset/editWorkingSet.jsp", "proj/tracker/adminTransitions.jsp" };

	private static final Pattern MESSAGE = Pattern.compile("<spring:message\\b([^>]*)>");
	private static final Pattern CODE = Pattern.compile("\\bcode=\"([^\"$]*)\"");

	@TempDir
	static File out;

	private static File webapp;
	private static List<String> pages;

	@BeforeAll
	static void findPages() throws Exception {
		File testClasses = new File(TrackerScreenPagesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		webapp = new File(testClasses.getParentFile().getParentFile(), "src/main/webapp");
		pages = new ArrayList<>(List.of(PAGES));
		for (String folder : FOLDERS) {
			try (Stream<Path> files = Files.walk(webapp.toPath().resolve(folder))) {
				pages.addAll(files.filter(file -> file.toString().endsWith(".jsp")).map(file -> webapp.toPath().relativize(file).toString().replace(File.separatorChar, '/'))
						.collect(Collectors.toList()));
			}
		}
		for (String page : pages) {
			assertTrue(new File(webapp, page).isFile(), page);
		}
	}

	@Test
	void everyPageCompiles() throws Exception {
		System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
		JspC jspc = new JspC();
		jspc.setUriroot(webapp.getPath());
		jspc.setOutputDir(out.getPath());
		jspc.setJspFiles(String.join(",", pages));
		jspc.setCompile(true);
		jspc.setFailOnError(true);
		jspc.setJavaEncoding("UTF-8");
		jspc.setCompilerSourceVM("17");
		jspc.setCompilerTargetVM("17");
		jspc.execute();

		// one servlet class per page
		try (Stream<Path> classes = Files.walk(out.toPath())) {
			assertEquals(pages.size(), classes.filter(file -> file.toString().endsWith("_jsp.class")).count());
		}
	}

	@Test
	void everyMessageKeyIsInTheBundle() throws IOException {
		Properties bundle = new Properties();
		try (InputStream in = TrackerScreenPagesTest.class.getResourceAsStream("/ApplicationResources.properties")) {
			bundle.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		List<String> missing = new ArrayList<>();
		for (String page : pages) {
			Matcher message = MESSAGE.matcher(Files.readString(new File(webapp, page).toPath(), StandardCharsets.UTF_8));
			while (message.find()) {
				Matcher code = CODE.matcher(message.group(1));
				// a code computed in EL, or one with a default text, may be missing
				if (code.find() && !message.group(1).contains("text=") && !bundle.containsKey(code.group(1))) {
					missing.add(page + ": " + code.group(1));
				}
			}
		}
		assertTrue(missing.isEmpty(), missing.toString());
	}
}
