package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.wysiwyg.WysiwygFormatConversionController;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Reference to an image stored as a document.
 *
 * NOTE: always use <code>getText()</code> to extract the (final) string to output !
 */
public class ImageReference extends ReferenceElement<ReferableDto> {

	/** placeholder image used when no document URL can be resolved */
	public static final String EXTERNAL_URL = Config.getCodeBeamerBaseUrl() + "/images/not_available.gif";

	/** appended to document URLs to disable history and notifications */
	public static final String EXTRA_PARAMS = "&history=false&notification=false";

	/**
	 * One shared manager instance resolves relative image paths for every reference.
	 */
	private static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	/** original image link as written in the markup */
	private String link;

	/**
	 * The raw link is kept so it can be shown in the image title, in error text, and matched
	 * against just-uploaded file names.
	 */
	public ImageReference(String text, VersionReferenceDto<? extends ReferableDto> reference, String link) {
		super(text, reference);
		this.link = link;
	}

	@SuppressWarnings("unchecked")
	@Override
	public VersionReferenceDto<? extends ReferableDto> getReference() {
		return (VersionReferenceDto<? extends ReferableDto>) super.getReference();
	}

	/**
	 * Parse the provided image reference.
	 *
	 * Known format:
	 * <pre>
	 * images/box.png         -- image with relative filepath. Resolved against referencing document or user or project (application) context
	 * 1234#5                 -- image with rev5 of a Document with ID=1234
	 * /xyz/images/box.png    -- image with absolute filepath.
	 * /1234                  -- image from Document with provided ID
	 * /1234#5                -- image from Document with provided ID and version 5
	 * [xy:1234:1456]/5       -- image from Document with provided interwiki link
	 * [xy:1234:1456]/5#5     -- image from Document with provided interwiki link and version 5
	 * </pre>
	 *
	 * @param context
	 *          the current parser context
	 * @param link
	 *          the image reference, optionally enclosed in exclamation marks
	 * @param text
	 *          the alias text of the reference
	 */
	public static ImageReference parse(CodeBeamerWikiContext context, String link, String text) {
		UserDto user = context.getUser();
		ProjectDto project = context.getProject();
		IdentifiableDto owner = context.getOwner();
		ReferenceDto<?> anchor = owner instanceof ReferableDto ? ReferenceDto.of((ReferableDto)owner) : null;
		VersionReferenceDto<? extends ReferableDto> ref = null;

		Integer version = null;

		// Strips one enclosing exclamation mark on each side, e.g. "!box.png#3!" becomes
		// "box.png#3".
		String path = StringUtils.removeEnd(StringUtils.removeStart(link.trim(), "!"), "!").trim();

		if (path.indexOf("#") != -1) {
			// A version that is not a number is dropped, so "box.png#x" resolves the latest
			// version.
			try {
				version = NumberUtils.createInteger(StringUtils.substringAfter(path, "#").trim());
			} catch (NumberFormatException e) { /* ignore */ }
			path = StringUtils.substringBefore(path, "#").trim();
		}

		if (path.startsWith("[")) {
			// Text up to the first closing bracket is the interwiki anchor; the rest, minus a
			// leading slash, is a path relative to it.
			anchor = EntityReferenceResolver.getInstance().decodeInterwikiLink(path.substring(0, path.indexOf(']') + 1));
			path = StringUtils.removeStart(StringUtils.substringAfter(path, "]").trim(), "/");
		}

		// Nothing after the anchor means the anchor itself is the image.
		if (StringUtils.isBlank(path)) { // "[project:tracker:ID]"
			ref = VersionReferenceDto.of(anchor);
		} else if (!path.startsWith("/") && anchor != null) { // "path/file.name" or "ID"
			// Bare numbers are relative names under a tracker item owner, but a plain ID anywhere
			// else.
			if (StringUtils.isNumeric(path)) {
				// numeric paths are resolved relative to tracker items, otherwise taken as IDs
				if (owner instanceof TrackerItemDto) {
					ref = wikiPageManager.getRelativeReference(user, anchor, path, version);
				} else {
					ref = new VersionReferenceDto<ReferableDto>(Integer.valueOf(8), Integer.valueOf(path), version);
				}
			} else {
				ref = wikiPageManager.getRelativeReference(user, anchor, path, version);
			}
		} else if (StringUtils.isBlank(path = StringUtils.removeStart(path, "/").trim())) { // "<itemAnchor>/"
			ref = VersionReferenceDto.of(anchor);
		} else if (StringUtils.isNumeric(path)) { // "ID" or "ID#2"
			ref = new VersionReferenceDto<ReferableDto>(Integer.valueOf(5), Integer.valueOf(path), version);
		} else { // "document/name"
			// Absolute names resolve against the project, or against the user when there is no
			// project.
			ref = wikiPageManager.getRelativeReference(user, project != null ? project : user, path, version);
		}
		return new ImageReference(text, ref, link);
	}

	@Override
	public void render(CodeBeamerWikiContext context, ReferableDto object) {
		// A null URL means the object is not a document, which is rendered as an error.
		String imageUrl = getUrl(context, object);

		if (imageUrl != null) {
			String aliasText = getLabel().trim();

			// an alias starting with an exclamation mark is not a link target
			String targetUrl = !aliasText.startsWith("!") ? aliasText : null;
			if (targetUrl != null) {
				 Properties props = context.getEngine().getWikiProperties();
				 // The first interwiki prefix that begins the alias wins, and the text after the
				 // first colon replaces "%s"; e.g. with pattern "x?id=%s", alias "bug:42" yields
				 // "x?id=42". Property order is not fixed, so overlapping prefixes can match
				 // either way.
				 for(Iterator it = props.keySet().iterator(); it.hasNext();) {
					 String key = (String)it.next();
					 if(key.startsWith("jspwiki.interWikiRef.")) {
						 String refText = StringUtils.substringAfter(key, "jspwiki.interWikiRef.");
						 if(aliasText.startsWith(refText)) {
							 String targetUrlPattern = props.get(key).toString();
							 String idText = StringUtils.substringAfter(aliasText, ":");
							 targetUrl = StringUtils.replace(targetUrlPattern, "%s", idText);
							 break;
						 }
					 }
				 }
			}

			// Script URLs are dropped, so the image is rendered without a link.
			if (targetUrl != null && isScriptUrl(targetUrl)) {
				targetUrl = null;
			}

			StringBuilder html = new StringBuilder(100);
			if (StringUtils.isNotBlank(targetUrl)) {
				html.append("<a href=\"").append(StringEscapeUtils.escapeHtml(targetUrl)).append("\">");
			}
			// Every inserted value is HTML-escaped because it comes from markup or configuration.
			html.append("<img src=\"").append(StringEscapeUtils.escapeHtml(imageUrl)).append("\" title=\"[").append(StringEscapeUtils.escapeHtml(link)).append("]\" />");
			if (StringUtils.isNotBlank(targetUrl)) {
				html.append("</a>");
			}
			setText(html.toString());
		} else {
			// no image URL could be resolved
			setAttribute("class", "wiki-error");
			setText("Invalid image reference [" + StringEscapeUtils.escapeHtml(link) + "]");
		}
	}

	private static boolean isScriptUrl(String url) {
		// Whitespace is removed and case lowered first, so "Java Script:" is caught too.
		String normalized = StringUtils.deleteWhitespace(url).toLowerCase();
		return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:");
	}

	@Override
	protected String renderReferenceNotFound(CodeBeamerWikiContext context) {
		// special case: image was just uploaded just recently
		if (context != null) {
			// An image uploaded in the current editing conversation is not stored yet, so it is
			// shown from upload storage.
			String justUploadedHtml = renderJustUploadedImage(context.getHttpRequest());
			if (justUploadedHtml != null) {
				return justUploadedHtml;
			}
		}

		return super.renderReferenceNotFound(context);
	}

	private String renderJustUploadedImage(HttpServletRequest request) {
		if (request == null || StringUtils.isEmpty(link)) {
			return null; // no link to look for
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		if (user == null) {
			return null; // no current user
		}

		String conversationId = request.getParameter("conversationId");
		if (StringUtils.isEmpty(conversationId)) {
			return null; // no upload conversation id
		}

		UploadStorage.UploadConversation conv = UploadStorage.getInstance().getConversation(user, conversationId);
		// Only the enclosing exclamation marks are removed, not surrounding spaces, so the name
		// must match the uploaded file exactly.
		String fileName = StringUtils.removeEnd(StringUtils.removeStart(link, "!"), "!");
		if (conv != null && conv.getFileNames().contains(fileName)) {
			// ok found. take the file name
			String imageUrl = WysiwygFormatConversionController.buildJustUploadedFileUrl(request, conversationId, fileName, null);
			return "<img src=\"" + StringEscapeUtils.escapeHtml(imageUrl) + "\" title=\"[" + StringEscapeUtils.escapeHtml(link) + "]\" />";
		}
		return null;
	}

	/**
	 * Resolve URL for images (Documents) and links to resources.
	 *
	 * @param context the current parser context
	 * @param object the resolved/retrieved Entity
	 * @return the resolved image URL or link, or <code>null</code> if it cannot be resolved
	 */
	public String getUrl(CodeBeamerWikiContext context, ReferableDto object) {
		// fallback placeholder image
		String url = EXTERNAL_URL;

		// Returns the placeholder image when external links are wanted or nothing was resolved,
		// and null for resolved objects that are not documents.
		if (context != null && object != null && !context.isUseExternalLinks()) {
			IdentifiableDto ownerEntity = context.getOwner();
			if (object instanceof ArtifactDto) {
				ArtifactDto doc = (ArtifactDto)object;

				StringBuilder buffer = new StringBuilder(128);
				buffer.append("/displayDocument/").append(URLCoder.encodeString(doc.getName()));
				// Documents where isA(15) holds, shown from a tracker item, are addressed through
				// the item and the artifact ID.
				if (ownerEntity instanceof TrackerItemDto && doc.isA(15)) {
					buffer.append("?task_id=").append(ownerEntity.getId());
					buffer.append("&artifact_id=").append(doc.getId());
				} else {
					buffer.append("?doc_id=").append(doc.getId());
				}
				if (getReference().getVersion() != null) {
					buffer.append("&revision=").append(getReference().getVersion());
				}

				url = buffer.toString();
			} else {
				url = null;
			}
			

			if (StringUtils.isNotBlank(url)) {
				// Extra parameters are appended before building the link, so the base URL always
				// carries a query string to extend.
				url = context.buildLink(url + EXTRA_PARAMS);
			}
		}
		return url;
	}
}
