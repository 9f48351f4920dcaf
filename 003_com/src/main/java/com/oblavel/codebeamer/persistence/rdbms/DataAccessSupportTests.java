package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;

import org.springframework.dao.DataAccessException;

/**
 * Runs against the real test database. onSetUp builds the client first, so the schema and
 * jdbcTemplate are ready.
 */
public class DataAccessSupportTests extends AbstractPersistenceTests {

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		this.dataAccessSupport.getSqlMapInstance();
	}

	public void testIsSelectCommand() {
		assertTrue(this.dataAccessSupport.isSelectCommand("SELECT * FROM existing"));
		assertTrue(this.dataAccessSupport.isSelectCommand(" SELECT * FROM existing"));
		assertTrue(this.dataAccessSupport.isSelectCommand("SHOW COLUMNS FROM existing"));
		assertTrue(this.dataAccessSupport.isSelectCommand("describe existing"));

		assertFalse(this.dataAccessSupport.isSelectCommand("UPDATE existing SET name='NEVER' WHERE proj_id=-1"));
		assertFalse(this.dataAccessSupport.isSelectCommand(" DELETE FROM existing WHERE proj_id=-1"));
	}

	public void testNormalDatabaseBeingUpgraded() {
        // Get into "upgrading" state
        this.dataAccessSupport.setDatabaseBeingUpgraded(true);
        // Exit upgrading mode fine
        this.dataAccessSupport.setDatabaseBeingUpgraded(false);
	}

	public void testForErrorsDatabaseBeingUpgraded() {
        // Get into "upgrading" state
        this.dataAccessSupport.setDatabaseBeingUpgraded(true);
        // A second CREATE of the marker table must fail. This is what stops two servers from
        // upgrading at the same time.
        try {
            // Another server tries to get into "upgrading" state
            this.dataAccessSupport.setDatabaseBeingUpgraded(true);
            fail();
        } catch (DataAccessException ex) {
            // Get out of "upgrading" state
            // and get into it again without error
		}
		// After the drop, the state can be entered and left again without errors.
		this.dataAccessSupport.setDatabaseBeingUpgraded(false);
		this.dataAccessSupport.setDatabaseBeingUpgraded(true);
		this.dataAccessSupport.setDatabaseBeingUpgraded(false);
        // Dropping the table when it is already gone must also fail, not pass silently.
        try {
            // Another server tries to get out of "upgrading" state
            this.dataAccessSupport.setDatabaseBeingUpgraded(false);
            fail();
        } catch (DataAccessException ex) {
            // Expected: the table is already dropped
        }
    }

    public void testisSchemaExists() {
    	// Holds only after setup has created or upgraded the schema in onSetUp.
    	assertTrue(this.dataAccessSupport.isSchemaExists());
    }
}
