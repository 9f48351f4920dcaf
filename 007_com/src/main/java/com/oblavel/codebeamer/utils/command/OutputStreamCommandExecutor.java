package com.oblavel.codebeamer.utils.command;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs an external command and writes its standard output to a stream.
 */
public class OutputStreamCommandExecutor extends CommandExecutor {

	/**
	 * Runs the command.
	 *
	 * @param args the command and its arguments
	 * @param workingDirectory the working directory of the command, null for the current one
	 * @param timeoutSeconds the command is killed if it runs longer
	 * @param out receives the standard output of the command
	 * @return this, to read the exit code and the error output
	 */
	@Override
	public OutputStreamCommandExecutor execCommand(List<String> args, File workingDirectory, int timeoutSeconds, OutputStream out) throws IOException, InterruptedException {
		// Makes the protected method public with a narrower return type. out is not closed here.
		super.execCommand(args, workingDirectory, timeoutSeconds, out);
		return this;
	}
}
