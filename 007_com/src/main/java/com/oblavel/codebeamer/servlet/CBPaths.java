/*
 * Resolves the installation home and the web application directory once, when the singleton is
 * built, and derives every other path from those two values. The home comes from the
 * codebeamer.home system property. If that is blank and discovery is on, it is looked up in order:
 * the parent of catalina.base or catalina.home, then build-test.properties, then the class
 * loader's WEB-INF/classes entry. The setters write the results back into system properties, so
 * later readers of those properties see the same values. Getters built on the home throw
 * IllegalStateException until it is set, and the Tomcat getters fall back to the home when
 * catalina.base is absent.
 */
package com.oblavel.codebeamer.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Basic directory to CodeBeamer directories.
 *
 * /WEB-INF/classes       --> getClassesDir()
 * /WEB-INF/lib           --> getLibDir()
 * /tomcat/common/lib     --> getTomcatCommonLibDir()
 * /                      --> getCBHomeDir()
 * /logs                  --> getLogDir()
 *
 */
public class CBPaths {
    private static final Logger logger = Logger.getLogger(CBPaths.class);

    public static final String BUILD_PROPERTY_FILE = "/build-test.properties";
    public static final String CODEBEAMER_HOME = "codebeamer.home";
    public static final String CB_WEBAPPS_DIR = "codebeamer.webapps.dir";
    public static final String CATALINA_BASE = "catalina.base";
    public static final String CATALINA_HOME = "catalina.home";
    public static final String[] CATALINA_PROPERTIES = new String[] { CATALINA_BASE, CATALINA_HOME };

    /**
     * Created eagerly when the class loads, so discovery and the temp and wiki cleanup run exactly
     * once, on first use of the class.
     */
    private static final CBPaths instance = new CBPaths();

    private String installDir;
    private File webAppDir = null;
    private File managedScmRepositoryTopDir;
    private String projectsDir = null;
    //name of the repository directory below the codebeamer home
    public static final String REPOSITORY_DIR_NAME = "repository";

    /**
     * Subclasses also run the full discovery and cleanup, because the constructor always calls
     * init.
     */
    protected CBPaths() {
        init();
    }

    public static CBPaths getInstance() {
        return instance;
    }

    /**
     * Load Java Properties from /build-test.properties
     */
    public static Properties loadPropertiesFile() {
        // Returns an empty Properties object when the resource is absent or cannot be read. The
        // stream is closed in the finally block even when load throws.
        final Properties props = new Properties();
        final InputStream inputStream = Utils.class.getResourceAsStream(BUILD_PROPERTY_FILE);
        if (inputStream != null) {
            try {
                try {
                    props.load(inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (final IOException ex) {
                logger.warn("Could not load '" + BUILD_PROPERTY_FILE + "'", ex);
            }
        }
        return props;
    }

    public static boolean isValidDir(final String pathname) {
        if (StringUtils.isNotBlank(pathname)) {
            // Forward slashes are turned into the platform separator first, so "C:/cb" is also
            // accepted on Windows. Null or blank input gives false.
            final File file = new File(pathname.replace("/", File.separator));
            return file.isDirectory();
        }
        return false;
    }

    private void init() {
        final Properties sysProps = System.getProperties();
        String cbInstallDir = sysProps.getProperty(CODEBEAMER_HOME);
        String cbWebappsDir = sysProps.getProperty(CB_WEBAPPS_DIR);

        // Discovery is on unless the property equals "false", ignoring case; an absent property
        // means discovery runs.
        final boolean discover = !"false".equalsIgnoreCase(sysProps.getProperty("CBPaths.discover"));

        logger.info("CBPAths." + CODEBEAMER_HOME + " is:" + cbInstallDir + ", tries to discover if missing:" + discover);
        // An explicitly set codebeamer.home is taken as given, without checking that it is a
        // directory.
        if (StringUtils.isBlank(cbInstallDir) && discover) {

            // 1. Try catalina home/base
            cbInstallDir = CBPaths.findHomeByCatalinaProperties(sysProps, CBPaths.CATALINA_PROPERTIES);

            // 2. Try properties file
            if (StringUtils.isBlank(cbInstallDir)) {
                // The file is read only when the Catalina step found nothing, so its webapps value
                // is never consulted when Tomcat properties resolved the home.
                final Properties props = CBPaths.loadPropertiesFile();
                cbInstallDir = props.getProperty(CBPaths.CODEBEAMER_HOME);
                // A missing or non-directory value falls through to the class loader search, which
                // may still return null.
                if (CBPaths.isValidDir(cbInstallDir)) {
                    // Replace slash and backslash to file.separator
                    cbInstallDir = StringUtils.replace(cbInstallDir, "/", File.separator);
                } else {
                    // 3. Try Java class loaders
                    cbInstallDir = CBPaths.discoverCbHomeFromClassLoaders();
                }

                // Use path discovered from build-test.property if webapps dir is not yet discovered
                if (StringUtils.isBlank(cbWebappsDir) && (cbWebappsDir = props.getProperty(CB_WEBAPPS_DIR)) != null) {
                    // Used only when the system property was blank. A "${codebeamer.home}"
                    // placeholder is replaced by the home found above, e.g.
                    // "${codebeamer.home}/tomcat/webapps/cb" with home /opt/cb becomes
                    // /opt/cb/tomcat/webapps/cb.
                    cbWebappsDir = StringUtils.replace(cbWebappsDir, "/", File.separator);
                    cbWebappsDir = StringUtils.replace(cbWebappsDir, "${" + CODEBEAMER_HOME + "}", cbInstallDir);
                }

                try {
                    // Copies every entry of the file into system properties, including its raw
                    // codebeamer.home; setCbInstallDir below then overwrites that entry with the
                    // resolved value, or removes it.
                    System.getProperties().putAll(props);
                } catch (final Throwable ex) {
                    logger.warn("Could not add " + CBPaths.BUILD_PROPERTY_FILE + " to System properties", ex);
                }
            }

        }

        setCbInstallDir(cbInstallDir);
        // Without a webapps value the default is tomcat/webapps/cb below the home, e.g. /opt/cb
        // gives /opt/cb/tomcat/webapps/cb.
        setCbWebappDir(new File(StringUtils.defaultString(cbWebappsDir, cbInstallDir + "/tomcat/webapps/cb")));
        // Must run after both setters, because the wiki cleanup calls getRepositoryDir, which
        // throws while the home is unset. Catching Throwable keeps any failure from breaking
        // construction of the singleton.
        try {
            // not a problem anyhow if it goes wrong
            cleanTmp();
        } catch (Throwable ex) {
            logger.info("Could not clean Tomcat temp folder (only a problem if we run on Tomcat)", ex);
        }
    }

    private void cleanTmp() {
        File tc = getTomcatDir();

        // Prefers a "tmp" folder and falls back to "temp" when "tmp" is not a directory.
        File tmpDir = new File(tc, "tmp");
        if (!tmpDir.isDirectory()) {
            tmpDir = new File(tc, "temp");
        }

        // The null check keeps a relative tmp folder in the working directory from being emptied
        // when catalina.base is unset.
        if (tc != null && tmpDir.isDirectory()) {
            try {
                // Deletes the folder's contents but keeps the folder itself.
                FileUtils.cleanDirectory(tmpDir);
            } catch (IOException e) {
                // no problem
            }
        }

        //clean up wiki cache
        tmpDir = new File(getRepositoryDir(), "wiki");
        // Removes the wiki folder under the repository with all its contents, without throwing
        // when it is absent or cannot be deleted.
        FileUtils.deleteQuietly(tmpDir);
    }

    private static String findHomeByCatalinaProperties(Properties props, String[] propertyNames) {
        if (logger.isTraceEnabled()) {
            for (final Object key : props.keySet()) {
                logger.trace("Property <" + key + "> <" + props.getProperty((String) key) + ">");
            }
        }

        /*
         * the property value is the Tomcat directory,
         * its parent directory is the home
         */
        String home = null;
        // Stops at the first property whose parent is an existing directory, and catalina.base is
        // tried before catalina.home. Example: catalina.base=/opt/cb/tomcat yields /opt/cb.
        for (int i = 0; home == null && i < propertyNames.length; i++) {
            final String value = props.getProperty(propertyNames[i]);
            if (value != null) {
                final File file = new File(value);
                final File parent = file.getParentFile();
                if (parent != null && parent.isDirectory()) {
                    home = parent.getAbsolutePath();
                }
            }
        }

        return home;
    }

    private static String discoverCbHomeFromClassLoaders() {
        final ClassLoader classloader = Utils.class.getClassLoader();
        if (classloader instanceof URLClassLoader) {
            final URL[] urls = ((URLClassLoader) classloader).getURLs();
            for (int i = 0; i < urls.length; i++) {
                final URL url = urls[i];
                String path = url.getPath();
                if (path != null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Classpath element <" + path + ">");
                    }

                    // Only the first matching classpath entry whose directory has more than one
                    // child is used; the rest are never examined.
                    final int off = path.indexOf("/WEB-INF/classes");
                    if (off != -1) {
                        try {
                            // Going through URI decodes escapes in the URL path, e.g. %20 becomes
                            // a space, before the File is built.
                            final URI uri = new URI(path);
                            File file = new File(uri.getPath());
                            final File[] list = file.listFiles();
                            // listFiles returns null for a non-directory, so such entries are
                            // skipped.
                            if (list != null && list.length > 1) {
                                // walk five levels up from the classes directory
                                for (int j = 0; j < 5; j++) {
                                    // Trace from /opt/cb/tomcat/webapps/cb/WEB-INF/classes:
                                    // WEB-INF, cb, webapps, tomcat, then /opt/cb after the fifth
                                    // step.
                                    file = file.getParentFile();
                                }

                                try {
                                    // If canonicalization fails, the undecoded classpath path
                                    // string is returned unchanged.
                                    path = file.getCanonicalPath();
                                } catch (final IOException ex) {
                                }
                                return path;
                            }
                        } catch (final URISyntaxException ex) {
                        }
                    }
                }
            }
        }

        return null;
    }

    public String getCbInstallDir() {
        // Throws until setCbInstallDir has received a non-blank value.
        if (installDir == null) {
            throw new IllegalStateException("CBPaths.cbInstallDir not set");
        }
        return installDir;
    }

    public File getCBHomeDir() {
        return new File(getCbInstallDir());
    }

    public void setCbInstallDir(final String codebeamerHomeValue) {
        // Blank input is stored as null and also removes codebeamer.home from the system
        // properties.
        this.installDir = StringUtils.trimToNull(codebeamerHomeValue);
        try {
            if (this.installDir != null) {
                System.getProperties().put(CODEBEAMER_HOME, this.installDir);
            } else {
                System.getProperties().remove(CODEBEAMER_HOME);
            }
        } catch (final Throwable e) {
            logger.warn("Could not set system property <" + CODEBEAMER_HOME + "> to <" + this.installDir + ">", e);
        }
    }

    public String getProjectsDir() {
        if (projectsDir == null) {
            // Computed once and cached, so a later change of the home does not move it unless
            // setProjectsDir(null) clears the cache.
            projectsDir = new File(getCbInstallDir(), "repository/src").getAbsolutePath();
        }
        return projectsDir;
    }

    public void setProjectsDir(String projectsDir) {
        this.projectsDir = projectsDir;
    }

    public File getTomcatDir() {
        // Reads only catalina.base, never catalina.home, and returns null when it is unset.
        final String catalinaHome = System.getProperty(CATALINA_BASE);
        if (catalinaHome != null) {
            return new File(catalinaHome);
        }
        return null;
    }

    public File getTomcatCommonLibDir() {
        final File tomcat = getTomcatDir();
        // With Tomcat this is common/lib under catalina.base; without it, lib under the home.
        return tomcat != null ? new File(tomcat, "common/lib") : new File(getCbInstallDir(), "lib");
    }

    public File getLogDir() {
        final File tomcat = getTomcatDir();
        return tomcat != null ? new File(tomcat, "logs") : new File(getCbInstallDir(), "logs");
    }

    public File getAntHomeDir() {
        return new File(getCbInstallDir(), "ant");
    }

    public File getRepositoryDir() {
        return new File(getCbInstallDir(), REPOSITORY_DIR_NAME);
    }

    /**
     * @return the directory of the configuration files (e.g. configuration.properties) below the codebeamer home
     */
    public File getConfigurationDir() {
        return new File(getCbInstallDir(), "config");
    }

    /**
     * @return whether the directory of the built-in (Derby) database exists below the repository directory
     */
    public boolean isDerbyDirExist() {
        return new File(getRepositoryDir(), "derby").isDirectory();
    }

    public File getManagedScmRepositoryTopDir() {
        // Falls back to the repository directory when nothing was set or when creating the
        // requested directory failed.
        return (managedScmRepositoryTopDir == null) ? getRepositoryDir() : managedScmRepositoryTopDir;
    }

    public void setManagedScmRepositoryTopDir(File dir) {
        // Cleared first, so a null argument or a failed mkdirs also drops any earlier value.
        managedScmRepositoryTopDir = null;

        if (dir != null) {
            if (!dir.exists()) {
                boolean created = dir.mkdirs();

                logger.info("Created " + dir.getAbsolutePath() + ": " + created);

                if (created) {
                    logger.info("Created " + dir.getAbsolutePath());
                    managedScmRepositoryTopDir = dir;
                } else {
                    logger.warn("Could not created directory: " + dir.getAbsolutePath());
                }
            } else {
                managedScmRepositoryTopDir = dir;
            }
        }
    }

    public File getCbWebappDir() {
        if (webAppDir == null) {
            // init always passes a non-null File, so this only throws after setCbWebappDir(null).
            throw new IllegalStateException("CBPaths.cbWebAppDir is not set");
        }
        return webAppDir;
    }

    public void setCbWebappDir(final File directory) {
        this.webAppDir = directory;
        try {
            if (this.webAppDir != null) {
                System.getProperties().put(CB_WEBAPPS_DIR, this.webAppDir.getAbsolutePath());
            } else {
                System.getProperties().remove(CB_WEBAPPS_DIR);
            }
        } catch (final Throwable e) {
            logger.warn("Could not set system property <" + CB_WEBAPPS_DIR + "> to <" + this.webAppDir + ">", e);
        }
    }

    /**
     * @return the web application's classes: the system property <code>cb.classes.dir</code>, else WEB-INF/classes
     */
    public File getClassesDir() {
        // The system property is read on every call and is not cached, so changing it takes effect
        // immediately.
        return new File(System.getProperty("cb.classes.dir", new File(getCbWebappDir(), "WEB-INF/classes").getPath()));
    }

    /**
     * @return the web application's libraries: the system property <code>cb.lib.dir</code>, else WEB-INF/lib
     */
    public File getLibDir() {
        return new File(System.getProperty("cb.lib.dir", new File(getCbWebappDir(), "WEB-INF/lib").getPath()));
    }

    public File getTemplatesDir() {
        return new File(getCbWebappDir(), "config/templates");
    }

    /**
     * @return the directory of the custom logos below the codebeamer home
     */
    public File getLogoDir() {
        return new File(getCbInstallDir(), "logo");
    }

    /**
     * @return the jar of the Word (DOCX) export application that runs as a separate process: the system property
     *         <code>cb.msoffice.export.jar</code>, else word-export.jar in the library directory
     */
    public File getMsofficeExportAppJar() {
        // The default follows getLibDir, so setting cb.lib.dir also moves the default jar
        // location.
        return new File(System.getProperty("cb.msoffice.export.jar", new File(getLibDir(), "word-export.jar").getPath()));
    }

    @Override
    public String toString() {
        // Reads the fields directly, so it never throws while they are unset; projectsDir shows
        // null until getProjectsDir has run.
        return "CBPaths[" + CODEBEAMER_HOME + "='" + installDir + "', webAppDir='" + webAppDir + "', projectsDir='" + projectsDir + "']";
    }
}
