package com.oblavel.codebeamer.scm.ant;

import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;

/**
 * Extended Ant Environment to set the CB specific environment variables.
 *
 *
 */
public class Environment extends org.apache.tools.ant.types.Environment implements Serializable
{
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(Environment.class);

    /**
     * Constructor.
     * Logs the configured PATH and prepares a PATH variable from it
     */
    public Environment()
    {
        String path = ExePaths.getPath();
        log.info("PATH: <" + path + ">");

        Variable pathVariable = new Variable();
        pathVariable.setKey("PATH");
        pathVariable.setValue(path);
        addVariable(pathVariable);
    }

    public static Map<String, String> getProcEnvironment()
    {
            // Returns a fresh mutable copy in insertion order, so callers can put entries without
            // changing the map Ant returns.
            return new LinkedHashMap<String, String>(Execute.getEnvironmentVariables());
    }

    /**
     * @return default environments of current process, extended with ANT_HOME, JAVA_HOME and CODEBEAMER_HOME variables
     */
    public static Map<String, String> getDefaultEnvironment()
    {
        // Entries put below overwrite any inherited values of the same name.
        Map<String, String> environmentVariables = getProcEnvironment();

        String javaHome = System.getProperty( "java.home" );
        environmentVariables.put("JAVA_HOME", javaHome);

        CBPaths cbPaths = CBPaths.getInstance();

        File antHomeDir = cbPaths.getAntHomeDir();
        // Throws NullPointerException if CBPaths has no Ant home directory.
        environmentVariables.put("ANT_HOME", antHomeDir.getAbsolutePath());

        String cbInstallDir = cbPaths.getCbInstallDir();
        environmentVariables.put("CODEBEAMER_HOME", cbInstallDir);

        return environmentVariables;
    }
}
