package com.oblavel.codebeamer.controller.importexport;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.export.DataUriImages;
import com.oblavel.codebeamer.controller.importexport.export.ImageFetcher;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.text.html.JTidyCleaner;
import com.oblavel.codebeamer.utils.images.ImageUtils;

import java.awt.Dimension;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convert images found in HTMl to their Word equivalent.
 *
 */
public class HtmlImagesToWordConverter {

	private final static Logger logger = Logger.getLogger(HtmlImagesToWordConverter.class);

	/** The working set of images <<srcUrl, content>, ...> */
	private Map<String/*imgUrl*/, byte[]/*image content*/> imagesLoaded = Collections.emptyMap();

	private HttpServletRequest request;

	private UserDto user;

	/**
	 * Whether to convert embedded data-URI images to follow the pattern of external links.
	 *
	 * (otherwise data-URI images are directly embedded into the {@code v:image} VML tag)
	 */
	private boolean convertDataUriImages = true;

	/** default page width in a docx document */
	protected static final int DEFAULT_PAGE_WIDTH_IN_PIXELS = 643;

	/** See {@link #setMaxImageWidth(int)} */
	private int maxImageWidth = DEFAULT_PAGE_WIDTH_IN_PIXELS;

	@Autowired
	private ImageFetcher imageFetcher;

	@Autowired
	private DataUriImages dataUriImages;

	/**
	 * Start of the VML image tag, also used to recognize tags that are already converted.
	 */
	private static final String IMAGE_VML_START = "<v:image";
	protected static final String IMAGE_VML_MARKUP =
		"<!--[if gte vml 1]>" + IMAGE_VML_START + " src=\"%s\" style=\"width:%s;height:%s\" ></v:image>" + "<" + "![endif]-->";


	/**
	 * Replaces all HTML image declarations into VML image tags and loads the content of all images referenced,
	 * which is available afterwards via {@link #getImagesLoaded()}.
	 *
	 * NOTE, that width/height and image size are put to the style attribute in the vml tag. But image content in html can be different than
	 * what's displayed in case user applied width and height atributes in "img" tag of the html.
	 *
	 */
	public String resolveImages(HttpServletRequest request, UserDto user, String html) throws XPathExpressionException {
		this.request = request;
		this.user = user;

		// inject dependencies
		ControllerUtils.autoWire(this, this.request);

		Set<ImageDefinition> imageUrls = findImageUrls(html);
		// The loaded map is a HashMap, so later data-URI images can be added to it during
		// conversion; the initial empty map must not be used for that.
		this.imagesLoaded = buildImageParts(imageUrls);

		// Uses the configurable maxImageWidth, while the public overload always uses the default
		// page width of 643 pixels.
		html = convertImagesToVmlGraphics(this.imagesLoaded, html, imageUrls, false, this.maxImageWidth);

		return html;
	}

	/**
	 * Replaces all HTML image declarations in {@code html} into Word VML image tags.
	 *
	 * @param imagesLoaded
	 * 		resolved image loaded earlier by {@link #buildImageParts(Set)}
	 * @param html
	 * 		input html fragment
	 * @param imageUrls
	 * 		image URLs found in the HTML
	 * @param keepInvalidImages
	 * 		if true will keep invalid link/src address on output instead of an error message
	 * 
	 * @return a html fragment where all images referenced in HTML will be replaced by Word VML tags
	 */
	public String convertImagesToVmlGraphics(Map<String, byte[]> imagesLoaded, String html, Set<ImageDefinition> imageUrls, boolean keepInvalidImages) {

		// Scales to the default page width, not to maxImageWidth; the map passed in must be
		// mutable when data-URI images are converted.
		return convertImagesToVmlGraphics(imagesLoaded, html, imageUrls, keepInvalidImages, DEFAULT_PAGE_WIDTH_IN_PIXELS);
	}


	/**
	 * Replaces all HTML image declarations in {@code html} into Word VML image tags.
	 *
	 * @param imagesLoaded
	 * 		resolved image loaded earlier by {@link #buildImageParts(Set)}
	 * @param html
	 * 		input html fragment
	 * @param imageUrls
	 * 		image URLs found in the HTML
	 * @param keepInvalidImages
	 * 		if true will keep invalid link/src address on output instead of an error message
	 * @param pageWidthInPixels
	 * 		images wider than this will be scaled
	 * 
	 * @return a html fragment where all images referenced in HTML will be replaced by Word VML tags
	 */
	private String convertImagesToVmlGraphics(Map<String, byte[]> imagesLoaded, String html, Set<ImageDefinition> imageUrls,
			boolean keepInvalidImages, int pageWidthInPixels) {

		StringBuilder buf = new StringBuilder(html);

		if (logger.isDebugEnabled()) {
			logger.debug("Replacing images with Vml graphics in:\n" + html);
		}


		for (ImageDefinition def : imageUrls) {
			String link = def.getUrl();

			if (logger.isDebugEnabled()) {
				logger.debug("Scanning for image url <" + StringUtils.abbreviate(link, 100) + ">");
			}

			String vmlImageName = link; // default

			// When enabled, a data-URI link is looked up under its generated name, so the VML src
			// refers to a short name instead of the whole inline data.
			if (convertDataUriImages) {
				// image could be specified in the html with data scheme like "data:image/png;base64..." instead of boring url.
				// In such case we try to generate a suitable name for the image and we register the image data to the map.
				Pair<String, byte[]> dataUriImage = dataUriImages.captureDataUriImage(link);
				if (dataUriImage != null) {
					String dataUriImageName = dataUriImage.getLeft();

					// register the image into the images map
					imagesLoaded.put(dataUriImageName, dataUriImage.getRight());

					vmlImageName = dataUriImageName;
				}
			}

			byte[] imageBytes = imagesLoaded.get(vmlImageName);

			String vml = createVmlReplacement(vmlImageName, imageBytes, keepInvalidImages, pageWidthInPixels, def);

			// The search runs on buf, which already holds earlier replacements, while html is only
			// used for the failure log.
			replaceAnImageWithVml(html, buf, link, vml, def);
			// the DOM value is entity-decoded, while the raw text may hold the escaped form
			String escapedLink = HtmlUtils.htmlEscape(link);
			if (!escapedLink.equals(link)) {
				replaceAnImageWithVml(html, buf, escapedLink, vml, def);
			}
		}

		return buf.toString();
	}

	/**
	 * Replaces every img tag containing link whose width and height attributes match imageDef; a
	 * null vml leaves buf untouched.
	 */
	private static void replaceAnImageWithVml(String html, StringBuilder buf, String link, String vml, ImageDefinition imageDef) {

		if (vml == null) {
			// nothing to replace
			return;
		}

		int linkPos = -1;
		int tagStart = -1;
		int tagEnd = -1;

		try {
			// scan for all image elements, in the order of checking them in the document: search for all their links and replace
			while (true) {
				if (logger.isDebugEnabled()) {
					logger.debug("Scanning from:" + linkPos);
				}

				// The search goes forward from the beginning of the doc, continuing after the last replacement,
				// so the same link occurring multiple times is handled in order.
				linkPos = buf.indexOf(link, linkPos + 1);

				if (logger.isDebugEnabled()) {
					logger.debug("-> found at:" + linkPos);
				}

				if (linkPos == -1) {
					break;
				}

				// Find the start of the enclosing tag backwards, then search forward for the closing of the "img" element,
				// since the html doc is not always well-formed.
				tagStart = lastPositionBefore(buf, "<", linkPos);

				// A '<' in the last position, or none at all (-1 + 1 = 0 only when buf is empty),
				// leaves no room to search for the tag end.
				if (tagStart + 1 >= buf.length()) {
					logger.warn("Malformed html. Cant find closing tag for <" + StringUtils.abbreviate(link, 100) + ">");
					continue;
				}

				tagEnd = findClosestEnd(buf, tagStart + 1, "/>", ">");

				// tagStart == -1 means the link was not inside any tag; tagEnd of -1 means no
				// closing '>' was found. Either case skips this occurrence.
				if (tagStart == -1 || tagStart >= buf.length() || tagEnd <= tagStart || tagEnd >= buf.length()) {
					logger.warn("Malformed html. Cant find img tag bounds for <" + StringUtils.abbreviate(link, 100) + ">");
					continue;
				}

				String imageTag = buf.substring(tagStart, tagEnd + 1);

				if (logger.isDebugEnabled()) {
					logger.debug("Replacing image tag:" + StringUtils.abbreviate(imageTag, 100));
				}

				boolean replace = true;

				// Tags that are already VML are skipped, so running the conversion again, or a VML
				// src that contains the link, does not replace them a second time.
				if (imageTag.contains(IMAGE_VML_START)) {
					// => this image tag is already a VML tag (we are screening for <v:image> ), skip
					replace = false;
				}

				if (replace) {
					// Now we are checking if the width & height attributes are the same for the image (because images can occur multiple times in html)
					boolean sameSize = containsAttribute(imageTag, "width", imageDef.getWidth()) && containsAttribute(imageTag, "height", imageDef.getHeight());
					if (!sameSize) {
						if (logger.isDebugEnabled()) {
							logger.debug("Image size is not matching, skipping to next...");
						}

						replace = false;
					}
				}

				if (replace) {
					buf.replace(tagStart, tagEnd + 1, vml);
					// Resumes after the inserted VML, because the VML contains the link again and
					// would otherwise be found again.
					linkPos = tagStart + vml.length();
				} else {
					// next round
					linkPos = tagEnd + 1;
					continue;
				}
			}
		} catch (Throwable th) {
			String msg = "Failed to replace all images with vml tags in html. Exception happended when replacing link <" + link + "> with vml <"
					+ vml + ">";
			msg += "\n linkPos=" + linkPos + ", tagStart=" + tagStart + ", tagEnd=" + tagEnd + "\n";
			msg += "\n html:<" + html + ">";
			msg += "\n current buffer:<" + buf.toString() + ">";
			logger.warn(msg, th);
		}
	}

	/**
	 * Finds the closest position of the substr (string search is performed from {@code startIndex}), the result is actually
	 * the end offset of the suffix, ie. index of the last character of the suffix.
	 *
	 * @param buf a string to search for the suffix
	 * @param startIndex search starts from here in {@code buf}
	 * @param substr the suffix to find (for example: "/>" , ">")
	 */
	private static int findClosestEnd(StringBuilder buf, int startIndex, String...substr) {
		int closestNext = Integer.MAX_VALUE;
		for (String sub : substr) {
			int next = buf.indexOf(sub, startIndex);
			if (next != -1) {
				next = next + sub.length() - 1;
				closestNext = Math.min(closestNext, next);
			}
		}
		return closestNext == Integer.MAX_VALUE ? -1 : closestNext;
	}

	/**
	 * Checks if the specified {@code html} image declaration contains the specified {@code value} for the given attribute {@code attr}'s value.
	 */
	private static boolean containsAttribute(String imageFound, String attr, Integer expectedValue) {
		if (imageFound == null || attr == null) {
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Checking if html img tag <" + imageFound + "> contains attribute <" + attr + "> with value <" + expectedValue + ">");
		}

		boolean sameValue = false;

		// find the attribute and see if defined and equal
		Pattern finder = Pattern.compile("\\s*" + Pattern.quote(attr) + "\\s*=\\s*['|\"](.*?)['|\"]", Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);

		Matcher matcher = finder.matcher(imageFound);
		if (matcher.find()) {
			String attrValue = StringUtils.trimToEmpty(matcher.group(1));
			// a size that is no whole number (a percentage, a unit) was read as none
			sameValue = (expectedValue == null) ? !NumberUtils.isDigits(attrValue) : attrValue.equals(String.valueOf(expectedValue));
		} else {
			sameValue = expectedValue == null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Same value found:" + sameValue);
		}

		return sameValue;
	}

	/**
	 * Finds the index of {@code toFind}, which is closest to be at or before the {@code beforeIndex} position specified.
	 *
	 */
	private static int lastPositionBefore(StringBuilder str, String toFind, int beforeIndex) {
		if (toFind == null) {
			return -1;
		}

		int start = beforeIndex;
		while (start > -1) {
			int end = start + toFind.length();
			if (end <= str.length()) {
				String sub = str.substring(start, end);
				boolean found = sub.equals(toFind);
				if (found) {
					return start;
				}
			}

			start--;
		}

		return -1;
	}

	/**
	 * Holds the displayed size together with the intrinsic size of the image content.
	 */
	static class AdjustedSize {
		Dimension adjustedSize;
		Dimension originalSize;

		public AdjustedSize(Dimension adjustedSize, Dimension originalSize) {
			this.adjustedSize = adjustedSize;
			this.originalSize = originalSize;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Adjusts the size of the image to the size needed for display in user document.
	 *
	 * @param imageBytes
	 * 		an image resolved
	 * @param pageWidthInPixels
	 *      image width cannot exceed this value.
	 *      If image is bigger than {@code pageWidthInPixels} we set {@code pageWidthInPixels} as its width and scale the height
	 *      by the ratio adjustedWidth / originalWidth
	 * @param imageDefinition
	 * 		the image's html definition to adjust the displayed size (since width/height can be set by prop in the html)
	 *
	 * @return size of the image in pixels, or {@code null} if it cannot be determined
	 */
	private static AdjustedSize adjustImageSize(byte[] imageBytes, int pageWidthInPixels, ImageDefinition imageDefinition) {
		try {
			Dimension imageSize = ImageUtils.getImageSize(imageBytes);
			if (imageSize == null) {
				return null;
			}

			int imageWidth = imageSize.width;
			int imageHeight = imageSize.height;

			// if user set image size in html (with attributes of img/@width, img/height), then word needs to have the same info to resize the image
			if (imageDefinition.getWidth() != null) {
				imageWidth = imageDefinition.getWidth();
			}
			if (imageDefinition.getHeight() != null) {
				imageHeight = imageDefinition.getHeight();
			}

			int width = imageWidth;
			int height = imageHeight;

			// Example: 1286x500 with a limit of 643 becomes 643x250, using integer division that
			// rounds down.
			if (imageWidth > pageWidthInPixels) {
				// we are forcing the image to be inside of the page
				width = pageWidthInPixels;

				// height is scaled to keep the initial ratio
				height = imageHeight * width / imageWidth;
			}

			Dimension adjustedSize = new Dimension(width, height);
			return new AdjustedSize(adjustedSize, imageSize);
		} catch (Exception ex) {
			logger.warn("Couldn't determine image size", ex);
			return null;
		}
	}

	public static String createVmlReplacement(String vmlImageName, byte[] imageBytes, boolean keepInvalidImages, ImageDefinition imageDefinition) {
		return createVmlReplacement(vmlImageName, imageBytes, keepInvalidImages, DEFAULT_PAGE_WIDTH_IN_PIXELS, imageDefinition);
	}

	/**
	 * Creates the VML tag for the image resolved at {@code vmlImageName}.
	 */
	private static String createVmlReplacement(String vmlImageName, byte[] imageBytes, boolean keepInvalidImages, int pageWidthInPixels, ImageDefinition imageDefinition) {
		AdjustedSize sizes = adjustImageSize(imageBytes, pageWidthInPixels, imageDefinition);

		// Null sizes mean the bytes are missing or unreadable. Either an error span is returned,
		// or with keepInvalidImages the size is set to auto.
		if (sizes == null) {
			if (keepInvalidImages) {
				// keep the image with automatic size
			} else {
				logger.warn("Cound not load image <" + vmlImageName + ">");

				return "<span class='wiki-error missingImage' style='font-size:9px;' >Can not load image:" + HtmlUtils.htmlEscape(vmlImageName)
						+ "</span>";
			}
		}

		String width = "auto";
		String height = "auto";

		if (sizes !=  null) {
			width = sizes.adjustedSize.width + "px";
			height = sizes.adjustedSize.height + "px";
		}

		String vml = String.format(IMAGE_VML_MARKUP, vmlImageName, width, height);

		if (logger.isDebugEnabled()) {
			logger.debug("vml: <" + vml + ">");
		}

		return vml;
	}

	/**
	 * Used as a set element: equality covers url, width and height, so the same src with different
	 * sizes is kept as separate entries.
	 */
	public static class ImageDefinition {
		private String url;
		private Integer width;
		private Integer height;

		public ImageDefinition(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		public ImageDefinition setUrl(String url) {
			this.url = url;
			return this;
		}

		public Integer getWidth() {
			return width;
		}

		public ImageDefinition setWidth(Integer width) {
			this.width = width;
			return this;
		}

		public Integer getHeight() {
			return height;
		}

		public ImageDefinition setHeight(Integer height) {
			this.height = height;
			return this;
		}

		@Override
		public boolean equals(final Object obj) {
			if (!(obj instanceof ImageDefinition)) {
				return false;
			}

			ImageDefinition other = (ImageDefinition) obj;
			boolean equals = Objects.equal(url, other.url) &&
					Objects.equal(width, other.width) &&
					Objects.equal(height, other.height);
			return equals;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(url, width, height);
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Collects all image links with their width/height attributes in the specified {@code html}.
	 *
	 * @return image definitions found
	 */
	private Set<ImageDefinition> findImageUrls(String html) throws XPathExpressionException {
		if (logger.isDebugEnabled()) {
			logger.debug("Collecting image urls in html:<" + html + ">");
		}

		String xpathExpression = "//img";

		// The HTML is tidied into a DOM first, so the src and size values come from parsed
		// attributes, while the replacement later works on the raw text.
		Set<ImageDefinition> urls = findAttributesInHTMLByXPath(html, xpathExpression, new Function<Node, ImageDefinition>() {
			@Override
			public ImageDefinition apply(Node input) {
				String url = getAttribute(input, "src");
				if (StringUtils.isNotBlank(url)) {
					ImageDefinition def = new ImageDefinition(url);

					def.setWidth(getIntegerAttribute(input, "width"));
					def.setHeight(getIntegerAttribute(input, "height"));

					return def;
				}

				// Images with a blank src are skipped entirely and keep their img tag.
				return null; // skip it
			}

			private String getAttribute(Node node, String attribute) {
				return getNodeValue(node.getAttributes().getNamedItem(attribute));
			}

			private Integer getIntegerAttribute(Node node, String attribute) {
				try {
					String value = getAttribute(node, attribute);
					if (value == null) {
						return null;
					}

					return Integer.valueOf(value);
				} catch (Throwable th) {
					return null;
				}
			}

			private String getNodeValue(Node n) {
				if (n == null) {
					return null;
				}
				return n.getNodeValue();
			}
		});

		if (logger.isDebugEnabled()) {
			logger.debug("Image urls found:" + urls);
		}

		return urls;
	}

	/**
	 * Collects values of specified XPath attributes in the specified {@code html}.
	 */
	public static Set<String /*attribute values*/> findAttributesInHTMLByXPath(String html, String xpathExpression) throws XPathExpressionException {
		return findAttributesInHTMLByXPath(html, xpathExpression, new Function<Node, String>() {
			@Override
			public String apply(Node input) {
				if (input == null) {
					return null;
				}

				String value = input.getNodeValue();

				if (StringUtils.isNotEmpty(value)) {
					return value;
				}

				return null; // skip it
			}});

	}

	/**
	 * Parses the {@code html} as XML document and runs the specified {@code xpathExpression} against it.
	 *
	 * @return result of the xpath expression evaluated on the specified {@code html}.
	 */
	public static <T> Set<T /*attribute values*/> findAttributesInHTMLByXPath(String html, String xpathExpression, Function<Node, T> converter) throws XPathExpressionException {
		if (logger.isDebugEnabled()) {
			logger.debug("Collecting attribute values in html:<" + html + ">, xpath expression=<" + xpathExpression + ">");
		}

		Set<T> values = new HashSet<>();

		Document document = (new JTidyCleaner()).tidyHtmlToDoc(html, null);

		XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList attributes = (NodeList) xpath.compile(xpathExpression).evaluate(document, XPathConstants.NODESET);

		for (int i = 0; i < attributes.getLength(); i++) {
			Node node = attributes.item(i);

			T value = converter.apply(node);
			if (value != null) {
				values.add(value);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Values found:" + values);
		}

		return values;
	}

	/**
	 * Resolves all urls specified in the {@code imageUrls} to their content and creates a map where the values are the content pointed to by their
	 * key (url).
	 */
	private Map<String, byte[]> buildImageParts(Set<ImageDefinition> imageUrls) {
		Map<String, byte[]> imageParts = new HashMap<>(imageUrls.size());
		for (ImageDefinition def : imageUrls) {
			String imageUrl = def.getUrl();
			// Definitions with the same URL but different sizes are fetched only once.
			if (!imageParts.containsKey(imageUrl)) {
				try {
					InputStream inputStream = imageFetcher.getImageStream(request, user, imageUrl);
					// A null stream or a failed fetch leaves the URL out of the map, which later
					// produces the error span or an auto size.
					if (inputStream != null) {
						byte[] bytes = FileCopyUtils.copyToByteArray(inputStream);
						imageParts.put(imageUrl, bytes);
					}
				} catch (Exception ex) {
					logger.error("Failed to resolve image URL <" + imageUrl + ">", ex);
				}
			}
		}

		return imageParts;
	}

	/**
	 * See definition of {@link #convertDataUriImages}.
	 */
	public void setConvertDataUriImages(boolean convertDataUriImages) {
		this.convertDataUriImages = convertDataUriImages;
	}

	public boolean isConvertDataUriImages() {
		return convertDataUriImages;
	}

	/**
	 * See definition of {@link #maxImageWidth}.
	 */
	public int getMaxImageWidth() {
		return maxImageWidth;
	}

	/**
	 * Takes effect only through resolveImages; the public convertImagesToVmlGraphics always uses
	 * the default width.
	 */
	public void setMaxImageWidth(int maxImageWidth) {
		this.maxImageWidth = maxImageWidth;
	}

	public Map<String, byte[]> getImagesLoaded() {
		return imagesLoaded;
	}
}
