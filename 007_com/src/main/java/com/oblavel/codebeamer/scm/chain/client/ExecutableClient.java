package com.oblavel.codebeamer.scm.chain.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

/** Base class for SCM clients based on calling of an external process.
 */
public abstract class ExecutableClient extends AbstractScmClient {
	private static Logger logger = Logger.getLogger(ExecutableClient.class);

	private static final int MAX_LOGGED_LENGTH = 100;

	/**
	 * The default executor runs real processes; setExecutor can replace it within the package.
	 */
	private Executor executor = new Executor() {
		public void execute(List<String> cmd, OutputStream out, OutputStream err, final String[] env, File execDir) throws IOException {
			execProcess(cmd, out, err, env, execDir);
		}
	};

	/** Executes the external command.
	 *
	 * @param cmd
	 *            the commandline
	 * @param stdout
	 *            the standard output stream. Can be <i>null</i> when the child process doesn't write directly to the stream.
	 * @param stderr
	 *            the standard error stream. Can be <i>null</i> when the child process doesn't write directly to the stream.
	 * @param env
	 *            an array of strings containing environment definitions in the format name=value.
	 * @param execDir
	 *            working directory for the child process. Can be <i>null</i>.
	 *
	 * @return the exit code of the child process
	 */
	protected static int execProcess(List<String> cmd, OutputStream stdout, final OutputStream stderr, String[] env, File execDir) throws IOException {
		long startTime = System.currentTimeMillis();

		Process pr = null;
		InputStream perr = null;
		InputStream pin = null;

		final int BUFFER_SIZE = 8192;

		try {
			if (execDir != null && logger.isDebugEnabled()) {
				logger.debug("execDir: " + execDir.getAbsolutePath());
			}
			String[] array_cmd = cmd.toArray(new String[] {});

			StringBuilder execParams = new StringBuilder();
			for (String arg: cmd) {
				if (execParams.length() != 0) {
					execParams.append(' ');
				}

				// Arguments of 100 characters or more are logged as their first 99 characters
				// followed by "[...]"; the command that is executed is unchanged.
				if (arg.length() < MAX_LOGGED_LENGTH) {
					execParams.append('"').append(arg).append('"');
				} else { // truncate long arguments in the log
					execParams.append('"').append(arg.substring(0, MAX_LOGGED_LENGTH - 1)).append("[...]\"");
				}
			}
			String r = execParams.toString();
			r = r.replace("\n", "\\n"); // replace line-end char with 2 char string
			logger.info("Exec arguments: " + r);

			if (logger.isDebugEnabled()) {
				logger.debug("Exec: ");
				for (String arg: cmd) {
					logger.debug("<" + arg + ">");
				}
			}

			pr = Runtime.getRuntime().exec(array_cmd, env, execDir);

			pin = pr.getInputStream();

			InputStream p_err = pr.getErrorStream();
			perr = p_err;
			final InputStream p_errput = p_err;

			// read stderr in separate thread
			Thread t = new Thread("Exec-Stderr-Thread") {
				public void run() {
					try {
						byte[] buf = new byte[BUFFER_SIZE];
						int len = -1;
						while ((len = p_errput.read(buf)) != -1) {

							logger.warn(new String(buf, 0, len));

							if (stderr != null) {
								stderr.write(buf, 0, len);
							}
						}
					} catch (IOException ex) {
						ExecutableClient.logger.warn(ex.getMessage(), ex);
					}
				}
			};
			t.start();


			// read the content of stdout
			try {
				byte[] buf = new byte[BUFFER_SIZE];
				int len = -1;
				while ((len = pin.read(buf)) != -1) {
					if (stdout != null) {
						stdout.write(buf, 0, len);
					}
				}
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}

			int exitCode = -1;
			// An interrupt does not end the wait; it is logged and waitFor is retried until the
			// process exits.
			while (true) {
				try {
					logger.info("Wating for process termination...");
					exitCode = pr.waitFor();
				} catch (InterruptedException ex) {
					logger.warn(ex.getMessage(), ex);
					continue;
				}
				break;
			}

			// wait until the stderr thread has passed on all error output
			while (true) {
				try {
					t.join();
				} catch (InterruptedException ex) {
					logger.warn(ex.getMessage(), ex);
					continue;
				}
				break;
			}

			long endTime = System.currentTimeMillis();

			logger.info("Exit code: " + exitCode + " sec: " + (endTime - startTime) / 1000.0);
			return exitCode;

		} catch (IOException ioex) {
			logger.error("IOException: " + ioex.getMessage());
			// Rethrown with the message only, so the original stack trace is dropped.
			throw new IOException(ioex.getMessage());
		} finally {

			if (pr != null) {
				// Always runs, even after a normal exit. After a normal exit the stderr thread
				// has already been joined.
				pr.destroy();
			}

			if (perr != null) {
				try { perr.close(); } catch (IOException ex) {}
			}

			if (pin != null) {
				try { pin.close(); } catch (IOException ex) {}
			}
		}
	}

	/** Sets the command executor.
	 *
	 * @param executor
	 *            the command executor.
	 */
	void setExecutor(Executor executor) {
		this.executor = executor;
	}

	/** Gets the command executor.
	 *
	 * @return the command executor
	 */
	Executor getExecutor() {
		return executor;
	}

}
