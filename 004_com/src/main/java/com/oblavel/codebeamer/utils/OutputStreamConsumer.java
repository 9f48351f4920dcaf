/*
 * Receives written bytes and fans them out to up to three places: its own inherited buffer while
 * collecting is on, an optional wrapped stream, and, when a line consumer is given, a splitter
 * that hands each completed line to that consumer. The partial line left at the end is delivered
 * on close, which also calls finished. toString returns either the collected text or the last
 * non-empty line seen.
 */
package com.oblavel.codebeamer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OutputStreamConsumer extends ByteArrayOutputStream {
	private static final Logger logger = Logger.getLogger(OutputStreamConsumer.class);
	
	private OutputStreamLineConsumer consumer;
	private String charsetName;
	private ByteArrayOutputStream currentLineBuffer;
	private boolean isClosed = false;
	private boolean collecting = false;
	private OutputStream outputStream;
	private String lastLine;
	private byte lineSeparator = '\n';
	
	public OutputStreamConsumer(OutputStream outputStream) {
		this(outputStream, null, null);
	}

	public OutputStreamConsumer(OutputStream outputStream, String charsetName) {
		this(outputStream, null, charsetName);
	}
	
	public OutputStreamConsumer(OutputStreamLineConsumer consumer, String charsetName) {
		this(null, consumer, charsetName);
	}
	
	public OutputStreamConsumer(OutputStream outputStream, OutputStreamLineConsumer consumer, String charsetName) {
		super();
		this.outputStream = outputStream;
		this.consumer = consumer;
		// A blank charset name becomes null, meaning the platform default when lines are decoded.
		this.charsetName = StringUtils.trimToNull(charsetName);
		
		// currentLineBuffer exists only with a consumer, and its null check is what enables line
		// splitting in write.
		if (this.consumer != null) {
			this.currentLineBuffer = new ByteArrayOutputStream();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		if (len <= 0) {
			return;
		}
		
		if (logger.isTraceEnabled()) {
			try {
				logger.trace(new String(b, off, len, "UTF-8"));	// FIXME: use charsetName
			} catch (UnsupportedEncodingException e) {
				// nothing to do
			}
		}
		
		try {
			if (this.collecting) {
				super.write(b, off, len);
			}
			if (this.outputStream != null) {
				this.outputStream.write(b, off, len);
			}
			
			if (this.currentLineBuffer != null)	{
				this.currentLineBuffer.write(b, off, len);
				consumeLines();
			}
		} catch (Throwable ex) {
			// Any failure, including one from the wrapped stream or the consumer, is logged and
			// rethrown unchecked, because this write signature declares no IOException.
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public void write(int b) {
		byte[] buffer = new byte[1];
		buffer[0] = (byte)b;
		write(buffer, 0, 1);
	}
	
	@Override
	public void flush() throws IOException {
		super.flush();
		if (outputStream != null) {
			outputStream.flush();
		}
	}
	
	@Override
	public void close() throws IOException {
		// The flag makes repeated close calls do nothing, so the last line and finished reach the
		// consumer once.
		if (isClosed == false) {
			isClosed = true;
			
			super.close();
			if (outputStream != null) {
				outputStream.flush();
			}
			
			if (this.consumer != null) {
				// Bytes after the last separator form a final line without a separator; they are
				// decoded and chomped like any other line.
				if (currentLineBuffer.size() != 0) {
					String s = charsetName == null ? 
							currentLineBuffer.toString() : currentLineBuffer.toString(charsetName);
					s = StringUtils.chomp(s);
					consumer.consumeLine(s);
				}
				
				this.consumer.finished();
			}

			if (currentLineBuffer != null) {
				currentLineBuffer.reset();
				currentLineBuffer = null;
			}
		}
	}
	
	/**
	 * Scans the buffered bytes, emitting each separator-terminated line and keeping the
	 * unterminated tail; writing 'ab\ncd' sends 'ab' and leaves 'cd' for a later write or close.
	 */
	protected void consumeLines() {
		byte[] buffer = currentLineBuffer.toByteArray();
		currentLineBuffer.reset();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int i = 0; i < buffer.length; i++) {
			byte b = buffer[i];
			if (b == lineSeparator) {
				currentLineBuffer.reset();
				
				int copyLength = buffer.length-(i+1);
				if (copyLength > 0) {
					currentLineBuffer.write(buffer, i+1, copyLength);
				}
				
				try {
					String s = charsetName == null ? 
							line.toString() : line.toString(charsetName);
					// chomp strips a trailing carriage return, so CRLF input yields clean lines
					// with the default newline separator.
					s = StringUtils.chomp(s);
					
					line.reset();
					// Empty lines are still passed to the consumer but do not replace lastLine.
					if (s != null && s.length() != 0) {
						lastLine = s;
					}
					
					consumer.consumeLine(s);
				} catch (UnsupportedEncodingException e) {
					// ignore
				}
			} else {
				line.write(b);
			}
		}
		
		// The bytes gathered after the last separator become the buffer for the next write.
		this.currentLineBuffer = line;
	}

	public boolean isCollecting() {
		return collecting;
	}

	public void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}
	
	public void setLineSeparator(byte lineSeparator) {
		this.lineSeparator = lineSeparator;
	}
	
	/**
	 * While collecting, the whole collected output in the default charset; otherwise only the last
	 * non-empty line, or null if none was seen.
	 */
	@Override
	public String toString() {
		return isCollecting() ? super.toString() : this.lastLine;
	}

	@Override
	public byte[] toByteArray() {
		return super.toByteArray();
	}
}
