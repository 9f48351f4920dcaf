package com.oblavel.codebeamer.scm.ant;

import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import org.apache.catalina.util.URLEncoder;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteStreamHandler;
import org.apache.tools.ant.taskdefs.LogOutputStream;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.Commandline;

/**
 * Task definition of SubVersion Commands.
 *
 */
public class Svn extends Task {

	public static final String SVN_EXE = "svn";
	public static final String SVNADMIN_EXE = "svnadmin";

	private String revision = null;
	private boolean quiet = false;
	private boolean xml = false;
	private boolean verbose = false;
	private boolean recursive = false;
	private boolean non_recursive = false;
	private String username = null;
	private String password = null;
	private boolean no_auth_cache = false;
	private boolean non_interactive = false;
	private String url = null;
	private String urlTo = null;
	private String path = null;
	private String config_dir = null;
	private File destination = null;
	private String command = null;
	private File output = null;
	private File error = null;
	private File dumpfile = null;
	private String options = "";
	private boolean failonerror = true;
	private String files = null;
	private boolean oldTarget = false;
	private boolean newTarget = false;
	private boolean relocate = false;
	private String message = null;
	private String encoding = null; // for commit

	private String lang = null; // environment LANG variable

	private String fs_type = null;

	private OutputStream errorStream = null;
	private OutputStream outputStream = null;
	private InputStream stdin = null;

    // The method executing the command
    public void execute() throws BuildException {

        if( command == null ) {
            throw new BuildException( "\"command\" is mandatory", getLocation() );
        }

        Commandline cmd = new Commandline();

        // A command starting with "create" never reaches the svnadmin branch or the URL-to-path
        // conversion below, because it returns here first.
        boolean isCreateCommand = command.startsWith("create");

        if (isCreateCommand) {
        	createLocalRepository();
        	return;
        }

        // "import", "load" and "create" go through the ScmProvider instead of spawning the svn
        // executable.
        if (command.startsWith("import")) {
        	importToRepository();
        	return;
        }

        if (command.startsWith("load")) {
        	loadToRepository();
        	return;
        }


        if (isCreateCommand)
        	cmd.setExecutable(Environment.search(SVNADMIN_EXE));
        else
        	cmd.setExecutable(Environment.search(SVN_EXE));

        cmd.createArgument().setValue( command );

        if( fs_type != null ) {
        	cmd.createArgument().setValue( "--fs-type" );
        	cmd.createArgument().setValue( fs_type );
        }

        if( revision != null ) {
        	cmd.createArgument().setValue( "--revision" );
        	cmd.createArgument().setValue( revision );
        }

        if( quiet ) {
        	cmd.createArgument().setValue( "--quiet" );
        }

        if( verbose ) {
        	cmd.createArgument().setValue( "--verbose" );
        }

        if( xml ) {
        	cmd.createArgument().setValue( "--xml" );
        }

        if( recursive ) {
        	cmd.createArgument().setValue( "--recursive" );
        }

        if( non_recursive ) {
        	cmd.createArgument().setValue( "--non-recursive" );
        }

        if( username != null ) {
        	cmd.createArgument().setValue( "--username" );
        	cmd.createArgument().setValue( username );

            // A password is passed only together with a username.
            if( password != null ) {
            	cmd.createArgument().setValue( "--password" );
            	cmd.createArgument().setValue( password );
            }
        }

        if( no_auth_cache ) {
        	cmd.createArgument().setValue( "--no-auth-cache" );
        }

        if( non_interactive ) {
        	cmd.createArgument().setValue( "--non-interactive" );
        }

        if (relocate)
        	cmd.createArgument().setValue( "--relocate" );

        if( config_dir != null ) {
        	cmd.createArgument().setValue( "--config-dir" );
        	cmd.createArgument().setValue( config_dir );
        }

        if( message != null ) {
        	cmd.createArgument().setValue( "--message" );
        	cmd.createArgument().setValue( message );
        }

        if (encoding != null) {
        	cmd.createArgument().setValue( "--encoding" );
        	cmd.createArgument().setValue( encoding );
        }

        // Options are separated by ';' and each non-empty token becomes one separate argument.
        StringTokenizer st = new StringTokenizer( options, ";", false );
        while( st.hasMoreTokens() ) {
            String o = st.nextToken().trim();
            if( o.length() == 0 ) continue;
            cmd.createArgument().setValue( o );
        }

        if( url != null ) {

        	if (oldTarget)
        		cmd.createArgument().setValue( "--old" );

        	if (newTarget)
        		cmd.createArgument().setValue( "--new" );

        	if (isCreateCommand) {
        		try {
        			// For create command, convert an URL to absolute path
					URL u = new URL(url);
					url = new File(u.getPath()).getAbsolutePath();
				} catch (MalformedURLException e) {
					throw new BuildException("MalformedURLException; " + e.getMessage());
				}
        	} else {
        		// With relocate set, underscores in the URL are percent-encoded as well.
        		url = this.encodeURL(url, this.relocate);
        	}

        	cmd.createArgument().setValue( url );
        }

        if( urlTo != null ) {
        	cmd.createArgument().setValue( this.encodeURL(urlTo, false) );
        }

        if( files != null ) {

        	st = new StringTokenizer( files, ";", false );
        	while( st.hasMoreElements() ) {
        		String o = st.nextToken().trim();
        		if( o.length() == 0 ) continue;
        		cmd.createArgument().setValue( o );
        	}
        }

        if (path != null)
        	cmd.createArgument().setValue( path );

		try {

			// pump the output
			PumpStreamHandler pumpStreamHandler = new PumpStreamHandler( getOutputStream(), getErrorStream(), stdin );

			this.runCmd(cmd, pumpStreamHandler);

		} finally {

			if( errorStream != null ) {
				try {
					errorStream.close();
				} catch (IOException e) {
					throw new BuildException(e.getMessage(), getLocation());
				}
			}

			if( outputStream != null ) {
				try {
					outputStream.close();
				} catch (IOException e) {
					throw new BuildException(e.getMessage(), getLocation());
				}
			}

            if (stdin != null) {
                try {
                    stdin.close();
                } catch (IOException ex) {
                    // ignore
                }
            }

            // Delete temp dump file
            if (dumpfile != null)
            	dumpfile.delete();
		}
    }

    /**
     * Loads dump file into the repository
     * @throws BuildException
     */
	protected void loadToRepository() throws BuildException {
		try {

			ScmProvider provider = ScmManager.getInstance().getProviderByType(SVN_EXE);

			// files holds the repository directory in this case.
			provider.importDump(new File(files), dumpfile);

		} catch (Throwable ex) {
			throw new BuildException(ex);
		}
	}

    protected void importToRepository() throws BuildException {

    	try {

			String providerType = SVN_EXE;
			ScmProvider provider = ScmManager.getInstance().getProviderByType(providerType);

			String scmUrl = "scm:svn:" + url;
			ScmRepository repository = ScmManager.getInstance().makeScmRepository(scmUrl);

			repository.getProviderRepository().setUser(username);
			repository.getProviderRepository().setPassword(password);

			provider.importFile(repository, new ScmFileSet(destination), true, "Import", false);

		} catch (Throwable ex) {
			throw new BuildException(ex);
		}
	}

    protected void createLocalRepository() throws BuildException {
    	try {

			ScmProvider provider = ScmManager.getInstance().getProviderByType(SVN_EXE);

			// files is taken as the repository location. Deleting it first only removes a plain
			// file or an empty directory.
			File repositoryLocation = new File(files);
			repositoryLocation.delete();
			provider.createLocalRepository(repositoryLocation);

		} catch (Throwable ex) {
			throw new BuildException(ex);
		}
    }


	/**
	 * Sets environment for session
	 * @param exe
	 */
	private void setEnv(Execute exe) {
        // The Environment constructor logs the computed PATH. Only LANG and LC_ALL are added here,
        // and both get the same value.
        Environment env = new Environment();

        if( lang != null ) {
        	log( "Setting LANG and LC_ALL environment variables to <" + lang + ">" , Project.MSG_INFO );

            Environment.Variable lang_var = new Environment.Variable();
            lang_var.setKey("LANG");
            lang_var.setValue(lang);
            env.addVariable(lang_var);

        	Environment.Variable lc_all_var = new Environment.Variable();
            lc_all_var.setKey("LC_ALL");
            lc_all_var.setValue(lang);
            env.addVariable(lc_all_var);
        }
        exe.setEnvironment(env.getVariables());
    }

	/** Executes the command
     * @param cmd command
     * @param out stream to pump out
     */
    private int runCmd( Commandline cmd, ExecuteStreamHandler out )
    {
    	try {

            Project aProj = getProject();
            Execute exe;
            if( out == null )
                exe = new Execute();
            else
                exe = new Execute( out );

            this.setEnv(exe);

            exe.setAntRun( aProj );

            // When no destination is set, the project base directory is used and is also stored
            // back into the field.
            if( destination == null ) {
            	destination = getProject().getBaseDir();
            }

            if( !destination.exists() ) {
            	destination.mkdirs();
            }

            log( "WorkingDirectory: " + destination, Project.MSG_INFO );
            exe.setWorkingDirectory( destination );

            exe.setCommandline(cmd.getCommandline());

            String[] cl = cmd.getCommandline();

            for (int i = 0; i < cl.length; i++) {
            	String cv = cl[i];
            	// The value after "--password" is logged as asterisks of the same length, and i is
            	// advanced past it. For example, "secret" is logged as "******".
            	if (cv.startsWith("--password") && i < cl.length - 1) {
            		String pwd = StringUtils.repeat("*", cl[i + 1].length());
            		log("PAR: <" + cl[i++] + "> <" + pwd + ">" , Project.MSG_INFO);
            	} else {
                	log("PAR: <" + cl[i] + ">" , Project.MSG_INFO);
            	}
            }

            int retCode = exe.execute();

            log( "svn exit code: " + retCode, Project.MSG_INFO );

            // Streams are flushed first so that output written to the error file is complete
            // before it is read into the message.
            if (Execute.isFailure(retCode) && failonerror) {

            	String errorStr = "svn exit error code: " + retCode;

        		if (outputStream != null)
        			outputStream.flush();

        		if (errorStream != null)
        			errorStream.flush();

        		if (error != null && error.exists()) {
        			String emsg = Common.readFileToString(error);
        			if (emsg != null && emsg.length() != 0)
        				errorStr += ";" + emsg;
        		}

                throw new BuildException( errorStr, getLocation() );
            }

            return retCode;

        } catch( java.io.IOException e ) {
            String msg = "Failed executing: "
            + cmd.getExecutable() + ". Exception: " + e.getMessage();
            throw new BuildException( msg, getLocation() );
        }
    }

/* Common parameters */

	/**
	 * The username to be used in the commit, list, delete and create folder commands.
	 * @param name
	 */
    public void setUsername( String name ) {
    	this.username = name;
    	if( username != null ) {
    		username = username.trim();
    		if( username.length() == 0 ) {
    			username = null;
    		}
    	}
    }

	/**
	 * The password to be used in the commit, list, delete and create folder commands.
	 * @param value
	 */
    public void setPassword( String value ) {
    	this.password = value;
    	if( password != null ) {
    		// Unlike the username, the password is not trimmed, so whitespace inside it is kept.
    		if( password.length() == 0 ) {
                password = null;
            }
        }
    }

	/**
	 * If you want the output of the command you are about to execute to
	 * be redirected to a file.
	 * @param f file
	 */
    public void setOutput( final File f ) {
    	this.output = f;
    }

	/**
	 * An optional error log file for the svn output. If not set, the error output is logged by the task.
	 * @param f
	 */
    public void setError( final File f ) {
    	this.error = f;
    }

    /**
     * Returns stream for process output
     * @return OutputStream
     */
    protected OutputStream getOutputStream() {
        if( outputStream == null ) {
            if( output != null ) {
                try {
                    setOutputStream( new PrintStream( new BufferedOutputStream( new FileOutputStream( output.getPath(),false ) ) ) );
                }
                catch( IOException e ) {
                    throw new BuildException( e, getLocation() );
                }
            }
            else {
                setOutputStream( new LogOutputStream( this, Project.MSG_WARN ) );
            }
        }
        return outputStream;
    }

    /**
     * Returns stream for process error
     * @return OutputStream
     */
    protected OutputStream getErrorStream() {
        if( errorStream == null ) {
            if ( error != null ) {
                try {
                    setErrorStream( new PrintStream( new BufferedOutputStream( new FileOutputStream( error.getPath(),false ) ) ) );
                }
                catch( IOException e ) {
                    throw new BuildException( e, getLocation() );
                }
            }
            else {
                setErrorStream( new LogOutputStream( this, Project.MSG_WARN ) );
            }
        }
        return errorStream;
    }

    /**
     * Sets error stream
     * @param stream new stream for the error output
     */
    protected void setErrorStream( OutputStream stream ) {
        this.errorStream = stream;
    }

    /**
     * Sets output stream
     * @param stream new stream for the output
     */
    protected void setOutputStream( OutputStream stream ) {
    	outputStream = stream;
    }

/* RECOGNIZED PARAMETERS */

	/**
	 * The semicolon seperated list of files
	 * @param f
	 */

    public void setFiles(String f) {
    	files = f.trim();
    	if( files.length() == 0 ) {
    		files = null;
        }
    }

	/**
	 * List of command options
	 * @param value
	 */
    public void setOptions(String value) {
    	options = value.trim();
    }

	/** Determines to throw buildexception on execution error
	 * @param value
	 */
    public void setFailonerror(boolean value) {
        failonerror = value;
    }

     /**
	 * Base directory for the command execution
	 * @param d
	 */
    public void setDestination (  final File d  ) {
    	this.destination = d;
    }

  	/**
	 * Specific revision to be used in 'checkout' command
     * or revision range in 'diff' command, e.g. "1234:5678"
	 * @param value
     */
    public void setRevision(String value) {
    	// A value with no ':' is stored as it is. With exactly two ':'-separated parts, NONE
    	// becomes 0, for example "NONE:1234" becomes "0:1234".
    	revision = value.trim();
    	if( revision.length() == 0 ) {
    		revision = null;
    	}
    	else {
    		// replace NONE with 0
    		StringTokenizer st = new StringTokenizer( revision, ":", false );
    		if( st.countTokens() == 2 ) {
    			String r1 = st.nextToken().trim();
    			if (r1.equals("NONE"))
    				r1 = "0";
    			String r2 = st.nextToken().trim();
    			if (r2.equals("NONE"))
    				r2 = "0";
    			revision = r1 + ':' + r2;
    		}
    	}
    }

  	/**
	 * Verbose output with details of change
	 * @param value
     */
    public void setVerbose(boolean value) {
    	this.verbose = value;
    }

    public void setCommand( String value ) {
    	this.command = value.trim();
    	if( this.command.length() == 0 ) {
    		this.command = null;
    	}
    }

	/**
	 * Prevent caching of authentication information.
	 * @param value
	 */
    public void setNo_auth_cache(boolean value) {
    	no_auth_cache = value;
    }

	/**
	 * Never prompt for authentication information.
	 * @param value
	 */
    public void setNon_interactive(boolean value) {
    	non_interactive = value;
    }

	/**
	 * Operate on a single directory only.
	 * @param value
	 */
    public void setNon_recursive(boolean value) {
    	this.non_recursive = value;
    }

	/**
	 * Descend recursively, same as --depth=infinity.
	 * @param value
	 */
    public void setRecursive(boolean value) {
    	this.recursive = value;
    }

	/** Option in the diff command
	 * @param value
	 */
    public void setOld(boolean value) {
    	this.oldTarget = value;
    }

	/** Option in the diff command
	 * @param value
	 */
    public void setNew(boolean value) {
    	this.newTarget = value;
    }

  	/** If explicitly specified, this causes switch or update to
	 * switch your working copy to another repository
	 * @param value
	 */
    public void setRelocate(boolean value) {
    	this.relocate = value;
    }

  	/**
	 * Repository path to be listed
	 * @param value
     */
    public void setUrl(String value) {
    	url = setUrlString(value);
    }

      /**
     * Path for merge command
     * @param value
     */
    public void setUrlTo(String value) {
    	urlTo = setUrlString(value);
    }

    private String setUrlString(String value) {
    	String ustr = value.trim();
    	if (ustr.length() == 0) {
    		ustr = null;
        } else {
        	int off = ustr.lastIndexOf('/');
        	// Only one trailing slash is removed: "a//" becomes "a/".
        	if (off != -1 && off == ustr.length() - 1) {
        		// remove trailing slash
        		ustr = ustr.substring(0, off).trim();
            }
        }
    	return ustr;
    }

   	/**
   	 * Path to the repository
     * @param value
   	 */
    public void setPath(String value) {
    	if (value != null) {
    		value = value.trim();
    		if(value.length() == 0 ) {
    			value = null;
            }
        }
    	path = value;
    }

    /**
     * The commit message
     * @param value
     */
    public void setMessage(String value) {
    	this.message = value;
    }

    /**
     * An encoding to be used
     * @param value
     */
    public void setEncoding (String value) {
        if (value != null) {
            value = value.trim();
            if(value.length() == 0 ) {
            	value = null;
            }
        }
        encoding = value;
    }

    /**
	 * This attribute can be used to set the LANG and LC_ALL environment variables.
	 * @param value
	 */
    public void setEnv_lang(String value) {
    	if (value != null) {
    		value = value.trim();
    		if(value.length() == 0 ) {
    			value = null;
            }
        }
    	lang = value;
    }

	/**
	 * Print nothing, or only summary information about performed operations
	 * @param value
	 */
    public void setQuiet(boolean value) {
    	this.quiet = value;
    }

	/**
	 * Output the information which was already stored into memory as xml format.
	 * @param value
	 */
    public void setXml(boolean value) {
    	this.xml = value;
    }

    /**
     * The configuration directory passed to svn as --config-dir
     * @param dir
     */
    public void setConfig_dir (String dir) {
        this.config_dir = dir.trim();
        if (config_dir.length() == 0)
            config_dir = null;
    }

    public void setFs_type (String value) {
    	if (value != null) {
    		value = value.trim();
    		// "#" and "default" mean the same as not setting --fs-type at all.
    		if(value.length() == 0 || value.equals("#") || value.equals("default")) {
    			value = null;
            }
        }
    	this.fs_type = value;
    }

    /**
     * dump file for the 'load' command
     * @param f
     */
    public void setDumpfile(File f) {
 		dumpfile = f;

  		try {
 			log("Dump file: " + dumpfile.getAbsolutePath() + " size: " + NumberFormat.getInstance().format(dumpfile.length()), Project.MSG_INFO);
 			// The opened stream becomes the process stdin and is closed after execute() finishes.
 			// If it cannot be opened, the dump file is still set and only an error is logged.
 			stdin = new BufferedInputStream(new FileInputStream(dumpfile));
 		} catch (IOException ex) {
 			log("Couldn't open <" + dumpfile.getAbsolutePath() + ">;" + ex.getMessage(), Project.MSG_ERR);
 		}
    }

    /** URL-encodes the path part of the URL
     * @param str
     * @param encode_underscore If true, underscore chars are encoded too
     * @return the encoded URL, or the original string if it is not a valid URL
     */
    private String encodeURL(String str, boolean encode_underscore) {

    	StringBuffer buf = new StringBuffer();

    	int off = str.indexOf("//");
    	if (off == -1) {
    		log("Wrong URL: <" + str + ">, (\"//\" not found)", Project.MSG_ERR);
    		return str;
    	}

    	off = str.indexOf('/', off + 2);
    	if (off == -1) {
    		log("Wrong URL: <" + str + ">, (\"/\" not found)", Project.MSG_ERR);
    		return str;
    	}

       	String urlStr = str.substring(0, off);
    	buf.append(urlStr);

    	str = str.substring(off);

    	try {
        	// A leading drive prefix such as "/C:/" is kept as it is, so its ':' is not encoded.
        	if (str.matches("(?s)/[A-Za-z]:/.*")) {
        		buf.append(str.substring(0, 3));
        		str = str.substring(3);
            }
        } catch (Exception ex) {
        	// ignore
        }

       	URLEncoder uRLEncoder = new URLEncoder();
    	uRLEncoder.addSafeCharacter('/');
    	uRLEncoder.addSafeCharacter('.');
    	uRLEncoder.addSafeCharacter('-');
    	if (!encode_underscore)
    		uRLEncoder.addSafeCharacter('_'); // not encode '_' chars

    	buf.append(uRLEncoder.encode(str));

		return buf.toString();
    }
}
