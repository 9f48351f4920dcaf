/*
 * Checks that database settings load from an XML file and that the static Config initializes,
 * saves and re-reads, with four system properties removed around each test. onSetUp saves and
 * removes those properties and puts Config into testing mode before the parent setup runs.
 * onTearDown puts them back, leaves testing mode, marks general.xml dirty and resets
 * Config.initialized so the next test starts from an uninitialized Config. testDirtyWorks depends
 * on this teardown, because it expects the remote API URL not to keep the value that the
 * installation tests assert.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Tests the configuration features.
 */
@SuppressWarnings("deprecation")
public class ConfigTests extends AbstractCodeBeamerTests {

    /**
     * Expected results of Config.init in the installation tests, compared as exact strings.
     */
    private static final String TEST_REMOTE_URL_VALUE = "test-remote-url-set-for-ConfigTests.class";
    private static final String TEST_CB_HOME_VALUE = "this-is-the-test-cbhome";
	/**
	 * Loaded as is by XMLConfiguration.load in testDatabaseConfig, while the installation tests
	 * pass it to Config.init with a "test/" prefix.
	 */
	public static final String TEST_DATABASE_CONFIG_FILE = "com/oblavel/codebeamer/testDatabaseConfig.xml";

	/**
	 * Removed before each test and restored after it, so that values set outside the test cannot
	 * take priority over the values read from configuration.
	 */
	private String[] propsToClear = new String[] {
        "CATALINA_HOME" , 
        "TOMCAT_HOME" ,
        "CB_HOME" , 
        "CB_REMOTE_API_URL" };
    /**
     * Holds only the properties that had a value, so a property that was absent before the test is
     * not given one by teardown.
     */
    private Properties propsSaved = new Properties();



    @Override
	protected void onSetUp() throws Exception {
	    for (int i = 0; i< propsToClear.length; i++) {
	        final String prop = propsToClear[i];
            final String val = System.getProperties().getProperty(prop);
            // we have to clear the props to make sure they do not override the system-level properties.
            System.getProperties().remove(prop);
	        // Properties cannot hold null values, so an unset property is simply not saved.
	        if (val != null) {
	            propsSaved.setProperty(prop, val);
	        }
	    }
	    // Makes sure TESTING mode.
	    Config.use_my_general_xml=false;
	    
	    // The parent setup runs last, so it already sees the cleared properties and testing mode.
	    super.onSetUp();
	}
	
    /**
     * @post make general.xml dirty
     */
    @Override
    protected void onTearDown() throws Exception {
        // putAll only adds the saved entries back; it does not remove anything a test set.
        System.getProperties().putAll(propsSaved);
        Config.use_my_general_xml=true;
        super.onTearDown();
        // Marking general.xml dirty after the parent teardown means the next test does not see the
        // configuration this test loaded.
        super.setDirty(); // make general.xml dirty
        
        Config.initialized = false;
    }
    
    /**
     * Tests that the database configuration can be read.
     */
    public void testDatabaseConfig() throws ConfigurationException {
        final XMLConfiguration c = new XMLConfiguration();
        c.load(TEST_DATABASE_CONFIG_FILE);
        final DatabaseConfig database = new DatabaseConfig(c);
        assertEquals("com.mysql.jdbc.Driver", database.getJDBC_Driver());
        assertTrue(database.getJDBC_ConnectionURL().startsWith("jdbc:mysql://localhost:3306/codebeamer?zeroDateTimeBehavior=convertToNull"));
        assertEquals("nobody", database.getJDBC_Username());
        assertEquals("verysecure", database.getJDBC_Password());
        // Checking the size makes sure no other extra connection property was read besides the one
        // asserted next.
        assertEquals(1, database.getConnectionProperties().size());
        assertEquals("prop1", database.getConnectionProperties().get("db-extra-property"));
    }
    
    /**
     * Tests that Config can be installed.
     */
    public void testConfigInstallation() throws Exception {
        // Without this reset, init could keep the state left by an earlier test instead of loading
        // the test file.
        Config.initialized = false;
        Config.init(".", "test/" + TEST_DATABASE_CONFIG_FILE);
                
        assertEquals(TEST_CB_HOME_VALUE, CBPaths.getInstance().getCbInstallDir());
        assertEquals(TEST_REMOTE_URL_VALUE, Config.getRemoteApiUrl()); 
    }

    /**
     * Tests that Config can be installed; with system-level properties redefined.
     */
    public void testConfigInstallationWithSysProps() throws Exception {
        Config.initialized = false;
        
        // overriding system properties with random values
        for (int i = 0; i< propsToClear.length; i++) {
            final String sysprop = propsToClear[i];
            // Each property gets a random suffix, so if init picked up any of these values the
            // equality assertions below would fail.
            System.setProperty(sysprop,sysprop+"-value-"+Math.random());
        }
         
        Config.init(".", "test/" + TEST_DATABASE_CONFIG_FILE);
                
        assertEquals(TEST_CB_HOME_VALUE, CBPaths.getInstance().getCbInstallDir());
        assertEquals(TEST_REMOTE_URL_VALUE, Config.getRemoteApiUrl()); 
    }

    
    /**
     * Tests that the test environment works : setDirty() works after cbhome has changed.
     */
    public void testDirtyWorks() {
        // Passes as long as the URL differs from the test value, which holds once teardown has
        // marked the configuration dirty.
        assertTrue("remote-api url must not have the value after setDirty() call " +
                "in teardown()! remote-api-url:"+Config.getRemoteApiUrl(),
                !TEST_REMOTE_URL_VALUE.equals(Config.getRemoteApiUrl()));
    }

    /**
     * Test saving the config file. 
     */
    public void testSave() throws Exception { 
        // A random header means a value left from an earlier run cannot make the assertion pass by
        // chance.
        final String singleSignInRequestHeader = TestObjectFactory.getRandomString();
        Config.setAccountAutoLoginRequestHeader( singleSignInRequestHeader );
        assertEquals( singleSignInRequestHeader , Config.getAccountAutoLoginRequestHeader());
        Config.save();
        // The in-memory value is changed after saving, so the final assertion only passes if
        // reRead drops it and loads the saved value back.
        Config.setAccountAutoLoginRequestHeader(TestObjectFactory.getRandomString());
        Config.reRead(); // re-reads the config discarding the unsaved changes to it.
        assertEquals( singleSignInRequestHeader , Config.getAccountAutoLoginRequestHeader());
    }
}
