/*
 * Starts svnserve on the configured port when configuration allows it. The server is rooted at the
 * svn directory under the managed repository top directory, takes extra options and environment
 * variables from configuration, and runs in the current working directory. Stopping it is gated by
 * configuration.
 */
package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * {@link AbstractSCMServe Serve} for Subversion.
 */
public class SVNServe extends AbstractSCMServe {

	private static final Logger logger = Logger.getLogger(SVNServe.class);

	public SVNServe() {
		super();
	}

	/* (non-Javadoc)
	* @see com.oblavel.codebeamer.scm.serve.AbstractSCMServe#startProcess()
	*/
	public Process startProcess() {
		// Returning null leaves no stored process, so stop() has nothing to destroy.
		if( !Config.isStartSvnserve()) return null;
		
		int svnServePort = Config.getSvnServePort();
		if( isPortAvailable( svnServePort ) ) {
			List<String> cmd = new ArrayList<String>();
			cmd.add( ExePaths.search("svnserve") );
			// Together with --daemon, this keeps svnserve from forking, so the returned Process is
			// the server itself and stop() can destroy it.
			cmd.add( "--foreground" );
	    	cmd.add( "--daemon" );
	    	cmd.add( "--listen-port" );
	    	cmd.add( Integer.toString(svnServePort) );
	    	
	    	File reposDir = new File(CBPaths.getInstance().getManagedScmRepositoryTopDir(), "svn");
	    	// A failed mkdirs is only logged; svnserve is still started with this root.
	    	if( !reposDir.exists() ) {
	    		boolean created = reposDir.mkdirs();
	    		if( created ) {
	    			logger.info("Created: " + reposDir.getAbsolutePath() );
	    		}
	    		else {
	    			logger.error("Couldn't create: " + reposDir.getAbsolutePath());
	    		}
	    	}
	    	
			cmd.add( "--root" );
			cmd.add( reposDir.getAbsolutePath() );
			
			// Configured options are appended last, after --root.
			List<String> options = Config.getSvnOptions();
	    	if( options != null ) {
	    		cmd.addAll( options );
	    	}
	    	
			// execProcess adds the configured variables to the current environment; a null working
			// directory means the current one.
			return execProcess(cmd, Config.getSvnServeEnvList(), null);
		}
		else {
			logger.info("Svnserve is already running");
		}
		
		return null;
	}

	/* (non-Javadoc)
	* @see com.oblavel.codebeamer.scm.serve.AbstractSCMServe#stop()
	*/
	public void stop() {
		// When stop is disabled in configuration, svnserve keeps running after this call.
		if( Config.isStopSvnserve()) {
			logger.info("Destroying svn server...");
			super.stop();
		}
	};
}
