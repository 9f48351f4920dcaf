/*
 * Starts hg serve for the repository area when configuration allows it. The command sets the
 * encoding, port, error and access logs, and a web directory config. The step that builds the
 * command also creates the hg directory if it is missing and regenerates the scmweb config files
 * from templates. A port that is already taken is treated as a server that is already running.
 * Stopping is gated by a separate configuration flag.
 */
package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.config.ScmEncodingsConfig;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.provider.hg.HgExeScmProvider;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * {@link AbstractSCMServe Serve} for Mercurial.
 */
public class HgServe extends AbstractSCMServe {

	private static final Logger logger = Logger.getLogger(HgServe.class);
	
	/* (non-Javadoc)
	* @see com.oblavel.codebeamer.scm.serve.AbstractSCMServe#startProcess()
	*/
	public Process startProcess() {
		// Returning null leaves no stored process, so stop() has nothing to destroy.
		if( !Config.isStartHgServe()) 
			return null;
		
		int hgServePort = Config.getHgServePort();
		if( isPortAvailable( hgServePort ) ) {
			List<String> cmd = createCommand( hgServePort );
			
			// Built here from the static paths instance, only to take its parent as the working
			// directory.
			File reposDir = new File(CBPaths.getInstance().getRepositoryDir(), "hg");
	    	
			// the process runs in the parent of the hg repository directory
			return execProcess(cmd, null, reposDir.getParentFile());
		}
		else {
			logger.info("Hg serve is already running");
		}
		return null;
	}
	
	/**
	 * Global options come first, then the serve subcommand and its options. Calling this method
	 * writes to disk: it may create the hg directory, and it regenerates the template output.
	 */
	protected List<String> createCommand(int hgServePort) {
		List<String> cmd = new ArrayList<String>();
		cmd.add( ExePaths.search( HgExeScmProvider.HG_EXECUTABLE ) );
		cmd.add( "-q" ); // quiet
		
		// The character encoding comes from the SCM encoding configuration for "hg".
		cmd.add("--encoding"); cmd.add(ScmEncodingsConfig.getSCCCharaterEncoding("hg"));
		
		cmd.add( "serve" );
		cmd.add( "--port" );
		cmd.add( Integer.toString(hgServePort) );
		
		File reposDir = new File(cbPaths.getRepositoryDir(), "hg");
		// A failed mkdirs is only logged; the command is still built and returned.
		if( !reposDir.exists() ) {
    		boolean created = reposDir.mkdirs();
    		if( created ) {
    			logger.info("Created: " + reposDir.getAbsolutePath() );
    		}
    		else {
    			logger.error("Couldn't create: " + reposDir.getAbsolutePath());
    		}
		}

		// Points into the scmweb directory that the template step below writes into; it is passed
		// to hg as --webdir-conf.
		final File hgWebConfFile = new File(cbPaths.getManagedScmRepositoryTopDir(), "scmweb/hgweb.config");
		{
			List<String> exclude = new ArrayList<String>();
			// These four templates are not generated.
			exclude.add("hgweb_apache.vm"); exclude.add("hgwebdir.vm"); exclude.add("hgweb.vm"); exclude.add("hgwebcgi.vm");
			// Regenerated on every call, before hg is started and reads the config.
			ScmUtils.generateTemplates("/scm/config/hg/global", new File(cbPaths.getManagedScmRepositoryTopDir(),"scmweb"), ".config", ScmUtils.initializeContext(), false, exclude);
		}
		
		File logsDir = cbPaths.getLogDir();
		// Backslashes become forward slashes, so a path such as C:\logs\hgerrors.txt reaches hg as
		// C:/logs/hgerrors.txt.
		cmd.add( "-E" ); cmd.add( new File(logsDir, "hgerrors.txt").getAbsolutePath().replace('\\', '/') );
		cmd.add( "-A" ); cmd.add( new File(logsDir, "hgaccess.txt").getAbsolutePath().replace('\\', '/') );
		
		cmd.add( "--webdir-conf" ); cmd.add( hgWebConfFile.getAbsolutePath().replace('\\','/') );
		
		return cmd;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.scm.serve.AbstractSCMServe#stop()
	 */
	public void stop() {
		// When stop is disabled in configuration, the hg server keeps running after this call.
		if( Config.isStopHgServe()) {
			logger.info("Destroying hg server...");
			super.stop();
		}
	};
}
