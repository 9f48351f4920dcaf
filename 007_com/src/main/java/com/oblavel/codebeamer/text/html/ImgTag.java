package com.oblavel.codebeamer.text.html;

import com.google.common.base.Function;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.utils.URLUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.ImagePlugin;
import com.oblavel.codebeamer.wiki.refs.ImageReference;

import info.bliki.html.wikipedia.AbstractHTMLTag;
import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * An &lt;IMG&gt; tag with attributes SRC, WIDTH, HEIGHT, ALT, TITLE
 */
public class ImgTag extends AbstractHTMLTag {

	private static final Logger logger = Logger.getLogger(ImgTag.class);

	public final static String ALT_WIKI_PREFIX = "ALT_WIKI:";
	public final static String EMOTICON_PREFIX = "EMOTICON:";

	static final String IMGSRC_ATTRIBUTE = "imgsrc";

	@Override
	public void content(AbstractHTMLToWiki w, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		// Attributes are changed in place, so later steps and other handlers see the unescaped and
		// absolute src.
		Map<String,String> tagAttributes = node.getAttributes();

		// SRC, WIDTH, HEIGHT, ALT, TITLE
		if (tagAttributes != null) {
			// Unescape "&amp;" before normalizing, so the query string later parsed from src has
			// plain '&' separators.
			cleanSrcAttributes(tagAttributes, "src", "alt");
			normalizeUrlAttributes(tagAttributes, "src");

			String src = StringUtils.trimToNull(tagAttributes.get("src"));
			if (src != null) {
				// update the "list of images in a TD" array in TD's "object attributes" map
				TagNode td = findContainerTd(node);
				if (td != null) {
					Map<String,Object> attrs = td.getObjectAttributes();
					List<String> imgSrc = null;
					// A new list is registered on the TD only when it has no object attributes at
					// all.
					if (attrs == null) {
						imgSrc = new ArrayList<String>();
						td.addObjectAttribute(IMGSRC_ATTRIBUTE, imgSrc);
					}
					else {
						imgSrc = (List<String>) attrs.get(IMGSRC_ATTRIBUTE);
						// If the map exists but has no list, the fresh list is never stored on the
						// TD, so this src is not recorded there.
						if (imgSrc == null) {
							imgSrc = new ArrayList<String>();
						}
					}
					imgSrc.add(src);
				}

				String wiki = convertImgToWiki(tagAttributes, processSrcValue(src));
				if (wiki != null) {
					// An MxGraph alt takes precedence over every other conversion and skips the
					// image plugin check.
					String mxGraphWiki = handleMxGraph(tagAttributes);
					if (mxGraphWiki != null) {
						wiki = mxGraphWiki;
					}
					else {
						String asImagePlugin = convertToImagePluginIfNecessary(w, node, wiki);
						if (asImagePlugin != null) {
							resultBuffer.append(asImagePlugin);
							return;
						}
					}
					resultBuffer.append(wiki);
				}
			}
		}
	}

	private String handleMxGraph(Map<String, String> tagAttributes) {
		// A missing alt becomes "", so indexOf is never called on null.
		String alt = StringUtils.defaultString(tagAttributes.get("alt"));
		if (alt.indexOf("MxGraph") == -1) {
			return null;
		}

		// alt="MxGraph;PHBsdWdpbiB0eXBlPSJtZ3JhcGgiIGlkPSJlZDBlN2ZiNi1jMTdkLTQ5NGEtOGQ1Mi0y"

		StringBuilder wiki = new StringBuilder();
		String dimension = "";
		if (tagAttributes.get("width") != null){
			dimension = String.format(" width='%s' ", tagAttributes.get("width"));
		}
		if (tagAttributes.get("height") != null){
			dimension += String.format(" height='%s' ", tagAttributes.get("height"));
		}
		// Takes everything after the first ';'; if there is none, indexOf returns -1 and the whole
		// alt is decoded.
		String plugin = alt.substring(alt.indexOf(";") + 1);
		try {
			wiki.append(new String(DatatypeConverter.parseBase64Binary(plugin), "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			logger.warn("Error occurred when try to parse Base64 encoded plugin.", ex);
		}
		// The width and height text goes in at a fixed offset of 10 characters into the decoded
		// markup; decoded text shorter than 10 characters throws StringIndexOutOfBoundsException.
		wiki.insert(10, dimension);

		return wiki.toString();
	}

	/**
	 * Convert the &lt;img src="src_value" /&gt; to a wiki markup directly (?), if possible.
	 * @param tagAttributes
	 * @param src
	 * @return wiki fragment
	 */
	private String convertImgToWiki(Map<String,String> tagAttributes, String src) {
		// convert tags like any of the below three variants:
		//   <img src="wiki" alt="" title="[Image.PNG!]" />
		// or
		//   <img src="Image.png" title="Image.png" alt="ALT_WIKI:[^Image.png!]" />
		// or 
		//   <img src="currentServerUrl/wysiwyg/image.spr?id=...&" alt="" title="[!Image.png!]"/>

		String title = StringUtils.trimToEmpty(tagAttributes.get("title"));
		// An existing attachment reference in the title is used verbatim and wins over alt and
		// src.
		if (isExistingImageAttachmentReference(title)) {
			// the case like: <img src="wiki" alt="" title="[Image.PNG!]" />
			return title;
		}

		String alt = StringUtils.trimToEmpty(tagAttributes.get("alt")); 
		if (alt.startsWith(ALT_WIKI_PREFIX)) {
			// the case like: <img src="Image.png" title="Image.png" alt="ALT_WIKI:[^Image.png!]" />
			// the ALT_WIKI: prefix is always added to autogenerated image references (the generator of FloatingImagePlugin known)
			alt = alt.substring(ALT_WIKI_PREFIX.length());
			// The emoticon prefix is only stripped when it directly follows ALT_WIKI_PREFIX.
			if (alt.startsWith(EMOTICON_PREFIX)) {
				alt = alt.substring(EMOTICON_PREFIX .length());
			}

			alt = decodeURL(alt);
			return alt;
		}

		String uploadWiki = isJustUploadedImage(src, title, tagAttributes);
		if (uploadWiki != null) {
			// <img src="currentServerUrl/wysiwyg/image.spr?id=...&sub=...fileName=..." alt="" title="[^Image.png!]'/>
			// uploaded images are not stored as attachments in wiki and got some random title. Strip the random parts of the title.
			return uploadWiki;
		}

		StringBuffer wiki = new StringBuffer(100);
		// plain old Confluence image, convert mechanically.
		wiki.append("[");
		// Alt is written as a label only when it differs from src, so "[x.png|x.png]" collapses to
		// "[x.png]".
		if (!alt.isEmpty() && !StringUtils.trimToEmpty(alt).equals(StringUtils.trimToEmpty(src))) {
			wiki.append(alt);
			wiki.append("|");
		}
		wiki.append(src);
		wiki.append("]");

		return wiki.toString();
	}

	/**
	 * Null passes through unchanged; on a decode error the input is returned as it was.
	 */
	private String decodeURL(String url) {
		if (url == null) {
			return url;
		}

		try {
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException ignored) {
			logger.info("Can not decode " + url, ignored);
		}

		return url;
	}

	/**
	 * Returns the file part of image wiki markup or null. Examples: "[!a.png!]" gives "a.png",
	 * "[!a.png]" gives "a.png", "[lbl|!a.png!]" gives "a.png".
	 */
	private String isImageAttachmentWiki(String txt) {
		// [!Image.png!] or [Image.png|!Image.png!]
		txt = StringUtils.trimToEmpty(txt);
		if (txt.startsWith("[!")) {
			if (txt.endsWith("!]")) {
				return txt.substring(2, txt.length() - 2);
			}
			else if (txt.endsWith("]")) {
				return txt.substring(2, txt.length() - 1);
			}
		}
		else if (txt.startsWith("[") && txt.endsWith("!]")) {
			// The search starts at 1 so the opening '[' is skipped; an empty label like "[|!a!]"
			// still matches, at index 1.
			int sepIdx = txt.indexOf("|!", 1);
			if (sepIdx > 0) {
				return txt.substring(sepIdx + 2, txt.length() - 2);
			}
		}

		return null;
	}

	/**
	 * Returns wiki markup for just uploaded images (copy&paste, drag&drop), which use random label.
	 * @param src
	 * @param title
	 * @param tagAttributes
	 * @return wiki fragment
	 */
	private String isJustUploadedImage(String src, String title, Map<String,String> tagAttributes) {
		if (src == null) {
			return null;
		}

		// ... local image attachment when the conversationId is matching
		boolean containsConversationId = (src.indexOf("conversationId=") != -1);
		String imageAttachmentWiki = isImageAttachmentWiki(title);
		if (imageAttachmentWiki != null) {
			boolean containsAttachmentRef = (src.indexOf(imageAttachmentWiki) != -1);
			// Both must hold: a conversation upload whose src names the same file as the title
			// keeps the title markup.
			if (containsConversationId && containsAttachmentRef) {
				return title;
			}
		}

		// uploaded images are not stored as attachments in wiki and got some random title. Strip the random parts of the title.
		if (src.contains("/wysiwyg/image.spr")) {
			try {
				Multimap<String, String> srcParams = URLUtils.parseURLParams(src);
				String fileName = decodeURL(URLUtils.getFirstParam(srcParams, "fileName"));
				if (StringUtils.isBlank(fileName)) {
					return null;
				}

				String wiki = "[";
				wiki += "!" + fileName + "!]"; // this approach does not keep the original alt
				return wiki;
			} catch (Throwable ex) {
				logger.info("Can not parse image SRC attribute " + src, ex);
			}
		}

		return null;
	}

	private void normalizeUrlAttributes(Map<String,String> tagAttributes, String... attributes) {
		TagUtils.modifyTagAttributes(tagAttributes, new Function<String, String>() {
			@Override
			public String apply(String val) {
				return normalizeUrl(val);
			}
		}, attributes);
	}

	private String normalizeUrl(String url) {
		if (url == null) {
			return url;
		}

		// Only root-relative paths are made absolute. Example: "/img/a.png" becomes the base URL
		// followed by "/img/a.png".
		if (url.startsWith("/")) {
			// relative image src is turned into an absolute URL
			String absolute = com.oblavel.codebeamer.Config.getLocationURL().getCodeBeamerBaseUrl(false);
			absolute += url;
			return absolute;
		}

		return url;
	}

	private void cleanSrcAttributes(Map<String,String> tagAttributes, String... attributes) {
		TagUtils.modifyTagAttributes(tagAttributes, new Function<String, String>() {
			@Override
			public String apply(String val) {
				return cleanSrcValue(val);
			}
		}, attributes);	
	}

	/**
	 * Hook for subclasses: the src value written into the wiki markup (here unchanged).
	 */
	protected String processSrcValue(String src) {
		return src;
	}

	/**
	 * src must not be null here.
	 */
	protected final String cleanSrcValue(String src){
		src = src.replaceAll("&amp;", "&"); // unescape ampersands
		return src;
	}

	private boolean isExistingImageAttachmentReference(String title) {
		if (isImageAttachmentWiki(title) != null) {
			// it is [!file.png!] or [alt|!file.png!] in wiki, check that file refers to an existing attachment
			CodeBeamerWikiContext ctx = ConversionContext.getCurrentWikiContext();
			if (ctx == null) {
				return false;
			}

			return ImageReference.isExistingImageAttachmentReference(title, ctx.getUser(), ctx.getOwner());
		}
		return false;
	}

	/**
	 * Convert to image Plugin if there are special attributes, like width/height/style, or the image is inside a link.
	 */
	private String convertToImagePluginIfNecessary(AbstractHTMLToWiki w, TagNode node, String wiki) {
		Map<String,String> attrs = node.getAttributes();
		// No attributes means no reason to use the plugin.
		if (attrs == null || attrs.isEmpty()) {
			return null;
		}

		// only attributes in ATTRIBUTES_REQUIRE_IMAGE_PLUGIN will be considered to decide if a conversion to imagePlugin is necessary
		// other attributes are known supported by simple image embedding either
		// a) building the image embedding (image reference in wiki) from src/alt
		// b) the attribute is known to be not supported by image embedding (and this is fine) 
		final List<String> ATTRIBUTES_REQUIRE_IMAGE_PLUGIN = Arrays.asList("style", "width", "height");
		// Fixes the key order of the plugin parameters: wiki, src, alt, then style, width, height.
		final List<String> ATTRIBUTES_IN_ORDER = new ArrayList<String>(Arrays.asList("wiki", "src", "alt"));
		ATTRIBUTES_IN_ORDER.addAll(ATTRIBUTES_REQUIRE_IMAGE_PLUGIN);

		boolean requiresImagePlugin = false;
		String src = StringUtils.trimToEmpty(attrs.get("src"));
		if (src.startsWith("data:")) {
			// pasted images should be converted to image plugin
			requiresImagePlugin = true;
		}
		else {
			// Copy so that removing src and adding wiki does not change the node's own attributes.
			attrs = new HashMap<String,String>(attrs);
			attrs.remove("src");

			if (attrs.containsKey("data-pasted-with-content")) {
				// Prefixes the base URL right after the opening '[' of the markup.
				wiki = wiki.replaceFirst("^\\[", "[" + com.oblavel.codebeamer.Config.getCodeBeamerBaseUrl(false));
				requiresImagePlugin = true; // attachment references copied from somewhere else
			}
			// For data: URLs no "wiki" key is added, so the plugin gets the raw src instead.
			attrs.put("wiki", wiki);
		}

		// keep the original ordering (lets think of src before alt) by reordering keys in a new map
		Map<String,String> attributesFiltered = new LinkedHashMap<String,String>();
		for (String attr : ATTRIBUTES_IN_ORDER) {
			String value = attrs.get(attr);
			if (value != null) {
				// Blank style, width or height values are kept but do not by themselves force the
				// plugin.
				if (ATTRIBUTES_REQUIRE_IMAGE_PLUGIN.contains(attr) && !StringUtils.isBlank(value)) {
					requiresImagePlugin = true;
				}
				attributesFiltered.put(attr, value);
			}
		}

		// special handling of images in "A" blocks as links
		TagNode parent = node.getParent();
		if (parent != null 
				&& "a".equalsIgnoreCase(parent.getName())) {

			if (logger.isDebugEnabled()) {
				logger.debug("Checking parent A tag for img, if this is an image link:" + parent);
			}

			TagNode aTag = parent;
			String href = null; 
			if (aTag.getAttributes() != null) {
				href = aTag.getAttributes().get("href");
			}
			// An image inside a link with a non-blank href always becomes a plugin carrying that
			// href as "link".
			if (!StringUtils.isBlank(href)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Parent A tag with HREF attribute is found, converting this to image plugin:" + href);
				}
				requiresImagePlugin = true;
				attributesFiltered.put("link", href);
			}
		}

		if (!requiresImagePlugin) {
			return null;
		}

		return ImagePlugin.buildImagePlugin(attributesFiltered, ConversionContext.getCurrentWikiContext());
	}

	protected TagNode findContainerTd(TagNode node) {
		// Walks up to the nearest TD ancestor, including the node itself; null when there is none.
		while (node != null) {
			if ("td".equals(node.getName())) {
				return node;
			}
			node = node.getParent();
		}
		return null;
	}

}
