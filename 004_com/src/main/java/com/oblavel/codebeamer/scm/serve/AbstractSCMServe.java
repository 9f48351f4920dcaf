/*
 * Base for launching an SCM server as a child process and keeping a handle to it. Subclasses
 * implement start(), usually by checking isPortAvailable, building a command list and storing the
 * result of execProcess in the shared process field, which stop() later destroys. execProcess
 * merges an optional environment over the current process environment, runs the command, and
 * counts any stderr output seen shortly after launch as a failed start.
 */
package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

abstract public class AbstractSCMServe {

    private static final Logger log = Logger.getLogger(AbstractSCMServe.class);

    @Autowired
    protected CBPaths cbPaths;

	/** Running process */
    protected Process process;

    public Process getProcess() {
		return process;
	}

	abstract public void start();

    public void stop() {
    	// Null when start() returned early or execProcess failed, so stop() then does nothing.
    	if (process != null) {
    		process.destroy();
    	}
    }

	/**
	 * @returns true, if the port is not in use
	 */
	protected boolean isPortAvailable(int port) {
		try {
			// A successful connection to this port on the local host's address means something is
			// already listening, so the port counts as taken.
			Socket sck = new Socket(InetAddress.getLocalHost(), port);
			sck.close();
			return false;
		} catch (Exception ex) {
			// Any exception, not only a refused connection, is read as a free port.
			return true; // port is not in use
		}
	}

	/**
	 * Execute the given process with optional environment
	 * @param cmd the command
	 * @param envTable optional environment
	 * @param workingDir the working directory
	 * @return the new process or null in case of errors
	 */
    protected Process execProcess(List<String> cmd, Map<String, String> envTable, File workingDir) {
        String[] cmdargv = cmd.toArray(new String[0]);

        Process newProcess = null;
        try {
            log.info("Starting \"" + StringUtils.join(cmdargv, "\",\"") + "\"");
            // save env to envp
            String[] envp = null;
            // With a null or empty table, envp stays null and the child inherits this JVM's
            // environment unchanged.
            if (envTable != null && !envTable.isEmpty()) {
                Map<String, String> procEnv = new HashMap<String, String>(Environment.getProcEnvironment());
                procEnv.putAll(envTable); // the specified environment takes precedence
                List<String> newEnvironment = new ArrayList<String>(procEnv.size());
                // Each entry becomes a "KEY=value" string, the form Runtime.exec expects; their
                // order follows the HashMap and is unspecified.
                for (String key : procEnv.keySet()) {
                    String value = procEnv.get(key);
                    String keyAndValue = key + '=' + value;
                    newEnvironment.add(keyAndValue);
                }
                envp = newEnvironment.toArray(new String[0]);
                if(log.isDebugEnabled()) log.debug("With environment \"" + StringUtils.join(envp, "\",\"") + "\"");
            }
            // A null workingDir runs the child in this JVM's current directory.
            newProcess = Runtime.getRuntime().exec(cmdargv, envp, workingDir);

            if (newProcess != null) {
                try {
                    // Waits half a second so a process that fails at once has time to write to
                    // stderr before it is checked; an interrupt only cuts the wait short.
                    Thread.sleep(500);
                } catch (Exception ignore) {
                }
                InputStream stderr = newProcess.getErrorStream();
                if (stderr != null) {
                    try {
                        // Only bytes already buffered are read, and any non-empty read counts as a
                        // failed launch: the process is destroyed and null is returned.
                        if (stderr.available() > 0) {
                            byte[] errmsg = new byte[stderr.available()];
                            int bc = stderr.read(errmsg);
                            if (bc > 0) {
                                // Decoded with the platform default charset.
                                String msg = new String(errmsg, 0, bc);
                                log.error("Read error message: " + msg);
                                try {
                                    newProcess.destroy();
                                } catch (Exception ign) {
                                    /* ignore */
                                }
                                newProcess = null;
                            }
                        }
                    } finally {
                        try {
                            stderr.close();
                        } catch (IOException ign) {
                            /* ignore */
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // An IOException from exec, for example when the executable cannot be found, is
            // logged, and null is returned instead of being thrown.
            log.warn("Couldn't start process; " + ex);
        }

        return newProcess;
    }
}
