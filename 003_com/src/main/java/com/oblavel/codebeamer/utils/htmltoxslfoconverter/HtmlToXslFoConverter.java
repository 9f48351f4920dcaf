/*
 * Renders an HTML fragment into a paged document of a requested content type. export wraps the
 * fragment in an XHTML page, cleans it with JTidy, swaps its doctype for a minimal one, then runs
 * the classpath stylesheet xhtml2fo.xsl through JAXP and pipes the XSL-FO SAX events into Apache
 * FOP. FOP is built on each call from fop-config.xml, with a font base inside the web app and an
 * inner URI resolver for images the HTML references. The resolver checks the user's access through
 * the artifact manager and comment DAO from the setters, so those must be set before exporting
 * content that embeds documents or attachments.
 */
package com.oblavel.codebeamer.utils.htmltoxslfoconverter;

import com.calsanix.jspwiki.attachment.Attachment;
import com.calsanix.jspwiki.attachment.AttachmentManager;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.chart.WriteChart;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.lang.StringUtils;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.tidy.Tidy;

public class HtmlToXslFoConverter {

	private static Logger log = Logger.getLogger(HtmlToXslFoConverter.class);

	private ArtifactManager artifactManager = null;

	private WikiPageCommentDao wikiPageCommentDao = null;

	/**
	 * When true, the stylesheet's XSL-FO text is written to the output stream instead of being
	 * rendered by FOP.
	 */
	private boolean saveXslFo = false;

	public HtmlToXslFoConverter() {
		super();
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setWikiPageCommentDao(WikiPageCommentDao wikiPageCommentDao) {
		this.wikiPageCommentDao = wikiPageCommentDao;
	}
	
	/**
	 * Overload with no extra stylesheet parameters and FOP's default source resolution.
	 */
	public void export(HttpServletRequest request, OutputStream out, UserDto user, String contentType, String title, String htmlContent) {
		export(request, out, user, contentType, title, htmlContent, null, null);
	}

	/**
	 * Converts an HTML content into a document of the given content type and the result is written into the
	 * specified OutputStream, which is closed afterwards.
	 * @param out the stream the result is written to
	 * @param htmlContent the HTML content to convert
	 */
	public void export(HttpServletRequest request, OutputStream out, UserDto user, String contentType, String title, String htmlContent, Map transformerParameters, Integer dpi) {
		// Wraps the fragment in a complete XHTML 1.0 Strict page so Tidy and the stylesheet get a
		// full document; its doctype is replaced two steps later.
		String xhtmlContent = new StringBuilder()
		.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n")
		.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n")
		.append("<head>\n")
		.append("<title>").append(title).append("</title>\n")
		.append("</head>\n")
		.append("<body>\n")
		.append(htmlContent)
		.append("\n</body>\n")
		.append("</html>")
		.toString();

		xhtmlContent = tidyHtmlToXhtml(xhtmlContent);
		// Must run after Tidy, because it cuts at the first "<head>" of Tidy's output.
		xhtmlContent = minimizeDocTypeDeclaration(xhtmlContent);

		log.info("Converting HTML to \"" + contentType + "\" (DPI: " + dpi + ", XSL/FO: " + this.saveXslFo + ")");

		try {
			// Construct a FopFactory
			FopFactory fopFactory = createFopFactory(request, user);

			// A null DPI leaves FOP's default source resolution.
			if (dpi != null) {
				fopFactory.setSourceResolution(dpi);
			}

			// Construct fop with desired output format
			Fop fop = fopFactory.newFop(contentType, out);
			log.debug("fop: " + fop);

			InputStream xslInputStream = this.getClass().getResourceAsStream("/xhtml2fo.xsl");
			log.debug("xslInputStream: " + xslInputStream);

			// Setup JAXP using the XHTML to XSL-FO stylesheet
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslInputStream));
			log.debug("transfomer: " + transformer);
			
			transformer.setParameter("hyperlink-baseurl", Config.getCodeBeamerHostUrl());
			
			LicenseCodeImpl licenseCodeImpl = LicenseCodeImpl.getInstance();
			if (licenseCodeImpl.isEnabled("watermark")) {
				log.debug("Setting watermark");

				// Set only when the license enables the watermark feature; the value is a
				// file-system path to the image in the servlet context.
				transformer.setParameter("wm", request.getSession().getServletContext().getRealPath("/images/wm.jpg"));
			}

			// Caller parameters are applied after the built-in ones, so the same key overrides
			// them; null values are skipped.
			if (transformerParameters != null) {
				log.debug("Transformer parameters passed: " + transformerParameters.size());
				for (Iterator it = transformerParameters.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					Object value = transformerParameters.get(key);
					log.debug("Setting transformer parameter <" + key + "> to <" + value + ">");
					if (value != null) {
						transformer.setParameter(key, value);
					}
				}
			}

			// Setup input for XSLT transformation
			Source src = new StreamSource(new StringReader(xhtmlContent));

			// Either the generated FO is written out directly, or the SAX events are piped through to FOP
			Result res = (this.saveXslFo) ? new StreamResult(out) : new SAXResult(fop.getDefaultHandler());

			// Start XSLT transformation and FOP processing
			log.debug("Starting transformer");
			// While transforming, FOP calls the resolver from createFopFactory for each external
			// image.
			transformer.transform(src, res);
			log.debug("Transformer finished");
		} catch (Throwable ex) {
			// Any Throwable, Errors included, is logged and rethrown unchecked; the finally block
			// closes out on every path and ignores close failures.
			log.error("Failed to export", ex);
			throw new RuntimeException("Failed to export", ex);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
		log.info("HTML to \"" + contentType + "\" completed");
	}

	/**
	 * Runs JTidy in XHTML mode, passing UTF-8 bytes in and decoding its output as UTF-8. Tidy's
	 * warnings go to a string buffer that is only logged at debug level. If Tidy throws or returns
	 * blank output, the untouched input is returned, so export goes on with untidied HTML.
	 */
	private static String tidyHtmlToXhtml(String html) {
		StringWriter errorWriter = new StringWriter();
		String tidiedXhtml = null;
		try {
			Tidy tidy = new Tidy();
			tidy.setXHTML(true);
			// UTF-8
			tidy.setCharEncoding(3);
			tidy.setErrout(new PrintWriter(errorWriter));
			
			InputStream in = new ByteArrayInputStream(html.getBytes("UTF-8"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			tidy.parse(in, out);
			tidiedXhtml = out.toString("UTF-8");
		} catch (Exception ex) {
			log.error("Failed to tidy up HTML content", ex);
		}
		if (log.isDebugEnabled()) {
			log.debug("Tidied XHTML:\n" + tidiedXhtml);
			log.debug("Tidy error output: " + errorWriter.getBuffer().toString());
		}
		if (StringUtils.isBlank(tidiedXhtml)) {
			log.error("Tidied XHTML is empty for input:\n" + html);
		}
		return StringUtils.isNotBlank(tidiedXhtml) ? tidiedXhtml : html;
	}

	/**
	 * Drops everything up to and including the first "<head>" and prepends a doctype declaring
	 * only the nbsp entity plus a bare XHTML html start tag, so &nbsp; parses without fetching an
	 * external DTD. Example: "<!DOCTYPE ...><html><head><title>T</title>" becomes the new prefix
	 * followed by "<title>T</title>". Attributes on the old html tag are lost; without "<head>"
	 * only the prefix remains.
	 */
	public static String minimizeDocTypeDeclaration(String xhtml) {
		// replace the original document type with a correct, but minimal substitute 
		String z = StringUtils.substringAfter(xhtml, "<head>");
		z = "<!DOCTYPE xsl:stylesheet [ <!ENTITY nbsp \"&#x00A0;\"> ]>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>" + z;
		return z;
	}

	/**
	 * Create FOP factory.
	 */
	protected FopFactory createFopFactory(HttpServletRequest request, UserDto user) {
		// Reads fop-config.xml from the classpath and overwrites its font-base child with the real
		// path of config/fonts, so font files named in the configuration resolve inside the
		// deployed application. A failed setUserConfig is logged and the factory keeps its
		// defaults.
		log.info("Instantiating FOP factory");
		// create an embedded FopFactory
		DefaultConfigurationBuilder configurationBuilder = new DefaultConfigurationBuilder();
		Configuration configuration = null;
		try {
			configuration = configurationBuilder.build(this.getClass().getResourceAsStream("/fop-config.xml"));
		} catch (Exception ex) {
			log.error("Error while reading FOP configuration", ex);
		}
		String fontBaseUrl = request.getSession().getServletContext().getRealPath("config/fonts");
		log.info("Setting font-base to \"" + fontBaseUrl + "\"");
		((DefaultConfiguration) configuration.getChild("font-base")).setValue(fontBaseUrl);

		FopFactory fopFactory = FopFactory.newInstance();
		try {
			fopFactory.setUserConfig(configuration);
		} catch (FOPException ex) {
			log.error("Failed to set FOP user configuration", ex);
		}

		// The resolver is bound to this request and user for permission-checked image lookups.
		fopFactory.setURIResolver(new CodeBeamerFopUriResolver(request, user));
		return fopFactory;
	}

	/**
	 * An URI resolver that accesses codeBeamer-internal images requested by HTML code.
	 */
	private class CodeBeamerFopUriResolver implements URIResolver {
		/**
		 * Used to map web paths to real file paths in the servlet context.
		 */
		private HttpServletRequest request = null;

		private UserDto user;

		public CodeBeamerFopUriResolver(HttpServletRequest request, UserDto user) {
			this.request = request;
			this.user = user;
		}

		/**
		 * Absolute http(s) URLs are streamed directly only when they point at the configured
		 * server; otherwise, or if opening fails, the URL's path and query replace href and fall
		 * through to local lookup. Local paths are matched by prefix after dropping the first path
		 * segment, e.g. "/cb/images/x.png" gives "images/x.png". An unmatched path returns null,
		 * leaving the processor's default resolution. Any exception is rethrown as a
		 * TransformerException.
		 */
		public Source resolve(String href, String base) throws TransformerException {
			Source source = null;
			try {
				if (href.startsWith("http://") || href.startsWith("https://")) {
					URL url = new URL(href);
					try {
						if (!isCodeBeamerHost(url)) {
							throw new IOException("Image is not located on the codeBeamer host: " + href);
						}
						source = new StreamSource(url.openStream());
					} catch (Throwable ex) {
						log.warn(ex.toString(), ex);
						String manipulatedHref = url.getFile();
						log.info("Using href <" + manipulatedHref + "> instead of <" + href + ">");
						href = manipulatedHref;
					}
				}
				if (source == null) {
					// path without the leading context segment
					String relativeUrl = StringUtils.substringAfter(StringUtils.substring(href, 1), "/");
					if (StringUtils.indexOf(relativeUrl, "displayDocument") == 0) {
						// The trailing "&" lets substringBetween find the last parameter too, e.g.
						// "displayDocument?doc_id=42" yields "42".
						href += "&";

						String object_comment_id = StringUtils.substringBetween(href, "object_comment_id=", "&");
						String doc_id = StringUtils.substringBetween(href, "doc_id=", "&");

						// A comment id takes precedence over doc_id; a non-numeric value throws
						// NumberFormatException, which surfaces as a TransformerException.
						if (StringUtils.isNotBlank(object_comment_id)) {
							Integer wikiPageCommentId = new Integer(object_comment_id);

							// The comment blob is loaded only if the lookup as this user finds the
							// comment; otherwise source stays null.
							if (!HtmlToXslFoConverter.this.wikiPageCommentDao.findById(this.user, PersistenceUtils.createSingleItemList(wikiPageCommentId)).isEmpty()) {
								BinaryStreamDto binaryStream = BinaryContentDaoImpl.getInstance().loadArtifactCommentBlob(wikiPageCommentId);
								source = new StreamSource(binaryStream.getInputStream());
							}
						} else if (StringUtils.isNotBlank(doc_id)) {
							Integer artifactId = new Integer(doc_id);
							ArtifactDto artifact = HtmlToXslFoConverter.this.artifactManager.findById(this.user, artifactId);
							byte[] artifactBytes = HtmlToXslFoConverter.this.artifactManager.download(this.user, artifact, null);
							source = new StreamSource(new ByteArrayInputStream(artifactBytes));
						}
					} else if (StringUtils.indexOf(relativeUrl, "proj/wiki/attach/") == 0) {
						// The name runs from after "/attach/" to any query and is URL-decoded,
						// e.g. "proj/wiki/attach/12/a%20b.png?v=1" gives "12/a b.png".
						String attachmentName = StringUtils.substringBefore(StringUtils.substringAfter(relativeUrl, "/attach/"), "?");
						attachmentName = URLDecoder.decode(attachmentName, "UTF-8");
						if (StringUtils.isNotBlank(attachmentName)) {
							AttachmentManager attachmentManager = WikiBootstrap.getInstance().getWikiEngine().getAttachmentManager();
							Attachment attachment = attachmentManager.getAttachmentInfo(attachmentName);
							// its page is named by the wiki page's id: embedded only if the user may read that page
							if (HtmlToXslFoConverter.this.artifactManager.findById(this.user, new Integer(attachment.getParentName())) != null) {
								source = new StreamSource(attachmentManager.getAttachmentStream(attachment));
							}
						}
					} else if (StringUtils.indexOf(relativeUrl, "images/") == 0) {
						String filePath = request.getSession().getServletContext().getRealPath(relativeUrl);
						File file = new File(filePath);
						String imagesDir = request.getSession().getServletContext().getRealPath("images");
						// Rejects paths like "images/../WEB-INF/x" that canonicalize outside the
						// images folder; the check is skipped when that folder has no real path.
						if (imagesDir != null && !isInsideFolder(file, new File(imagesDir))) {
							throw new IOException("Image is not located in the images folder: " + relativeUrl);
						}
						source = new StreamSource(new FileInputStream(file));
					} else if (StringUtils.indexOf(relativeUrl, "writeChart/") == 0) {
						// A mock request carries the rest of the path as path info, so WriteChart
						// can locate the chart image file without a live request.
						MockHttpServletRequest mockRequest = new MockHttpServletRequest();
						mockRequest.setPathInfo(StringUtils.substringAfter(relativeUrl, "writeChart/"));
						File file = WriteChart.getImageFile(mockRequest);
						source = new StreamSource(new FileInputStream(file));
					}
				}
				return source;
			} catch (Throwable ex) {
				log.error("Can't resolve URI " + href, ex);
				throw new TransformerException(ex);
			}
		}

		private boolean isCodeBeamerHost(URL url) throws IOException {
			URL hostUrl = new URL(Config.getCodeBeamerHostUrl());
			int hostPort = hostUrl.getPort() == -1 ? hostUrl.getDefaultPort() : hostUrl.getPort();
			int urlPort = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			return hostUrl.getHost().equalsIgnoreCase(url.getHost()) && hostPort == urlPort;
		}

		/**
		 * Canonical paths resolve ".." and symbolic links; requiring the trailing separator keeps
		 * a sibling such as "images2" from matching "images".
		 */
		private boolean isInsideFolder(File file, File folder) throws IOException {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(folderPath) || filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		}

	}

}
