package com.oblavel.codebeamer.utils;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.output.ProxyWriter;

/**
 * TeeWriter writer delegates the writing to two Writers.  
 *
 */
public class TeeWriter extends ProxyWriter {

	/**
	 * The Writer this TeeWriter filters its output to.
	 */
	protected Writer branch;

	/**
	 * Creates a new TeeWriter which writes characters forward
	 * to the specified out Writer. It throws those characters onto
	 * branch.
	 *
	 * @param out the Writer to forward all characters to
	 * @param branch the Writer to reroute all forwarded characters
	 */
	public TeeWriter(Writer out, Writer branch) {
		super(out);
		this.branch = branch;
	}

	@Override
	public void close() throws IOException {
		// The primary writer is closed first; if it throws, branch is never closed.
		super.close();
		branch.close();
	}

	@Override
	public void flush() throws IOException {
		super.flush();
		branch.flush();
	}

	@Override
	public void write(char[] chr, int st, int end) throws IOException {
		// Each write goes to the primary writer first, and an exception there skips the branch
		// write.
		super.write(chr, st, end);
		branch.write(chr, st, end);
	}

	@Override
	public void write(char[] chr) throws IOException {
		super.write(chr);
		branch.write(chr);
	}

	@Override
	public void write(int idx) throws IOException {
		super.write(idx);
		branch.write(idx);
	}

	@Override
	public void write(String str, int st, int end) throws IOException {
		super.write(str, st, end);
		branch.write(str, st, end);
	}

	@Override
	public void write(String str) throws IOException {
		super.write(str);
		branch.write(str);
	}

}
