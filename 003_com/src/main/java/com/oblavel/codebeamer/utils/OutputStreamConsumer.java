package com.oblavel.codebeamer.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Outputstream class that sends the content of the written lines
 * immediately to an external stream.
 */
public class OutputStreamConsumer extends ByteArrayOutputStream {

	/** Logger instance. */
	private static final Logger logger = Logger.getLogger(OutputStreamConsumer.class);

	/** The consumer of the output lines. */
	private OutputStreamLineConsumer consumer = null;
	
	/**
	 * The name of the charset.
	 */
	private String charsetName = null;
	
	/** Holds the bytes of the current, not yet terminated line. */
	private ByteArrayOutputStream currentLineBuffer;
	
	/** Whether the stream is already closed or not. */
	private boolean isClosed = false;
	
	/** Whether we're storing the whole output or we discard it. */
	private boolean collecting = false;

	/** Stream to send the output to. */
	private OutputStream outputStream = null;
	
	/** The last line. */
	private String lastLine = null;

	/** The line separator. */
	private byte lineSeparator = '\n';
	
	/**
	 * Constructor.
	 * @param anOutputStream
	 */
	public OutputStreamConsumer(final OutputStream anOutputStream) {
		this(anOutputStream, null, null);
	}
	
	/**
	 * Constructor.
	 * @param anOutputStream
	 * @param someCharsetName the charset name.
	 */
	public OutputStreamConsumer(final OutputStream anOutputStream, final String someCharsetName) {
		this(anOutputStream, null, someCharsetName);
	}

	/**
	 * Constructor.
	 * @param consumer the consumer of the lines.
	 * @param someCharsetName the charset name.
	 */
	public OutputStreamConsumer(final OutputStreamLineConsumer consumer, final String someCharsetName) {
		this(null, consumer, someCharsetName);
	}
	
	/**
	 * Constructor.
	 * @param anOutputStream
	 */
	public OutputStreamConsumer(final OutputStream anOutputStream, final OutputStreamLineConsumer consumer, final String someCharsetName) {
		super();
		outputStream = anOutputStream;
		this.consumer = consumer;
		// A blank charset name counts as none, so the platform default is used when decoding
		// lines.
		charsetName = StringUtils.trimToNull(someCharsetName);
		// The line buffer exists only with a consumer; write() uses its null check to skip line
		// splitting.
		if (this.consumer!=null) {
			currentLineBuffer = new ByteArrayOutputStream();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void write(byte[] b, int off, int len) {
		if (len<=0)
			return;
		
		if (logger.isTraceEnabled()) {
			// The trace logs the whole array b, ignoring off and len.
			logger.trace(new String(b));
		}
		
		try {
			// Bytes are kept in this object only while collecting, so toString() falls back to the
			// last line otherwise.
			if (collecting) {
				super.write(b, off, len);
			}
			
			if (outputStream!=null) {
				outputStream.write(b, off, len);
			}
			
			if (currentLineBuffer!=null) {
				currentLineBuffer.write(b, off, len);
				consumeLines();
			}
		} catch (final Throwable ex) {
			logger.error(ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void write(int i) {
		byte[] content = new byte[1];
		content[0] = (byte) i;
		// Routed through the array form so a single byte also passes the collecting, forwarding
		// and line-splitting steps.
		write(content, 0, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void flush() throws IOException {
		super.flush();
		
		if (outputStream!=null) {
			outputStream.flush();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
    public void close() throws IOException {
    	// Repeated calls do nothing, so the consumer's finished() runs only once.
    	if (!isClosed) {
    		isClosed = true;
    		
    		super.close();
    		if (outputStream!=null) {
    			outputStream.flush();
    		}
    		
    		if (currentLineBuffer!=null && currentLineBuffer.size()>0) {
    			currentLineBuffer.write(lineSeparator);
    			consumeLines();
    		}
    		
    		if (consumer!=null) {
    			consumer.finished();
    		}
    		
    		if (currentLineBuffer!=null) {
    			// Bytes after the last separator were already passed to the consumer above.
    			currentLineBuffer.reset();
    			currentLineBuffer = null;
    		}
    	}
    }

	/**
     * Process all the lines in the line buffer.
     */
	protected void consumeLines() {
		// Drains the buffer and splits it on the separator byte; the unterminated tail becomes the
		// new buffer.
		byte[] data = currentLineBuffer.toByteArray();
		currentLineBuffer.reset();
		int i = 0;
		
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		
		for(byte b : data) {
			if (b==lineSeparator) {
				currentLineBuffer.reset();
				int copyLength = data.length - (i+1);
				if (copyLength>0) {
					currentLineBuffer.write(data, i+1, copyLength);
				}
				
				try {
					String string =charsetName==null? line.toString() : line.toString(charsetName);
					// With the default '\n' separator, chomp removes a leftover '\r' so CRLF input
					// gives clean lines.
					string = StringUtils.chomp(string); // strips a trailing \r, \n or \r\n
					
					line.reset();
					// Empty lines still go to the consumer but do not replace lastLine.
					if (string!=null && string.length()!=0) {
						lastLine = string;
					}
					
					consumer.consumeLine(string);
				} catch (UnsupportedEncodingException ex) {
					// Ignore this if the encoding fails.
				}
			} else {
				line.write(b);
			}
			i++;
		}
		
		// Replaces the buffer with the unterminated remainder, so the earlier writes into
		// currentLineBuffer are discarded.
		currentLineBuffer = line;
	}
	
	/**
	 * @return Whether the content written to the stream gets stored as well
	 * or discarded after sending it to the target stream.
	 */
	public boolean isCollecting() {
		return collecting;
	}
	
	/**
	 * Sets whether to store the content of the stream as well.
	 * @param collecting
	 */
	public void setCollecting(final boolean collecting) {
		this.collecting = collecting;
	}
	
	/**
	 * @param lineSeparator the lineSeparator to set
	 */
	public void setLineSeparator(final byte lineSeparator) {
		this.lineSeparator = lineSeparator;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	public String toString() {
		return isCollecting() ?	super.toString() : lastLine;
	}
}
