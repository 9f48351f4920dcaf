/*
 * Tests the source file and source directory DAOs against the project supplied by the base class.
 * They cover creating directories and files, finding them by id, path, type and name pattern,
 * storing symbol definitions and cross-references built from semicolon-separated parser rows, and
 * reading file statistics. onSetUp deletes every source file of the project and asserts that none
 * remain, so the file counts asserted in the tests start from zero. Symbol rows are split with
 * splitPreserveAllTokens and the tokens are handed to DTO constructors; the tests then overwrite a
 * few fields with known constants so the finders can match them. Several tests assert nothing and
 * pass as long as large id lists, oversized values or duplicate inserts raise no exception.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolXrefDto;
import com.oblavel.codebeamer.persistence.dto.SourceFilesStatsDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SourceFileDaoTests extends AbstractProjectPersistenceTests {
	/**
	 * Used only to report the single-update and bulk-update timings measured in
	 * testSourceFileUpdatePerformance.
	 */
	private static final Logger logger = Logger.getLogger(SourceFileDaoTests.class);

	/**
	 * The name, package and class constants are written onto parsed symbols after construction, so
	 * the finder calls can search for values known in advance instead of whatever the parser row
	 * holds.
	 */
	protected static final String DUMMY_SYMBOL_NAME = "dummy.symbol.name";

	protected static final String DUMMY_PACKAGE_NAME = "dummy.package.name";

	protected static final String DUMMY_CLASSNAME = "dummyclassname";

	@Override
	protected void onSetUp() throws Exception {
		// The parent setup runs first because the project returned by getProject is needed for the
		// query below.
		super.onSetUp();
		List<SourceFileDto> data = sourceFileDao.findByProjectId(getProject().getId());
		// delete(List) removes all files found for the project, and the second query proves that
		// the delete took effect before any test body runs.
		sourceFileDao.delete(data);
		data = sourceFileDao.findByProjectId(getProject().getId());
		assertEquals(0, data.size());
	}

	public void testCrud() {
		// Null and unknown ids are expected to give null from findById and a non-null empty list
		// from findByProjectId, not an exception.
		assertNull(sourceDirectoryDao.findById(null));
		assertNull(sourceDirectoryDao.findById(new Integer(-5)));
		List<SourceDirectoryDto> sourceDirs = sourceDirectoryDao.findByProjectId(null);
		assertNotNull(sourceDirs);
		assertTrue(sourceDirs.isEmpty());
		sourceDirs = sourceDirectoryDao.findByProjectId(new Integer(-5));
		assertNotNull(sourceDirs);
		assertTrue(sourceDirs.isEmpty());
		sourceDirs = sourceDirectoryDao.findByProjectId(getProject().getId());
		assertNotNull(sourceDirs);
		assertTrue(sourceDirs.isEmpty());
		List<SourceFileDto> sourceFiles = sourceFileDao.findByProjectId(getProject().getId());
		assertNotNull(sourceFiles);
		assertTrue(sourceFiles.isEmpty());
		// findCount returns an Integer object, so the expected zero is boxed as well for the
		// equality check.
		assertEquals(new Integer(0), sourceFileDao.findCount(getProject().getId()));

		//store root directory and check that it has an id and that find returns the same object
		SourceDirectoryDto rootSourceDir = new SourceDirectoryDto();
		rootSourceDir.setProject(getProject());
		// The root directory is stored with a null name, and the lookup below checks that the null
		// name survives the round trip.
		rootSourceDir.setName(null);
		sourceDirectoryDao.create(rootSourceDir);
		assertNotNull(rootSourceDir.getId());
		SourceDirectoryDto rootSourceDir2 = sourceDirectoryDao.findById(rootSourceDir.getId());
		assertNotNull(rootSourceDir2);
		assertNotNull(rootSourceDir2.getId());
		assertEquals(rootSourceDir.getId(), rootSourceDir2.getId());
		assertNull(rootSourceDir2.getName());

		SourceDirectoryDto sourceDir = TestObjectFactory.createSourceDirectory();
		sourceDir.setProject(getProject());
		sourceDirectoryDao.create(sourceDir);
		assertNotNull(sourceDir.getId());
		SourceDirectoryDto sourceDir2 = sourceDirectoryDao.findById(sourceDir.getId());
		assertNotNull(sourceDir2.getId());
		assertEquals(sourceDir.getId(), sourceDir2.getId());
		assertEquals(sourceDir.getProject().getId(), sourceDir2.getProject().getId());
		sourceDirs = sourceDirectoryDao.findByProjectId(getProject().getId());
		assertNotNull(sourceDirs);
		assertFalse(sourceDirs.isEmpty());
		//create a dummy file in the root directory
		SourceFileDto rootSourceFile = prepareDummy("x.java", rootSourceDir);
		sourceFileDao.create(rootSourceFile);
		String path = rootSourceFile.getName();
		// check that we can find the file by its path
		SourceFileDto rootSourceFileFound = sourceFileDao.findByProjectIdAndPath(
				getProject().getId(), path);
		assertNotNull(rootSourceFileFound);
		assertNotNull(rootSourceFileFound.getId());
		assertEquals(rootSourceFile.getProject().getId(), rootSourceFileFound.getProject().getId());
		assertEquals(rootSourceFile.getDirectory().getId(), rootSourceFileFound.getDirectory().getId());
		assertEquals(path, rootSourceFile.getPath());

		//create another dummy
		SourceFileDto sourceFile = prepareDummy("y.java", sourceDir);
		sourceFileDao.create(sourceFile);
		path = sourceFile.getPath();
		SourceFileDto foundFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), path);
		assertNotNull(foundFile);
		assertNotNull(foundFile.getId());
		assertEquals(sourceFile.getProject().getId(), foundFile.getProject().getId());
		assertEquals(sourceFile.getDirectory().getId(), foundFile.getDirectory().getId());
		assertEquals(path, sourceFile.getPath());
		// Two files now exist: x.java in the root directory and y.java in sourceDir.
		assertEquals(2, sourceFileDao.findCount(getProject().getId()).intValue());

		//get all files for the project
		sourceFiles = sourceFileDao.findByProjectId(getProject().getId());
		assertEquals(2, sourceFiles.size());

		//check some more finders
		assertNull(sourceFileDao.findById((Integer) null));
		List<SourceFileDto> empty = sourceFileDao.findById((List) null);
		assertNotNull(empty);
		assertEquals(0, empty.size());

		empty = sourceFileDao.findById(new ArrayList());
		assertNotNull(empty);
		assertEquals(0, empty.size());

		SourceFileDto foundFile2 = sourceFileDao.findById(foundFile.getId());
		assertNotNull(foundFile2);
		assertEquals(foundFile.getId(), foundFile2.getId());

		List fileIds = new ArrayList();
		fileIds.add(foundFile.getId());
		sourceFiles = sourceFileDao.findById(fileIds);
		assertNotNull(sourceFiles);
		assertEquals(1, sourceFiles.size());

		// An unknown path gives null and an unknown type gives an empty list. Type "j", which
		// prepareDummy sets on both files, matches both of them.
		assertNull(sourceFileDao.findByProjectIdAndPath(getProject().getId(), "NEVER - EVER"));
		sourceFiles = sourceFileDao.findByProjectIdAndTypeId(getProject().getId(), "NEVER - EVER");
		assertTrue(sourceFiles.isEmpty());
		sourceFiles = sourceFileDao.findByProjectIdAndTypeId(getProject().getId(), sourceFile.getFileTypeId());
		assertEquals(2, sourceFiles.size());

		List projIds = new ArrayList();
		projIds.add(getProject().getId());
		sourceFiles = sourceFileDao.findByProjectIdsAndFileNameLike(projIds, "NEVER - EVER");
		assertTrue(sourceFiles.isEmpty());
		// The pattern ".java" occurs in both x.java and y.java, so two files come back, and "NEVER
		// - EVER" matches none.
		sourceFiles = sourceFileDao.findByProjectIdsAndFileNameLike(projIds, ".java");
		assertEquals(2, sourceFiles.size());

		//check update
		foundFile.setName("y.java");
		sourceFileDao.update(foundFile);
		path = foundFile.getPath();
		foundFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), path);
		assertNotNull(foundFile);
		assertNotNull(foundFile.getId());

		//delete test files
		sourceFileDao.delete(rootSourceFileFound.getId());
		sourceFileDao.delete(foundFile.getId());
		sourceFiles = sourceFileDao.findByProjectId(getProject().getId());
		assertTrue(sourceFiles.isEmpty());
	}

	public void testFinders() {

		SourceDirectoryDto sourceDir = TestObjectFactory.createSourceDirectory();
		sourceDir.setProject(getProject());
		sourceDirectoryDao.create(sourceDir);
		SourceFileDto sourceFile = prepareDummy("mynewfile.java", sourceDir);
		sourceFileDao.create(sourceFile);
		String path = sourceFile.getPath();
		SourceFileDto foundFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), path);
		final Integer projectId = getProject().getId();
		Integer sourceDirId = sourceDir.getId();
		Integer sourceFileId = foundFile.getId();

		// The parser row carries the ids of the stored project, file and directory, so the symbol
		// is linked to a real file. splitPreserveAllTokens keeps empty tokens between adjacent
		// semicolons ("a;;b" gives three tokens), so every value keeps its position in the array.
		String string =
				"symbols;" + projectId + ";" + sourceFileId + ";" + sourceDirId +
						";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
						";30;0;372;0;8;;;;-1;-1;;;;;;;;;;;;;;0;0";
		String[] data = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileSymbolDto symbol = new SourceFileSymbolDto(data);
		symbol.setClassName(DUMMY_CLASSNAME);
		symbol.setPackageName(DUMMY_PACKAGE_NAME);
		symbol.setName(DUMMY_SYMBOL_NAME);
		sourceFileDao.createDefinition(symbol);

		//find the symbol by name and class
		List<SourceFileSymbolDto> symbols = sourceFileDao.findSourceFileSymbolsByNameAndClass(
				projectId, sourceFileId, "asdf", DUMMY_SYMBOL_NAME,
				DUMMY_CLASSNAME, DUMMY_PACKAGE_NAME, "IS NULL", "'cl'");
		assertEquals(1, symbols.size());
		SourceFileDto foundSourceFile = symbols.get(0).getFile();
		assertEquals(sourceFileId, foundSourceFile.getId());
		assertEquals(sourceFile.getName(), foundSourceFile.getName());
		assertEquals(sourceFile.getDirectory(), foundSourceFile.getDirectory());
		assertEquals(projectId, sourceFile.getProject().getId());

		// This name-pattern search runs over a one-element project id list with an empty third
		// argument.
		symbols = sourceFileDao.findByProjectIdsAndSymbolNameLike(
				PersistenceUtils.createSingleItemList(projectId), DUMMY_SYMBOL_NAME, "");
		assertEquals(1, symbols.size());
		foundSourceFile = symbols.get(0).getFile();
		assertEquals(sourceFileId, foundSourceFile.getId());
		assertEquals(sourceFile.getName(), foundSourceFile.getName());
		assertEquals(sourceFile.getDirectory(), foundSourceFile.getDirectory());
		assertEquals(projectId, sourceFile.getProject().getId());

		// The count variant takes "='cl'" as its condition fragment and must agree with the single
		// match found above.
		int count = sourceFileDao.countSourceFileSymbolsByNameClassAndProject(projectId, sourceFileId, sourceDir.getName(), DUMMY_SYMBOL_NAME, DUMMY_CLASSNAME, DUMMY_PACKAGE_NAME, DUMMY_PACKAGE_NAME, "='cl'", "");
		assertEquals(1, count);

		symbols = sourceFileDao.findSourceFileSymbolsByFileId(sourceFileId);
		assertEquals(1, symbols.size());
		foundSourceFile = symbols.get(0).getFile();
		assertEquals(sourceFileId, foundSourceFile.getId());
		assertEquals(sourceFile.getName(), foundSourceFile.getName());
		assertEquals(sourceFile.getDirectory(), foundSourceFile.getDirectory());
		assertEquals(projectId, sourceFile.getProject().getId());

		// The arguments are type "j", an empty name filter, ordering by size ascending, and 0, 0
		// for the last two parameters. This returns one file now and two after the second file is
		// added below.
		List<SourceFileDto> files = sourceFileDao.findByProjectIdAndTypeIdAndName(projectId, "j",
				"", "orderBySize", "ASC", 0, 0);
		assertEquals(1, files.size());

		// With null project and file ids, the same name and class query yields no symbols.
		symbols = sourceFileDao.findSourceFileSymbolsByNameAndClass(
				null, null, "asdf", DUMMY_SYMBOL_NAME,
				DUMMY_CLASSNAME, DUMMY_PACKAGE_NAME, "IS NULL", "'cl'");
		assertEquals(0, symbols.size());

		//insert an other file in the same dir
		SourceFileDto sourceFile2 = prepareDummy("mynewfile2.java", sourceDir);
		sourceFileDao.create(sourceFile2);

		SourceFileDto foundFile2 = sourceFileDao.findByProjectIdAndPath(getProject().getId(), sourceFile2.getPath());
		string =
				"symbols;" + projectId + ";" + foundFile2.getId() + ";" + sourceDirId +
						";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
						";30;0;372;0;8;;;;-1;-1;;;;;;;;;;;;;;0;0";
		String[] data2 = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileSymbolDto symbol2 = new SourceFileSymbolDto(data2);
		symbol2.setClassName(DUMMY_CLASSNAME);
		symbol2.setPackageName(DUMMY_PACKAGE_NAME);
		symbol2.setName(DUMMY_SYMBOL_NAME + "2");
		sourceFileDao.createDefinition(symbol2);

		symbols = sourceFileDao.findSourceFileSymbolsByNameAndClass(
				projectId, foundFile2.getId(), "asdf", DUMMY_SYMBOL_NAME + "2",
				DUMMY_CLASSNAME, DUMMY_PACKAGE_NAME, "IS NULL", "'cl'");
		assertEquals(1, symbols.size());

		count = sourceFileDao.countSourceFileSymbolsByNameClassAndProject(projectId,
				foundFile2.getId(), sourceDir.getName(), DUMMY_SYMBOL_NAME + "2", DUMMY_CLASSNAME,
				DUMMY_PACKAGE_NAME, DUMMY_PACKAGE_NAME, "='cl'", "");
		assertEquals(1, count);

		symbols = sourceFileDao.findSourceFileSymbolsByFileId(foundFile2.getId());
		assertEquals(1, symbols.size());
		assertEquals(foundFile2.getId(), symbols.get(0).getFile().getId());

		files = sourceFileDao.findByProjectIdAndTypeIdAndName(projectId, "j",
				"", "orderBySize", "ASC", 0, 0);
		assertEquals(2, files.size());

		files = sourceFileDao.findByProjectId(projectId);
		assertEquals(2, files.size());

		// A file id with no rows (Integer.MAX_VALUE) and a null file id both give an empty symbol
		// list.
		symbols = sourceFileDao.findSourceFileSymbolsByFileId(new Integer(Integer.MAX_VALUE));
		assertEquals(0, symbols.size());

		files = sourceFileDao.findByProjectId(new Integer(Integer.MAX_VALUE));
		assertEquals(0, symbols.size());

		files = sourceFileDao.findByProjectId(null);
		assertEquals(0, symbols.size());

		symbols = sourceFileDao.findSourceFileSymbolsByFileId(null);
		assertEquals(0, symbols.size());

		//cleanup
		sourceFileDao.delete(sourceFile.getId());
		sourceDirectoryDao.delete(sourceDir.getId());
		// deleteSymbolData takes only the project id and removes symbol data for the whole
		// project.
		sourceFileDao.deleteSymbolData(projectId);
	}

	public void testSourceFileUpdatePerformance() {
		// Because onSetUp emptied the project, this list is normally empty, and it serves as the
		// baseline for the final count check.
		List<SourceFileDto> currentProjectSources = sourceFileDao.findByProjectId(getProject().getId());
		SourceDirectoryDto sourceDir = new SourceDirectoryDto();
		sourceDir.setProject(getProject());
		sourceDir.setName("otherdir " + TestObjectFactory.getRandomString());
		sourceDirectoryDao.create(sourceDir);

		List<SourceFileDto> newFiles = new ArrayList<SourceFileDto>();
		for (int i = 0; i < 100; i++) {
			// Each of the 100 names gets a random integer from the factory.
			SourceFileDto sf = prepareDummy("x-" + TestObjectFactory.nextRandomInt() + ".java", sourceDir);
			newFiles.add(sf);
		}

		// The copy is taken before create because create(List) empties the list it is given, as
		// testFilesStats asserts, and the copy keeps the expected count of 100.
		List<SourceFileDto> sourceFiles = new ArrayList<SourceFileDto>(newFiles);
		sourceFileDao.create(newFiles);
		newFiles = sourceFileDao.findByProjectId(getProject().getId());
		// With a baseline of 0, this reduces to checking that the project now holds exactly the
		// 100 created files.
		assertEquals(sourceFiles.size() - currentProjectSources.size(), newFiles.size() - currentProjectSources.size());
		sourceFiles = newFiles;

		long beginSingleUpdate = System.currentTimeMillis();
		// Each file is updated with its own call, and the loop is timed so it can be compared with
		// the single bulk update below.
		for (SourceFileDto sf : sourceFiles) {
			sourceFileDao.update(sf);
		}
		long endSingleUpdate = System.currentTimeMillis();

		// A separate list is kept for the delete, since the list-taking create is shown to consume
		// its argument.
		List<SourceFileDto> filesToDelete = new ArrayList<SourceFileDto>(sourceFiles);
		long beginBulkUpdate = System.currentTimeMillis();
		sourceFileDao.update(sourceFiles);
		long endBulkUpdate = System.currentTimeMillis();

		// The timings are only logged and never asserted. NumberFormat uses the default locale, so
		// 12345 appears as "12,345" in an English locale.
		logger.info("Single update took " + NumberFormat.getInstance().format(endSingleUpdate - beginSingleUpdate) + "ms" +
				", bulk update took " + NumberFormat.getInstance().format(endBulkUpdate - beginBulkUpdate) + " ms.");

		sourceFileDao.delete(filesToDelete);
		sourceFiles = sourceFileDao.findByProjectId(getProject().getId());
		// After the delete, the project holds the baseline number of files again.
		assertEquals(currentProjectSources.size(), sourceFiles.size());
	}

	/**
	 * The directory and file ids are random numbers, not ids of stored records. The test asserts
	 * nothing and passes if storing these raw parser rows raises no exception.
	 */
	public void testParserData() {
		final Integer projectId = getProject().getId();
		Integer sourceDirId = new Integer(TestObjectFactory.nextRandomInt());
		Integer sourceFileId = new Integer(TestObjectFactory.nextRandomInt());

		String string = "symbols;" + projectId + ";" + sourceFileId + ";" + sourceDirId
				+ ";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
				";30;0;372;0;8;;;;-1;-1;;;;;;;;;;;;;;0;0";
		String[] data = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileSymbolDto symbol = new SourceFileSymbolDto(data);
		sourceFileDao.createDefinition(symbol);

		// A second definition row, of kind "inc", with a different column layout after the ids.
		string = "symbols;" + projectId + ";" + sourceFileId + ";" + sourceDirId
				+ ";j;inc;;com.oblavel.codebeamer.servlet.webdav.cbprovider;;javax.naming.spi.InitialContextFactory" +
				";497;535;497;535;19;7;19;45;0;;;;-1;-1;;;;;;;;;;;;;;0;0";
		data = StringUtils.splitPreserveAllTokens(string, ";");
		symbol = new SourceFileSymbolDto(data);
		sourceFileDao.createDefinition(symbol);

		// A null list and an empty list must both be accepted without an exception, and the same
		// holds for createReference below.
		sourceFileDao.createDefinition((List)null);
		sourceFileDao.createDefinition(new ArrayList());

		// This row is parsed into a cross-reference DTO, and the tokens map positionally onto its
		// fields.
		string = "symbols;" + projectId + ";" + sourceFileId + ";" + sourceDirId + ";j;mi;se.java.gui" +
				 ";GUI_ISE_applet;setupLogging;un;;System;getProperty;6874;6885;339;22;339;33;r;URL;java.lang.String";
		data = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileSymbolXrefDto xref = new SourceFileSymbolXrefDto(data);
		sourceFileDao.createReference(xref);

		sourceFileDao.createReference((List)null);
		sourceFileDao.createReference(new ArrayList());

		// A "files" row for the same random file id is parsed into a SourceFileDto and sent
		// through update.
		string = "files;" + sourceFileId + ";33206;947;1117653497;27;3;1;18";
		data = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileDto sourceFile = new SourceFileDto(data);
		sourceFileDao.update(sourceFile);
	}

	public void testExecRetriever() {
		SourceDirectoryDto dir = new SourceDirectoryDto();
		dir.setProject(getProject());
		dir.setName("otherdir " + TestObjectFactory.getRandomString());
		sourceDirectoryDao.create(dir);
		SourceFileDto sf = prepareDummy("mynewfile.java", dir);
		sourceFileDao.create(sf);
		String path = sf.getPath();
		SourceFileDto foundFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), path);

		//create a class definition
		final Integer projectId = getProject().getId();
		Integer dirId = dir.getId();
		Integer fileId = foundFile.getId();
		String string = "symbols;" + projectId + ";" + fileId + ";" + dirId
				+ ";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
				";30;0;372;0;8;;;;-1;-1;;;;;;;;;;;;;;0;0";
		String[] data = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileSymbolDto symbol = new SourceFileSymbolDto(data);
		symbol.setClassName(DUMMY_CLASSNAME);
		symbol.setPackageName(DUMMY_PACKAGE_NAME);
		symbol.setName(DUMMY_SYMBOL_NAME);
		sourceFileDao.createDefinition(symbol);

		//find the class definition
		List execData = sourceFileDao.findExecRetrieverData(projectId,
				DUMMY_PACKAGE_NAME + "." + DUMMY_CLASSNAME, DUMMY_SYMBOL_NAME, true, null, null);
		assertEquals(1, execData.size());
		SourceFileSymbolDto execDataItem = (SourceFileSymbolDto) execData.get(0);
		assertEquals(foundFile.getId(), execDataItem.getFile().getId());
		assertEquals(DUMMY_SYMBOL_NAME, execDataItem.getName());

		execData = sourceFileDao.findExecRetrieverData(projectId,
				DUMMY_PACKAGE_NAME + "." + DUMMY_CLASSNAME, DUMMY_SYMBOL_NAME, false, null, null);
		assertEquals(1, execData.size());
		execDataItem = (SourceFileSymbolDto) execData.get(0);
		assertEquals(foundFile.getId(), execDataItem.getFile().getId());
		assertEquals(DUMMY_SYMBOL_NAME, execDataItem.getName());

		// The fifth argument "symbols.file_id" must not change the result. The count call below
		// passes two semicolon-separated expressions, "symbols.file_id;UPPER(class)", and still
		// expects 1.
		execData = sourceFileDao.findExecRetrieverData(projectId,
				DUMMY_PACKAGE_NAME + "." + DUMMY_CLASSNAME, DUMMY_SYMBOL_NAME, true, "symbols.file_id", null);
		assertEquals(1, execData.size());
		execDataItem = (SourceFileSymbolDto) execData.get(0);
		assertEquals(foundFile.getId(), execDataItem.getFile().getId());
		assertEquals(DUMMY_SYMBOL_NAME, execDataItem.getName());

		int count = sourceFileDao.countExecRetrieverDataEntries(projectId,
				DUMMY_PACKAGE_NAME + "." + DUMMY_CLASSNAME, DUMMY_SYMBOL_NAME, true,
				"symbols.file_id;UPPER(class)", null);
		assertEquals(1, count);

		//cleanup
		sourceFileDao.delete(foundFile.getId());
		sourceDirectoryDao.delete(dir.getId());
		sourceFileDao.deleteSymbolData(projectId);
	}

	public void testXref() {
		SourceDirectoryDto sourceDir = new SourceDirectoryDto();
		sourceDir.setProject(getProject());
		sourceDir.setName("myxrefdir");
		sourceDirectoryDao.create(sourceDir);

		SourceFileDto sourceFileA = prepareDummy("mynewfile.java", sourceDir);
		sourceFileDao.create(sourceFileA);
		String pathA = sourceFileA.getPath();
		SourceFileDto sourceFileA2 = sourceFileDao.findByProjectIdAndPath(getProject().getId(), pathA);

		SourceFileDto sourceFileB = prepareDummy("mynewfile2.java", sourceDir);
		sourceFileDao.create(sourceFileB);
		String pathB = sourceFileB.getPath();
		SourceFileDto sourceFileB2 = sourceFileDao.findByProjectIdAndPath(getProject().getId(), pathB);

		final Integer projectId = getProject().getId();
		Integer sourceDirId = sourceDir.getId();
		Integer sourceFileAId = sourceFileA2.getId();
		Integer sourceFileIdB2 = sourceFileB2.getId();

		// Both rows put "number" into two token positions, and the later assertion shows that one
		// of them reaches getArgumentTypes.
		String string = "symbols;" + projectId + ";" + sourceFileAId + ";" + sourceDirId
				+ ";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
				";30;0;372;0;8;number;number;;-1;-1;;;;;;;;;;;;;;0;0";
		String[] data = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileSymbolDto symbol = new SourceFileSymbolDto(data);
		symbol.setClassName(DUMMY_CLASSNAME);
		symbol.setPackageName(DUMMY_PACKAGE_NAME);
		symbol.setName(DUMMY_SYMBOL_NAME);
		sourceFileDao.createDefinition(symbol);

		string = "symbols;" + projectId + ";" + sourceFileIdB2 + ";" + sourceDirId
				+ ";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
				";30;0;372;0;8;number;number;;-1;-1;;;;;;;;;;;;;;0;0";
		String[] data2 = StringUtils.splitPreserveAllTokens(string, ";");
		SourceFileSymbolDto symbol2 = new SourceFileSymbolDto(data2);
		symbol2.setClassName("dummyclassname2");
		symbol2.setPackageName(DUMMY_PACKAGE_NAME);
		symbol2.setName(DUMMY_SYMBOL_NAME + "2");
		sourceFileDao.createDefinition(symbol2);

		//store a reference between the two symbols
		SourceFileSymbolXrefDto reference = new SourceFileSymbolXrefDto();
		reference.setReferred(symbol);
		reference.setReferrer(symbol2);
		reference.setAccess("r");
		sourceFileDao.createReference(reference);

		String dirExp = sourceDir.getName();

		//find xrefs for class
		List list = sourceFileDao.findXrefs(false, true, dirExp, projectId,
				DUMMY_PACKAGE_NAME, "dummyclassname", DUMMY_SYMBOL_NAME, "cl", "'cl'", "IS NULL", -1, 1, 2, 0, 0);
		assertEquals(1, list.size());

		SourceFileSymbolXrefDto tmpRef = (SourceFileSymbolXrefDto) list.get(0);
		assertEquals("number", tmpRef.getReferrer().getArgumentTypes());

		int count = sourceFileDao.countXrefs(false, true, "xref.file_id",
				projectId, DUMMY_PACKAGE_NAME, "dummyclassname", DUMMY_SYMBOL_NAME, "cl", "'cl'", "IS NULL", -1, 1, 2, 0, 0);
		assertEquals(1, count);

		//cleanup
		sourceFileDao.deleteSymbolData(projectId);
	}

	/**
	 * This test and the next four assert at most a non-null result. They pass if passing the
	 * factory's large id list to an id-list-taking delete or finder raises no exception.
	 */
	public void testDeleteDirInClauseLimit() {
		sourceDirectoryDao.delete(TestObjectFactory.getLargeIdList());
	}

	public void testDeleteFileInClauseLimit() {
		sourceFileDao.delete(TestObjectFactory.getLargeIdList());
	}

	public void testFindByProjIdInClauseLimit() {
		List<SourceFileSymbolDto> symbols = sourceFileDao.findByProjectIdsAndSymbolNameLike(TestObjectFactory.getLargeIdList(), "", "");
		assertNotNull(symbols);
	}

	public void testFindByFileIdInClauseLimit() {
		sourceFileDao.findById(TestObjectFactory.getLargeIdList());
	}

	public void testFindByProjIdAndFileNameInClauseLimit() {
		sourceFileDao.findByProjectIdsAndFileNameLike(TestObjectFactory.getLargeIdList(), "");
	}

	/**
	 * One symbol is built per id in the large list, and each name is suffixed with that id so no
	 * two names repeat. All of them are stored through a single createDefinition(List) call.
	 */
	public void testLargeSymbolsInsert() {
		SourceDirectoryDto dir = new SourceDirectoryDto();
		dir.setProject(getProject());
		dir.setName("dir-" + TestObjectFactory.getRandomString());
		sourceDirectoryDao.create(dir);
		SourceFileDto sourceFile = prepareDummy("dummyfile", dir);

		sourceFileDao.create(sourceFile);
		String path = sourceFile.getPath();
		SourceFileDto foundFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), path);

		List symbols = new ArrayList();
		Iterator it = TestObjectFactory.getLargeIdList().iterator();
		while (it.hasNext()) {
			Object next = it.next();
			String string2 = "symbols;" + getProject().getId() + ";" + foundFile.getId() + ";" + dir.getId()+ ";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
					";30;0;372;0;8;number;number;;-1;-1;;;;;;;;;;;;;;0;0";
			String[] data2 = StringUtils.splitPreserveAllTokens(string2, ";");
			SourceFileSymbolDto symbol = new SourceFileSymbolDto(data2);
			symbol.setClassName(DUMMY_CLASSNAME + "_INSERT_");
			symbol.setPackageName(DUMMY_PACKAGE_NAME);
			symbol.setName(DUMMY_SYMBOL_NAME + "_INSERT_" + next);
			symbols.add(symbol);
		}
		sourceFileDao.createDefinition(symbols);
	}

	public void testLongSymbolsInsert() {
		SourceDirectoryDto dir = new SourceDirectoryDto();
		dir.setProject(getProject());
		dir.setName("dir-" + TestObjectFactory.getRandomString());
		sourceDirectoryDao.create(dir);
		SourceFileDto sourceFile = prepareDummy("dummyfile", dir);

		sourceFileDao.create(sourceFile);
		// The path is built by hand as directory name, '/', and file name, instead of using
		// getPath as the other tests do.
		String path = dir.getName() + '/' + sourceFile.getName();
		SourceFileDto foundFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), path);

		// Every string field gets the factory's large string and every integer field gets
		// Integer.MAX_VALUE (2147483647), so that a symbol with values at these limits is stored.
		String largeString = TestObjectFactory.getLargeString();
		Integer largeInteger = new Integer(Integer.MAX_VALUE);

		SourceFileSymbolDto symbol = new SourceFileSymbolDto();
		symbol.setFile(foundFile);
		symbol.setArgumentNames(largeString);
		symbol.setArgumentTypes(largeString);
		symbol.setAttr(largeInteger);
		symbol.setAuthor(largeString);
		symbol.setClass1(largeString);
		symbol.setClassName(largeString);
		symbol.setComment(largeString);
		symbol.setDeepestLevel(largeInteger);
		symbol.setDeprecated(largeString);
		symbol.setEndColumn(largeInteger);
		symbol.setEndLine(largeInteger);
		symbol.setEndOffset(largeInteger);
		symbol.setHighlightEndOffset(largeInteger);
		symbol.setHighlightStarOffset(largeInteger);
		symbol.setName(largeString);
		symbol.setName1(largeString);
		symbol.setNumberOfArguments(largeInteger);
		symbol.setNumberOfPamaremeters(largeInteger);
		symbol.setNumberOfStatements(largeInteger);
		symbol.setOriginalArguments(largeString);
		symbol.setPackageName(largeString);
		symbol.setPamaremeters(largeString);
		symbol.setReturnType(largeString);
		symbol.setReturnValue(largeString);
		symbol.setSee(largeString);
		symbol.setSerial(largeString);
		symbol.setSerialData(largeString);
		symbol.setSerialField(largeString);
		symbol.setSince(largeString);
		symbol.setStartColumn(largeInteger);
		symbol.setStartLine(largeInteger);
		symbol.setStartOffset(largeInteger);
		symbol.setTemplate(largeString);
		symbol.setThrowsException(largeString);
		symbol.setType(largeString);
		symbol.setVersion(largeString);

		sourceFileDao.createDefinition(symbol);
	}


	public void testLargeXrefInsert() {
		SourceDirectoryDto dir = new SourceDirectoryDto();
		dir.setProject(getProject());
		dir.setName("mylargexrefinsertdir");
		sourceDirectoryDao.create(dir);
		SourceFileDto sourceFile = prepareDummy("dummyfile", dir);

		sourceFileDao.create(sourceFile);
		String path = sourceFile.getPath();
		SourceFileDto foundFile = sourceFileDao.findByProjectIdAndPath(getProject().getId(), path);

		List symbolXrefs = new ArrayList();
		SourceFileSymbolDto baseSymbol = null;

		Iterator it = TestObjectFactory.getLargeIdList().iterator();
		while(it.hasNext()) {
			Object next = it.next();
			String string2 = "symbols;" + getProject().getId() + ";" + foundFile.getId() + ";" + dir.getId()+ ";j;cl;;se.java.gui;;GUI_ISE_applet;737;7392;750;764" +
					";30;0;372;0;8;number;number;;-1;-1;;;;;;;;;;;;;;0;0";
			String[] data2 = StringUtils.splitPreserveAllTokens(string2, ";");
			SourceFileSymbolDto symbol = new SourceFileSymbolDto(data2);
			symbol.setClassName(DUMMY_CLASSNAME + "_XREF_" + next);
			symbol.setPackageName(DUMMY_PACKAGE_NAME);
			symbol.setName(DUMMY_SYMBOL_NAME + "_XREF_" + next);
			// The symbol from the first id becomes baseSymbol and continue skips creating a
			// reference for it. Each later symbol becomes the referred side of a reference with
			// baseSymbol as referrer, so n ids give n - 1 references.
			if(baseSymbol == null) {
				baseSymbol = symbol;
				continue;
			}

			SourceFileSymbolXrefDto reference = new SourceFileSymbolXrefDto();
			reference.setReferred(symbol);
			reference.setReferrer(baseSymbol);
			reference.setAccess("r");

			symbolXrefs.add(reference);
		}
		// The symbols are never stored with createDefinition in this test; only the reference list
		// is passed to the DAO.
		sourceFileDao.createReference(symbolXrefs);
	}

	public void testFilesStats() {
		SourceDirectoryDto dir = TestObjectFactory.createSourceDirectory();
		dir.setProject(getProject());
		sourceDirectoryDao.create(dir);

		assertNotNull(dir.getId());

		List<SourceFileDto> sourceFiles = new ArrayList<SourceFileDto>();
		// 50 files of 1063256064 bytes each sum to 53162803200, which exceeds the int maximum of
		// 2147483647, so the total length is compared as a long.
		Long oneGB = new Long(1063256064L);
		int numberOfFiles = 50;
		for (int i = 0; i < numberOfFiles; i++) {
			SourceFileDto sf = prepareDummy("x-" + i + ".java", dir);
			sf.setLength(oneGB);
			sourceFiles.add(sf);
		}
		assertEquals(numberOfFiles, sourceFiles.size());

		sourceFileDao.create(sourceFiles);
		// The list-taking create leaves the passed list empty, which is why other tests copy their
		// list before calling it.
		assertEquals(0, sourceFiles.size());

		// Test find source files stats by type
		List<SourceFilesStatsDto> data = sourceFileDao.findSourceFilesStatsByTypeId(getProject().getId());
		assertFalse(data.isEmpty());

		// Test find source files stats by project
		SourceFilesStatsDto stat = sourceFileDao.findStatsByProjectId(getProject().getId());
		assertEquals(numberOfFiles, stat.getFiles().intValue());
		assertEquals(numberOfFiles * oneGB.longValue(), stat.getLength().longValue());

		// Test findCount
		Integer count = sourceFileDao.findCount(getProject().getId());
		assertEquals(numberOfFiles, count.intValue());
		// Filtering by type "j" with a null third argument still counts all 50 files, because
		// prepareDummy gives each file that type.
		count = sourceFileDao.findCount(getProject().getId(), "j", null);
		assertEquals(numberOfFiles, count.intValue());
	}

	public void testIndexes() {
		//store root directory
		SourceDirectoryDto rootSourceDir = new SourceDirectoryDto();
		rootSourceDir.setProject(getProject());
		rootSourceDir.setName(null);
		sourceDirectoryDao.create(rootSourceDir);
		assertNotNull(rootSourceDir.getId());

		//store the same file twice
		SourceFileDto file = prepareDummy("AbcDef.java", rootSourceDir);
		// The same DTO is stored twice. Nothing is asserted, so the test passes if the second
		// create raises no exception.
		sourceFileDao.create(file);
		sourceFileDao.create(file);
	}

	/**
	 * Builds an unsaved file from the factory and sets its name, project, directory and type;
	 * callers must create it through the DAO themselves.
	 */
	protected SourceFileDto prepareDummy(String fileName, SourceDirectoryDto dir) {
		SourceFileDto sf = TestObjectFactory.createSourceFile();
		sf.setName(fileName);
		sf.setProject(getProject());
		sf.setDirectory(dir);
		sf.setFileTypeId("j"); //java source
		return sf;
	}
}
