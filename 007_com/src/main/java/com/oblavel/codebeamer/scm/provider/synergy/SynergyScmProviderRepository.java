/*
 * Holds the settings for reaching a Synergy repository: the parent class keeps user, password and
 * host, and this class adds a database, a project name, an address and an init role as plain
 * mutable fields.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;

public class SynergyScmProviderRepository extends ScmProviderRepositoryWithHost {
    /*
	 * The database to use.
	 */
    private String database;

    /*
     * The ddm of the database
     */
    private String ccmAddress;

    private String initRole;

    /*
     * The path of the product in the database to which you want to attach
     */
    private String projectName;

    public SynergyScmProviderRepository(String user, String password, String host,
            String database) {
        // Passes a null project name, so getProjectName() returns null until setProjectName is
        // called.
        this(user, password, host, database, null);
    }

    /**
     * Neither constructor sets ccmAddress or initRole, so both stay null until their setters run.
     */
    public SynergyScmProviderRepository(String user, String password, String host,
            String database, String projectName) {
        setUser(user);
        setPassword(password);
        setHost(host);
        this.database = database;
        this.projectName = projectName;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getCcmAddress() {
        return ccmAddress;
    }

    public void setCcmAddress(String ccmAddress) {
        this.ccmAddress = ccmAddress;
    }

    public String getInitRole() {
        return initRole;
    }

    public void setInitRole(String initRole) {
        this.initRole = initRole;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public String toString() {
        // Renders as user@host:database, for example "u@h:d". The project name, password, address
        // and role are left out, and a null field prints as "null".
        return this.getUser() + "@" + getHost() + ":" + getDatabase();
    }

    /*
    * @see ScmProviderRepository#getProvider()
    */
    @Override
    public String getProvider() {
        // The provider string is the name of the synergy enum constant, so it changes if that
        // constant is renamed.
        return ScmRepositoryType.synergy.name();
    }
}
