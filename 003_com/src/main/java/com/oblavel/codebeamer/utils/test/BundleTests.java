/*
 * Tests Bundle, a ResourceBundle loaded from and saved into an XMLConfiguration. onSetUp loads the
 * configuration used by testLoad and copies test/…/BundleTests.xml into a fresh temporary file, so
 * the write tests change only a copy; onTearDown deletes it. Each write test loads the copy, sets
 * one key and saves the bundle into the configuration. It then saves the file as UTF-8, runs
 * Common.fixCRLF, reloads it into a bundle and compares every default key. The character-set tests
 * reuse the same round trip with German, Chinese, Hungarian and Japanese text.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Bundle;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;

/**
 * Bundle test cases.
 */
@SuppressWarnings("all")
public class BundleTests extends AbstractCodeBeamerTests {

    private static final Logger logger = Logger.getLogger(BundleTests.class);
    
    /**
     * Loaded in onSetUp and read only by testLoad. The write tests use their own configuration
     * built on tempFile.
     */
    private XMLConfiguration config;

    /**
     * The same relative path is used twice: as the name given to XMLConfiguration, and, prefixed
     * with test/, as a file under the working directory.
     */
    private static final String BUNDLETESTS_XML_PATH = "com/oblavel/codebeamer/test/BundleTests.xml";

    /**
     * This is a temporary XML file that used by the test cases. 
     */
    private File tempFile;

    @Override
    protected void onSetUp( ) throws Exception {
        super.onSetUp( );
        config = new XMLConfiguration(BUNDLETESTS_XML_PATH);
        /**
         * Make a copy for the test files. 
         */
        tempFile = File.createTempFile("tempBundleTests", ".xml");
        // A missing file reports length 0, so this assertion fails at once when the tests run from
        // a directory without test/.
        final File outFile = new File("test/" + BUNDLETESTS_XML_PATH);
        assertTrue(outFile.length() > 0);
        Common.copyFile(outFile, tempFile);

        // Equal lengths confirm the copy is complete before any test writes to it.
        assertEquals(outFile.length(), tempFile.length());
    }

    @Override
    protected void onTearDown( ) throws Exception {
        // onSetUp makes a new copy for each test, so deleting it here lets every test start from
        // the same content.
        tempFile.delete();
        super.onTearDown( );
    }

    /**
     * Test load.  
     * @throws Exception  Exception if any
     */
    public void testLoad( ) throws Exception {
        // The cast relies on getBundle returning a Bundle instance for this base name.
        final Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
        bundle.load(config);

        assertBundleContent( bundle, "registration.text", "reg-txt" );
    }
    
    /**
     * Holds the expected value of every key the tests check. assertBundleContent overrides one of
     * them with the value under test.
     */
    private Properties createDefaultValues( ) {
        Properties defaults = new Properties();
        defaults.put("registration.text", "reg-txt");
        defaults.put("slogan.text", "<FONT COLOR=\"white\"><STRONG>Collaborative Development Platform</STRONG></FONT>");
        defaults.put("registration.format", "H");
        defaults.put("welcome.text", "welcome-txt");
        defaults.put("welcome.format", "W");
        defaults.put("logo.width", "120");
        defaults.put("login.format", "W");

		// The expected text uses \r\n line breaks, so the comparison depends on the loaded value
		// having CRLF endings.
		final String expected = "__Welcome to CodeBeamer.__ CodeBeamer is the first J2EE based collaborative software development platform.\r\n"
    		+ "\r\n"
    		+ "On this platform you can test all CodeBeamer components:\r\n"
    		+ "\r\n"
    		+ "*Trackers to track and manage issues ranging from bugs to requirements  \r\n"
    		+ "*Dashboard, task & bug reports with trending\r\n"
    		+ "*Document Management\r\n"
    		+ "*Source Code Comprehension\r\n"
    		+ "*SCM integrations for Subversion, CVS, PVCS, CM Synergy and SourceSafe\r\n"
    		+ "*QA statistics and metrics with trends  \r\n"
    		+ "*Coding violations\r\n"
    		+ "*Build and Release\r\n"
    		+ "*Instant messaging (Chat) \r\n"
    		+ "*Discussion Forums \r\n"
    		+ "*Integrations:\r\n"
    		+ "**Eclipse (WSAD)\r\n"
    		+ "**Wiki\r\n"
    		+ "**WebDAV\r\n"
    		+ "\r\n"
    		+ "*[Create New Account|CB:/createUser.spr]\r\n"
    		+ "*[Edit this page|CB:/sysadmin/configWelcomeText.do?keep-it=true]";

        defaults.put("login.text", expected);
        defaults.put("slogan.format", "H");
        defaults.put("logo.height", "40");
        return defaults;
    }

    /**
     * Checking all expected keys, not only the changed one, makes a save that corrupts other
     * entries fail too.
     */
    private void assertBundleContent( Bundle bundle, String propertyName, String expectedValue ) {
        Properties expected = createDefaultValues();
        expected.put(propertyName, expectedValue);
        for (Map.Entry<Object, Object> expectedPair : expected.entrySet()) {
            // ResourceBundle.getString throws MissingResourceException for an absent key, so a
            // lost entry fails with an exception rather than a mismatch.
            final String value = bundle.getString( (String)expectedPair.getKey() );
            assertEquals( expectedPair.getValue(), value  );
        }
    }     

    /**
     * Test long text handling.  
     * @throws Exception  Exception if any
     */
    public void testLoginText( ) throws Exception {
        // test with a longer text
        testLoginText(TestObjectFactory.getRandomString());
        
        // test with an empty text
        testLoginText("");
    }
    
    /**
     * Runs one save-and-reload round trip of login.text through the temporary copy. It is called
     * with a long random text and with an empty one.
     */
    private void testLoginText( String loginText ) throws Exception {
        final Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
        XMLConfiguration tempConfig = new XMLConfiguration(tempFile);
        bundle.load(tempConfig);
        bundle.setString("login.text", loginText);
        bundle.save(tempConfig);

        // The encoding is set before saving so that non-ASCII text survives, and the same encoding
        // is passed to fixCRLF.
        tempConfig.setEncoding("UTF-8");
        tempConfig.save( );
        Common.fixCRLF(tempFile, tempConfig.getEncoding());
        
        // ResourceBundle.getBundle caches bundles by name, so bundleReload is normally the same
        // object as bundle. Loading the saved file then overwrites this random value, and
        // getString on bundle returns the saved text.
        bundle.setString("login.text", TestObjectFactory.getRandomString());
        
        final XMLConfiguration reload = new XMLConfiguration(tempFile);
        final Bundle bundleReload = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
        bundleReload.load(reload);
        
        final String foundLoginText = bundle.getString("login.text");
        assertEquals(loginText, foundLoginText);
    }

	/**
	 * Test store method.  
	 * @throws Exception  Exception if any
	 */
	public void testStore( ) throws Exception {
	    // The time suffix makes the value differ from what the file already holds, so a store that
	    // never reached the file cannot pass.
	    final String regTextNewValue = "this-is-registration-test" + System.currentTimeMillis( );
	    testStore(regTextNewValue);
	}

    private void testStore(String newTextValue) throws ConfigurationException {
        testStore("registration.text", newTextValue);
    }

    /**
     * General round trip: loads the copy, changes one key, saves it as UTF-8 and reloads it into a
     * bundle. The reloaded bundle must hold the new value and every other default.
     */
    private void testStore(String propertyName, String newTextValue) throws ConfigurationException {
        logger.debug( "Loading: " + tempFile.getAbsolutePath( ) );

        final Bundle bundle = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
        XMLConfiguration tempConfig = new XMLConfiguration(tempFile);
        bundle.load(tempConfig);

        bundle.setString(propertyName, newTextValue);
        bundle.save(tempConfig);

        tempConfig.setEncoding("UTF-8");
        tempConfig.save( );
        Common.fixCRLF(tempFile, tempConfig.getEncoding());
        
        // try to reload
        final XMLConfiguration reload = new XMLConfiguration(tempFile);
        final Bundle bundleReload = (Bundle) ResourceBundle.getBundle(Bundle.class.getName());
        bundleReload.load(reload);

        assertBundleContent( bundleReload, propertyName, newTextValue );

        // Checks that an unrelated attribute survives the save. In the configuration key syntax a
        // doubled dot escapes a dot, so this names the attribute JDBC.Driver on the database
        // element.
        assertNotNull( reload.getProperty( "database[@JDBC..Driver]" ) );
    }

    /**
     * Test storing German characters.  
     * @throws Exception  Exception if any
     */
    public void testStoreGermanChars( ) throws Exception {
        String text = TestObjectFactory.createGermanCharacters( );
        testStore(text);
    }

    /**
     * Test storing chinese characters.  
     * @throws Exception  Exception if any
     */
    public void testStoreWithChineseChars( ) throws Exception {
        String text = TestObjectFactory.createChineseCharacters( );
        testStore(text);
    }

    /**
     * Test storing Hungarian characters.  
     * @throws Exception  Exception if any
     */
    public void testStoreWithHungarianCharacters( ) throws Exception {
        String text = TestObjectFactory.createHungarianCharacters( );
        testStore(text);
    }

    /**
     * Test storing Japanese characters.  
     * @throws Exception  Exception if any
     */
    public void testStoreWithJapaneseCharacters( ) throws Exception {
        String text = TestObjectFactory.createJapaneseCharacters( );
        testStore(text);
    }
    
    /**
     * Test escape handling during store.  
     * @throws Exception  Exception if any
     */
    public void testStoreEscapeNeedingChars( ) throws Exception {
        // The Java literal holds three backslashes at runtime. The key login-text is not among the
        // defaults, so assertBundleContent adds it as an extra expected entry.
        String text = "before \\\\\\ after";
        testStore("login-text", text);
    }
}
