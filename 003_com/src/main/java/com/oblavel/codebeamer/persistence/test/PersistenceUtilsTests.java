package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

public class PersistenceUtilsTests extends TestCase {
    
    /**
     * Every line that starts with '--' must be dropped, so the dashes and error text in front of
     * the statement leave exactly one result: the bare SELECT without its ';'.
     */
    public void testSplitMisc() {
        String sqlStatement = "SELECT id FROM object_history WHERE object_id NOT IN (SELECT id FROM object)";
        String cmd = "----------------------\n---java.sql.SQLException: ORA-02291: integrity constraint (CBROOT.SYS_C0034357) violated - parent key not found\n-- object_history\n-- FOREIGN KEY (object_id) REFERENCES object(id) ON DELETE CASCADE\n" + sqlStatement + ";";
        List commands = PersistenceUtils.splitIntoStatements(cmd);
        assertEquals(1, commands.size());
        assertEquals(sqlStatement, commands.get(0));

        // A ';' inside a '--' comment must not end a statement: the whole comment line, including
        // its ';', is dropped, and the SELECT with no ';' after it still comes back as one
        // statement.
        cmd = "-- This is actually a 4.2.2 issue;\n" + sqlStatement;
        commands = PersistenceUtils.splitIntoStatements(cmd);
        assertEquals(1, commands.size());
        assertEquals(sqlStatement, commands.get(0));
    }

    public void testSplitPlSqlCmd() {
        // In this PL/SQL body, ';--;' keeps an inner ';' from splitting the body, and ';;' ends
        // the whole block.
        String plSqlCmd = "CREATE FUNCTION date_format(TS_1 IN TIMESTAMP, PATTERN IN VARCHAR) RETURN VARCHAR IS TMP_PATTERN VARCHAR(4000);--;\n"

                        + "BEGIN "
                        + "     TMP_PATTERN := PATTERN;--;\n"
                        + "TMP_PATTERN := REPLACE(TMP_PATTERN,'%Y','YYYY');--;\n"
                        + "RETURN TO_CHAR(TS_1, TMP_PATTERN);--;\n"
                        + "END;;";
        
        //after splitting, we omit missing ";"
        String okCmd = plSqlCmd.replaceAll(";--;", ";").replaceAll(";;", ";");

        // The expected text keeps one ';' at each spot: 'VARCHAR(4000);--;\nBEGIN' becomes
        // 'VARCHAR(4000);\nBEGIN', and 'END;;' becomes 'END;'. The whole body stays a single
        // statement.
        List commands = PersistenceUtils.splitIntoStatements(plSqlCmd);
        assertEquals(1, commands.size());
        assertEquals(okCmd, commands.get(0));
    }

    public void testSplitPlSqlCmdWithComment() {
        String plSqlCmd = "CREATE FUNCTION date_format(TS_1 IN TIMESTAMP, PATTERN IN VARCHAR) RETURN VARCHAR IS TMP_PATTERN VARCHAR(4000);--;\n"

                        + "BEGIN "
                        + "     TMP_PATTERN := PATTERN;--;\n"
                        + "-- We only use the day\n"
                        + "TMP_PATTERN := REPLACE(TMP_PATTERN,'%Y','YYYY');--;\n"
                        + "RETURN TO_CHAR(TS_1, TMP_PATTERN);--;\n"
                        + "END;;";

        //after splitting, we omit missing ";"
        String okCmd = plSqlCmd.replaceAll(";--;", ";").replaceAll(";;", ";");

        // The expected text is built with the same replacements, so the full-line '-- We only use
        // the day' comment inside the block must be kept word for word rather than stripped.
        List commands = PersistenceUtils.splitIntoStatements(plSqlCmd);
        assertEquals(1, commands.size());
        assertEquals(okCmd, commands.get(0));
    }

    public void testSplitDouble() {
        // sql1 holds a newline of its own, so a newline alone must not split statements; only the
        // ';' between sql1 and sql2 does.
        String sql1 = "INSERT INTO task_layout(task_type_id,label_id,layout_offset,label,visible)\nSELECT id, 74, 85, 'Modified at', '1' FROM task_type WHERE id NOT IN(SELECT task_type_id FROM task_layout WHERE label_id=74)";
        String sql2 = "DELETE FROM task_config_permission WHERE (visible IS NULL OR visible=0) AND (default_value IS NULL OR default_value='')";
        
        String cmd = sql1 + ";\n" + sql2;
        List commands = PersistenceUtils.splitIntoStatements(cmd);
        assertEquals(2, commands.size());
        assertEquals(sql1, commands.get(0));
        assertEquals(sql2, commands.get(1));

        // Whitespace before the ';' must be cut away, so the first result still equals sql1
        // exactly.
        cmd = sql1 + "     ;\n" + sql2;
        commands = PersistenceUtils.splitIntoStatements(cmd);
        assertEquals(2, commands.size());
        assertEquals(sql1, commands.get(0));
        assertEquals(sql2, commands.get(1));

        // A comment line between two statements must vanish and not turn up as a third statement
        // or stick to sql2.
        cmd = sql1 + ";\n-- hello \n" + sql2;
        commands = PersistenceUtils.splitIntoStatements(cmd);
        assertEquals(2, commands.size());
        assertEquals(sql1, commands.get(0));
        assertEquals(sql2, commands.get(1));
    }

    public void testSplitSingle() {
        String cmdPart1 = "INSERT INTO task_layout(task_type_id,label_id,layout_offset,label,visible)";
        String cmdPart2 = "SELECT id, 74, 85, 'Modified at', '1' FROM task_type WHERE id NOT IN(SELECT task_type_id FROM task_layout WHERE label_id=74)";
        // The ' \n ' inside the statement must survive as it is, because the result is compared
        // with sqlCmd character for character.
        String sqlCmd = cmdPart1 + " \n " + cmdPart2;

        List commands = PersistenceUtils.splitIntoStatements(sqlCmd);
        assertEquals(1, commands.size());
        assertEquals(sqlCmd, commands.get(0));

        // A single closing ';' is stripped, and the text before it is returned without other
        // changes.
        commands = PersistenceUtils.splitIntoStatements(sqlCmd + ";");
        assertEquals(1, commands.size());
        assertEquals(sqlCmd, commands.get(0));
    }

    public void testSplitBlank() {
        // Null, empty, whitespace-only, lone ';' and comment-only scripts must all give an empty
        // list, not null and not a list holding blank strings.
        List commands = PersistenceUtils.splitIntoStatements(null);
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("     ");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("     \n");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("     \n;");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("-- hello\n;");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("-- hello\n");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("-- hello\n;    \n;");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("       \n;    \n;");
        assertEquals(0, commands.size());
        
        commands = PersistenceUtils.splitIntoStatements("       \n;    \n");
        assertEquals(0, commands.size());
    }

    public void testRemovingBlockComment() {
        String sqlStatement = "SELECT id FROM object_history WHERE object_id NOT IN (SELECT id FROM object)";
        List commands = PersistenceUtils.splitIntoStatements(sqlStatement + ";");
        assertEquals(1, commands.size());
        assertEquals(sqlStatement, commands.get(0));
        
        // Removing the block comment leaves extra spaces where it stood, so the result is compared
        // only after collapsing each whitespace run to one space.
        sqlStatement = "SELECT id /* comment */ FROM object_history WHERE object_id NOT IN (SELECT id FROM object)";
        commands = PersistenceUtils.splitIntoStatements(sqlStatement + ";");
        assertEquals(1, commands.size());
        
        String processedCmd = (String)commands.get(0);
        processedCmd = processedCmd.replaceAll("\\s+", " ");  //replace white spaces only
        assertEquals("SELECT id FROM object_history WHERE object_id NOT IN (SELECT id FROM object)", processedCmd);

        // Two separate block comments in one statement must both be removed.
        sqlStatement = "SELECT id /* comment1 */ FROM /* comment2 */ object_history WHERE object_id NOT IN (SELECT id FROM object)";
        commands = PersistenceUtils.splitIntoStatements(sqlStatement + ";");
        assertEquals(1, commands.size());

        processedCmd = (String)commands.get(0);
        processedCmd = processedCmd.replaceAll("\\s+", " ");  //replace white spaces only
        assertEquals("SELECT id FROM object_history WHERE object_id NOT IN (SELECT id FROM object)", processedCmd);

        sqlStatement = "SELECT */ comment1 /* FROM object_history WHERE object_id NOT IN (SELECT id FROM object)";
        commands = PersistenceUtils.splitIntoStatements(sqlStatement + ";");
        assertEquals(1, commands.size());

        processedCmd = (String)commands.get(0);
        assertEquals(sqlStatement, processedCmd);
    }

    /**
     * Test if UTF-8 character strings are truncated properly.
     */
    public void testStringTruncation() throws Exception {
        // The limits 3, 2 and 1 are byte counts. With multibyte characters each result must be
        // shorter than the source, and a smaller limit must never give a longer result.
        String chineseString = TestObjectFactory.createChineseCharacters();
        String t3 = PersistenceUtils.truncateString(chineseString, 3);
        assertTrue(chineseString.length() > t3.length());
        
        String t2 = PersistenceUtils.truncateString(chineseString, 2);
        assertTrue(chineseString.length() > t2.length());
        assertTrue(t3.length() >= t2.length());
        
        String t1 = PersistenceUtils.truncateString(chineseString, 1);
        assertTrue(chineseString.length() > t1.length());
        assertTrue(t2.length() >= t1.length());
        
        // Appending 256 ASCII '*' pushes the text past 256 bytes, so a 255-byte limit has to cut
        // it.
        String summary = chineseString + StringUtils.repeat("*", 256);
        assertTrue(summary.getBytes().length > 256);
        
        int truncationLength = 255;
        String truncatedSummary = PersistenceUtils.truncateString(summary, truncationLength);
        // The cut must land on exactly 255 UTF-8 bytes and keep the whole Chinese prefix, so it
        // falls among the one-byte '*' characters.
        assertEquals(truncationLength, truncatedSummary.getBytes("UTF-8").length);
        assertTrue(truncatedSummary.startsWith(chineseString));
        
        // A null input gives null back, and a limit of 0 or -1 returns the input unchanged instead
        // of an empty string.
        assertNull(PersistenceUtils.truncateString(null, 10));
        
        String summary2 = PersistenceUtils.truncateString(summary, 0);
        assertEquals(summary, summary2);
        
        String summary3 = PersistenceUtils.truncateString(summary, -1);
        assertEquals(summary, summary3);
    }
}
