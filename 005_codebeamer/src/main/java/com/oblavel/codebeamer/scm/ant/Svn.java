package com.oblavel.codebeamer.scm.ant;

import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.svn.SvnJavaScmProvider;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;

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
 * Implementation of the SVN command as an Ant task.
 *
 */
public class Svn extends Task
{
    /**
     * Message passed with the --message option
     */
    private String message = null;

    /**
     * Character encoding passed with the --encoding option
     */
    private String encoding = null;

    /**
     * Revision or revision range; NONE is replaced by 0
     */
    private String revision = null;

    /**
     * Quiet option
     */
    private boolean quiet = false;

    /**
     * Xml option
     */
    private boolean xml = false;

    /**
     * Verbose option
     */
    private boolean verbose = false;

    /**
     * Recursive option
     */
    private boolean recursive = false;

    /**
     * Non-recursive option
     */
    private boolean non_recursive = false;

    /**
     * User login identifier
     */
    private String username = null;

    /**
     * Password login identifier
     */
    private String password = null;

    /**
     * No authorization cache option
     */
    private boolean no_auth_cache = false;


    /**
     * Non-interactive option
     */
    private boolean non_interactive = false;

    /**
     * URL in form of http://, svn://, svn+ssh://
     */
    private String url = null;

    /**
     * Target URL
     * form of http://, svn://, svn+ssh://, or a filesystem path
     */
    private String urlTo = null;

    /**
     * Path to the working copy file
     */
    private String path = null;

    /**
     * Configuration directory option
     */
    private String config_dir = null;

    /**
     * The destination directory for the output
     */
    private File destination = null;

    /**
     * The command name of svn
     */
    private String command = null;

    /**
     * Output file, used as redirection for stdout
     */
    private File output = null;

    /**
     * Error file, used as redirection for stderr
     */
    private File error = null;

    /**
     * Dump file, redirection for stdin
     */
    private File dumpfile = null;

    /**
     * Options for svn
     */
    private String options = "";

    /**
     * Fail if svn exits with an error?
     */
    private boolean failonerror = true;

    /**
     * Files to apply the command svn on
     */
    private String files = null;

    /**
     * --old option
     */
    private boolean oldTarget = false;

    /**
     * --new option
     */
    private boolean newTarget = false;

    /**
     * Relocates the working copy to the new URL
     */
    private boolean relocate = false;

    /**
     * Value for the LANG and LC_ALL environment variables
     */
    private String lang = null;
    
    /**
     * Type of the repository to be created (bdb or fsfs)
     */
    private String fs_type = null;

    /**
     * A shared error stream among commands
     */
    private OutputStream errorStream = null;

    /**
     * A shared output stream among commands
     */
    private OutputStream outputStream = null;

    /**
     * Stream mapped to a file to pass it as stdin stream to the ant task execution
     */
    private InputStream stdin = null;

    /** The friendly name of the svn executable. */
    public static final String SVN_EXE = "svn";
    public static final String SVNADMIN_EXE = "svnadmin";

    /**
     * SVN executer
     */
    public void execute() throws BuildException
    {
        if( command == null )
            throw new BuildException( "\"command\" is mandatory", getLocation() );

        Commandline cmd = new Commandline();
        
        // flag for detection of "svn create" command
        boolean isCreateCommand = command.startsWith("create");

        // run java version instead?
        if (isCreateCommand)
        {
            // These three commands run in-process through SvnJavaScmProvider and return before any
            // stream setup or cleanup, so the dump file is not deleted for them.
            createLocalRepository();
            return;
        }

        // run java version instead?
        if (command.startsWith("import"))
        {
            importToRepository();
            return;
        }

        // run java version instead?
        if (command.startsWith("load"))
        {
            loadToRepository();
            return;
        }

        // configure executable
        if( isCreateCommand )
            // create command needs svnadmin
            cmd.setExecutable( ExePaths.search( SVNADMIN_EXE ) );
        else
            cmd.setExecutable( ExePaths.search( SVN_EXE ) );

        cmd.createArgument().setValue( command );

        // set fs-type
        if( fs_type != null )
        {
            cmd.createArgument().setValue( "--fs-type" );
            cmd.createArgument().setValue(fs_type);
        }

        // prepare command
        if( revision != null )
        {
            cmd.createArgument().setValue( "--revision" );
            cmd.createArgument().setValue(revision);
        }
        if( quiet )
            cmd.createArgument().setValue( "--quiet" );
        if( verbose )
            cmd.createArgument().setValue( "--verbose" );
        if( xml )
            cmd.createArgument().setValue( "--xml" );
        if( recursive )
            cmd.createArgument().setValue( "--recursive" );
        if( non_recursive )
            cmd.createArgument().setValue( "--non-recursive" );
        if( username != null )
        {
            cmd.createArgument().setValue( "--username" );
            cmd.createArgument().setValue(username);
            if( password != null )
            {
                cmd.createArgument().setValue( "--password" );
                cmd.createArgument().setValue(password);
            }
        }
        if( no_auth_cache )
            cmd.createArgument().setValue( "--no-auth-cache" );
         if( non_interactive )
             cmd.createArgument().setValue( "--non-interactive" );
         if( relocate )
             cmd.createArgument().setValue( "--relocate" );

        if( config_dir != null )
        {
            cmd.createArgument().setValue( "--config-dir" );
            cmd.createArgument().setValue(config_dir);
        }
        if( message != null )
        {
            cmd.createArgument().setValue( "--message" );
            cmd.createArgument().setValue(message);
        }
        if( encoding != null )
        {
            cmd.createArgument().setValue( "--encoding" );
            cmd.createArgument().setValue(encoding);
        }
        // Options are separated by ";" and each piece is trimmed; empty pieces such as in "a;;b"
        // are skipped.
        StringTokenizer st = new StringTokenizer( options, ";", false );
        while( st.hasMoreTokens() )
        {
            String o = st.nextToken().trim();
            if( o.length() != 0 )
                cmd.createArgument().setValue(o);
        }
        if( url != null )
        {
            if( oldTarget )
                cmd.createArgument().setValue(  "--old" );

            if( newTarget )
                cmd.createArgument().setValue(  "--new" );

            // Never true at this point, since create has already returned.
            if (isCreateCommand) {
                //  we need the direcotry-path in case of create-command
                try {
                    URL u = new URL(url);
                    url = new File(u.getPath()).getAbsolutePath();
                } catch (MalformedURLException e) {
                    throw new BuildException( "MalformedURLException; "  + e.getMessage() );
                }
            } else {
                // The relocate flag is passed as encodeUnderscore, which encodeURL does not read.
                url = encodeURL(url, relocate);

            }

            // The field itself is replaced with the encoded form, so running execute twice would
            // encode the URL again.
            cmd.createArgument().setValue(url);
        }
        // Only the path part of the target URL is encoded; a plain filesystem path without "//" is
        // returned unchanged.
        if( urlTo != null )
            cmd.createArgument().setValue(encodeURL(urlTo, false));

        if( files != null )
        {
            // Files use the same ";" splitting as options, dropping empty entries.
            st = new StringTokenizer( files, ";", false );
            while( st.hasMoreElements() )
            {
                String o = st.nextToken().trim();
                if( o.length() != 0 )
                    cmd.createArgument().setValue(o);
            }
        }
        if( path != null )
            cmd.createArgument().setValue(path);

        PumpStreamHandler pumpStreamHandler = null;

        try
        {
          // configure PumpStreamHandler
            pumpStreamHandler = new PumpStreamHandler( getOutputStream(), getErrorStream(), stdin );
            
            runCmd( cmd, pumpStreamHandler );
        }
        finally 
        {
            // always try to close streams
            if (errorStream != null)
            {
                try {
                    errorStream.close();
                } catch (IOException e) {
                    throw new BuildException( e.getMessage(), getLocation() );
                }
            }
            if (outputStream != null)
            {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new BuildException( e.getMessage(), getLocation() );
                }
            }
            if (stdin != null)
            {
                try {
                    stdin.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // The dump file is deleted after every svn run, whether it succeeded or failed.
            if (dumpfile != null)
            {
            	// delete the dump file
            	dumpfile.delete();
            }
        }
    }

    /**
     * Restore the contents of a dump file into a repository
     */
    protected void loadToRepository() throws BuildException
    {
        try {
            // Here files names the repository directory and dumpfile the dump to load; a null
            // files throws NullPointerException, which is wrapped.
            new SvnJavaScmProvider().importDump(new File(files), dumpfile);
        } catch (Throwable ex) {
            throw new BuildException(ex);
        }
    }

    /**
     * Create a revision based on contents of local files and directories in a repository
     */
    protected void importToRepository() throws BuildException
    {
        try {
            ScmProvider provider = new SvnJavaScmProvider();
            // ':' is passed as the delimiter when parsing the repository URL.
            ScmProviderRepository repository = provider.makeProviderScmRepository(url, ':');
            repository.setUser(username);
            repository.setPassword(password);
            // The destination directory is the source of the import, with "Import" as the commit
            // message.
            provider.importFile(new ScmRepository<>(repository), new ScmFileSet(destination), true, "Import", false);
        } catch (Throwable ex) {
            throw new BuildException(ex);
        }
    }

    /**
     * Prepare a directory for versioning by creating the directories that will make up the Subversion repository
     */
    protected void createLocalRepository() throws BuildException
    {
        try {
            File repositoryLocation = new File(files);
            // File.delete only removes a file or an empty directory, so an existing non-empty
            // directory stays and its delete fails silently.
            repositoryLocation.delete();
            new SvnJavaScmProvider().createLocalRepository(repositoryLocation);
        } catch (Throwable ex) {
            throw new BuildException(ex);
        }
    }

    private void setEnv( Execute exe )
    {
        // Constructing Environment logs the PATH on every command.
        Environment env = new Environment();

        // add C language if defined
        if( lang != null )
        {
            log( "Setting LANG and LC_ALL environment variables to <" + lang + ">", Project.MSG_INFO );

            // set language parameters
            org.apache.tools.ant.types.Environment.Variable lang_var = new org.apache.tools.ant.types.Environment.Variable();
            lang_var.setKey("LANG");
            lang_var.setValue(lang);
            env.addVariable(lang_var);

            // set LC_ALL = lang, otherwise it has precedence over LANG
            org.apache.tools.ant.types.Environment.Variable lc_all_var = new org.apache.tools.ant.types.Environment.Variable();
            lc_all_var.setKey("LC_ALL");
            lc_all_var.setValue(lang);
            env.addVariable(lc_all_var);
        }

        // set environment
        exe.setEnvironment( env.getVariables() );
    }

    private int runCmd( Commandline cmd, ExecuteStreamHandler out )
    {
        try
        {
            org.apache.tools.ant.Project aProj = getProject();
            Execute exe =  (out == null) ? new Execute() : new Execute(out);

            // set environmental variables
            setEnv( exe );

            exe.setAntRun(aProj);
            // The default is stored in the field, so later runs reuse it.
            if( destination == null )
                // use Ant base dir as default
                destination = getProject().getBaseDir();

            // The mkdirs result is ignored; a failure shows up when the process is started.
            if( !destination.exists() )
                destination.mkdirs();

            log("WorkingDirectory: " + destination, Project.MSG_INFO);
            exe.setWorkingDirectory(destination);

            // executing the command
            exe.setCommandline( cmd.getCommandline() );

            // logging the command
            String[] cl = cmd.getCommandline();
            for ( int i = 0; i < cl.length; ++i )
            {
                String cv = cl[i];
                // Skips the value after "--password" so it is never logged, e.g. "secret" is
                // logged as "******". i is advanced past the value.
                if ( cv.startsWith("--password") && i < cl.length - 1) {
                    // replace password with "*****" for a parametr following --password
                    String pwd = StringUtils.repeat("*",cl[i+1].length());
                    log("PAR: <" + cl[i++] + "> <" + pwd + ">", Project.MSG_INFO);
                } else {
                    log("PAR: <" + cl[i] + ">", Project.MSG_INFO);
                }
            }

            // execute
            int retCode = exe.execute();

            log("svn exit code: " + retCode, Project.MSG_INFO);

            // process the retCode
            if( Execute.isFailure(retCode) && failonerror )
            {
                String errorStr = "svn exit error code: " + retCode;

                // flush streams
                if (outputStream != null)
                     outputStream.flush();

                if (errorStream != null)
                    errorStream.flush();

                // construct error message form the error output file
                if( error != null && error.exists() )
                {
                    String emsg = Common.readFileToString(error);
                    if( emsg != null && emsg.length() != 0 )
                        errorStr += ";" + emsg;
                }

                // throw build exception
                throw new BuildException( errorStr, getLocation() );
            }
            return retCode;
        }
        catch( IOException e )
        {
            // only the executable is named, the arguments may contain the password
            String msg = "Failed executing: " + cmd.getExecutable() + ". Exception: " + e.getMessage();
            throw new BuildException( msg, getLocation() );
        }
    }

    public void setUsername( String user )
    {
        username = user;
        // A blank username becomes null, which also suppresses --password, because the password is
        // only sent along with a username.
        if( username != null )
        {
            username = username.trim();
            if( username.length() == 0 )
                username = null;
        }
    }

    public void setPassword( String value )
    {
        password = value;
        if( password != null )
        {
            // The password is not trimmed, so spaces count; only an empty string becomes null.
            if( password.length() == 0 )
                password = null;
        }
    }

    /**
     * Redirect output to this file.
     */
    public void setOutput( File file )
    {
        output = file;
    }

    /**
     * Redirect error out to this file.
     */
    public void setError( File file )
    {
        error = file;
    }

    /**
     * @see AbstractCvsTask#getOutputStream()
     */
    protected OutputStream getOutputStream()
    {
        if( outputStream == null )
        {
            if( output != null )
            {
                try
                {
                    // The file is opened without append, so each new stream truncates the earlier
                    // output.
                    setOutputStream(
                        new PrintStream( new BufferedOutputStream( new FileOutputStream( output.getPath(), false ) ) ) );
                }
                catch( IOException e )
                {
                    throw new BuildException( e, getLocation() );
                }
            }
            else
                setOutputStream( new LogOutputStream( this , Project.MSG_WARN ) );
        }
        return outputStream;
    }


    /**
     * @see AbstractCvsTask#getErrorStream()
     */
    protected OutputStream getErrorStream()
    {
        if( errorStream == null )
        {
            if( error != null )
            {
                try
                {
                    setErrorStream(
                        new PrintStream( new BufferedOutputStream( new FileOutputStream( error.getPath(), false ) ) ) );
                }
                catch( IOException e )
                {
                    throw new BuildException( e, getLocation() );
                }
            }
            else
                setErrorStream( new LogOutputStream( this, Project.MSG_WARN ) );
        }
        return errorStream;
    }

    protected void setErrorStream( OutputStream stream )
    {
        errorStream = stream;
    }

    protected void setOutputStream( OutputStream stream )
    {
        outputStream = stream;
    }

    public void setFiles(String value)
    {
        // A null value throws NullPointerException. Blank input becomes null.
        files = value.trim();
        if( files.length() == 0 )
            files = null;
    }

    public void setOptions( String value )
    {
        options = value.trim();
    }

    public void setFailonerror( boolean failOnError )
    {
        failonerror = failOnError;
    }

    public void setDestination(File dir )
    {
        destination = dir;
    }

    public void setRevision(String value)
    {
        revision = value.trim();
        if( revision.length() == 0 )
            revision = null;
        else
        {
            // Only an "a:b" range is normalised, e.g. "NONE:120" becomes "0:120"; a single "NONE"
            // is passed on unchanged.
            StringTokenizer st = new StringTokenizer( revision, ":", false );
            if( st.countTokens() == 2 )
            {
                String r1 = st.nextToken().trim();
                if( r1.equals("NONE") )
                    r1 = "0";
                String r2 = st.nextToken().trim();
                if( r2.equals("NONE") )
                    r2 = "0";
                revision = r1 + ':' + r2;
            }
        }
    }
    public void setVerbose(boolean value )
    {
        verbose = value;
    }

    public void setCommand(String value)
    {
        command = value.trim();
        // A blank command becomes null, which execute rejects.
        if( command.length() == 0 )
            command = null;
    }

    public void setNo_auth_cache(boolean value)
    {
        no_auth_cache = value;
    }

    public void setNon_interactive(boolean value)
    {
        non_interactive = value;
    }

    public void setNon_recursive(boolean value)
    {
        non_recursive = value;
    }

    public void setRecursive(boolean value)
    {
        recursive = value;
    }

    public void setOld(boolean value)
    {
        oldTarget = value;
    }

    public void setNew(boolean value)
    {
        newTarget = value;
    }

    public void setRelocate(boolean value)
    {
        relocate = value;
    }

    public void setUrl( String value )
    {
        url = setUrlString( value );

    }

    public void setUrlTo( String value )
    {
        urlTo = setUrlString( value );
    }

    private String setUrlString(String value )
    {
        String ustr = value.trim();
        if( ustr.length() == 0 )
            ustr = null;
        else
        {
            int off = ustr.lastIndexOf('/');
            if( off != -1 )
            {
                if( off == ustr.length() - 1 )
                    ustr = ustr.substring( 0, off ).trim();
            }
        }
        return ustr;
    }

    public void setPath( String value )
    {
        if( value != null )
        {
            value = value.trim();
            if( value.length() == 0 )
                value = null;
        }
        path = value;
    }

    public void setEncoding( String value )
    {
        if( value != null )
        {
            value = value.trim();
            if( value.length() == 0 )
                value = null;
        }
        encoding = value;
    }

    public void setEnv_lang( String value )
    {
        if( value != null )
        {
            value = value.trim();
            if( value.length() == 0 )
                value = null;
        }
        lang = value;
    }

    public void setQuiet( boolean value )
    {
        quiet = value;
    }

    public void setXml( boolean value)
    {
        xml = value;
    }

    public void setConfig_dir( String dir )
    {
        config_dir = dir.trim();
        if( config_dir.length() == 0 )
            config_dir = null;
    }

    public void setMessage(String msg )
    {
        message = msg;
    }
    
    /**
     * @param value Type of the repository
     */
    public void setFs_type( String value )
    {
        if( value != null )
        {
            value = value.trim();
            // "#" and "default" mean the same as no value, so no --fs-type is passed.
            if( value.length() == 0 || value.equals("#") || value.equals("default") )
                value = null;
        }
        fs_type = value;
    }
    
    /**
     * @param file Dump file, opened as stdin stream for the ant task execution
     */
    public void setDumpfile( File file )
    {
        dumpfile = file;
        try {
            // The file is opened at once, when the attribute is set; if opening fails, only an
            // error is logged and stdin stays null.
            log( "Dump file: " + dumpfile.getAbsolutePath() + " size: " + NumberFormat.getInstance().format(dumpfile.length()), Project.MSG_INFO );
            stdin = new BufferedInputStream( new FileInputStream(dumpfile) );
        } catch (IOException ex) {
            // log the problem and continue
            log("Couldn't open <" + dumpfile.getAbsolutePath() + ">;" + ex.getMessage(), Project.MSG_ERR);
        }
    }

    /**
     * Encode a URL. The scheme and host part is kept, the path is encoded.
     * @param url Original URL string
     * @return Encoded URL string
     */
    private String encodeURL(String url, boolean encodeUnderscore) 
    {
        StringBuffer buf = new StringBuffer();

        // Get past the this "  schema://host/  "  part
        int off = url.indexOf("//");
        if (off == -1) {
            log("Wrong URL: <" + url + ">, (\"//\" not found)", Project.MSG_ERR);
            // return the original URL
            return url;
        }
        off = url.indexOf('/',off + 2);
        if (off == -1) {
            log("Wrong URL: <" + url + ">, (\"/\" not found)", Project.MSG_ERR);
            // return the original URL
            return url;
        }

        String urlStr = url.substring(0,off);
        buf.append(urlStr);              // this part shall not be encoded
        url = url.substring(off);

        // we shall handle the volume parts, because is seems to be an URI/URL character
        // how - "/s:/test" shall be "/s:/test" and not "/s%3A/test" 
        try {
            // A drive path such as "/s:/test" keeps its first 3 characters "/s:" unencoded, so the
            // colon is not encoded.
            if( url.matches( "/[A-Za-z]:/.*" ) )
            {
                // it's a windows system with volume path
                buf.append(url.substring(0,3));  // append  
                url = url.substring(3);
            }
        } catch (Exception e) {}

        // Encode the rest of the URL
        buf.append(URLCoder.encode(url));

        return buf.toString();
    }    
}
