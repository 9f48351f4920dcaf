/*
 * Checks how the MySQL, Derby and Oracle database providers turn dates into SQL literals and turn
 * id lists into IN conditions. The formatting and IN tests build each provider directly with all
 * three constructor arguments null, so they need no database. Only testMySqlPostInit uses the
 * DataAccessSupport injected through setDataAccessSupport. MySQL and Derby share
 * executeGeneralGetInClause because they give the same IN output. Oracle has its own test because
 * it wraps the condition in parentheses and splits long lists.
 */
package com.oblavel.codebeamer.persistence.rdbms.test;

import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.derby.DerbyDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.mysql.MySqlDatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.oracle.OracleDatabaseProvider;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatabaseProviderTests extends AbstractCodeBeamerTests {
    private static final int DUMMY_ID_1 = 99;

    private static final int DUMMY_ID_2 = 44;

    private final static String DUMMY_PROPERTY_NAME = "DUMMY_PROPERTY_NAME";

    /**
     * Expected result for the ids 99 and 44 in that order. The provider keeps list order and joins
     * values with a comma and no space.
     */
    private static final String IN_CLAUSE = DUMMY_PROPERTY_NAME + " IN(99,44)";

    private final static String EMPTY_RESULT = "";

    private DataAccessSupport dataAccessSupport;

    
    public void testMySqlGetInClause() {
        AbstractDatabaseProvider provider = new MySqlDatabaseProvider(null, null, null);

        executeGeneralGetInClause(provider);
    }
    
    
    /**
     * Runs postInit only when the configured provider is MySQL; with any other database the test
     * does nothing and passes. setDataAccessSupport must have been called first, or
     * dataAccessSupport is null here.
     */
    public void testMySqlPostInit() throws Exception {
        DatabaseProvider dbProvider = dataAccessSupport.getDatabaseProvider();
        if (dbProvider instanceof MySqlDatabaseProvider) {
            ((MySqlDatabaseProvider)dbProvider).postInit(dataAccessSupport.getSqlMapInstance(), true);
        }
    }


    public void testMySqlDateFormats() {
        AbstractDatabaseProvider provider = new MySqlDatabaseProvider(null, null, null);

        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so month 10 appears as 11 in the expected strings. Hour
        // 9 is written as 09 in 24-hour form.
        cal.set(2008, 10, 28, 9, 30, 0);
        Date date = cal.getTime();

        // A plain java.util.Date and a Timestamp of the same instant give the same full literal.
        // java.sql.Date keeps only the date part, and Time keeps only the time part.
        String result = provider.databaseString(date);
        assertEquals("TIMESTAMP('2008-11-28 09:30:00')", result);
        result = provider.databaseString(new Timestamp(date.getTime()));
        assertEquals("TIMESTAMP('2008-11-28 09:30:00')", result);
        result = provider.databaseString(new java.sql.Date(date.getTime()));
        assertEquals("DATE('2008-11-28')", result);
        result = provider.databaseString(new Time(date.getTime()));
        assertEquals("TIME('09:30:00')", result);
    }

    public void testDerbyGetInClause() {
        AbstractDatabaseProvider provider = new DerbyDatabaseProvider(null, null, null);

        executeGeneralGetInClause(provider);
    }

    public void testDerbyDateFormats() {
        AbstractDatabaseProvider provider = new DerbyDatabaseProvider(null, null, null);

        Calendar cal = Calendar.getInstance();
        cal.set(2008, 10, 28, 9, 30, 0);
        Date date = cal.getTime();

        // Unlike MySQL, Derby passes the date and the time as two separate arguments to TIMESTAMP.
        String result = provider.databaseString(date);
        assertEquals("TIMESTAMP('2008-11-28', '09:30:00')", result);
        result = provider.databaseString(new Timestamp(date.getTime()));
        assertEquals("TIMESTAMP('2008-11-28', '09:30:00')", result);
        result = provider.databaseString(new java.sql.Date(date.getTime()));
        assertEquals("DATE('2008-11-28')", result);
        result = provider.databaseString(new Time(date.getTime()));
        assertEquals("TIME('09:30:00')", result);
    }

    /**
     * Shared by the MySQL and Derby tests, which expect a bare NAME IN(...) condition. An empty
     * string must come back for a null list, an empty list, or a list whose entries are all null
     * or blank.
     */
    protected void executeGeneralGetInClause(AbstractDatabaseProvider provider) {
        List ids = new ArrayList();
        ids.add(new Integer(DUMMY_ID_1));
        ids.add(new Integer(DUMMY_ID_2));

        String returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, ids);

        assertEquals(IN_CLAUSE, returnedInClause);

        // test null
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, null);

        assertEquals(EMPTY_RESULT, returnedInClause);

        // test empty
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, new ArrayList());

        assertEquals(EMPTY_RESULT, returnedInClause);

        ids = new ArrayList();
        ids.add(null);
        ids.add("");
        ids.add(" ");

        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, ids);

        assertEquals(EMPTY_RESULT, returnedInClause);
        
        // test a long id list - expect only one IN
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, TestObjectFactory.getRandomIdList(1001));
        // Counting "IN" works only because DUMMY_PROPERTY_NAME contains no "IN". For these
        // providers, 1001 ids still give a single condition.
        assertEquals(1, StringUtils.countMatches(returnedInClause, "IN"));
    }

    public void testOracleGetInClause() {
        AbstractDatabaseProvider provider = new OracleDatabaseProvider(null, null, null);

        List ids = new ArrayList();
        ids.add(new Integer(DUMMY_ID_1));
        ids.add(new Integer(DUMMY_ID_2));

        String returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, ids);

        // Oracle wraps the condition in parentheses and puts a space before the closing one.
        assertEquals("(" + IN_CLAUSE + " )", returnedInClause);

        // test null
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, null);

        assertEquals(EMPTY_RESULT, returnedInClause);

        // test empty
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, new ArrayList());

        assertEquals(EMPTY_RESULT, returnedInClause);

        ids = new ArrayList();
        ids.add(null);
        ids.add("");
        ids.add(" ");

        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, ids);

        assertEquals(EMPTY_RESULT, returnedInClause);

        // test a long id list - expect only one IN
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, TestObjectFactory.getRandomIdList(1000));

        // The expected counts match chunks of at most 1000 ids: 1000 ids give one IN, 1001 give
        // two (1000 + 1), and 2001 give three (1000 + 1000 + 1).
        int countMatches = StringUtils.countMatches(returnedInClause, "IN");
        assertEquals(1, countMatches);

        // test a long id list - expect only two INs
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, TestObjectFactory.getRandomIdList(1001));

        countMatches = StringUtils.countMatches(returnedInClause, "IN");
        assertEquals(2, countMatches);

        // test a long id list - expect only three INs
        returnedInClause = provider.getInClause(DUMMY_PROPERTY_NAME, TestObjectFactory.getRandomIdList(2001));

        countMatches = StringUtils.countMatches(returnedInClause, "IN");
        assertEquals(3, countMatches);

    }

    public void testOracleDateFormats() {
        AbstractDatabaseProvider provider = new OracleDatabaseProvider(null, null, null);

        Calendar cal = Calendar.getInstance();
        cal.set(2008, 10, 28, 9, 30, 0);
        Date date = cal.getTime();

        String result = provider.databaseString(date);
        // Oracle uses TO_DATE with an explicit format mask. The mask shrinks to the date part for
        // java.sql.Date and to the time part for Time.
        assertEquals("TO_DATE('2008-11-28 09:30:00', 'YYYY-MM-DD HH24:MI:SS')", result);
        result = provider.databaseString(new Timestamp(date.getTime()));
        assertEquals("TO_DATE('2008-11-28 09:30:00', 'YYYY-MM-DD HH24:MI:SS')", result);
        result = provider.databaseString(new java.sql.Date(date.getTime()));
        assertEquals("TO_DATE('2008-11-28', 'YYYY-MM-DD')", result);
        result = provider.databaseString(new Time(date.getTime()));
        assertEquals("TO_DATE('09:30:00', 'HH24:MI:SS')", result);
    }

    /**
     * Only testMySqlPostInit reads the field set here.
     */
    public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
        this.dataAccessSupport = dataAccessSupport;
    }

}
