package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.Config;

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
 * Discovers and tries to find the directories of the running instance of CodeBeamer
 * or set these. See {@link #setCbInstallDir(String)},{@link #setProjectsDir(String)}
 * and also: {@link #CODEBEAMER_HOME}.
 */
public class CBPaths {

	private static final Logger logger = Logger.getLogger(CBPaths.class);

	/**
	 * Build properties file loaded from the classpath.
	 */
	public static final String BUILD_PROPERTY_FILE = "/build-test.properties";

	public static final String CODEBEAMER_HOME = "codebeamer.home";
	public static final String CB_WEBAPPS_DIR = "codebeamer.webapps.dir";
	
	public static final String CATALINA_BASE = "catalina.base";
	public static final String CATALINA_HOME = "catalina.home";
	public static final String[] CATALINA_PROPERTIES = new String[] { CATALINA_BASE, CATALINA_HOME };
	
	
	/**
	 * This is an eager singleton, so init runs when the class is loaded. That reads system
	 * properties and deletes temporary directories.
	 */
	private static final CBPaths instance = new CBPaths();

	private String  installDir;
	private File 	webAppDir = null;
	private String  projectsDir = null;
	
	public final static String REPOSITORY_DIR_NAME ="repository";
	
	protected CBPaths() {
		init();
	}

	public static CBPaths getInstance() {
		return instance;
	}
	
	/**
	 * Loads the {@link #BUILD_PROPERTY_FILE} from the classpath.
	 * 
	 * @return the properties loaded, empty, if load failed.
	 *
	 */
	public static Properties loadPropertiesFile() {
		Properties props = new Properties();
		// The file is looked up relative to the Utils class; the leading "/" makes it an absolute
		// classpath path.
		InputStream inputStream = Utils.class.getResourceAsStream(BUILD_PROPERTY_FILE);
		if (inputStream != null) {
			try {
				try {
					props.load(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (IOException ex) {
				logger.warn("Could not load '" + BUILD_PROPERTY_FILE + "'", ex);
			}
		}
		return props;
	}
	
	/**
	 * Forward slashes are turned into the platform separator before the directory check. A blank
	 * path is never valid.
	 */
	public static boolean isValidDir(String pathname) {
		if (StringUtils.isNotBlank(pathname)) {
			File file = new File(pathname.replace("/", File.separator));
			return file.isDirectory();
		}
		return false;
	}
	
	/**
	 * Tries to discover the path of the running CodeBeamer instance.
	 */
	private void init() {
		
		String cbInstallDir = System.getProperty(CODEBEAMER_HOME);
		String cbWebappsDir = System.getProperty(CB_WEBAPPS_DIR);

		// Discovery is on unless the property CBPaths.discover is exactly "false", ignoring case.
		boolean discover = !"false".equalsIgnoreCase(System.getProperty("CBPaths.discover"));
		
		logger.info("CBPAths." + CODEBEAMER_HOME + " is:" + cbInstallDir + ", tries to discover if missing:" + discover);

		// The order of lookup is: the codebeamer.home system property, then the parent of
		// catalina.base or catalina.home, then the build properties file, then the class loader's
		// URLs.
		if (StringUtils.isBlank(cbInstallDir) && discover) {
			cbInstallDir = findHomeByCatalinaProperties(System.getProperties(), CATALINA_PROPERTIES);

			if ( StringUtils.isBlank(cbInstallDir) ) {
				//if the property is not set, read it from the build properties file
				Properties props = loadPropertiesFile();
				cbInstallDir = props.getProperty(CODEBEAMER_HOME);

				//maybe an absolute path
				if (isValidDir(cbInstallDir)) {
					cbInstallDir = StringUtils.replace(cbInstallDir, "/", File.separator);
				} else {
					cbInstallDir = discoverCbHomeFromClassLoaders();
				}
				if (StringUtils.isBlank(cbWebappsDir)) {
					cbWebappsDir = props.getProperty(CB_WEBAPPS_DIR);
					if (cbWebappsDir != null) {
						cbWebappsDir = StringUtils.replace(cbWebappsDir, "/", File.separator);
						// Any ${codebeamer.home} placeholder in the webapps dir is replaced with
						// the install dir resolved above, which may be null.
						cbWebappsDir = StringUtils.replace(cbWebappsDir, "${codebeamer.home}", cbInstallDir);
					}
				}

				//also copy to System properties. 
				try {
					// The build properties are copied into the System properties only on the
					// branch where the file was consulted.
					System.getProperties().putAll(props);
				} catch (Throwable ex) {
					logger.warn("Could not add " + BUILD_PROPERTY_FILE + " to System properties", ex);
				}
			}
		}
		
		setCbInstallDir(cbInstallDir);
		//default location of webapp
		setCbWebappDir(new File(StringUtils.defaultString(cbWebappsDir, cbInstallDir + "/tomcat/webapps/cb")));
		try {
			// cleanTmp throws when the install dir is unset, because getRepositoryDir calls
			// getCbInstallDir. The catch keeps startup going in that case.
			cleanTmp();
		} catch (Throwable ex) {
			logger.info("Could not clean Tomcat temp folder (only a problem if we run on Tomcat)", ex);
		}
	}

	private void cleanTmp() {
		//Tomcat
		File tmpDir = new File(getTomcatDir(), "tmp");
		if (getTomcatDir() != null && tmpDir.isDirectory()) {
			try {
				FileUtils.cleanDirectory(tmpDir);
			} catch (IOException ex) {
				//ignore
			}
		}
		// The repository/wiki directory is deleted completely on every construction of this class.
		tmpDir = new File(getRepositoryDir(), "wiki");
		FileUtils.deleteQuietly(tmpDir);
	}

	private static String findHomeByCatalinaProperties(Properties props, String[] propertyNames) {
		if (logger.isTraceEnabled()) {
			for (Object key : props.keySet()) {
				logger.trace("Property <" + key + "> <" + props.getProperty((String) key) + ">");
			}
		}

		String home = null;
		// The first property whose parent is an existing directory wins, so catalina.base is tried
		// before catalina.home.
		for (int i = 0; (home == null && i < propertyNames.length); i++) {
			String value = props.getProperty(propertyNames[i]);
			if (value != null) {
				File file = new File(value);
				File parent = file.getParentFile();
				if (parent != null && parent.isDirectory()) {
					home = parent.getAbsolutePath();
				}
			}
		}
		return home;
	}

	private static String discoverCbHomeFromClassLoaders() {

		//if the property is not set, guess it from the classpath of the class loader
		ClassLoader classloader = Utils.class.getClassLoader();
		if (classloader instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader) classloader).getURLs();
			for (int i = 0; i < urls.length; i++) {
				URL url = urls[i];
				String path = url.getPath();
				if (path != null) {
					if (logger.isTraceEnabled()) {
						logger.trace("Classpath element <" + path + ">");
					}
					int off = path.indexOf("/WEB-INF/classes");
					if (off != -1) {
						try {
							URI uri = new URI(path);
							File file = new File(uri.getPath());
							File[] list = file.listFiles();
							// A match needs the classes dir to hold more than one entry. The home
							// dir is taken as five levels above it, so a path like
							// /home/webapps/cb/WEB-INF/classes/ gives /home as long as the
							// trailing "/" makes getPath keep it. Running out of parents leaves
							// file null, and that throws a NullPointerException.
							if (list != null && list.length > 1) {
								//some odd way of walking up many parents ...
								for (int j = 0; j < 5; j++) {
									file = file.getParentFile();
								}
								try {
									path = file.getCanonicalPath();
								} catch (IOException ex) {
									//ignore
								}
								return path;
							}
						} catch (URISyntaxException ex) {
							//ignore
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Where did we install CodeBeamer?
	 * Use wisely, try to guess other path locations from the install dir.
	 */
	public String getCbInstallDir() {
		if (installDir == null) {
			throw new IllegalStateException(CBPaths.class.getSimpleName() + ".cbInstallDir not set");
		}
		return installDir;
	}
	
	public File getCBHomeDir() {
		return new File (getCbInstallDir());
	}

	/** Sets the path of the directory where CodeBeamer was installed. */
	public void setCbInstallDir(String codebeamerHomeValue) {
		// The value is trimmed, and a blank value clears the dir, which also removes the system
		// property.
		installDir = StringUtils.trimToNull(codebeamerHomeValue);
		
		try {
			if (installDir != null) { 
				System.getProperties().put(CODEBEAMER_HOME, installDir);
			}
			else {
				System.getProperties().remove(CODEBEAMER_HOME);
			}
		}
		catch (Throwable ex) {
			logger.warn("Could not set system property <" + CODEBEAMER_HOME + "> to <" + installDir + ">", ex);
		}
	}

	/**
	 * Returns the project directory path, by default the repository src dir.
	 * 
	 */
	public String getProjectsDir() {
		// The default is computed lazily on the first call and then cached; a later change to the
		// install dir does not update it.
		if (projectsDir == null) {
			projectsDir = new File(getCbInstallDir(), "repository/src").getAbsolutePath(); 
		}
		return projectsDir;
	}

	public void setProjectsDir(String projectsDir) {
		this.projectsDir = projectsDir;
	}

	public File getTomcatDir() {
		// catalina.base is read here, not catalina.home.
		String catalinaHome = System.getProperty(CATALINA_BASE);
		if (catalinaHome != null) {
			return new File(catalinaHome);
		}
		return null;
	}

	public File getTomcatCommonLibDir() {
		File tomcat = getTomcatDir();
		return tomcat != null ? new File(tomcat, "common/lib") : new File(getCbInstallDir(), "lib");
	}

	public File getLogDir() {
		File tomcat = getTomcatDir();
		return tomcat != null ? new File(tomcat, "logs") : new File(getCbInstallDir(), "logs");
	}
	
	public File getAntHomeDir() {
		return new File(getCbInstallDir(), "ant");
	}

	public File getRepositoryDir() {
		return new File(getCbInstallDir(), REPOSITORY_DIR_NAME);
	}

	/**
	 * Return the directory where the scm repostiories are checked out.
	 */
	public File getManagedScmRepositoryTopDir() {
		File scmDir = Config.getManagedScmRepositoryTopDir();
		if ( scmDir == null ) {
			scmDir = getRepositoryDir();
		}
		return scmDir;
	}
	
	/**
	 * Returns the CodeBeamer webapp dir that is running right 
	 * now.
	 */
	public File getCbWebappDir() {
		if (webAppDir == null) {
			throw new IllegalStateException(CBPaths.class.getSimpleName() + ".cbWebAppDir is not set");
		}
		return webAppDir;
	}

	/**
	 * Sets the location of the directory of the codebeamer.war. See also: {@link #setCbInstallDir(String)}.
	 */
	public void setCbWebappDir(File directory) {
		webAppDir = directory;
		try {
			if (webAppDir != null) {
				System.getProperties().put(CB_WEBAPPS_DIR, webAppDir.getAbsolutePath());
			}
			else {
				System.getProperties().remove(CB_WEBAPPS_DIR);
			}
		}
		catch (Throwable ex) {
			logger.warn("Could not set system property <" + CB_WEBAPPS_DIR + "> to <" + webAppDir + ">", ex);
		}
	}

	public File getClassesDir() {
		return new File(getCbWebappDir(), "WEB-INF/classes");
	}

	public File getLibDir() {
		return new File(getCbWebappDir(), "WEB-INF/lib");
	}

	/**
	 * @return reference to templates directory in the codebeamer config directory.
	 */
	public File getTemplatesDir() {
		return new File(getCbWebappDir(), "config/templates");
	}
	
	@Override
	public String toString() {
		return "CBPaths[" + CODEBEAMER_HOME + "='" + installDir + "', webAppDir='" + webAppDir + "', projectsDir='" + projectsDir + "']";
	}
}
