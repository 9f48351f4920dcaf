package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.SocketUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Since most SCM systems have the concept
 * of daemons, this class provides utility methods for them
 */
public abstract class AbstractSCMServe {

	private static final Logger logger = Logger.getLogger(AbstractSCMServe.class);

	@Autowired
	protected CBPaths cbPaths;
	
	private Process process;

	/**
	 * Replaces any earlier handle without stopping it, so calling start twice leaves the first
	 * process untracked by stop.
	 */
	public void start() {
		process = startProcess();
	}

    public abstract Process startProcess();
    
	public void stop() {
		// A null handle means the start was skipped, the port was taken or the launch failed, so
		// there is nothing to destroy.
		if( process == null ) return;
		try {
			logger.info("Destroying process...");
			process.destroy();
		}
		catch( Exception e ) {
			logger.warn("Process cannot be destroyed");
		}
	}
	
	protected boolean isPortAvailable( int port ) {
		return SocketUtils.isServerSocketFree( port );
	}
	
	/**
	 * Executes a process.  
	 * @param cmd the command and its arguments
	 * @param envTable extra environment variables, added to the current environment
	 * @param workingDir the working directory, or null for the current one
	 * @return the started process, or null if it could not be started or wrote to its error output
	 */
	protected Process execProcess( List<String> cmd, Map<String, String> envTable, File workingDir ) {
		String cmdargv[] = cmd.toArray( new String[] {} /* hint to set the type */ );
		Process newProcess = null;
		try {
			logger.info("Starting \"" + StringUtils.join(cmdargv, "\",\"") + "\"");

			String envp[] = null;
			// With a null or empty table, envp stays null and the child inherits this process's
			// environment unchanged.
			if( envTable != null && !envTable.isEmpty() ) { // need new environment
				
				// Copies the base environment so putAll does not change the shared map; entries in
				// envTable override same-named ones.
				Map<String,String> procEnv = new HashMap<String,String>( Environment.getProcEnvironment() );
				procEnv.putAll(envTable);
				
				List<String> newEnvironment = new ArrayList<String>( procEnv.size() );
				Iterator<String> keyIter = procEnv.keySet().iterator();
				while( keyIter.hasNext() ) {
					String key = keyIter.next();
					String value = procEnv.get(key);
					String keyAndValue = key+'='+value;
					newEnvironment.add(keyAndValue);
				}
				
				envp = newEnvironment.toArray( new String[] {} );
				
				if( logger.isDebugEnabled() )
					logger.debug( "With environment \"" + StringUtils.join(envp, "\",\"") + "\"" );
			}
			
			newProcess = Runtime.getRuntime().exec(cmdargv, envp, workingDir);
			if( newProcess != null) {
				try {
					// The pause gives a command that fails fast time to write to stderr before the
					// check below.
					Thread.sleep(500); // wait for a half sec. to system stabilize a bit
				} catch( Exception ignored ) {
				}
				
				// check if there rest any error output
				InputStream stderr = newProcess.getErrorStream();
				if( stderr != null ) {
					try {
						// Any stderr output at all within the first half second counts as failure
						// and kills the process.
						if( stderr.available() > 0 ) {
							byte[] errmsg = new byte[stderr.available()];
							int bc = stderr.read(errmsg);
							if( bc > 0 ) {
								String msg = new String(errmsg, 0, bc);
								logger.error("Read error message: " + msg);
								try {
									newProcess.destroy();
								}
								catch( Exception ex ) {
									// ignored.
								}
								newProcess = null;
							}
						}
					}
					finally {
						try {
							stderr.close();
						} catch (IOException e) {
							// ignoring
						}
					}
				}
			}
		}
		catch (IOException ex) {
			logger.warn("Couldn't start process; " + ex);
		}
		// Null when the launch threw an IOException or the process wrote an error early.
		return newProcess;
	}

    public Process getProcess() {
        return process;
    }
}
