/*
 * JUnit 3 tests for ScmUtils covering two jobs: taking "#number" task references out of commit
 * messages, and rewriting assignment lines in the loop and ssh helper scripts under an install
 * directory. The message tests pass literal, random and non-ASCII strings to
 * stripTaskIdsFromMessage and extractTaskIdsFromMessage, then compare the returned text and the
 * collected ids. The script tests build a throwaway directory tree and write a script mixing dummy
 * lines with assignments. They then run the fixer and read the file back, checking the new values
 * and that the dummy lines are still there. Each script test deletes its tree in a finally block,
 * so nothing is left behind when an assertion fails.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.ssh.SshRequestProcessor;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

/**
 * Has no fields, so no state is shared between test methods; JUnit 3 runs each public no-argument
 * method whose name starts with "test".
 */
public class ScmUtilsTests extends TestCase {

	/**
	 * The expectations show that stripping only touches a block of ids at the very start of the
	 * message. A message that is empty, blank, null or made only of ids comes back as "", and ids
	 * after leading text stay where they are.
	 */
	public void testStripTaskIdsFromMessage() {
		String string = ScmUtils.stripTaskIdsFromMessage(null);
		assertEquals("", string);

		string = ScmUtils.stripTaskIdsFromMessage("");
		assertEquals("", string);

		string = ScmUtils.stripTaskIdsFromMessage(" ");
		assertEquals("", string);

		string = ScmUtils.stripTaskIdsFromMessage("#1235");
		assertEquals("", string);

		// The whole leading list is consumed, including the comma between ids and the trailing
		// period, so the result is empty.
		string = ScmUtils.stripTaskIdsFromMessage("#56345,#1236.");
		assertEquals("", string);

		// A random prefix comes first, so the "#3245" in the middle must be left alone and the
		// input returned unchanged.
		String pattern = TestObjectFactory.getRandomString() + " #3245 hello";
		string = ScmUtils.stripTaskIdsFromMessage(pattern);
		assertEquals(pattern, string);

		// "#1235" comes straight after other characters and is followed by letters, so it is not
		// taken as an id and nothing is removed.
		pattern = "xy1234#1235abc";
		string = ScmUtils.stripTaskIdsFromMessage(pattern);
		assertEquals(pattern, string);

		pattern = "abcdef hello end";
		string = ScmUtils.stripTaskIdsFromMessage(pattern);
		assertEquals(pattern, string);
		
		// Only the first id and the space after it go; the later "#1236" stays because it is no
		// longer part of the leading block.
		pattern = "#23971 abc #1236 end";
		string = ScmUtils.stripTaskIdsFromMessage(pattern);
		assertEquals("abc #1236 end", string);

		// The leading "#23971, #12345:" is removed together with its comma, colon and the space
		// that follows. The same numbers repeated later in the sentence are kept.
		pattern = "#23971, #12345: Fixed #23971 and #12345 end";
		string = ScmUtils.stripTaskIdsFromMessage(pattern);
		assertEquals("Fixed #23971 and #12345 end", string);
		
		pattern = "hello #23971 abc #1236 end";
		string = ScmUtils.stripTaskIdsFromMessage(pattern);
		assertEquals(pattern, string);

		// Shows that the separator after a leading id may be a space, a CRLF, or a CRLF followed
		// by indentation. In every case the separator is dropped and the non-ASCII text that
		// follows comes back intact.
		pattern = TestObjectFactory.createHungarianCharacters();
		string = ScmUtils.stripTaskIdsFromMessage("#23971 " + pattern);
		assertEquals(pattern, string);

		pattern = TestObjectFactory.createGermanCharacters();
		string = ScmUtils.stripTaskIdsFromMessage("#23971\r\n" + pattern);
		assertEquals(pattern, string);

		pattern = TestObjectFactory.createChineseCharacters();
		string = ScmUtils.stripTaskIdsFromMessage("#23971\r\n    " + pattern);
		assertEquals(pattern, string);
	}

	/**
	 * Extraction returns the same text that stripping would. It also appends every id found
	 * anywhere in the message to the caller's list, in order of appearance, including ids that
	 * stay in the returned text.
	 */
	public void testExtractTaskIdsFromMessage() {
		// A null list is accepted, so callers that only want the cleaned text can pass null.
		String string = ScmUtils.extractTaskIdsFromMessage("#1235", null);
		assertEquals(0, string.length());

		List<Integer> taskIds = new ArrayList<Integer>();
		string = ScmUtils.extractTaskIdsFromMessage("#1235", taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(1235), taskIds.get(0));
		assertEquals(0, string.length());
		// The one list is reused across cases, so it is cleared after each one to keep the size
		// checks limited to the current message.
		taskIds.clear();

		string = ScmUtils.extractTaskIdsFromMessage("#94567 ", taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(94567), taskIds.get(0));
		assertEquals(0, string.length());
		taskIds.clear();

		// A colon plus space after the id counts as part of the separator: "#94567: text" gives
		// back just "text".
		String pattern = TestObjectFactory.getRandomString();
		string = ScmUtils.extractTaskIdsFromMessage("#94567: " + pattern, taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(94567), taskIds.get(0));
		assertEquals(pattern, string);
		taskIds.clear();

		pattern = "abc" + TestObjectFactory.getRandomString();
		string = ScmUtils.extractTaskIdsFromMessage("#94567\n" + pattern, taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(94567), taskIds.get(0));
		assertEquals(pattern, string);
		taskIds.clear();

		pattern = TestObjectFactory.createHungarianCharacters();
		string = ScmUtils.extractTaskIdsFromMessage("#94567\r\n\t" + pattern, taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(94567), taskIds.get(0));
		assertEquals(pattern, string);
		taskIds.clear();

		pattern = TestObjectFactory.createGermanCharacters();
		string = ScmUtils.extractTaskIdsFromMessage("    #94567\r\n      " + pattern, taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(94567), taskIds.get(0));
		assertEquals(pattern, string);
		taskIds.clear();

		// Here the id sits after leading text, so it is collected but the returned text equals the
		// input. Collecting spans the whole message, while removal applies only to the prefix.
		pattern = TestObjectFactory.getRandomString() + " #3245 hello";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(3245), taskIds.get(0));
		assertEquals(pattern, string);
		taskIds.clear();

		// Two ids joined by a comma and ending in a period give both numbers in order and an empty
		// remainder.
		pattern = "#56345,#1236.";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals("", string);
		assertEquals(2, taskIds.size());
		assertEquals(Integer.valueOf(56345), taskIds.get(0));
		assertEquals(Integer.valueOf(1236), taskIds.get(1));
		taskIds.clear();

		String randomString = TestObjectFactory.getRandomString();
		pattern = "#1235,#1236 " + randomString;
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(2, taskIds.size());
		assertEquals(Integer.valueOf(1235), taskIds.get(0));
		assertEquals(Integer.valueOf(1236), taskIds.get(1));
		assertEquals(randomString, string);
		taskIds.clear();

		randomString = TestObjectFactory.getRandomString();
		pattern = randomString + " #23521";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(1, taskIds.size());
		assertEquals(Integer.valueOf(23521), taskIds.get(0));
		assertEquals(pattern, string);
		taskIds.clear();

		// Ids separated only by a space both count as leading, so the whole message is consumed.
		pattern = "#48927 #23521";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(2, taskIds.size());
		assertEquals(Integer.valueOf(48927), taskIds.get(0));
		assertEquals(Integer.valueOf(23521), taskIds.get(1));
		assertEquals("", string);
		taskIds.clear();

		randomString = TestObjectFactory.getRandomString();
		pattern = "#1235 #1236: " + randomString;
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(2, taskIds.size());
		assertEquals(Integer.valueOf(1235), taskIds.get(0));
		assertEquals(Integer.valueOf(1236), taskIds.get(1));
		assertEquals(randomString, string);
		taskIds.clear();

		// With text first, both embedded ids are collected in order, but none is removed.
		pattern = TestObjectFactory.getRandomString() + " #1235 abc #1236";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(2, taskIds.size());
		assertEquals(Integer.valueOf(1235), taskIds.get(0));
		assertEquals(Integer.valueOf(1236), taskIds.get(1));
		assertEquals(pattern, string);
		taskIds.clear();

		pattern = "hello #23971 abc #1236 end";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(2, taskIds.size());
		assertEquals(Integer.valueOf(23971), taskIds.get(0));
		assertEquals(Integer.valueOf(1236), taskIds.get(1));
		assertEquals(pattern, string);
		taskIds.clear();
		
		// A number directly followed by letters is not an id, so the list stays empty and the text
		// is unchanged.
		pattern = "#1235abc";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(0, taskIds.size());
		assertEquals(pattern, string);
		taskIds.clear();

		pattern = "xy1234#1235abc";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(0, taskIds.size());
		assertEquals(pattern, string);
		taskIds.clear();

		pattern = "abcdef hello end";
		string = ScmUtils.extractTaskIdsFromMessage(pattern, taskIds);
		assertEquals(0, taskIds.size());
		assertEquals(pattern, string);
		taskIds.clear();

		// Null, empty and blank input all give "" and add nothing to the list.
		string = ScmUtils.extractTaskIdsFromMessage(null, taskIds);
		assertEquals(0, taskIds.size());
		assertEquals("", string);
		taskIds.clear();

		string = ScmUtils.extractTaskIdsFromMessage("", taskIds);
		assertEquals(0, taskIds.size());
		assertEquals("", string);
		taskIds.clear();

		string = ScmUtils.extractTaskIdsFromMessage(" ", taskIds);
		assertEquals(0, taskIds.size());
		assertEquals("", string);
	}

	/**
	 * The null list is declared as ArrayList here, which still satisfies the List parameter; the
	 * id line must still be stripped.
	 */
	public void testScmIdOnlyStrip() {

		final String messagePart = "blah1";
		final String message = "#1024\n" + messagePart;

		ArrayList<Integer> ids = null;
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals(messagePart, pMessage);

	}

	/**
	 * Worked case: "#1024\n1057 #2. Testblah1" must come back as "#2. Testblah1". The bare number
	 * 1057 on the second line and its trailing space are removed as part of the leading block.
	 * "#2." stays as text.
	 */
	public void testScmIdMoreNumNoStrip() {

		final String messagePart = "#2. Testblah1";
		final String message = "#1024\n1057 " + messagePart;

		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, null);
		assertEquals(messagePart, pMessage);

	}
	
	/**
	 * A single leading id followed by a newline gives one id (1024), and the text after the
	 * newline is returned.
	 */
	public void testScmIdOnlyOne() {

		final String messagePart = "blah1";
		final String message = "#1024\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 1, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1024, ids.get(0).intValue());
		assertEquals(messagePart, pMessage);
		
	}
	
	/**
	 * Same expectation as the newline case, with a space as the separator.
	 */
	public void testScmIdOnlyOneWithoutNewLine() {
		
		final String messagePart = "blah1";
		final String message = "#1024 " + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 1, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1024, ids.get(0).intValue());
		assertEquals(messagePart, pMessage);
	}
	
	/**
	 * Numbers after a comma need no "#" of their own: "#1024,1025" yields both 1024 and 1025.
	 */
	public void testScmIdTwo() {
		final String messagePart = "blah2";
		final String message = "#1024,1025\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Es wurde die Id nich  erkannt!", 2, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1024, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1025, ids.get(1).intValue());
		assertEquals(messagePart, pMessage);
	}
	

	public void testScmIdTwoWithoutNewLine() {
		final String messagePart = "blah2";
		final String message = "#1024,1025\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Es wurde die Id nich  erkannt!", 2, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1024, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1025, ids.get(1).intValue());
		assertEquals(messagePart, pMessage);
	}
	

	/**
	 * Three comma-joined numbers with no spaces give three ids in written order.
	 */
	public void testScmIdThreeWitoutSpaces() {
		final String messagePart = "blah3";
		final String message = "#1024,1025,1028\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 3, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1024, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1025, ids.get(1).intValue());
		assertEquals("Nummer 3 not found or is invalid", 1028, ids.get(2).intValue());
		assertEquals(messagePart, pMessage);
	}
	
	

	public void testScmIdThree() {
		final String messagePart = "blah4";
		final String message = "#1024,1025,1029\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 3, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1024, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1025, ids.get(1).intValue());
		assertEquals("Nummer 3 not found or is invalid", 1029, ids.get(2).intValue());
		assertEquals(messagePart, pMessage);
	}
	

	/**
	 * Four numbers in one list; the gap between 1026 and 1028 shows the values are read as
	 * written, not built as a range.
	 */
	public void testScmIdFour() {
		final String messagePart = "blah5";
		final String message = "#1024,1025,1026,1028\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 4, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1024, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1025, ids.get(1).intValue());
		assertEquals("Nummer 3 not found or is invalid", 1026, ids.get(2).intValue());
		assertEquals("Nummer 4 not found or is invalid", 1028, ids.get(3).intValue());
		assertEquals(messagePart, pMessage);
	}

	/**
	 * The kept text contains square brackets and a hyphenated word, which must pass through
	 * unchanged.
	 */
	public void testReal() {
		final String messagePart = "test naechster und naechster und naechster [TP-Processor2]";
		final String message = "#1057,1058\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 2, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1057, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1058, ids.get(1).intValue());
		assertEquals(messagePart, pMessage);
	}
	
	/**
	 * Dates and times in the body contain digits but no "#", so only 1057 is collected and the
	 * body is returned whole.
	 */
	public void testNumbersInMessage() {
		final String messagePart = "EA Package addition: 05.03.2009 19:52:27 [TP-Processor2]";
		final String message = "#1057\n" + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 1, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1057, ids.get(0).intValue());
		assertEquals(messagePart, pMessage);
	}
	

	/**
	 * Two consecutive id lines at the start, "#1057,1058\n" and "#1456 ", both belong to the
	 * leading block. They give three ids, and the text starts at "EA".
	 */
	public void testNumbersInMessageWithRealNumber() {
		final String messagePart = "EA Package addition: 05.03.2009 19:52:27 [TP-Processor2]";
		final String message = "#1057,1058\n#1456 " + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 3, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1057, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1058, ids.get(1).intValue());
		assertEquals("Nummer 3 not found or is invalid", 1456, ids.get(2).intValue());
		assertEquals(messagePart, pMessage);
	}


	/**
	 * Worked case: the leading "#1057,1058\n#1234:" and the run of spaces after it are removed.
	 * The "#2346:" and "#6542,5346:" lines inside the body are collected too, giving six ids in
	 * order, but the body text returned is unchanged.
	 */
	public void testNumbersInMessageWithSomeOtherNumbers() {
		final String messagePart = "bsdbfsdvjbs\n            bcfsdbfbs\n#2346:      fsdfbsdjvbjs\n            fsdvsdjbvbsv\n#6542,5346: shcsdvsjbv\n            sdvcbjksdbvjkb";
		final String message = "#1057,1058\n#1234:      " + messagePart;

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 6, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1057, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1058, ids.get(1).intValue());
		assertEquals("Nummer 3 not found or is invalid", 1234, ids.get(2).intValue());
		assertEquals("Nummer 4 not found or is invalid", 2346, ids.get(3).intValue());
		assertEquals("Nummer 5 not found or is invalid", 6542, ids.get(4).intValue());
		assertEquals("Nummer 6 not found or is invalid", 5346, ids.get(5).intValue());
		assertEquals(messagePart, pMessage);
	}
		

	/**
	 * The message starts with prose, so nothing is stripped. The three ids, including 1081 taken
	 * from the comma continuation, are still collected.
	 */
	public void testNumbersInMessageWithPreTextAndLittleNumbers() {
		final String message = "das ist ein test der Kommentare\nob es jetzt überall klappt #1057\n#1058,1081 mal schauen";

		ArrayList<Integer> ids = new ArrayList<Integer>();
		String pMessage = ScmUtils.extractTaskIdsFromMessage(message, ids);
		assertEquals("Id not found", 3, ids.size());
		assertEquals("Nummer 1 not found or is invalid", 1057, ids.get(0).intValue());
		assertEquals("Nummer 2 not found or is invalid", 1058, ids.get(1).intValue());
		assertEquals("Nummer 3 not found or is invalid", 1081, ids.get(2).intValue());
		assertEquals(message, pMessage);
	}


	/**
	 * Builds a fake install tree holding repository/scmloop/scmloop (with ".bat" when
	 * Common.isWinPlatform() is true) and libexec/svn. It then writes CBPATH, JAVA, SCM_DIR and
	 * SVN_DIR in both plain and "SET" form with random values. After fixLoopScript, the value of
	 * each of these must name an existing path, and all dummy lines must remain.
	 */
	public void testFixLoopScript() throws Exception {
		// createTempFile reserves a unique name; deleting that file and recreating the name as a
		// directory gives a fresh private root for the test.
		File cbDir = File.createTempFile("cbchain", "");
		cbDir.delete();
		cbDir.mkdirs();

		try {
			File scmloopDir = new File(cbDir, "repository/scmloop");
			scmloopDir.mkdirs();

			// libexec/svn is created before the fixer runs, because the check below requires the
			// SVN_DIR value to be an existing directory.
			File svnDir = new File(cbDir, "libexec/svn");
			svnDir.delete();
			svnDir.mkdirs();

			File scmloopFile = new File(scmloopDir, "scmloop"+(Common.isWinPlatform() ? ".bat" : ""));
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(scmloopFile)));
			// Lines starting with this prefix match none of the assignment patterns, so counting
			// them shows which lines the fixer left untouched.
			String dummyString = "-- dummy --- ";
			writer.println(dummyString+TestObjectFactory.getRandomString());
			writer.println("CBPATH= "+TestObjectFactory.getRandomString());
			writer.println("SET CBPATH= "+TestObjectFactory.getRandomString());
			writer.println(dummyString+TestObjectFactory.getRandomString());
			writer.println("JAVA= "+TestObjectFactory.getRandomString());
			writer.println("SET JAVA= "+TestObjectFactory.getRandomString());
			writer.println(dummyString+TestObjectFactory.getRandomString());
			writer.println("SCM_DIR= "+TestObjectFactory.getRandomString());
			writer.println("SET SCM_DIR= "+TestObjectFactory.getRandomString());
			writer.println(dummyString+TestObjectFactory.getRandomString());
			writer.println("SVN_DIR= "+TestObjectFactory.getRandomString());
			writer.println("SET SVN_DIR= "+TestObjectFactory.getRandomString());
			writer.println(dummyString+TestObjectFactory.getRandomString());
			writer.close();

			ScmUtils.fixLoopScript(cbDir);

			boolean foundJava = false;
			boolean foundSvnDir = false;
			boolean foundScmDir = false;
			boolean foundCbDir = false;
			// "(SET)*" allows no prefix or a repeated "SET", and CASE_INSENSITIVE also accepts
			// lower-case forms. matches() needs the whole line to fit, so a dummy line that merely
			// contains a name is not treated as an assignment.
			Pattern javaPattern = Pattern.compile("^(SET)*\\s*JAVA\\s*=.*", Pattern.CASE_INSENSITIVE);
			Pattern scmDirPattern = Pattern.compile("^(SET)*\\s*SCM_DIR\\s*=.*", Pattern.CASE_INSENSITIVE);
			Pattern svnDirPattern = Pattern.compile("^(SET)*\\s*SVN_DIR\\s*=.*", Pattern.CASE_INSENSITIVE);
			Pattern cbDirPattern = Pattern.compile("^(SET)*\\s*CBPATH\\s*=.*", Pattern.CASE_INSENSITIVE);
			int dummyLines = 0;
			BufferedReader reader = new BufferedReader(new FileReader(scmloopFile));
			String line = null;
			// Each found flag is overwritten by every matching line, so when both the plain and
			// the SET form are present, the later line decides the result.
			while ((line = reader.readLine())!=null) {
				Matcher matcher = javaPattern.matcher(line);
				if (matcher.matches()) {
					// The value is everything after the last "=" and is not trimmed, so any
					// whitespace left after "=" becomes part of the path that must exist.
					File file = new File(StringUtils.substringAfterLast(line, "="));
					// JAVA only has to name something that exists, while the other three values
					// must be directories.
					foundJava = file.exists();
					continue;
				} 

				matcher = scmDirPattern.matcher(line);
				if (matcher.matches()) {
					File file = new File(StringUtils.substringAfterLast(line, "="));
					foundScmDir = file.isDirectory();
					continue;
				} 

				matcher = svnDirPattern.matcher(line);
				if (matcher.matches()) {
					File file = new File(StringUtils.substringAfterLast(line, "="));
					foundSvnDir = file.isDirectory();
					continue;
				} 

				matcher = cbDirPattern.matcher(line);
				if (matcher.matches()) {
					File file = new File(StringUtils.substringAfterLast(line, "="));
					foundCbDir = file.isDirectory();
					continue;
				} 
				
				// Reached only when no assignment pattern matched; a continue skips this count for
				// assignment lines.
				if (line.startsWith(dummyString)) {
					dummyLines++;
				}
			}
			reader.close();
			assertTrue(foundJava);
			assertTrue(foundSvnDir);
			assertTrue(foundScmDir);
			assertTrue(foundCbDir);
			// Five dummy lines were written, so all five must survive with their prefix intact.
			assertEquals(5, dummyLines);
		} finally {
			// Removes the whole temporary tree even when an assertion above has failed.
			Common.rmdir(cbDir);
		}
	}


	/**
	 * Checks that fixSshScript rewrites the CBPATH line of repository/scmloop/ssh/scm-ssh
	 * @throws Exception
	 */
	public void testFixSshScript() throws Exception {
		// The same create-delete-mkdirs sequence turns a unique temp file name into an empty
		// directory.
		File cbDir = File.createTempFile("cbssh", "");
		cbDir.delete();
		cbDir.mkdirs();

		try {
			// fixSshScript is given only the root directory, so the script has to sit at this
			// relative location for it to be found.
			File sshSriptDir = new File(cbDir, "repository/scmloop/ssh");
			sshSriptDir.mkdirs();

			// The script holds one CBPATH assignment between two dummy lines, giving a minimal
			// case for the rewrite.
			File scmloopFile = new File(sshSriptDir, "scm-ssh");
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(scmloopFile)));
			String dummyString = "-- dummy --- ";
			writer.println(dummyString+TestObjectFactory.getRandomString());
			writer.println("CBPATH= "+TestObjectFactory.getRandomString());
			writer.println(dummyString+TestObjectFactory.getRandomString());
			writer.close();

			ScmUtils.fixSshScript(cbDir);

			boolean foundUrl = false;
			Pattern urlPattern = Pattern.compile("^(SET)*\\s*CBPATH\\s*=.*", Pattern.CASE_INSENSITIVE);
			int dummyLines = 0;
			BufferedReader reader = new BufferedReader(new FileReader(scmloopFile));
			String line = null;
			while ((line = reader.readLine())!=null) {
				Matcher matcher = urlPattern.matcher(line);
				if (matcher.matches()) {
					// Unlike the loop test, the value is trimmed here. It passes if it contains
					// SshRequestProcessor.SERVLET_PATH_WITHOUT_CONTEXT anywhere, not only if it
					// equals it.
					String url = StringUtils.trim(StringUtils.substringAfterLast(line, "="));
					foundUrl = url.toString().contains(SshRequestProcessor.SERVLET_PATH_WITHOUT_CONTEXT);
					continue;
				}

				if (line.startsWith(dummyString)) {
					dummyLines++;
				}
			}
			reader.close();
			assertTrue(foundUrl);
			// Both dummy lines must remain after the rewrite.
			assertEquals(2, dummyLines);
		} finally {
			Common.rmdir(cbDir);
		}
	}
}
