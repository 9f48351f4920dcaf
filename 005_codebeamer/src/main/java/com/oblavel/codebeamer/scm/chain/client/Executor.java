package com.oblavel.codebeamer.scm.chain.client;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs an external command for the SCM clients.
 */
public interface Executor {
	/**
	 * Runs cmd, sending output to out and err when they are not null; env and execDir follow the
	 * execProcess rules.
	 */
	void execute(List<String> cmd, OutputStream out, OutputStream err, String[] env, File execDir) throws IOException;
}
