/*
 * Tests ImportAndParse source scanning and line counting through the nested TestImportAndParse
 * subclass. The subclass sends bold output to the logger, lazily creates a temporary output
 * directory and presets the line counters to -1. setUpBeforeClass stores project preferences with
 * ignored directory names and two file groups. testScan runs an import on a fixed path and then
 * deletes the output directory, while testGetEmptyAndTotalLines counts lines in a temp file built
 * with a known layout.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.FileGroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.sources.ImportAndParse;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ImportAndParseTests extends AbstractProjectPersistenceTests {
	private final static Logger logger = Logger.getLogger(SourceFileDaoTests.class);

	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();
		
        ProjectPreferencesDto preferences = new ProjectPreferencesDto();
        preferences.setProject(getProject());
        // Semicolon-separated directory names to skip.
        preferences.setIgnoredSourceDirs("CVS;SCCS;RCS;.svn");
        
        FileGroupDto javaFileGroup = new FileGroupDto("j", "Java", "java", "%d%/jparser");
        // Extensions are separated by semicolons.
        FileGroupDto otherFileGroup = new FileGroupDto("o", "Other", "idl;csh;sh;tcl;tex;pl;y;l;ksh;bat;readme;changelog;txt", "-");
        
        List<FileGroupDto> fileGroups = new ArrayList<FileGroupDto>();
        fileGroups.add(javaFileGroup);
        fileGroups.add(otherFileGroup);
        preferences.setSourceFileGroups(fileGroups);
        
        projectPreferencesDao.create(preferences);
    }

	public void testScan() throws Exception {
		// The writer is null, and output goes through printlnBold to the logger.
		List<String> dirs = PersistenceUtils.createSingleItemList("/cb/repository/src/70/src");
		TestImportAndParse importAndParse = new TestImportAndParse(null, getProject().getId(), dirs);
		importAndParse.run();
		// getSourceOutputDir is cached, so this deletes the same directory the run used.
		FileUtils.deleteQuietly(new File(importAndParse.getSourceOutputDir()));
	}
	
	public void testGetEmptyAndTotalLines() throws Exception {
		StringBuilder string = new StringBuilder();
		string.append(TestObjectFactory.getRandomString()).append("\r\n");
		string.append("\r\n");
		string.append(TestObjectFactory.getRandomString()).append("  \n");
		string.append("\n");
		string.append(TestObjectFactory.getRandomString()).append("\n");
		string.append("\n");
		string.append(TestObjectFactory.getRandomString()).append("\n");
		string.append("  \n");
		string.append(TestObjectFactory.getRandomString()).append("\n");
		string.append("\n");
	
		File file = createTempFileWithContent(string.toString());
		
		try {
			// Single-element arrays act as out-parameters.
			int[] totalLinesOfFile = new int[1];
			int[] emptyLinesOfFile = new int[1];
			
			TestImportAndParse importAndParse = new TestImportAndParse(null, getProject().getId(), null);
			importAndParse.getEmptyAndTotalLines(file, totalLinesOfFile, emptyLinesOfFile);
			
			 assertEquals(10, totalLinesOfFile[0]);
			 assertEquals(5, emptyLinesOfFile[0]);
		} finally {
			file.delete();
		}
	}
	
	protected File createTempFileWithContent(final String string) throws IOException {
		File file = File.createTempFile("cbprs", "");
		FileOutputStream out = new FileOutputStream(file);
		// Writes using the platform default charset.
		out.write(string.getBytes());
		out.close();
		return file;
	}
	
	static class TestImportAndParse extends ImportAndParse {
		private String sourceOutputDir = null;
		
		public TestImportAndParse(final PrintWriter out, final Integer projectId, final List dirsToParse) {
			super(out, projectId, dirsToParse, null);
		}
		
		@Override
		public String getSourceOutputDir() {
			// Created once and cached, so repeated calls return the same path.
			if (null == sourceOutputDir) {
				try {
					// Creates a unique temp file, then deletes it and makes a directory with the
					// same name.
					File file = File.createTempFile("cboutdir_" + projectId + "_" + "src" + "_", "");
					file.delete();
					file.mkdir();	// we will use that dir
					
					sourceOutputDir = file.getAbsolutePath();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
					// Falls back to a fixed path under /tmp, which is not created here.
					sourceOutputDir = "/tmp/cboutdir_" + projectId + "_" + "src" + "_";
				}
			}
			
			return sourceOutputDir;
		}
		
		@Override
		protected void printlnBold(final String msg) {
			logger.info(msg);
		}
		
		@Override
		public void getEmptyAndTotalLines(File file, int[] totalLinesOfFile, int[] emptyLinesOfFile) {
			// The -1 presets show whether the superclass ever writes the counters.
			totalLinesOfFile[0] = -1;
			emptyLinesOfFile[0] = -1;
			
			super.getEmptyAndTotalLines(file, totalLinesOfFile, emptyLinesOfFile);
		}
	}
}
