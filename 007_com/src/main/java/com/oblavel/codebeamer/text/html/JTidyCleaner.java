/*
 * Cleans HTML into XHTML, or into a DOM Document, with a lazily built JTidy instance that is
 * configured once from this object's encodings and bodyOnly flag. The static helpers build a fresh
 * cleaner for each call. tidyHtmlToXhtml falls back to the input text when tidying fails or yields
 * blank output, while tidyHtmlToDoc returns null on failure. Both methods reset errorWriter so
 * that JTidy diagnostics can be logged at debug level.
 */
package com.oblavel.codebeamer.text.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.tidy.Node;
import org.w3c.tidy.Tidy;

public class JTidyCleaner {
	private static Logger log = Logger.getLogger(JTidyCleaner.class);

	public static String tidyHtmlToXhtml(String html, boolean bodyOnly) {
		String encoding = "UTF-8";
		return tidyHtmlToXhtml(html, encoding, encoding, bodyOnly);
	}

	/**
	 * A new cleaner is created per call, so the setters below take effect before the first
	 * getTidy() builds and caches the Tidy.
	 */
	public static String tidyHtmlToXhtml(String html, String inputencoding, String outputencoding, boolean bodyOnly) {
		JTidyCleaner cleaner = new JTidyCleaner();
		cleaner.setInputencoding(inputencoding);
		cleaner.setOutputencoding(outputencoding);
		cleaner.setBodyOnly(bodyOnly);
		return cleaner.tidyHtmlToXhtml(html);
	}


	private String inputencoding = "UTF-8";
	private String outputencoding = "UTF-8";
	private boolean bodyOnly = true;

	public String getInputencoding() {
		return inputencoding;
	}
	public JTidyCleaner setInputencoding(String inputencoding) {
		this.inputencoding = inputencoding;
		return this;
	}	


	public JTidyCleaner setOutputencoding(String outputencoding) {
		this.outputencoding = outputencoding;
		return this;
	}
	public String getOutputencoding() {
		return outputencoding;
	}
	public boolean isBodyOnly() {
		return bodyOnly;
	}
	public JTidyCleaner setBodyOnly(boolean bodyOnly) {
		this.bodyOnly = bodyOnly;
		return this;
	}


	private StringWriter errorWriter = new StringWriter();
	private Tidy tidy = null;

	/**
	 * The encodings and bodyOnly are read only when the Tidy is first built. Setter calls made
	 * after that do not reach the cached instance, which is reused by every later parse on this
	 * cleaner.
	 */
	public synchronized Tidy getTidy() {
		if (tidy != null) {
			return tidy;
		}

		tidy = new Tidy();
		tidy.setXHTML(true);

		// initJTidy runs before the body-only, encoding and error-output settings, so a subclass
		// override cannot replace those four options.
		initJTidy(tidy);

		tidy.setPrintBodyOnly(bodyOnly);
		tidy.setInputEncoding(inputencoding);
		tidy.setOutputEncoding(outputencoding);
		tidy.setErrout(new PrintWriter(errorWriter));

		if (log.isTraceEnabled()) {
			StringWriter config = new StringWriter();
			tidy.getConfiguration().printConfigOptions(config, true);
			log.trace("JTidy is using configuration:<" + config + ">");
		}

		return tidy;
	}

	private Node node;

	public Node getNode() {
		return node;
	}

	public String tidyHtmlToXhtml(String html) {
		String tidiedXhtml = null;

		try {
			errorWriter = new StringWriter();
			tidy = getTidy();

			InputStream in = new ByteArrayInputStream(html.getBytes(inputencoding));
			// The initial capacity is only a size hint of about 10% over the input length, for
			// example 1100 bytes for a 1000-character input.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int)(html.length() * 1.1));

			// The parsed tree is kept in node and exposed through getNode(). It is overwritten by
			// each call.
			node = tidy.parse(in, out);

			tidiedXhtml = out.toString(outputencoding);
		} catch (Exception ex) {
			log.error("Failed to tidy up HTML content", ex);
		}

		if (log.isDebugEnabled()) {
			log.debug("Tidied XHTML:\n" + tidiedXhtml);
			log.debug("Tidy error output: " + errorWriter.getBuffer().toString());
		}

		if (StringUtils.isBlank(tidiedXhtml)) {
			log.warn("Tidied XHTML is empty for input:\n" + html);
		}

		// A parse exception leaves tidiedXhtml null, so the caller gets the original HTML back
		// rather than null or an empty string.
		return StringUtils.isNotBlank(tidiedXhtml)?tidiedXhtml:html;
	}

	protected void initJTidy(Tidy tidyInstance) {
		tidyInstance.setWraplen(0); // disable line wrapping, so no newlines are added to the output XHTML
	}

	public Document tidyHtmlToDoc(String html, Boolean xhtml) {
		errorWriter = new StringWriter();

		Document document = null;
		try {
			Tidy tidyInstance = getTidy();
			if (xhtml != null) {
				// The XHTML flag is set on the cached Tidy, so it stays in force for later
				// tidyHtmlToXhtml and tidyHtmlToDoc calls on this cleaner.
				tidyInstance.setXHTML(xhtml);
			}

			InputStream in = new ByteArrayInputStream(html.getBytes(inputencoding));

			document = tidyInstance.parseDOM(in, null);
		} catch (Exception ex) {
			log.error("Failed to tidy up HTML content", ex);
		}

		if (log.isDebugEnabled()) {
			log.debug("Tidy error output: " + errorWriter.getBuffer().toString());
		}

		return document;
	}

}
