/*
 * Renders an HTML fragment into a document of the requested MIME type with Apache FOP. The
 * fragment is wrapped in an XHTML page, rewritten as XML by jsoup, given a doctype that declares
 * only nbsp, and passed through the cached xhtml2fo.xsl stylesheet, whose output feeds a Fop
 * writing to the caller's stream. A new FopFactory is built for each export from the cached
 * fop-config.xml, a font directory and a base URI. Its resource resolver is the inner URI
 * resolver, which loads images using the request, the user, the artifact manager and the temp
 * storage service, so both services are expected to be set before export. The output stream is
 * closed and the FOP image cache cleared after every export, whether it succeeds or fails.
 */
package com.oblavel.codebeamer.utils.htmltoxslfoconverter;

import com.calsanix.jspwiki.attachment.Attachment;
import com.calsanix.jspwiki.attachment.AttachmentManager;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CookieUtils;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.lang.StringUtils;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.log4j.Logger;
import org.apache.tools.ant.filters.StringInputStream;
import org.apache.xmlgraphics.io.URIResolverAdapter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlToXslFoConverter {

	private static Logger log = Logger.getLogger(HtmlToXslFoConverter.class);

	private ArtifactManager artifactManager = null;

	private TempStorageService tempStorageService = null;

	/**
	 * When true, the raw XSL-FO from the stylesheet is written to the output instead of being
	 * rendered by FOP; it starts false.
	 */
	private boolean saveXslFo = false;

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setTempStorageService(TempStorageService tempStorageService) {
		this.tempStorageService = tempStorageService;
	}

	/**
	 * Main export method
	 */
	public void export(HttpServletRequest request, OutputStream out, UserDto user, String contentType, String title,
			String htmlContent) {
		// Delegates with no extra transformer parameters and no dpi, so FOP keeps its default
		// source resolution.
		export(request, out, user, contentType, title, htmlContent, null, null);
	}

	/**
	 * Main export method
	 *
	 * @param transformerParameters - This Map will be used to set the parameters passed into the transformer.
	 *      If null no parameters will be set during the transformation.
	 *      If a value is <code>null</code>, this parameter will not be set. This allows to override the system defaults from outside.
	 */
	public void export(HttpServletRequest request, OutputStream out, UserDto user, String contentType, String title,
			String htmlContent, Map transformerParameters, Integer dpi) {
		// Sets a JVM-wide system property on every call, so it affects every other image loading
		// in the process, not just this export.
		System.setProperty("org.apache.xmlgraphics.image.loader.impl.AbstractImageSessionContext.no-source-reuse", "true");
		// The title and the fragment are inserted as given, with no escaping; this doctype is
		// discarded later by minimizeDocTypeDeclaration.
		String xhtmlContent =
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" +
						"<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
						"<head>\n" +
						"<title>" + title + "</title>\n</head>\n" +
						"<body>\n" + htmlContent + "\n</body>\n</html>";

		log.info("Rendering HTML:<" + xhtmlContent + ">");

		// jsoup repairs unbalanced or unclosed tags, and XML output syntax lets the stylesheet's
		// XML parser read the result.
		Document doc = Jsoup.parse(xhtmlContent);
		doc.outputSettings().prettyPrint(true).charset("UTF-8").syntax(Document.OutputSettings.Syntax.xml);
		String cleaned = doc.html();
		log.info("Cleaned up HTML:<\n" + cleaned + ">");
		xhtmlContent = cleaned;

		xhtmlContent = minimizeDocTypeDeclaration(xhtmlContent);

		log.info("Converting HTML to \"" + contentType + "\" (DPI: " + dpi + ", XSL/FO: " + saveXslFo + ")");
		log.info("XHTMLContent:<\n" + xhtmlContent + "\n");

		FopFactory fopFactory = null;
		try {
			// The factory is created inside the try so that the finally block can clear its image
			// cache; it stays null if creation fails, which clearImageCaches tolerates.
			fopFactory = createFopFactory(request, user, dpi);
			
			// The Fop is created even when saveXslFo is true, in which case its handler goes
			// unused.
			Fop fop = fopFactory.newFop(contentType, out);
			
			log.debug("fop: " + fop);

			String xsl = loadXSL();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();

			Transformer transformer = transformerFactory.newTransformer(
					new StreamSource(new StringReader(xsl)));

			log.debug("transfomer: " + transformer);

			// Set before the caller's parameters, so an entry named hyperlink-baseurl in
			// transformerParameters overrides it, while a null value leaves it in place.
			transformer.setParameter("hyperlink-baseurl", getCodeBeamerBaseUrl());

			if (LicenseCodeImpl.getInstance().isEnabled("watermark")) {
				log.debug("Setting watermark");
				// The watermark image is passed to the stylesheet as a file-system path taken from
				// the servlet context.
				transformer.setParameter("wm", request.getSession().getServletContext().getRealPath("/images/wm.jpg"));
			}

			if (transformerParameters != null) {
				log.debug("Transformer parameters passed: " + transformerParameters.size());
				Iterator it = transformerParameters.keySet().iterator();
				while (it.hasNext()) {
					String key = (String)it.next();
					Object value = transformerParameters.get(key);

					log.debug("Setting transformer parameter <" + key + "> to <" + value + ">");

					if (value != null)
						transformer.setParameter(key, value);
				}
			}

			Source src = new StreamSource(new StringReader(xhtmlContent));

			// Chooses between writing the FO text directly and streaming SAX events into FOP,
			// which renders them into out.
			Result res = saveXslFo ? new StreamResult(out) : new SAXResult(fop.getDefaultHandler());

			log.debug("Starting transformer");
			transformer.transform(src, res);
			log.debug("Transformer finished");
		} catch (Throwable ex) {
			log.error("Failed to export", ex);
			throw new RuntimeException("Failed to export", ex);
		} finally {
			try {
				out.close();
			} catch (IOException ex) {
				log.warn("Failed to close output stream", ex);
			}
			clearImageCaches(fopFactory);
		}
		log.info("HTML to \"" + contentType + "\" completed");
	}

	/**
	 * Shared by all instances, keyed by classpath resource path; an entry is reloaded from the
	 * classpath at most once every 30 seconds after it was written.
	 */
	private static LoadingCache<String, String> resourceCache = CacheBuilder.newBuilder()
			.expireAfterWrite(30, TimeUnit.SECONDS)
			.build(new CacheLoader<String, String>() {
				@Override
				public String load(String key) throws Exception {
					InputStream is = HtmlToXslFoConverter.class.getResourceAsStream(key);
					String res = Common.readFileToString(is, "UTF-8");
					if (log.isDebugEnabled()) {
						log.debug("Loaded resource " + key + ": <" + res + ">");
					}
					return res;
				}
			});

	/**
	 * The whole stylesheet is logged at info level on every export.
	 */
	private String loadXSL() throws Exception {
		String xsl = resourceCache.get("/xhtml2fo.xsl");

		log.info("Using XSL:<" + xsl + ">");

		return xsl;
	}

	/**
	 * Clears the image cache of the FOP factory
	 *
	 * @param fopFactory the current FOP Factory
	 */
	private void clearImageCaches(FopFactory fopFactory) {
		// Null when createFopFactory failed, in which case there is no cache to clear.
		if (fopFactory != null) {
			try {
				fopFactory.getImageManager().getCache().clearCache();
			} catch (Throwable th) {
				log.warn("Failed to clear image cache", th);
			}
		}
	}

	private String getCodeBeamerBaseUrl() {
		String baseUrl = Config.getCodeBeamerBaseUrl(false);

		log.info("Using base-url:" + baseUrl);

		return baseUrl;
	}

	/**
	 * Replaces the document type declaration with one defining only the nbsp entity
	 */
	public static String minimizeDocTypeDeclaration(String xhtml) {
		// removing everything before the HTML and adding an entity definition
		String z = StringUtils.substringAfter(xhtml, "<head>");
		// For jsoup output such as "<!DOCTYPE ...><html ...><head><title>T</title>..." the result
		// is the nbsp doctype, a plain XHTML html tag, "<head>" and then "<title>T</title>...";
		// input without "<head>" yields only this prefix, since substringAfter returns an empty
		// string.
		z = "<!DOCTYPE xsl:stylesheet [ <!ENTITY nbsp \"&#x00A0;\"> ]>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>"
				+ z;
		return z;
	}

	protected FopFactory createFopFactory(HttpServletRequest request, UserDto user, Integer dpi) throws URISyntaxException {
		log.info("Instantiating FOP factory");

		DefaultConfigurationBuilder configurationBuilder = new DefaultConfigurationBuilder();
		DefaultConfiguration configuration = null;
		try {
			// The configuration text comes from the same 30-second resource cache as the
			// stylesheet; a parse failure is only logged.
			String fopConfig = resourceCache.get("/fop-config.xml");
			configuration = (DefaultConfiguration)configurationBuilder.build(new StringInputStream(fopConfig));
		} catch (Exception ex) {
			log.error("Error while reading FOP configuration", ex);
		}

		// - start of default font change! --
		String fontBaseUrl = request.getSession().getServletContext().getRealPath("config/fonts");
		// Falls back to a path relative to the working directory when the container gives no real
		// path or the directory does not exist.
		if (fontBaseUrl == null || !new File(fontBaseUrl).exists()) {
			fontBaseUrl = "./web/config/fonts/";
		}
		
		log.info("Setting font-base to \"" + fontBaseUrl + "\"");
		
		((DefaultConfiguration)configuration.getChild("font-base")).setValue(fontBaseUrl);
		// -- end of default font change! --

		String baseUrl = Config.getLocationURL().getCodeBeamerBaseUrl(true);

		// The configured base URL is tried first; if it is not a valid URI, the request's own base
		// URL is used, and a second failure propagates to export as URISyntaxException.
		URI defaultBaseURI = null;
		try {
			defaultBaseURI = new URI(baseUrl);
		} catch (URISyntaxException ex) {
			String reqBaseUrl = ControllerUtils.getRequestBaseUrl(request);
			log.info("Invalid base-url:" + baseUrl + ", using the request's url:" + reqBaseUrl, ex);
			try {
				defaultBaseURI = new URI(reqBaseUrl);
			} catch (URISyntaxException e) {
				throw e;
			}
		}
		log.info("Using base-URI:" + defaultBaseURI);


		// Wrapped in an adapter so FOP routes image and resource lookups through the resolver
		// below; relative URIs resolve against defaultBaseURI.
		CodeBeamerFopUriResolver resolver = new CodeBeamerFopUriResolver(request, user);
		URIResolverAdapter resourceResolver = new URIResolverAdapter(resolver);
		FopFactoryBuilder builder = new FopFactoryBuilder(defaultBaseURI, resourceResolver)
				.setConfiguration(configuration);


		if (dpi != null) {
			// Float division scales the dpi, e.g. 300 gives 100.0 and 100 gives about 33.33.
			float sourceResolution = dpi / 3f;

			builder.setSourceResolution(sourceResolution);
		}

		return builder.build();
	}

	/**
	 * Non-static so that it can use the outer artifact manager, temp storage service and base URL.
	 */
	private class CodeBeamerFopUriResolver implements URIResolver {

		private HttpServletRequest request = null;

		private UserDto user;

		/**
		 * Captured once, when the resolver is constructed.
		 */
		private String baseUrl = getCodeBeamerBaseUrl();

		public CodeBeamerFopUriResolver(HttpServletRequest request, UserDto user) {
			this.request = request;
			this.user = user;
		}

		@Override
		public Source resolve(String href, String base) throws TransformerException {
			Source source = null;

			try {
				// Try to eliminate the base
				href = StringUtils.remove(href, baseUrl);

				if (href.startsWith("http://") || href.startsWith("https://")) {
					URL url = new URL(href);
					try {
						// Only this codeBeamer's host is fetched; another host's URL is resolved by its path below.
						if (!url.getAuthority().equalsIgnoreCase(new URL(baseUrl).getAuthority())) {
							throw new IOException("Image is not located on the codeBeamer host: " + href);
						}
						// Same host: the image is read straight from the absolute URL.
						source = new StreamSource(url.openStream());
					} catch (Throwable ex) {
						log.warn(ex.toString(), ex);
						String manipulatedHref = url.getFile();
						log.info("Using href <" + manipulatedHref + "> instead of <" + href + ">");
						href = manipulatedHref;
					}
				}

				if (source == null) {
					// Drops the first character and the first path segment, e.g.
					// "/cb/displayDocument?doc_id=5" becomes "displayDocument?doc_id=5"; an href
					// with no second slash gives an empty string that matches no branch.
					String relativeUrl = StringUtils.substringAfter(StringUtils.substring(href, 1), "/");
					if (StringUtils.indexOf(relativeUrl, "displayDocument") == 0) {
						// The trailing "&" gives substringBetween a terminator when doc_id is the
						// last parameter, so "...doc_id=5&" yields "5"; a non-numeric id throws
						// and ends up as a TransformerException.
						href += "&";

						String docId = StringUtils.substringBetween(href, "doc_id=", "&");
						if (StringUtils.isNotBlank(docId)) {
							VersionReferenceDto<ArtifactDto> revision = new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, new Integer(docId), null);
							// The content is read with the user's rights; null content leaves
							// source null, and the lookup falls through to the HTTP fetch below.
							BinaryStreamDto content = artifactManager.getContent(user, revision, ArtifactManager.SILENTLY);
							if (content != null) {
								source = new StreamSource(content.getInputStream());
							}
						}
					} else if (StringUtils.indexOf(relativeUrl, "proj/wiki/attach/") == 0) {
						// E.g. "proj/wiki/attach/12/pic%20a.png?v=2" gives "12/pic%20a.png",
						// decoded to "12/pic a.png".
						String attachmentName = StringUtils.substringBefore(StringUtils.substringAfter(relativeUrl, "/attach/"), "?");
						attachmentName = URLDecoder.decode(attachmentName, "UTF-8");

						if (StringUtils.isNotBlank(attachmentName)) {
							AttachmentManager attachmentManager = WikiBootstrap.getInstance().getWikiEngine().getAttachmentManager();
							Attachment attachment = attachmentManager.getAttachmentInfo(attachmentName);
							// its page is named by the wiki page's id: embedded only if the user may read that page
							if (artifactManager.findById(user, new Integer(attachment.getParentName())) != null) {
								source = new StreamSource(attachmentManager.getAttachmentStream(attachment));
							}
						}
					} else if (StringUtils.indexOf(relativeUrl, "images/") == 0) {
						// The path is resolved inside the web application; a missing file throws,
						// and the outer catch turns that into a TransformerException.
						String filePath = request.getSession().getServletContext().getRealPath(relativeUrl);
						File file = new File(filePath);
						source = new StreamSource(new FileInputStream(file));
					} else if (StringUtils.indexOf("/" + relativeUrl, "/tmp.spr") == 0) {
						// E.g. "/cb/tmp.spr?..." gives relativeUrl "tmp.spr?..."; data missing
						// from temp storage leaves source null.
						TempStorageService.StoreData imagedata = TempStorageController.getStoredImageData(relativeUrl, tempStorageService);
						if (imagedata != null) {
							source = new StreamSource(new ByteArrayInputStream(imagedata.getData()));
						}
					}
				}

				if (source == null) {
					String contextPath = request.getContextPath();
					// Only hrefs under the context path are fetched over HTTP, with a security
					// token from the request added to the URL; all others are left unresolved.
					if (href.startsWith(contextPath + "/")) {
						String url = getCodeBeamerBaseUrl();
						url = url + href;
						url = CookieUtils.addSecurityTokenToUrl(request, url);
						source = new StreamSource(new URL(url).openStream());
					}
				}
			} catch (Throwable ex) {
				// Every failure in the lookups is reported to the transformer as a
				// TransformerException with the href logged.
				log.error("Can't resolve URI " + href, ex);
				throw new TransformerException(ex);
			}

			return source;
		}
	}
}
