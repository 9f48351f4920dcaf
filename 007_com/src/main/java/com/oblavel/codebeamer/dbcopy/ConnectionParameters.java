package com.oblavel.codebeamer.dbcopy;

import java.util.Properties;

/**
 * The parameters to connect to a database: JDBC driver class, URL, user, password and further driver properties.
 */
public class ConnectionParameters {

    private String driver;

    private String url;

    private String username;

    private String password;

    /**
     * Starts empty and is never replaced, so the getter never returns null.
     */
    private Properties driverProperties = new Properties();

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the held object itself; with no setter, driver properties are added to it directly.
     */
    public Properties getDriverProperties() {
        return driverProperties;
    }
}
