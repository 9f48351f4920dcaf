/*
 * Copies an RTF byte stream to an output while dropping every group that starts with
 * "{\nonshppict", including its nested groups. A one-byte lookahead drives the scan. process
 * alternates copyUntil, which copies bytes up to the marker and consumes it, with
 * skipUntilClosingGroup, which discards bytes up to the brace that closes that group. Each
 * instance handles one stream pair, and the static entry points build it and run it once.
 */
package com.oblavel.codebeamer.applet.document;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Trims the embedded RTF data of the BMP images from the RTF content.
 * 
 * The "{\nonshppict" groups are left out of the output.
 */
public class RTFTrimmer
{
	private BufferedInputStream in = null;
	private BufferedOutputStream out = null;
	/**
	 * Lookahead byte that has not yet been written or skipped; -1 marks end of input and stops
	 * every loop.
	 */
	private int currentByte = -1;
	
	private RTFTrimmer(InputStream in, OutputStream out) throws IOException {
		this.in = new BufferedInputStream(in);
		this.out = new BufferedOutputStream(out);
		// Primes the lookahead so hasNext is valid before process starts.
		currentByte = in.read();
	}
 
	/**
	 * Array form: wraps the bytes in in-memory streams and returns the trimmed copy.
	 */
	public static byte[] trimBMPBinaryInfo(byte[] sourceRTF) throws IOException
	{
		ByteArrayInputStream byteIn = new ByteArrayInputStream(sourceRTF);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		RTFTrimmer trimmer = new RTFTrimmer(byteIn, byteOut);
		trimmer.process();
		return byteOut.toByteArray();
	}
	
	public static void trimBMPBinaryInfo(InputStream in, OutputStream out) throws IOException {
		RTFTrimmer trimmer = new RTFTrimmer(in, out);
		trimmer.process();
	}

	private void process() throws IOException
	{
		while(hasNext())
		{
			// copyUntil stops after consuming the marker, or at end of input when none is left, in
			// which case skipUntilClosingGroup does nothing and the loop ends.
			copyUntil("{\\nonshppict");
			skipUntilClosingGroup();
		}
		out.flush();
	}

	private void skipUntilClosingGroup() throws IOException{
		// Depth is counted relative to the marker's own brace, which is already consumed. Example:
		// for "{\nonshppict{\pict ab}}x", '{' takes it to 1, the first '}' back to 0 and the
		// second to -1, so it returns with 'x' as the lookahead.
		int openGroups = 0;
		while(hasNext())
		{
			if(currentByte == '{')
				openGroups++;
			else if(currentByte == '}')
				openGroups--;

			readNextByte();
			if(openGroups == -1) return;
		}
	}

	private void copyUntil(String string) throws IOException
	{
		byte[] strBytes = string.getBytes();
		while(hasNext())
		{
			// Only a byte equal to the marker's first byte starts a full comparison.
			if (currentByte == strBytes[0])
			{
				if (stringCheck(strBytes))
					return;
			}
			out.write(currentByte);
			readNextByte();
		}
	}

	private boolean stringCheck(byte[] strBytes) throws IOException
	{
		int i = 0;
		boolean mismatch = false;
		for(;i < strBytes.length && hasNext();i++)
		{
			if (strBytes[i] != currentByte)
			{
				mismatch = true;
				break;
			}
			readNextByte();
		}
		// On a mismatch at index i, bytes 0..i-1 were consumed and matched, so they are written
		// back from the marker. The mismatching byte stays as the lookahead for the caller to
		// copy. For "{\nonX", "{\non" is rewritten and then copyUntil writes 'X'.
		if(mismatch)
			for(int j = 0;j < i;j++)
				out.write(strBytes[j]);
		return !mismatch;
	}

	private void readNextByte() throws IOException
	{
		// At end of input this does nothing, so currentByte stays -1.
		if(hasNext())
			currentByte = in.read();
	}

	private boolean hasNext()
	{
		return currentByte != -1;
	}
}
