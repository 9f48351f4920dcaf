/*
 * Holds the RPE document-generation settings in a static EnumMap shared by every instance. parse
 * reads the checker-job interval and the DGaaS connection settings from the configuration, takes
 * the home path from the RPE_HOME environment variable, and sets ENABLED to true before clearing
 * it when that variable is empty, when a required class can't be loaded, or when the URL is empty.
 * The static getters read that map, so parse must run first; isEnabled unboxes the stored Boolean.
 * saveConfig writes the values back, and encryptPassword and decryptPassword rewrite the password
 * entry of a given configuration.
 */
package com.oblavel.codebeamer.config;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RpeConfig {

    private static final Logger logger = Logger.getLogger(RpeConfig.class);

    /**
     * Default interval in seconds, used when the setting is missing or negative.
     */
    private static final int CHECKER_JOB_TIME = 300;
    /**
     * The name of the environment property with the path of the RPE home directory.
     */
    private static final String RPE_HOME_ENVIRONMENT_VARIABLE_NAME = "RPE_HOME";

    /**
     * Enum for all the possible keys used for the local map, containing the RPE configuration.
     */
    public enum Key {
        RPE_HOME,
        DGAAS_URL,
        DGAAS_USERNAME,
        DGAAS_PASSWORD,
        DGAAS_AUTHENTICATION_METHOD,
        CHECKERJOB_TIME,
        ENABLED
    }

    /**
     * Contains the RPE configuration.
     */
    private static Map<Key, Object> rpeConfig = new EnumMap<Key, Object>(Key.class);

    /**
     * Maps the configured method text to one canonical spelling, with the NONE constant holding an
     * empty name.
     */
    private enum AuthenticationMethod {

        AUTHENTICATION_METHOD_AUTO("Auto"),
        AUTHENTICATION_METHOD_BASIC("Basic"),
        AUTHENTICATION_METHOD_FORM("Form"),
        AUTHENTICATION_METHOD_NONE(""),
        AUTHENTICATION_METHOD_OAUTH("OAuth"),
        AUTHENTICATION_METHOD_OAUTH_OSLC("OAuth-OSLC"),
        AUTHENTICATION_METHOD_OAUTH1A("OAuth1a");


        private String name;

        private AuthenticationMethod(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }


        /**
         * Matches case-insensitively, so "oauth" gives "OAuth". Empty or unrecognised input gives
         * NONE, whose name is "".
         */
        public static AuthenticationMethod getInstance(final String name) {
            AuthenticationMethod instance = AUTHENTICATION_METHOD_NONE;
            if (StringUtils.isEmpty(name)) {
                return instance;
            }

            AuthenticationMethod[] values = values();
            for (AuthenticationMethod current : values) {
                if (current.getName().equalsIgnoreCase(name)) {
                    instance = current;
                    break;
                }
            }
            return instance;
        }
    }


    /**
     * A list with all the classes which is necessary to run RPE.
     */
    private static final Set<String> necessaryClasses = new HashSet<String>() {
        {
            // Each entry is only loaded, not initialised, by checkNecessaryClasses; if any one is
            // absent, RPE is disabled.
            add("com.ibm.icu.impl.Differ");
            add("com.ibm.rational.rpe.api.docgen.job.DGaaSRemoteJob");
            add("com.ibm.rational.rpe.api.docgen.RemoteJobFactory");
            add("com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder");
            add("com.ibm.rational.rpe.api.docspec.RPEDataSource");
            add("com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification");
            add("com.ibm.rational.rpe.api.docspec.RPETemplate");
            add("com.ibm.rational.rpe.api.docspec.RPEVariable");
            add("com.ibm.rational.rpe.common.config.RPEConfigConstants");
            add("com.ibm.rational.rpe.common.data.Property");
            add("com.ibm.rational.rpe.common.data.Value");
            add("com.ibm.rational.rpe.common.utils.AppUtils");
            add("com.ibm.rational.rpe.common.utils.Credential");
            add("org.eclipse.emf.common.EMFPlugin");
            add("org.eclipse.emf.ecore.EcoreFactory");
            add("org.eclipse.xsd.XSDFactory");
            add("com.ibm.rcl.telelogic.License");
        }
    };


    /**
     * Parse the RPE configuration and sets the local map.
     *
     * @param config
     *            the codebeamer configuration.
     */
    public void parse(final Configuration config) {
        // Zero is kept, but a negative value such as -5 is replaced by 300.
        int checkerjobTime = config.getInt("rpe.checkerjob[@timeInSec]", CHECKER_JOB_TIME);
        if (checkerjobTime < 0) {
            checkerjobTime = CHECKER_JOB_TIME;
        }

        rpeConfig.put(Key.CHECKERJOB_TIME, checkerjobTime);
        // Starts as enabled so each later check can only clear it. A repeated parse resets the
        // flag, but an RPE_HOME stored by an earlier call is not removed when the variable is
        // later empty.
        rpeConfig.put(Key.ENABLED, Boolean.TRUE);

        String rpeHomePath = System.getenv(RPE_HOME_ENVIRONMENT_VARIABLE_NAME);
        if (StringUtils.isNotEmpty(rpeHomePath)) {
            rpeConfig.put(Key.RPE_HOME, rpeHomePath);
        } else {
            rpeConfig.put(Key.ENABLED, Boolean.FALSE);
        }

        if (!this.checkNecessaryClasses(necessaryClasses)) {
            rpeConfig.put(Key.ENABLED, Boolean.FALSE);
            logger.warn("RPE is disabled because of missing Libraries.");
        }

        String dgaasUrl = config.getString("rpe.dgaas[@url]", "");
        if (StringUtils.isEmpty(dgaasUrl)) {
            rpeConfig.put(Key.ENABLED, Boolean.FALSE);
            logger.warn("RPE is disabled because DGaaS URL is not set.");
        }

        // The URL is stored even when it is empty, so the getter returns "" in that case.
        rpeConfig.put(Key.DGAAS_URL, dgaasUrl);
        rpeConfig.put(Key.DGAAS_USERNAME, config.getString("rpe.dgaas[@username]", ""));
        rpeConfig.put(Key.DGAAS_PASSWORD, config.getString("rpe.dgaas[@password]", ""));
        // Stores the canonical spelling, or "" for unknown input.
        rpeConfig.put(Key.DGAAS_AUTHENTICATION_METHOD, AuthenticationMethod.getInstance(config.getString("rpe.dgaas[@authenticationMethod]", "")).getName());

        if (!isEnabled()) {
            logger.warn("RPE document generation is not enbled!");
        }
    }


    /**
     * Tries to load the given set of classes and returns false if any of them fails.
     *
     * @param classes
     *            the list of the classes will be loaded.
     * @return true if all the classes can be loaded otherwise false.
     */
    private boolean checkNecessaryClasses(final Set<String> classes) {
        boolean result = true;

        for (String className : classes) {
            try {
                // Passing false loads the class without running its static initialisers. Catching
                // Throwable also covers linkage errors, and the loop goes on through all the
                // remaining names.
                Class.forName(className, false, this.getClass().getClassLoader());
            } catch (Throwable ex) {
                result = false;
            }
        }

        return result;
    }


    /**
     * Writes the RPE configuration into the given configuration.
     *
     * @param config
     *            the configuration to write into.
     */
    public void saveConfig(final Configuration config) {
        // Values not yet parsed are written as "" through getStringValue; the interval is written
        // as text, e.g. "300".
        config.setProperty("rpe.checkerjob[@timeInSec]", getStringValue(getCheckerjobTimeInSec()));
        config.setProperty("rpe.dgaas[@url]", getStringValue(getDgaasUrl()));
        config.setProperty("rpe.dgaas[@username]", getStringValue(getDgaasUsername()));
        config.setProperty("rpe.dgaas[@password]", getStringValue(getDgaasPassword()));
        config.setProperty("rpe.dgaas[@authenticationMethod]", getStringValue(getDgaasAuthenticationMethod()));
    }


    public static Integer getCheckerjobTimeInSec() {
        return (Integer) rpeConfig.get(Key.CHECKERJOB_TIME);
    }


    public static String getRpeHomePath() {
        return getStringValue(rpeConfig.get(Key.RPE_HOME));
    }


    public static String getDgaasUrl() {
        return getStringValue(rpeConfig.get(Key.DGAAS_URL));
    }


    public static String getDgaasUsername() {
        return getStringValue(rpeConfig.get(Key.DGAAS_USERNAME));
    }


    public static String getDgaasPassword() {
        return getStringValue(rpeConfig.get(Key.DGAAS_PASSWORD));
    }


    public static String getDgaasAuthenticationMethod() {
        return getStringValue(rpeConfig.get(Key.DGAAS_AUTHENTICATION_METHOD));
    }


    public static boolean isEnabled() {
        // Before parse has run the map holds no entry, and unboxing it throws
        // NullPointerException.
        return (Boolean) rpeConfig.get(Key.ENABLED);
    }


    private static String getStringValue(final Object value) {
        // Turns a missing entry into "" rather than the text "null".
        return (value == null) ? "" : String.valueOf(value);
    }


    /**
     * Works on the passed configuration, not the static map, and decrypts whatever is stored, so
     * two calls decrypt twice.
     */
    public static void decryptPassword(final Configuration configuration, final Function<String, String> decrypter) {
        configuration.setProperty("rpe.dgaas[@password]", decrypter.apply(configuration.getString("rpe.dgaas[@password]")));
    }


    /**
     * Mirrors decryptPassword, rewriting the stored password with the result of the encrypter.
     */
    public static void encryptPassword(final Configuration configuration, final Function<String, String> encrypter) {
        configuration.setProperty("rpe.dgaas[@password]", encrypter.apply(configuration.getString("rpe.dgaas[@password]")));
    }
}
