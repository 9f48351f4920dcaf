/*
 * Provides the Subversion-specific parts of an SCM provider: the ".svn" working-copy marker,
 * "scm:svn:" URLs built from a repository record or from loose parts, and loading a dump file into
 * a repository through svnadmin. importDump looks up svnadmin on the search path and feeds the
 * dump file to its standard input. Its standard output goes to a temporary file that is deleted
 * afterwards, and its error output is kept in memory for the failure message.
 */
package com.oblavel.codebeamer.scm.provider.svn;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;

public abstract class AbstractSvnScmProvider extends AbstractScmProvider {

    private static final Logger logger = Logger.getLogger(AbstractSvnScmProvider.class);
    
    /** svn admin */
    public static final String SVNADMIN_EXE = "svnadmin";
    
    public String getScmSpecificFilename() {
        return ".svn";
    }
    
    public String getScmType() {
        return "svn";
    }
    
    public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
    	String repositoryURL = StringUtils.trimToNull(StringUtils.stripEnd(repository.getRepositoryURL(), "/"));
    	if (repositoryURL == null) {
    		return null;
    	}
        StringBuffer url = new StringBuffer("scm:" + getScmType() + ":" + repositoryURL);
        if (includeModuleName) {
        	String pck = StringUtils.trimToNull(repository.getSourcePackage());
        	if (pck != null) {
        		url.append('/');
        		url.append(pck);
        	}
        }
        String result = url.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Repository Url <" + result + ">");
        }
        
        return result;
    }


    /**
     * Only repository and module go into the URL; username, password, protocol, host and port are
     * ignored for svn.
     */
    public String makeScmUrl(String repository, String username, String password,
            String protocol, String host, int port, String module) {
        StringBuffer url = new StringBuffer("scm:" + getScmType() + ":");
        url.append(StringUtils.stripEnd(repository, "/"));
        String pck = StringUtils.trimToNull(module);
        if (pck != null) {
            url.append('/');
            url.append(pck);
        }
        String result = url.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Repository Url <" + result + ">");
        }
        return result;
    }
    
    /**
     * Returns null when the path found by Environment.search is not a regular file, which makes
     * canImportDump false.
     */
    protected File getAdminExecutable() {
    	String admin = Environment.search(SVNADMIN_EXE);
       	File adminFile = new File(admin);
    	return adminFile.isFile() ? adminFile : null;
    }
    
    public boolean canImportDump() {
    	File admin = getAdminExecutable();
    	return (admin != null);
    }
    
    public void importDump(File repository, File dumpFile) throws ScmException {
    	if (! canImportDump()) {
    		throw new ScmException("Cannot load dump files, check your PATH");
    	}
    	
    	File outfile = null;
    	OutputStream out = null;
    	InputStream input = null;
    	try {
    		// svnadmin's standard output is only collected into this temporary file, which is
    		// deleted in the finally block.
    		outfile = File.createTempFile("stdout", null);

    		input = new BufferedInputStream(new FileInputStream(dumpFile));

    		ByteArrayOutputStream err = new ByteArrayOutputStream();
    		
    		out = new BufferedOutputStream(new FileOutputStream(outfile));
    		    		
    		// PumpStreamHandler takes stdout, stderr and stdin in that order, so the dump file is
    		// piped into "svnadmin --quiet load <repository>".
    		PumpStreamHandler handler = new PumpStreamHandler(out, err, input);
    		Execute exec = new Execute(handler);
    		
			List command = new ArrayList();
			
			command.add(getAdminExecutable().getAbsolutePath());
			command.add("--quiet");
			command.add("load");
			command.add(repository.getAbsolutePath());
			
    		String[] cmd = (String[])command.toArray(new String[0]);
    		// The quoted string is built only for the log line; the command itself is passed as
    		// separate arguments.
    		String execString = "\"" + StringUtils.join(cmd, "\" \"") + "\"";
    		logger.info("Executing: " + execString);
    		
    		exec.setCommandline(cmd);
    		// A failing exit code makes the collected stderr text the exception message.
    		if (Execute.isFailure(exec.execute())) {
    			String errorMessage = err.toString();
    			logger.warn("Error: " + errorMessage);
    			throw new ScmException(errorMessage);
    		}
    		
    	} catch (Throwable ex) {
    		throw new ScmException(ex);
    	} finally {
    		if (input != null) {
    			try {
    				input.close();
    			} catch (IOException ex) {
    			}
    		}
    		if (out != null) {
    			try {
    				out.close();
    			} catch (IOException ex) {
    			}
    		}
    		if (outfile != null) {
    			outfile.delete();		
    		}
    	}
    }

	@Override
	public boolean isManageable() {
		return true;
	}
}
