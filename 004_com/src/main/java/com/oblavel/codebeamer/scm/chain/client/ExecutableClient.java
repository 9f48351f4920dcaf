/*
 * Base for clients that launch an external program. It holds a replaceable Executor whose default
 * forwards to execProcess. execProcess starts the process and logs its arguments, copies stdout on
 * the calling thread while a second thread drains stderr, then waits for exit. Its finally block
 * always destroys the process and closes both pipes. Subclasses reach the program only through
 * getExecutor().execute.
 */
package com.oblavel.codebeamer.scm.chain.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for clients using an executable.
 */
public abstract class ExecutableClient extends AbstractScmClient {
	private static Logger logger = Logger.getLogger(ExecutableClient.class);

	/**
	 * An argument of 100 or more characters is logged as its first 99 characters plus "[...]"; for
	 * example, a 150-character argument logs 99 of them.
	 */
	private static final int MAX_LOGGED_LENGTH = 100;

	/**
	 * The default executor discards the exit code; setExecutor replaces it from within the
	 * package.
	 */
	private Executor executor = new Executor() {
		public void execute(List<String> cmd, OutputStream out, OutputStream err, String[] env, File execDir) throws IOException {
			execProcess(cmd, out, err, env, execDir);
		}
	};

	/**
	 * Execute a command
	 * @param cmd
	 * @param stdout
	 * @param stderr
	 * @param env
	 * @param execDir
	 * @return exit-code
	 * @throws IOException
	 */
	protected static int execProcess(List<String> cmd, OutputStream stdout, OutputStream stderr, String[] env, File execDir) throws IOException {
		long startTime = System.currentTimeMillis();
		Process pr = null;
		InputStream perr = null;
		InputStream pin = null;
		int BUFFER_SIZE = 8 * 1024;
		try {
			if (execDir != null && logger.isDebugEnabled()) {
				logger.debug("execDir: " + execDir.getAbsolutePath());
			}
			String[] array_cmd = cmd.toArray(new String[0]);
			StringBuilder execParams = new StringBuilder();

			for (String arg : cmd) {
				if (arg.length() < MAX_LOGGED_LENGTH) {
					execParams.append("<").append(arg).append(">");
				} else {
					execParams.append("<").append(arg.substring(0, MAX_LOGGED_LENGTH - 1)).append("[...]>");
				}
			}
			String r = execParams.toString();
			// for easy grep, new lines are replaced out. Text is usually quite short anyway
			r = r.replace("\n", "\\n");
			logger.info("Exec arguments: " + r);

			if (logger.isDebugEnabled()) {
				logger.debug("Exec: ");
				for (String arg : cmd) {
					logger.debug("<" + arg + ">");
				}
			}

			// A null env inherits this process's environment and a null execDir uses the current
			// working directory; the array is passed without a shell.
			pr = Runtime.getRuntime().exec(array_cmd, env, execDir);

			pin = pr.getInputStream();
			final InputStream p_err = pr.getErrorStream();

			perr = p_err;

			// use a second thread to read stderr so that neither pipe blocks the process
			Thread t = new Thread("Exec-Stderr-Thread") {
				@Override
				public void run() {
					try {
						byte[] buf = new byte[BUFFER_SIZE];
						int len = -1;
						// Each chunk is decoded with the platform charset for the warn log, then
						// copied raw to stderr if one was given.
						while ((len = p_err.read(buf)) != -1) {
							// stdout may not have any data, let's always log
							logger.warn(new String(buf, 0, len));
							if (stderr != null) {
								stderr.write(buf, 0, len);
							}
						}
					} catch (IOException ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			};
			t.start();

			try {
				byte[] buf = new byte[BUFFER_SIZE];
				int len = -1;
				// Reads until EOF; with a null stdout the output is read and dropped.
				while ((len = pin.read(buf)) != -1) {
					if (stdout != null) {
						stdout.write(buf, 0, len);
					}
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}

			int exitCode = -1;
			// An interrupt is logged and the wait is retried, so the method only returns after the
			// process ends.
			do {
				try {
					logger.info("Wating for process termination...");
					exitCode = pr.waitFor();
					break;
				} catch (InterruptedException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			} while (true);

			long endTime = System.currentTimeMillis();
			// Elapsed time in seconds; for example, 2500 ms logs 2.5.
			logger.info("Exit code: " + exitCode + " sec: " + (endTime - startTime) / 1000.0);

			return exitCode;
		} catch (IOException ioex) {
			logger.error("IOException: " + ioex.getMessage());
			// Callers receive a new IOException carrying only the message.
			throw new IOException(ioex.getMessage());
		} finally {
			// Runs on every path, including normal exit; close failures are ignored.
			if (pr != null) {
				pr.destroy();
			}
			if (perr != null) {
				try {
					perr.close();
				} catch (IOException ex) {
					; // ignore path
				}
			}
			if (pin != null) {
				try {
					pin.close();
				} catch (IOException ex) {
					; // ignore path
				}
			}
		}
	}

	/**
	 * Set an Executor.
	 */
	void setExecutor(Executor executor) {
		this.executor = executor;
	}

	Executor getExecutor() {
		return executor;
	}
}
