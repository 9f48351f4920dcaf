/*
 * Loads the Synergy connection settings shared by provider tests that talk to a real Synergy
 * installation, and reports the provider type as "synergy". setUpBeforeClass must run before the
 * getters, or they return null.
 */
package com.oblavel.codebeamer.scm.provider.synergy.test;

import com.oblavel.codebeamer.scm.test.AbstractScmProviderTests;

import java.io.InputStream;
import java.util.Properties;

public abstract class AbstractScmSynergyProviderTests extends AbstractScmProviderTests {
    /**
     * Static, so the values loaded once in setUpBeforeClass are seen by every test instance of
     * every subclass.
     */
    private static String url;
    private static String password;
    private static String project;

    @Override
    public String getProviderType() {
        return "synergy";
    }

    /* 
     * @see com.oblavel.codebeamer.scm.test.AbstractScmProviderTests#setUpBeforeClass()
     */
    @Override
    protected void setUpBeforeClass() throws Exception {
        super.setUpBeforeClass();

        final String syngergyProperties = "synergy.properties";
        // The name has no leading slash, so it resolves against the package of the runtime
        // subclass, not of this abstract class.
        InputStream propertiesStream = getClass().getResourceAsStream(syngergyProperties);
        assertNotNull("Resource stream (" + syngergyProperties + ") not found", propertiesStream);
        Properties props = new Properties();
        props.load(propertiesStream);
        propertiesStream.close();

        // A key missing from the file gives null here rather than an error.
        url = props.getProperty("url");
        password = props.getProperty("password");
        project = props.getProperty("project");
    }

    protected String getUrl() {
        return url;
    }

    protected String getPassword() {
        return password;
    }

    protected String getProject() {
        return project;
    }
}
