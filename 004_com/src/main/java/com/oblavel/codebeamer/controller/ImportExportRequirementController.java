/*
 * Exports a requirement tracker as a single MHTML file that is served with the Word content type.
 * The tracker's paragraphs are loaded, optionally as of a baseline found through the tracker's
 * wiki page revision. The body and header/footer HTML are then rendered with Velocity. Image
 * sources in both parts are collected and their bytes fetched once into a shared map, keyed by
 * URL, from document storage, wiki attachments, static files, temporary storage or HTTP. Each
 * resolved img tag is rewritten as VML markup. Both HTML parts and all images are Base64-encoded
 * into a final template that joins them.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.attachment.Attachment;
import com.calsanix.jspwiki.attachment.AttachmentManager;
import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageController;
import com.oblavel.codebeamer.controller.tempstorage.TempStorageService;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.servlet.bugs.BrowseTrackerAction;
import com.oblavel.codebeamer.text.html.JTidyCleaner;
import com.oblavel.codebeamer.utils.Base64;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiBootstrap;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Controller
public class ImportExportRequirementController {

	/**
	 * Used for the export progress message and for every resolution or conversion failure, which
	 * are logged rather than thrown.
	 */
	private static final Logger logger = Logger.getLogger(ImportExportRequirementController.class);

	@Autowired
	private AssociationManager associationManager;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private TemplateRenderer templateRenderer;

	@Autowired
	private TempStorageService tempStorageService;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private ImportExportRequirementValidator validator;

	/**
	 * Word-only conditional comment. The first placeholder is the original src URL, which must
	 * equal a key of the encoded image map so the MHTML template can pair the tag with its part.
	 * Width and height are bare pixel numbers or "auto".
	 */
	private static final String IMAGE_VML_MARKUP = "<!--[if gte vml 1]><v:image src=\"%s\" style=\"width:%s;height:%s\"/></v:image><![endif]-->";

	/**
	 * Images wider than this are scaled down to it with their aspect ratio kept. Narrower images
	 * keep their own size.
	 */
	private static final int PAGE_WIDTH_IN_PIXELS = 643;

	@InitBinder
	protected void initBinder(final WebDataBinder binder) {
		// Attaches the requirement validator to data binding for this controller's handlers.
		binder.setValidator(validator);
	}

	/**
	 * Exports a requirement tracker to a HTML formatted MS Word document.
	 *
	 * @param request HTTP request
	 * @param response HTTP response, the file is written here
	 */
	@RequestMapping(value = "/exportrequirements.spr", method = RequestMethod.GET)
	public void exportRequirements(final HttpServletRequest request, final HttpServletResponse response, @RequestParam(value = "tracker_id") final Integer trackerId, @RequestParam(value = "revision", required = false) Integer revision)
			throws XPathExpressionException, IOException {
		// A null revision means the current state of the tracker is exported, with no baseline.
		logger.info("Exporting requirements from tracker #" + trackerId + ", revision: <" + revision + ">");

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		// The baseline and the paragraph set both use the same revision, so the document text and
		// the referenced artifacts describe one point in time.
		Baseline baseline = getBaseline(user, tracker, revision);
		final SortedMap<ReleaseId, TrackerItemDto> requirements = getRequirements(user, tracker, revision, request);

		if (baseline != null) {
			// Sets the wiki provider context to the baseline before rendering, so wiki content
			// inside the templates is read as of that baseline.
			ProviderUtils.setPageContext(baseline);
		}
		// The whole document is built in memory before any header is written, so a rendering
		// failure propagates before the response is touched.
		final String mhtml = generateRequirementSpecificationContent(request, user, tracker, revision, baseline, requirements);

		final String fileName = "requirement-specification.doc";
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-Type", "application/msword");
		response.setHeader("Content-disposition", "attachment; filename=" + fileName);

		try {
			// A write failure, such as a client that disconnected, is only logged and not
			// rethrown.
			FileCopyUtils.copy(mhtml.getBytes("UTF-8"), response.getOutputStream());
		} catch (final IOException ex) {
			logger.error("Failed to export requirements", ex);
		}
	}

	/**
	 * Resolves the baseline through the wiki page named after the tracker id. It returns null when
	 * no revision is given, the page is missing, the revision is missing, or the revision has no
	 * baseline.
	 */
	protected Baseline getBaseline(final UserDto user, final TrackerDto tracker, final Integer revision) {
		Baseline baseline = null;
		if (revision != null) {
			WikiPageDto trackerPage = wikiPageManager.findTrackerPageByName(user, tracker.getProject().getId(), tracker.getId().toString());
			if (trackerPage != null) {
				final ArtifactRevision<WikiPageDto> trackerRevision = wikiPageManager.findRevision(user, trackerPage.getId(), revision);
				baseline = (trackerRevision != null ? trackerRevision.getBaseline() : null);
				if (baseline != null) {
					ProviderUtils.setPageContext(baseline);
				}
			}
		}
		return baseline;
	}

	@SuppressWarnings("unused")
	private SortedMap<ReleaseId, TrackerItemDto> getRequirements(final UserDto user, final TrackerDto tracker, final Integer revision, final HttpServletRequest request) {
		// The TreeMap with no comparator orders paragraphs by ReleaseId's natural ordering, which
		// the templates walk in sequence.
		final SortedMap<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
		paragraphs.putAll(BrowseTrackerAction.getParagraphs(tracker, request, wikiPageManager, trackerViewManager, revision, false));
		return paragraphs;
	}

	private String generateRequirementSpecificationContent(final HttpServletRequest request, final UserDto user, final TrackerDto tracker, final Integer revision,
			final Baseline baseline, final SortedMap<ReleaseId, TrackerItemDto> requirements) throws XPathExpressionException, IOException {
		// A single context feeds both the body and header/footer templates, so they see the same
		// tracker, baseline and reference maps.
		final VelocityContext htmlPartContext = createExportContext(request, user, tracker, revision, baseline, requirements);

		// generates the HTML part of MHTML as simple String
		String bodyHtml = generateHTMLBody(request, htmlPartContext, user.getLocale());

		// the header/footer are generated separately
		String headerFooterHtml = generateHeaderFooterHTML(request, htmlPartContext, user.getLocale());

		// collect the URLs of all images
		Set<String> imageUrls = findImageUrls(bodyHtml);
		// Both parts are gathered into one set before fetching, so an image used in both parts is
		// downloaded only once.
		imageUrls.addAll(findImageUrls(headerFooterHtml));

		//retrieve binary data for the URLs in the document
		final Map<String, byte[]> imageParts = buildImageParts(user, request, imageUrls);

		// substitutes the <img> tags with their VML equivalent,
		// the image data is kept separately for the output phase
		bodyHtml = convertImagesToVmlGraphics(imageParts, bodyHtml);
		// Needs the fetched bytes to size each image, which is why conversion comes after
		// buildImageParts. Images that failed to load keep their plain img tag.
		headerFooterHtml = convertImagesToVmlGraphics(imageParts, headerFooterHtml);

		// Base64 encodes the HTML content for export in MHTML file
		String bodyHtmlPart = Base64.encode(bodyHtml.getBytes("UTF-8"));
		// Encoding happens after VML conversion so the encoded text contains the final markup.
		String headerFooterHtmlPart = Base64.encode(headerFooterHtml.getBytes("UTF-8"));

		// encodes the images separately
		Map<String, String> encodedImageParts = encodeImages(imageParts);

		// Velocity context used for MHTML assembly
		final VelocityContext mhtmlContext = new VelocityContext();
		mhtmlContext.put("bodyHtmlPart", bodyHtmlPart);
		mhtmlContext.put("headerFooterHtmlPart", headerFooterHtmlPart);
		mhtmlContext.put("imageParts", encodedImageParts);

		// final assembly tying the HTML and the images together
		String mhtml = templateRenderer.renderTemplateOnPath("html/requirement-document-export.vm", mhtmlContext, user.getLocale(), true);
		// Line endings are normalised on the assembled MHTML text, after all parts are in place.
		mhtml = Common.fixLineEndings(mhtml, false);

		return mhtml;
	}

	private VelocityContext createExportContext(final HttpServletRequest request, final UserDto user, final TrackerDto tracker, final Integer revision, final Baseline baseline,
							   final SortedMap<ReleaseId, TrackerItemDto> requirements) {
		// Both maps are handed to findReferences empty, and these same objects are what the
		// templates receive under the reference keys below. The requirement count is only an
		// initial capacity.
		final Map<Integer,Map<String,List<TrackerItemDto>>> incomingReferencesByIssue = new HashMap<Integer, Map<String,List<TrackerItemDto>>>(requirements.size());
		final Map<Integer,Map<String,List<TrackerItemDto>>> outgoingReferencesByIssue = new HashMap<Integer, Map<String,List<TrackerItemDto>>>(requirements.size());
		associationManager.findReferences(user, requirements.values(), incomingReferencesByIssue, outgoingReferencesByIssue);

		final VelocityContext htmlPartContext = new VelocityContext();
		if (baseline != null) {
			// Left out of the context entirely when there is no baseline, so templates can test
			// for its presence.
			htmlPartContext.put("baseline", baseline);
		}
		htmlPartContext.put("request", request);
		htmlPartContext.put("user", user);
		htmlPartContext.put("currentDate", new Date());
		htmlPartContext.put("project", tracker.getProject());
		htmlPartContext.put("requirementTracker", tracker);
		htmlPartContext.put("requirements", requirements);
		htmlPartContext.put("wikiMarkupProcessor", wikiMarkupProcessor);

		htmlPartContext.put("incomingReferencesByIssue", incomingReferencesByIssue);
		htmlPartContext.put("outgoingReferencesByIssue", outgoingReferencesByIssue);

		return htmlPartContext;
	}

	private String generateHTMLBody(final HttpServletRequest request,
									final VelocityContext context, final Locale locale) {
		// generates simple HTML output by invoking the Velocity template engine
		String html = templateRenderer.renderTemplateOnPath("html/requirement-document-export-body.vm", context, locale, true);

		// URLs are made absolute before image URLs are collected, so the image map keys and the
		// VML src values use the base URL form.
		html = convertRelativeUrlsToAbsoluteUrls(request, html);
		html = dropFirstEmptyLineInPreBlocks(html);

		return html;
	}

	private String generateHeaderFooterHTML(final HttpServletRequest request, final VelocityContext htmlPartContext, final Locale locale) {
		// generates simple HTML output by invoking the Velocity template engine
		String html = templateRenderer.renderTemplateOnPath("html/requirement-document-export-headerfooter.vm", htmlPartContext, locale, true);

		html = convertRelativeUrlsToAbsoluteUrls(request, html);
		html = dropFirstEmptyLineInPreBlocks(html);

		return html;
	}

	private String convertImagesToVmlGraphics(final Map<String, byte[]> imageParts, String html) throws XPathExpressionException {
		// Tidy parses the HTML only to find img elements. The rewriting itself is done on the raw
		// string, because the tidied DOM is not serialised back.
		final Document document = JTidyCleaner.tidyHtmlToDoc(html, "UTF-8");

		final XPath xpath = XPathFactory.newInstance().newXPath();
		final NodeList urlAttributes = (NodeList) xpath.compile("//img").evaluate(document, XPathConstants.NODESET);
		// Moves past each inserted VML block. Without it, the next search could find the same link
		// again inside the VML's own src and rewrite it a second time.
		int searchFrom = 0;
		for (int i = 0; i < urlAttributes.getLength(); i++) {
			// replaces each image/@src with a VML equivalent

			final Node imgNode = urlAttributes.item(i);

			final Node linkNode = imgNode.getAttributes().getNamedItem("src");

			if (linkNode != null) {
				final String link = linkNode.getNodeValue();

				final byte[] imageBytes = imageParts.get(link);

				if (imageBytes != null) {
					final Dimension size = adjustImageSize(imageBytes);

					String vml;
					if (size != null) {
						vml = String.format(IMAGE_VML_MARKUP, link, String.valueOf(size.width), String.valueOf(size.height));
					} else {
						vml = String.format(IMAGE_VML_MARKUP, link, "auto", "auto");
					}

					// Example: in <p><img src="a.png"/></p>, linkPos is 13, tagStart is 3 and
					// tagEnd is 20. The result is <p> followed by the VML and then </p>.
					int linkPos = html.indexOf(link, searchFrom);
					int tagStart = lastPositionBefore(html, "<", linkPos);

					// If the link text is not found, linkPos is -1 and lastPositionBefore returns
					// -1. That case is skipped by the bounds check below.
					if(tagStart + 1 >= html.length()) {
						logger.warn("Malformed html. Cant find closing tag");
						continue;
					}

					int tagEnd = html.indexOf(">", tagStart + 1);

					if(tagStart == -1 || tagStart >= html.length() || tagEnd == -1|| tagEnd >= html.length()) {
						logger.warn("Malformed html. Cant find img tag bounds");
						continue;
					}

					// The whole tag from '<' to the first '>' after it is replaced, including any
					// other attributes the img tag had.
					html = html.substring(0,tagStart) + vml + html.substring(tagEnd + 1);
					searchFrom = tagStart + vml.length();
				}
			}
		}

		return html;
	}

	/**
	 * Reads only the first image in the stream, using the first ImageIO reader that accepts the
	 * bytes. Example: 1286x400 becomes width 643 and height 400*643/1286 = 200. Integer division
	 * truncates the height. It returns null when no reader recognises the format or reading fails,
	 * and the caller then writes auto sizes.
	 */
	private Dimension adjustImageSize(final byte[] imageBytes) {
		ImageInputStream in = null;
		try {
			in = new MemoryCacheImageInputStream(new ByteArrayInputStream(imageBytes));
			final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if(readers.hasNext()) {
				final ImageReader reader = readers.next();
				try {
					reader.setInput(in);
					final int imageWidth = reader.getWidth(0);
					final int imageHeight = reader.getHeight(0);

					int width, height;
					if (imageWidth > PAGE_WIDTH_IN_PIXELS) {
						width = PAGE_WIDTH_IN_PIXELS;
						height = (imageHeight * width) / imageWidth;
					} else {
						width = imageWidth;
						height = imageHeight;
					}

					return new Dimension(width, height);
				} finally {
					// The reader is disposed even when getWidth or getHeight throw. The stream is
					// closed separately in the outer finally.
					reader.dispose();
				}
			}
		} catch (IOException e) {
			logger.warn("Couldn't determine image size", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return null;
	}

	/**
	 * Steps forward through occurrences of toFind, each time keeping the previous one. It stops at
	 * the first occurrence at or past beforeIndex and returns the one before it. For example, with
	 * '<' at 0, 3 and 21 and beforeIndex 13, it returns 3.
	 */
	private int lastPositionBefore(String text, String toFind, int beforeIndex) {
		int lastIndex = -1;
		int index = -1;
		while(lastIndex < text.length() && index < beforeIndex) {
			lastIndex = index;
			index = text.indexOf(toFind, lastIndex + 1);
		}
		return lastIndex;
	}

	private static String convertRelativeUrlsToAbsoluteUrls(final HttpServletRequest request, String html) {
		// Example: with context path /cb, href="/cb/x" becomes href="<base URL>/x". Only
		// attributes written with double or single quotes directly after = are rewritten.
		final String relativeUrlPrefix = request.getContextPath() + "/";
		final String absoluteUrlPrefix = Config.getCodeBeamerBaseUrl() + "/";
		html = StringUtils.replace(html, "href=\"" + relativeUrlPrefix, "href=\"" + absoluteUrlPrefix);
		html = StringUtils.replace(html, "href='" + relativeUrlPrefix, "href='" + absoluteUrlPrefix);
		html = StringUtils.replace(html, "src=\"" + relativeUrlPrefix, "src=\"" + absoluteUrlPrefix);
		html = StringUtils.replace(html, "src='" + relativeUrlPrefix, "src='" + absoluteUrlPrefix);
		return html;
	}

	private static String dropFirstEmptyLineInPreBlocks(String html) {
		// Only the exact form with class "wiki" followed by a newline is matched. Other pre blocks
		// are left as they are.
		return StringUtils.replace(html, "<pre class=\"wiki\">\n", "<pre class=\"wiki\">");
	}

	private static Set<String> findImageUrls(String html) throws XPathExpressionException {
		final Set<String> urls = new HashSet<String>();

		// Tidy is used because rendered HTML need not be well-formed XML. The Set merges repeated
		// src values.
		final Document document = JTidyCleaner.tidyHtmlToDoc(html, "UTF-8");

		final XPath xpath = XPathFactory.newInstance().newXPath();
		final NodeList urlAttributes = (NodeList) xpath.compile("//img/@src").evaluate(document, XPathConstants.NODESET);
		for (int i = 0; i < urlAttributes.getLength(); i++) {
			String url = urlAttributes.item(i).getNodeValue();
			urls.add(url);
		}
		return urls;
	}

	/**
	 * Only URLs that yield a stream get an entry. A null stream or any exception leaves the URL
	 * out, so its img tag later stays unconverted.
	 */
	private Map<String, byte[]> buildImageParts(final UserDto user, final HttpServletRequest request, final Collection<String> imageUrls) {
		final Map<String, byte[]> imageParts = new HashMap<String, byte[]>(imageUrls.size());
		for (final String imageUrl : imageUrls) {
			try {
				final InputStream inputStream = getImageStream(request, user, imageUrl);
				if (inputStream != null) {
					final byte[] bytes = FileCopyUtils.copyToByteArray(inputStream);
					imageParts.put(imageUrl, bytes);
				}
			} catch (final Exception ex) {
				logger.error("Failed to resolve image URL <" + imageUrl + ">", ex);
			}
		}
		return imageParts;
	}

	private static boolean isInsideFolder(final File folder, final File file) throws IOException {
		final String folderPath = folder.getCanonicalPath();
		final String filePath = file.getCanonicalPath();
		// The separator is appended so that a sibling folder whose name merely starts with the
		// folder name does not match. Canonical paths resolve "..", so images/../WEB-INF/x
		// canonicalises outside the folder and fails the prefix test.
		final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	private static boolean isInternalHost(final String host) throws IOException {
		// Every resolved address is checked, and a single loopback, site-local, link-local or
		// wildcard address is enough to return true. A name that cannot be resolved throws
		// instead.
		for (final InetAddress address : InetAddress.getAllByName(host)) {
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> encodeImages(final Map<String, byte[]> rawImageMap) {
		final Map<String,String> encodedImages = new HashMap<String, String>();
		for (Map.Entry<String, byte[]> entry: rawImageMap.entrySet()) {
			// Keys are kept unchanged so the MHTML template can match each encoded part to the src
			// in the VML markup.
			encodedImages.put(entry.getKey(), Base64.encode(entry.getValue()));
		}
		return encodedImages;
	}

	/**
	 * Tries the app-specific URL forms first, by the path relative to the application. If none of
	 * them yields a stream, control falls through to the HTTP handling for absolute http(s) URLs.
	 * Every exception is wrapped in a TransformerException, which buildImageParts logs and skips.
	 */
	private InputStream getImageStream(final HttpServletRequest request, final UserDto user, String imageUrl) throws TransformerException {
		final String baseUrl = Config.getCodeBeamerBaseUrl();

		// use the URL as file or http resource
		try {
			String relativeUrl = null;

			// handle absolute URL if it begins with the base URL
			if(imageUrl.startsWith(baseUrl)) {
				relativeUrl = StringUtils.substringAfter(StringUtils.substringAfter(imageUrl, baseUrl), "/");
			} else {
				// strip context path
				relativeUrl = StringUtils.substringAfter(imageUrl, request.getContextPath() + "/");
			}

			Integer docId = null;
			Integer taskId = null;
			Integer revision = null;

			if(StringUtils.indexOf(relativeUrl, "displayDocument") == 0) {
				// this part catches two URL forms
				// (1) document referenced by doc_id
				// (2) issue attachment referenced by artifact_id and task_id (baseline aware version)

				imageUrl += "&";

				// The appended "&" terminates the last query parameter, so substringBetween can
				// also extract it. doc_id wins over artifact_id. A missing parameter gives null,
				// while a non-numeric value throws NumberFormatException and ends the whole
				// method.
				docId = NumberUtils.createInteger(!imageUrl.contains("doc_id=") ? StringUtils.substringBetween(imageUrl, "artifact_id=", "&") : StringUtils.substringBetween(imageUrl, "doc_id=", "&"));
				taskId = NumberUtils.createInteger(StringUtils.substringBetween(imageUrl, "task_id=", "&"));
				revision = NumberUtils.createInteger(StringUtils.substringBetween(imageUrl,"revision=","&"));


				if(docId != null) {
					VersionReferenceDto<ArtifactDto> revisionReference = null;
					if(taskId == null) {
						// Without a task id the document is fetched by id and the optional
						// revision, using the literal type code 5.
						revisionReference = new VersionReferenceDto<ArtifactDto>(Integer.valueOf(5), docId, revision);
					}
					else {
						// With a task id, the attachment is looked up in that item's revision, and
						// the reference carries the item revision's baseline. An attachment id not
						// listed on the item leaves the reference null.
						TrackerItemRevisionDto itemRevision = trackerItemDao.findRevision(user, taskId, revision);
						if( itemRevision != null && itemRevision.getDto() != null) {
							List<? extends ArtifactDto> attachments = itemRevision.getDto().getAttachments();

							if(attachments != null && attachments.size() > 0) {
								for(ArtifactDto attachment : attachments) {
									if(attachment != null && docId.equals(attachment.getId())) {
										// This option is set on the per-user entity cache before
										// the content is read through artifactManager.
										EntityCache.getInstance(user).setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions));
										// this attachment is included in the baseline - so it can be displayed in any case
										revisionReference = new ArtifactRevision<ArtifactDto>(attachment, attachment.getVersion(), itemRevision.getBaseline());
										break;
									}
								}
							}
						}
					}

					if(revisionReference != null) {
						// SILENTLY is passed, and a null result just lets control fall through to
						// the HTTP handling.
						BinaryStreamDto content = artifactManager.getContent(user, revisionReference, ArtifactManager.SILENTLY);
						if(content != null) {
							return content.getInputStream();
						}
					}
				}
			}
			else if(StringUtils.indexOf(relativeUrl, "proj/wiki/attach/") == 0) {
				// if this was a wiki attachment
				String attachmentName = StringUtils.substringBefore(StringUtils.substringAfter(relativeUrl, "/attach/"), "?");
				// The name is the text between /attach/ and any query string, URL-decoded. A blank
				// name skips the lookup.
				attachmentName = URLDecoder.decode(attachmentName, "UTF-8");
				if(StringUtils.isNotBlank(attachmentName)) {
					final AttachmentManager attachmentManager = WikiBootstrap.getInstance().getWikiEngine().getAttachmentManager();
					Attachment attachment = attachmentManager.getAttachmentInfo(attachmentName);
					// its page is named by the wiki page's id: returned only if the user may read that page
					if (artifactManager.findById(user, new Integer(attachment.getParentName())) != null) {
						return attachmentManager.getAttachmentStream(attachment);
					}
				}
			}
			else if(StringUtils.indexOf(relativeUrl, "images/") == 0) {
				// images are acquired from the static files instead of
				// the server-forwarded URLs

				String imagesPath = request.getSession().getServletContext().getRealPath("images");
				// Both paths come from the servlet context. When the application is not deployed
				// as an expanded directory, imagesPath can be null and the file is not read.
				String filePath = request.getSession().getServletContext().getRealPath(relativeUrl);
				File file = new File(filePath);
				// The containment check keeps a path such as images/../x from being read outside
				// the images folder.
				if (imagesPath != null && isInsideFolder(new File(imagesPath), file)) {
					try {
						return new FileInputStream(file);
					} catch(FileNotFoundException e) {
						logger.debug("File not found on server: " + filePath);
					}
				} else {
					logger.debug("File is not in the images folder: " + filePath);
				}
			}
			else if(StringUtils.indexOf("/" + relativeUrl, "/tmp.spr") == 0) {
				// get from temporary storage

				TempStorageService.StoreData imagedata = TempStorageController.getStoredImageData(relativeUrl, tempStorageService);
				if(imagedata != null) {
					return new ByteArrayInputStream(imagedata.getData());
				}
			}

			// handle a regular URL
			if ((imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
				final URL url = new URL(imageUrl);
				try {
					// Hosts resolving to a loopback, site-local, link-local or wildcard address
					// are refused. URLs under the configured base URL are exempt from this check.
					if (!imageUrl.startsWith(baseUrl) && isInternalHost(url.getHost())) {
						logger.warn("Image URL host is not allowed: " + imageUrl);
						return null;
					}
					return url.openStream();
				} catch (final Throwable ex) {
					logger.warn(ex.toString(), ex);
					final String manipulatedHref = url.getFile();
					logger.info("Using href <" + manipulatedHref + "> instead of <" + imageUrl + ">");
					imageUrl = manipulatedHref;
				}

			}

		} catch (Throwable ex) {
			logger.error("Can't resolve URI " + imageUrl, ex);
			// The original cause is wrapped so the caller's log shows it, and the caller treats
			// the image as unresolved.
			throw new TransformerException(ex);
		}

		return null;
	}
}
