package com.oblavel.codebeamer.scm.chain.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is the parent of all SCM clients that need to call a binary executable to
 * collect the changeset information (mostly from CVS, SVN or git repositories)
 */
public abstract class ExecutableClient extends AbstractScmClient {
	private static Logger logger = Logger.getLogger(ExecutableClient.class);
	private static final int MAX_LOGGED_LENGTH = 100;
	/**
	 * The default executor runs a real process; setExecutor can replace it, e.g. with a stub.
	 */
	private Executor executor = new Executor() {
		@Override
		public void execute(List<String> cmd, OutputStream out, OutputStream err, String[] env, File execDir) throws IOException {
			execProcess(cmd, out, err, env, execDir);
		}
	};

	public ExecutableClient() {
		super();
	}

	/**
	 * Executes given command with arguments and environment if provided.
	 *
	 * @param cmd the command and its arguments
	 * @param stdout receives the standard output of the process, may be <code>null</code>
	 * @param stderr receives the standard error of the process, may be <code>null</code>
	 * @param env the environment of the process, <code>null</code> to inherit it
	 * @param execDir if not <code>null</code> the process gets execDir as current
	 *            directory otherwise the same current directory as this process
	 * @return the exit code of the process
	 *
	 * @throws IOException
	 */
	protected static int execProcess(List<String> cmd, OutputStream stdout, OutputStream stderr, String[] env, File execDir)
			throws IOException {
		long startTime = System.currentTimeMillis();

		Process pr = null;
		InputStream pstderr = null;
		InputStream pstdout = null;
		try {
			if (execDir != null && logger.isDebugEnabled()) {
				logger.debug("execDir: " + execDir.getAbsolutePath());
			}
			String[] array_cmd = cmd.toArray(new String[0]);
			StringBuilder execParams = new StringBuilder();
			for (String arg : cmd) {
				if (execParams.length() != 0) {
					execParams.append(' ');
				}
				// Arguments of 100 characters or more are cut to 99 characters plus "[...]" to
				// keep log lines short.
				if (arg.length() < MAX_LOGGED_LENGTH) {
					execParams.append('"').append(arg).append('"');
				} else {
					execParams.append('"').append(arg.substring(0, MAX_LOGGED_LENGTH - 1)).append("[...]\"");
				}
			}
			String r = execParams.toString();
			// Newlines are escaped so a multi-line argument stays on one log line.
			r = r.replace("\n", "\\n");
			logger.info("Exec arguments: " + r); // Limiting the size of each argument
			if (logger.isDebugEnabled()) {
				logger.debug("Exec: ");
				for (String arg : cmd) {
					logger.debug("<" + arg + ">");
				}
			}
			pr = Runtime.getRuntime().exec(array_cmd, env, execDir);

			pstdout = pr.getInputStream();
			pstderr = pr.getErrorStream();

			// Both streams are logged and copied to the given outputs
			Thread pumpStdErr = new PumpThread(pstderr, stderr, "Exec-Stderr-Thread", true, Level.WARN);
			pumpStdErr.start();
			Thread pumpStdOut = new PumpThread(pstdout, stdout, "Exec-Stdout-Thread", true, Level.ERROR);
			pumpStdOut.start();

			int exitCode = -1;
			// Interruption does not end the wait; the loop keeps waiting until the process exits.
			while (true) {
				try {
					logger.info("Wating for process termination...");
					exitCode = pr.waitFor();
					break;
				} catch (InterruptedException ex) {
					// Report and keep waiting
					logger.warn(ex.getMessage(), ex);
				}
			}

			long endTime = System.currentTimeMillis();
			// Waiting for both pumps ensures all output is written to the caller's streams
			// before they are read.
			pumpStdOut.join();
			pumpStdErr.join();
			logger.info("Exit code: " + exitCode + " sec: " + (endTime - startTime) / 1000.0);
			return exitCode;
		} catch (IOException ioex) {
			logger.error("IOException: " + ioex.getMessage());
			// Only the message is kept in the new exception; the original stack trace is not
			// chained.
			throw new IOException(ioex.getMessage());
		} catch (InterruptedException ex) {
			throw new IOException(ex);
		} finally {
			// Destroying the process and closing both streams happens on every path, including
			// after errors.
			if (pr != null) {
				pr.destroy();
			}
			if (pstderr != null) {
				try {
					pstderr.close();
				} catch (IOException ex) {
					// ignore
				}
			}
			if (pstdout != null) {
				try {
					pstdout.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Copies one process stream into an optional output until end of stream, optionally logging
	 * each chunk.
	 */
	static class PumpThread extends Thread {
		private InputStream in;
		private OutputStream out;

		private boolean logOut;
		private Level logPriority;

		public PumpThread(InputStream in, OutputStream out, String name, boolean logOut, Level priority) {
			super();
			this.in = in;
			this.out = out;
			this.logOut = logOut;
			logPriority = priority;
			setName(name);
		}

		@Override
		public void run() {
			try {
				byte[] buf = new byte[BUFFER_SIZE];
				int len = -1;
				while ((len = in.read(buf)) != -1) {
					if (logOut) {
						// Every chunk read is logged at WARN level, regardless of the priority
						// given for errors.
						logger.warn(new String(buf, 0, len));
					}
					if (out != null) {
						out.write(buf, 0, len);
					}
				}
			} catch (IOException ex) {
				// The given priority is used only for read failures.
				logger.log(logPriority, ex.getMessage(), ex);
			}
		}
	}

	void setExecutor(Executor executor) {
		this.executor = executor;
	}

	Executor getExecutor() {
		return executor;
	}

	static final int BUFFER_SIZE = 8192;
}
