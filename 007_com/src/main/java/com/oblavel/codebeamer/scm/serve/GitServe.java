/*
 * Starts git daemon on the configured port when configuration allows it. The daemon exports every
 * repository under the controller's repository directory, which is also its working directory.
 * Stopping the inherited process is likewise gated by configuration.
 */
package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.scm.provider.git.GitRepositoryController;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starts and stops the git daemon.
 */
public class GitServe extends AbstractSCMServe {

	private static final Logger logger = Logger.getLogger(GitServe.class);

	@Autowired
	private GitRepositoryController gitRepositoryController;
	
	public GitServe() {
		super();
	}

	/* (non-Javadoc)
	* @see com.oblavel.codebeamer.scm.serve.AbstractSCMServe#startProcess()
	*/
	public Process startProcess() {
		// Returning null means start() stores no process, so stop() has nothing to destroy.
		if( !Config.getGitConfig().isDaemonStart())
			return null;
		
		int gitDaemonPort = Config.getGitConfig().getDaemonPort();
		// A port that is already taken is treated as a daemon that is already running, and nothing
		// is started.
		if( isPortAvailable( gitDaemonPort ) ) {
			List<String> cmd = new ArrayList<String>();
			cmd.add( ExePaths.search("git") );
			cmd.add( "daemon" );
			cmd.add( "--port="+Integer.toString(gitDaemonPort) );
	    	if( !Common.isWinPlatform() )
	    	    cmd.add( "--syslog" );
	    	
	    	// Lets the daemon serve repositories without a git-daemon-export-ok file in each one.
	    	cmd.add( "--export-all" );

	    	File reposDir = gitRepositoryController.getRepositoryDir();
	    	// A failed mkdirs is only logged; the daemon is still launched with this directory as
	    	// its base path and working directory.
	    	if( !reposDir.exists() ) {
	    		boolean created = reposDir.mkdirs();
	    		if( created ) {
	    			logger.info("Created: " + reposDir.getAbsolutePath() );
	    		}
	    		else {
	    			logger.error("Couldn't create: " + reposDir.getAbsolutePath());
	    		}
	    	}

	    	cmd.add("--base-path=" + reposDir.getAbsolutePath());
			// A null environment table makes the child inherit the current environment unchanged.
			return execProcess(cmd, null, reposDir);
		}
		else {
			logger.info("Git daemon is already running");
		}
		return null;
	}

	/* (non-Javadoc)
	* @see com.oblavel.codebeamer.scm.serve.AbstractSCMServe#stop()
	*/
	public void stop() {
		// When daemon stop is disabled in configuration, the daemon keeps running after this call.
		if( Config.getGitConfig().isDaemonStop()) {
			logger.info("Destroying git server...");
			super.stop();
		}
	};
}
