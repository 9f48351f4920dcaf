/*
 * Runs an Ant build as a separate operating-system process and reports its outcome. launch first
 * gathers default properties describing the install, web application, project, user and host. It
 * builds the ANT_OPTS value from configured JVM arguments plus security-manager options, and
 * assembles an environment with an empty CLASSPATH. Those properties, merged with the user-defined
 * ones, are written to a temporary properties file, and an ant command line is built from the
 * build file, logging level, property file, -lib directories, listener and targets. The process
 * runs in the project directory while its stdout and stderr are mirrored into an HTML pre block on
 * the optional PrintStream, and the collected text and exit value become a BuildResult.
 * parseProperties and parseTargets turn user-entered text into the maps and lists that launch
 * takes.
 */
package com.oblavel.codebeamer.servlet.build.ant;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.build.BuildResult;
import com.oblavel.codebeamer.servlet.build.ant.listener.ConfigurerListener;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.OutputStreamConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Main;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;

/**
 ** Launcher Facade of Ant 
 */
public class AntLauncher {
    
	private static final Logger log = Logger.getLogger(AntLauncher.class);

	/**
	 * Shared eager instance returned by getInstance. The class keeps no per-build fields, so all
	 * build data travels through parameters and locals.
	 */
	private static AntLauncher instance = new AntLauncher();
    
    
    /** Environment variable key name of the ANT_OPTS */
    private static final String ANT_OPTS_ENVIRONMENTVARIABLE_NAME = "ANT_OPTS";
    
    /** CLASSPATH */
    private static final String CLASSPATH = "CLASSPATH";
    
    /** Name of Java system environment variable: CodeBeamer install directory */
	public static final String CB_INSTALLDIR = "CB_INSTALLDIR";

    /** Name of Java system environment variable: The root directory of the web application */
	public static final String CB_WEBAPP_DIR = "CB_WEBAPP_DIR";

    /** Name of Java system environment variable: host name referred by CodeBeamer */
	public static final String CB_HOST = "CB_HOST";

    /** Name of Java system environment variable: URL of the Remote API */
	public static final String CB_REMOTE_API_URL = "CB_REMOTE_API_URL";

    /** Name of Java system environment variable: CB_REF_PREFIX */
	public static final String CB_REF_PREFIX = "CB_REF_PREFIX";

    /** Name of Java system environment variable: CB_PASSIVE_MODE */
	public static final String CB_PASSIVE_MODE = "CB_PASSIVE_MODE";

    /** Name of Java system environment variable: CB_USER_ID */
	public static final String CB_USER_ID = "CB_USER_ID";

    /** Name of Java system environment variable: ID of the project referred by CB */
	public static final String CB_PROJ_ID = "CB_PROJ_ID";

    /** Name of Java system environment variable: name of the project referred by CB */
	public static final String CB_PROJECT_NAME = "CB_PROJECT_NAME";

    /** Name of Java system environment variable: home directory of a project referred by CB */
	public static final String CB_PROJECT_DIR = "CB_PROJECT_DIR";

    /** Name of Java system environment variable: home directory of a project referred by CB, in canonical form */
	public static final String CB_PROJECT_DIR_CANONICAL = "CB_PROJECT_DIR_CANONICAL";

    /** Name of Java system environment variable: source directory of the extracted revision of the used SCM of a project referred by CB */
    public static final String CB_SRCDIR = "CB_SRCDIR";

    /** Name of Java system environment variable: documentation directory of a project referred by CB */
    public static final String CB_DOCDIR = "CB_DOCDIR";
    
    public AntLauncher() {
    	super();
    }    
    
    public static AntLauncher getInstance() {
    	return instance;
    }
    
    /**
	 * Launches Ant and returns the build result.
     * @param out print out messages to it, may be <code>null</code>
     * @param buildFileName the Ant build file, resolved against the source directory or the web application if not found
	 * @param targets Ant targets to execute
     * @param userDefinedProperties user defined Ant properties
     * @param loggingLevel 0 quiet, 1 normal, 2 verbose, 3 debug
	 * @return the result of the build
	 * @throws IOException if the working directory doesn't exist or the properties file can't be written
	 */
	public BuildResult launch(ServletContext context, PrintStream out, String buildFileName, List<String> targets, ProjectDto project, UserDto user, String srcDir, String projectDir, Map<String, String> userDefinedProperties, int loggingLevel) throws IOException {
		// exitValue stays 0 when execution throws before Execute returns, so in that case the
		// failure is detected through buildError instead.
		int exitValue = 0;
		Date startDate = new Date();
		String output = null;
		String error = null;
				
        // This map feeds getSecurityOptions, which reads from it and removes CB_WEBAPP_DIR, and it
        // is later written to the temporary properties file. The order of those two steps
        // therefore decides what ends up in the file.
        Map<String, String> properties = getDefaultAntProperties(context, project, user, srcDir, projectDir);
        
        
        // setup ANT environment variables
        StringBuilder antOpts =	new StringBuilder( 256 );
        
        {
        	// Together, trimToNull and isNotBlank mean a blank configured value adds nothing to
        	// ANT_OPTS.
        	final String jvmArgs = StringUtils.trimToNull(Config.getAntJvmArgs() );
        	if( StringUtils.isNotBlank( jvmArgs )) {
        		antOpts.append( jvmArgs );
        	}
        }

        // Security options follow the configured JVM args, separated by a single space. For
        // example, args "-Xmx512m" plus options "-Djava.security.manager ..." give "-Xmx512m
        // -Djava.security.manager ...".
        final String javaSecurityOptions	= getSecurityOptions(properties);
        if (StringUtils.isNotBlank(javaSecurityOptions)) {
            if( antOpts.length() != 0 ) {
            	antOpts.append( ' ' );
            }
        	antOpts.append( javaSecurityOptions );
        }
        
        final Set<String>	env		= new HashSet<String>();
        // CLASSPATH is given an empty value so an inherited class path is not handed to the Ant
        // process.
        env.add( CLASSPATH + '=' );
                
        // ANT_OPTS is set only when something was collected. Since the default-environment copy
        // below skips ANT_OPTS, the child otherwise gets no ANT_OPTS entry from this set.
        if( antOpts.length() != 0 ) {
            final String antOptsEnv	= ANT_OPTS_ENVIRONMENTVARIABLE_NAME + '=' + antOpts.toString();        
        	if( log.isInfoEnabled()) {
        		log.info( antOptsEnv );
        	}
        	env.add( antOptsEnv );
        }
        
        // add default Ant environment variables
        final Map	environmentVariables	= Environment.getDefaultEnvironment();        
        // Copies the default environment as KEY=value strings, skipping ANT_OPTS and CLASSPATH so
        // the entries added above are the only ones for those names.
        for( final Iterator	i = environmentVariables.keySet().iterator();  i.hasNext();) {
        	final Object	key		= i.next();
        	
            // don't overwrite CLASSPATH and ANT_OPTS environment variables
            if (key.equals(ANT_OPTS_ENVIRONMENTVARIABLE_NAME)) {
                continue;
            }
            if (key.equals(CLASSPATH)) {
                continue;
            }
            
        	env.add( key.toString() + "=" + environmentVariables.get( key ));
        }
        
        // get full path of Ant build file
        buildFileName	= getBuildFileAbsolutePath(context, srcDir, buildFileName);
        
        // add user defined properties to map
        copyMap(userDefinedProperties, properties);
        
        // No extra loggers are passed to Ant, and ConfigurerListener is the one listener
        // registered.
        final Set<Class<? extends BuildLogger>> loggerClass = new HashSet<Class<? extends BuildLogger>>();
		final Set<Class<? extends BuildListener>> listenerClass = new HashSet<Class<? extends BuildListener>>();
		listenerClass.add(ConfigurerListener.class);
        
        logClassPath();

        // createTempFile adds no dot before the suffix, so the name looks like
        // "cb-antlnc123properties".
        final File propertiesFile = File.createTempFile("cb-antlnc", "properties");        
        
        final Properties antProperties = new Properties();
        antProperties.putAll( properties );
        final FileOutputStream antPropertiesStream	= new FileOutputStream( propertiesFile );
        // Properties.store writes standard properties-file syntax with escaping, which Ant reads
        // back through -propertyfile.
        antProperties.store( antPropertiesStream, null );
        antPropertiesStream.close();

        // The command line runs in this order: the ant launcher path, then the options from
        // getAntOptions, then the targets.
        final List<String> commandArray = getAntCommandArray(buildFileName, propertiesFile, loggerClass, listenerClass, loggingLevel, targets);
        
        // TODO: permission denied on executing "bin/ant"
        Common.chmodEnsureExecutable(new File(getAntPath()));

        log.info( "Launching " + Main.getAntVersion() +  " as...\"");
        for (String command : commandArray) {
        	log.info("  \"" + command + "\"");        	
        }

        // projectDir must name an existing directory; otherwise launch throws IOException before
        // anything is written to out.
        File workingDir = new File(projectDir);
		if (!workingDir.isDirectory()) {
			throw new IOException("<" + workingDir.getAbsolutePath() + "> doesn't exist");
		}	

		OutputStreamConsumer errorStream = null;
		OutputStreamConsumer outputStream = null;
        Throwable buildError = null;
        
        // Any Throwable from here on is stored in buildError rather than rethrown, so a failed run
        // still produces a BuildResult.
        try {
            // write preamble of exec output
			if (out != null) {
            	out.println( "<pre style=\"background: #f0f0f0; border: 1px dotted #3c78b5;\">" );
                out.flush();
			}
			
	        // and allow the collection of stderr and stdout
            errorStream = new OutputStreamConsumer(out);
            outputStream = new OutputStreamConsumer(out);
            errorStream.setCollecting(true);
            outputStream.setCollecting(true);
			
			// now run Ant
			final PumpStreamHandler handler = new PumpStreamHandler( outputStream, errorStream );
			final Execute execute		= new Execute( handler );
			execute.setWorkingDirectory( workingDir );				
			execute.setCommandline( commandArray.toArray( new String [ commandArray.size()] ));
			// setNewenvironment is not called, so Ant's default applies and these entries are
			// added to the server process's own environment.
			execute.setEnvironment( env.toArray( new String [ env.size()] ));
			
			if( log.isDebugEnabled()) {
				log.debug( "WorkingDirectory: "  +  workingDir.getAbsolutePath());
				final String[]	environment	= execute.getEnvironment();
				final int len = environment == null ? 0 : environment.length;
				for( int i = 0; i < len; i++ ) {
					log.debug( "Environment key/value <"  + environment[ i ] + ">" );
				}
			}
			// execute blocks until the Ant process ends. Execute.isFailure counts a non-zero exit
			// code as failure.
			exitValue = execute.execute();
			log.info( "Build completed, successful: " +  ( ! Execute.isFailure( exitValue )) + " threads: " +  Thread.activeCount());

			// collect the output and error messages of the build
			final String outputLog = outputStream.toString();
			// Blank output leaves output as null in the result rather than an empty string.
			if (StringUtils.isNotBlank(outputLog)) {
				if (log.isDebugEnabled()) {
					log.debug("  out:\n" + outputLog);
				}
				output = outputLog;
			}

			final String errorLog = errorStream.toString();
			// Any non-blank stderr text, even a warning, later marks the build as failed.
			if (StringUtils.isNotBlank(errorLog)) {
				log.info("  err:\n" + errorLog);
				error = errorLog;
			}
		} 
		catch ( Throwable e ) {
            //FIXME: catch Throwable -> it's too broad, need to report for any build from CodeBeamer
            buildError = e;
            log.error( "Failed to complete build", e );
        }
		finally {
			if (outputStream != null) {
				// Each close failure is only logged, so one failing stream does not stop the other
				// from being closed or the pre element from being ended.
				try {
					outputStream.close();
				} catch (IOException ex) {
					log.error(ex);
				}
			}
			
			if (errorStream != null) {
				try {
					errorStream.close();
				} catch (IOException ex) {
					log.error(ex);
				}
			}

			if (out != null) {
	            out.println("</pre>");
			    out.flush();
			}
            
            // delete the temporary property file if you're not in debug mode
            if (propertiesFile != null && !log.isDebugEnabled()) {
            	propertiesFile.delete();
            }
		}

        // Stderr text takes precedence and marks failure on its own. Failing that, a failing exit
        // code sets the error to "Ant exit value: N", for example "Ant exit value: 1" with empty
        // stderr. Otherwise a caught Throwable supplies the error text.
        boolean successful = true;
        if (StringUtils.isNotBlank(error)) {
            successful = false;
        } else if (Execute.isFailure(exitValue)) {
            successful = false;
            error = (StringUtils.isNotBlank(error) ? (error + "\n\n") : "");
            error += "Ant exit value: " + exitValue;
        } else if (buildError != null) {
            successful = false;
            error = (StringUtils.isNotBlank(error) ? (error + "\n\n") : "");
            // For a BuildException the full toString is used; any other Throwable contributes only
            // its message.
            error += (buildError instanceof BuildException) ? buildError.toString() : buildError.getMessage();
        }
        
		if (out != null) {
			out.println("<strong>" +
					(successful ?
							"<span style=\"color: green;\">Successful.</span>" :
							"<span style=\"color: red;\">Failed.</span>") 
					+ "</strong><br/>");
			out.flush();
		}
        
        // The end date is taken after streams are closed and the status line is printed, so the
        // recorded duration covers the whole launch.
        final BuildResult buildResult = new BuildResult(
        		successful,
        		startDate,
        		new Date(),
				output,
				error);
        
        return buildResult;
	}

	protected void copyMap(Map<String, String> input, Map<String, String> output) {
		// Does nothing if either map is null. Entries with a null key or value are skipped, and
		// existing keys in output are overwritten.
		if (input != null && output != null) {
			for (Map.Entry<String, String> option : input.entrySet()) {
	            if (option.getKey() != null && option.getValue() != null) {
	            	output.put(option.getKey().toString(), option.getValue().toString());
	            }
	        }
	    }
	}
	
	/** Default JVM options to run Ant securely */
	protected String getSecurityOptions(Map<String, String> properties) {
	    // In development mode no security manager or -D options are added, so ANT_OPTS carries
	    // only the configured JVM args.
	    if (Config.isDevelopmentMode()) {
	        return "";
	    }

	    // LinkedHashMap keeps insertion order, so the options appear in ANT_OPTS in the order they
	    // are put here.
	    final Map<String, String> options = new LinkedHashMap<String, String>();
	    
        File antHome = CBPaths.getInstance().getAntHomeDir();
	    File javaPolicyFile = new File(antHome, "bin/ant-build.policy");
	    // A null value makes the loop below emit the bare key without quotes, turning on the
	    // default security manager with the policy file given next.
	    options.put("-Djava.security.manager", null);
	    options.put("-Djava.security.policy", javaPolicyFile.getAbsolutePath());

	    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
	    String tmpDirPath = tmpDir.getAbsolutePath();
	    options.put("-Djava.io.tmpdir", tmpDirPath);

	    // -DCB_HOST carries the host taken from the remote API URL. -DANT_HOST carries the local
	    // machine's name, or that same CB_HOST value if the lookup fails.
	    String hostName = properties.get(CB_HOST);
	    options.put("-D" + CB_HOST, hostName);
	    
	    try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
        }
	    options.put("-DANT_HOST", hostName);	    
	    options.put("-D" + CB_INSTALLDIR, properties.get(CB_INSTALLDIR));
	    // Uses remove rather than get, so CB_WEBAPP_DIR reaches Ant only as a JVM option and is
	    // missing from the properties file written later.
	    options.put("-D" + CB_WEBAPP_DIR, properties.remove(CB_WEBAPP_DIR));
	    options.put("-D" + CB_PROJECT_DIR, properties.get(CB_PROJECT_DIR));
        options.put("-D" + CB_PROJECT_DIR_CANONICAL, properties.get(CB_PROJECT_DIR_CANONICAL));
	    
	    final StringBuilder buf = new StringBuilder(256);
	    // A blank value yields a bare key, while a non-blank value yields a quoted pair. For
	    // example, -Djava.io.tmpdir with /tmp becomes "-Djava.io.tmpdir=/tmp", quotes included.
	    for (Map.Entry<String, String> option : options.entrySet()) {
	        final String key = option.getKey();
	        if (StringUtils.isNotBlank(key)) {
	        	if (buf.length() != 0) {
	        		buf.append(' ');
	        	}

	        	boolean hasValue	= StringUtils.isNotBlank(option.getValue()); 
	        	if (hasValue) {
	        		buf.append('"');
	        	}
	        	buf.append(key);	        	
	        	if (hasValue) {
	            	buf.append('=');
	            	buf.append(option.getValue());
	        		buf.append('"');
	        	}
	        }
	    }
	    
	    return buf.toString();
	}

	protected void logClassPath() {
		// Lists the class-loader URLs only at TRACE level and only when the loader is a
		// URLClassLoader.
		if( log.isTraceEnabled()) {
			final ClassLoader		classloader	= getClass().getClassLoader();
			
			if( classloader instanceof URLClassLoader ) {
				final URL[] urls	= ((URLClassLoader) classloader).getURLs();
				for( int i = 0; i < urls.length; i++ ) {
					log.trace( "url: " + urls[ i ] );
				}			
			}
		}
	}
	
    /**
     * Reads one property per line. Each line is trimmed, a leading -D is dropped, and the line is
     * split at its first '='; lines without '=' are ignored and later duplicates win. For example,
     * " -Dfoo = bar=baz " gives key "foo" and value "bar=baz", and null input gives an empty map.
     */
    public static Map<String, String> parseProperties(String propertiesString) {
        propertiesString = StringUtils.trimToEmpty(propertiesString);
        final Map<String, String> props = new HashMap<String, String>();

        final StringTokenizer st = new StringTokenizer(propertiesString, "\n", false);
		while (st.hasMoreTokens()) {
			String prop = st.nextToken().trim();

			if (prop.startsWith("-D")) {
				prop = StringUtils.substringAfter(prop, "-D").trim();
			}
			if (prop.indexOf("=") != -1) {
				String key = StringUtils.substringBefore(prop, "=").trim();
				String value = StringUtils.substringAfter(prop, "=").trim();
                log.debug("Property <" + key + "> value <" + value + ">");

				props.put(key, value);
			}
		}

		return props;
	}

	/**
	 * Commas and whitespace both separate targets, so "clean, dist  test" gives [clean, dist,
	 * test]. Null or blank input gives an empty list.
	 */
	public static List<String> parseTargets(String targetString) {
        targetString = StringUtils.trimToEmpty(targetString);
        final List<String> targets = new ArrayList<String>();
        final StringTokenizer st = new StringTokenizer(targetString.replace(',', ' '));
        while( st.hasMoreTokens()) {
        	targets.add(st.nextToken().trim());
        }
		return targets;
	}	
	
    /**
     * Backslashes become slashes before the leading-slash test, so "\WEB-INF\build.xml" is also
     * resolved inside the web application.
     */
    protected static String getBuildFileAbsolutePath(ServletContext servletContext, String srcDir, String buildFileName) {
        File buildFile = new File(buildFileName);

        if (!buildFile.exists()) {
        	buildFileName = buildFileName.replace('\\', '/');
        	if (buildFileName.startsWith("/")) {
        		buildFile = new File(servletContext.getRealPath(buildFileName));
        	} else {            
        		buildFile = new File(srcDir + File.separator + buildFileName);
        	}
        }
        
        return buildFile.getAbsolutePath();
    }

	/**
	 * The install and web-app directories and the project id and name are always set. The user id
	 * is set only for a user with an id. Directory entries depend on a non-null projectDir or
	 * srcDir, and CB_DOCDIR is projectDir plus "docs". CB_PROJECT_DIR_CANONICAL is canonical on
	 * every platform, while the other paths are canonical only on Windows.
	 */
	protected static Map<String, String> getDefaultAntProperties(ServletContext context, ProjectDto project, UserDto user, String srcDir, String projectDir) {
		final Map<String, String> properties = new HashMap<String, String>();
        properties.put(CB_INSTALLDIR, winPathToCanonical(CBPaths.getInstance().getCbInstallDir()));
        properties.put(CB_WEBAPP_DIR, winPathToCanonical(context.getRealPath("")));
        if(user != null && user.getId() != null) {
        	properties.put(CB_USER_ID, user.getId().toString());
        }
        properties.put(CB_PROJ_ID, project.getId().toString());        
        properties.put(CB_PROJECT_NAME, StringUtils.trimToEmpty(project.getName()));
        
        if (projectDir != null) {
	        properties.put(CB_PROJECT_DIR, winPathToCanonical(projectDir));
            properties.put(CB_PROJECT_DIR_CANONICAL, convertToCanonical(projectDir));
	        properties.put(CB_DOCDIR, winPathToCanonical(projectDir + File.separatorChar + "docs"));
        }

        if (srcDir != null) {
        	properties.put(CB_SRCDIR, winPathToCanonical(srcDir));
        }
        
        // CB_HOST is the host part of the remote API URL. If that URL is malformed, the error is
        // logged and the host name of the configured location URL is used instead.
        String remotApiUrl = Config.getRemoteApiUrl();
        properties.put(CB_REMOTE_API_URL, remotApiUrl);
  		try {
  			final URL host = new URL( remotApiUrl );
            properties.put(CB_HOST, host.getHost());
  		} catch ( MalformedURLException e ) {
  		    log.error( CB_REMOTE_API_URL  +  "=" + remotApiUrl + " is invalid", e );
            properties.put(CB_HOST, Config.getLocationURL().getHostName());
  		}

        String refPrefix = "";
        String passiveMode = "";
        // The user is reloaded through Acl.findUser. Its name becomes CB_REF_PREFIX and its
        // getUnused1 value becomes CB_PASSIVE_MODE, each written as "" when null.
        if (user != null && user.getId() != null) {
            user = Acl.findUser(user.getId());
            if (user != null) {
                refPrefix = user.getName();
                passiveMode = user.getUnused1();
            }
        }

        properties.put(CB_REF_PREFIX, StringUtils.defaultString(refPrefix));
        properties.put(CB_PASSIVE_MODE, StringUtils.defaultString(passiveMode));

        return properties;
	}

    /**
     * Under Windows, converts path to canonical form, otherwise returns
     * the path argument.
     * @param dir the pathname string
     * @return the canonical path name of the directory
     */
    protected static String winPathToCanonical(String dir) {
        // On other platforms the path string is returned untouched, including any ".." segments.
        return Common.isWinPlatform() ? convertToCanonical(dir) : dir;
    }

    private static	String	convertToCanonical( final String dir )
    {
        // If canonicalisation fails, it is logged at INFO and the input is returned unchanged.
        try {
            return new File(dir).getCanonicalPath();
        } catch (IOException ex) {
        	log.info( "Converting path '" + dir + "' to canonical form has failed, using original path instead." );
            // use the original path
            return dir;
        }
    }

    protected static List<String> getAntCommandArray(String buildFileName, File propertiesFile, Set<Class<? extends BuildLogger>> loggerClass, Set<Class<? extends BuildListener>> listenerClass, int loggingLevel, List<String> targets) {	
		final List<String>	commandArray	= new ArrayList<String>();
		
		// The first element is the launcher script path, to which getAntPath appends ".bat" on
		// Windows.
		final String antPath = getAntPath();
		commandArray.add(antPath);

		List<String> antOptions = getAntOptions(buildFileName, propertiesFile, loggerClass, listenerClass, loggingLevel);
		
		commandArray.addAll(antOptions);
		
        // Targets come after every option. A null or empty list lets Ant run the build file's
        // default target.
        if( targets != null ) {
			commandArray.addAll( targets );
        }
		
		return commandArray;
	}

	protected static String getAntPath() {
		// For example, an Ant home of /opt/ant gives /opt/ant/bin/ant.
		final File antPath = new File(CBPaths.getInstance().getAntHomeDir(), "bin/ant");

        String path	= antPath.getAbsolutePath();
		
		if( Common.isWinPlatform() ) {
			path += ".bat";
		}
		
		return path;
	}

	protected static List<String> getAntOptions(String buildFileName,
												File propertiesFile,
												Set<Class<? extends BuildLogger>> loggerClass, 
												Set<Class<? extends BuildListener>> listenerClass, 
												int loggingLevel) {

		final List<String> options = new ArrayList<String>();
		
        // Do not read the configuration files:
        //  ${TOMCAT_HOME}/bin/ant/etc/antrc
        //  ${HOME}/.antrc
        if( ! Common.isWinPlatform()) {
            options.add("--noconfig");
        }

        options.add("-buildfile");
		options.add(buildFileName);
		
        // Level 0 adds -quiet, 1 adds nothing, 2 adds -verbose and 3 adds -debug. Any other value
        // is logged and treated like 1.
        switch( loggingLevel ) {
        case 2:
    		options.add("-verbose");
        	break;
        case 3:
    		options.add("-debug");
        	break;
        case 0:
    		options.add("-quiet");
        	break;
        case 1:
        	break; // Ant default is info
        default:
            log.info( "Unsupported logging level " + loggingLevel + ", falling back to regular logging..." );
            break;
        }
        
        // The properties file is how the default and user-defined properties reach Ant.
        if (propertiesFile != null) {
    		options.add("-propertyfile");
    		options.add(propertiesFile.getAbsolutePath());
        }

        // Library directories are added in this order: Ant's own lib, the web application's
        // classes, its lib, then the Tomcat common lib.
        CBPaths cbpaths = CBPaths.getInstance();
        File antLib = new File(cbpaths.getAntHomeDir(), "lib");
        addLibDir(antLib, options);
        addLibDir(cbpaths.getClassesDir(), options);
        addLibDir(cbpaths.getLibDir(), options);
        addLibDir(cbpaths.getTomcatCommonLibDir(), options);

        if (Config.isDevelopmentMode()) {
            try {
                // Goes three levels up from the classes directory and adds build/classes from
                // there. Any exception, such as a missing parent, is logged and the entry is
                // skipped.
                File rootDir = cbpaths.getClassesDir().getParentFile().getParentFile().getParentFile();
                addLibDir(new File(rootDir, "build/classes"), options);
            } catch (Exception ignored) {
                log.info("Can not add path to 'build/classes' in development mode:", ignored);
            }
        }

        if( loggerClass	!= null ) {
            // Loggers and listeners are named by fully qualified class name, so Ant must be able
            // to load them from its class path or the -lib directories above.
            for( final Class<? extends BuildLogger>	logger	: loggerClass ) {
	    		options.add("-logger");
	    		options.add(logger.getName());
	        }	        
        }
		
        if( listenerClass	!= null ) {
            for( final Class<? extends BuildListener> listener : listenerClass ) {
	    		options.add("-listener");
	    		options.add(listener.getName());
	        }	        
        }
        
        // -noinput keeps Ant from waiting on console input in the background process.
        options.add("-noinput");
        
		return options;
	}

    private static void addLibDir(File path, List<String> options) {
        // Adds the pair "-lib <absolute path>", and skips a null path without logging.
        if (path != null) {
            options.add("-lib");
            options.add(path.getAbsolutePath());
        }
    }
}
