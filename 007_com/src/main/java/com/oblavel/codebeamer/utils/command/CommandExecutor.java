package com.oblavel.codebeamer.utils.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Runs an external command and waits (at most a given time) until it ends. The standard output of
 * the command is dropped, its error output is kept as text.
 */
public class CommandExecutor {

	/** The exit code when the command did not end in time and was killed. */
	public static final int TIMEOUT_EXIT_CODE = -1;

	/**
	 * Each run overwrites both fields, so an instance holds only the result of its last run.
	 */
	private int exitCode = TIMEOUT_EXIT_CODE;
	private String err = "";

	/**
	 * Runs the command.
	 *
	 * @param args the command and its arguments
	 * @param workingDirectory the working directory of the command, null for the current one
	 * @param timeoutSeconds the command is killed if it runs longer
	 * @return this, to read the exit code and the error output
	 */
	public CommandExecutor execCommand(List<String> args, File workingDirectory, int timeoutSeconds) throws IOException, InterruptedException {
		return execCommand(args, workingDirectory, timeoutSeconds, NullOutputStream.NULL_OUTPUT_STREAM);
	}

	/**
	 * Runs the command, copying its standard output to the stream.
	 */
	protected CommandExecutor execCommand(List<String> args, File workingDirectory, int timeoutSeconds, OutputStream out) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(args).directory(workingDirectory).start();
		// With stdin closed, the command reads end of input instead of waiting for input.
		process.getOutputStream().close();

		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		// Both outputs are drained while waiting. A command that fills a pipe buffer would
		// otherwise block.
		Thread outCopier = copy(process.getInputStream(), out);
		Thread errCopier = copy(process.getErrorStream(), errBytes);

		if (process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
			exitCode = process.exitValue();
		} else {
			process.destroyForcibly();
			exitCode = TIMEOUT_EXIT_CODE;
		}
		// Joining after the wait means err holds all the error output the copier read.
		outCopier.join();
		errCopier.join();
		// Decoded with the platform default charset.
		err = new String(errBytes.toByteArray(), Charset.defaultCharset());
		return this;
	}

	private static Thread copy(final InputStream in, final OutputStream out) {
		Thread copier = new Thread("CommandExecutor output copier") {
			@Override
			public void run() {
				try {
					IOUtils.copy(in, out);
				} catch (IOException ex) {
					// the process ended or was killed
				} finally {
					// Only the process stream is closed here; out belongs to the caller.
					IOUtils.closeQuietly(in);
				}
			}
		};
		// Daemon threads do not keep the JVM alive.
		copier.setDaemon(true);
		copier.start();
		return copier;
	}

	/**
	 * @return the exit code of the command, {@link #TIMEOUT_EXIT_CODE} if it did not end in time
	 */
	public int getExitCode() {
		return exitCode;
	}

	/**
	 * @return the error output of the command
	 */
	public String getErr() {
		return err;
	}
}
