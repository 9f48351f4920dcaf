/*
 * Turns wiki image markup such as !name! into a versioned entity reference and renders it as an
 * HTML img tag, wrapped in a link when the label names a target. parse reads the user, project and
 * owner from the wiki context and hands the link to parseImageReference, which strips the markers,
 * a #version suffix and an optional [interwiki] anchor before choosing a numeric or relative
 * reference. render gets the image address from getUrl, which builds one only for artifacts and
 * otherwise yields null and an error text. When the reference cannot be shown,
 * renderJustUploadedImage looks for a file of the same name in the request's upload conversation.
 * The link field is set at construction, may be replaced in render, and feeds the title attribute,
 * the error text and the upload lookup.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.wysiwyg.WysiwygFormatConversionController;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Reference to attached image document.
 */
public class ImageReference extends ReferenceElement<ReferableDto> {

	/**
	 * Placeholder image address, computed once when the class loads; getUrl returns it when there
	 * is no context or entity, or when the context asks for external links.
	 */
	public static final String EXTERNAL_URL = String.format("%s/images/not_available.gif", Config.getCodeBeamerBaseUrl(true));

	/**
	 * Appended to every document URL that getUrl builds, before the context turns it into a link.
	 */
	public static final String EXTRA_PARAMS = "&raw=true&history=false&notification=false";

	/** WikiPageManager instance. */
	private final static WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	/** Image or Artifact reference. */
	private String link;

	/**
	 * @param text
	 * @param ref
	 * @param link
	 */
	public ImageReference(String text, VersionReferenceDto<? extends ReferableDto> ref, String link) {
		super(text, ref);
		// Raw link text as written in the markup, kept for the title attribute, the error message
		// and the just-uploaded file lookup.
		this.link = link;
	}

	/**
	 * @return the reference
	 */
	@Override
	public VersionReferenceDto<? extends ReferableDto> getReference() {
		// The cast holds because the constructor only accepts a VersionReferenceDto and passes it
		// to the superclass.
		return (VersionReferenceDto<? extends ReferableDto>)super.getReference();
	}

	/**
	 * Parses image or artifact reference.
	 * 
	 * @param context
	 * @param link
	 * @return
	 */
	public static ImageReference parse(CodeBeamerWikiContext context, String link, String text) {
		UserDto user = context.getUser();
		ProjectDto project = context.getProject();
		IdentifiableDto owner = context.getOwner();

		// Owner may be null; parseImageReference then has no default anchor and treats the path as
		// project relative.
		VersionReferenceDto<? extends ReferableDto> ref = parseImageReference(link, user, project, owner);

		return new ImageReference(text, ref, link);
	}

	private static String removeStartAndEnd(String link, String start, String end) {
		// Trims before and after, and strips at most one marker at each end and only if present,
		// so "  !a.png! " becomes "a.png".
		return StringUtils.removeEnd(StringUtils.removeStart(link.trim(), start), end).trim();
	}

	/**
	 * Parses image or artifact reference like [IMAGE], [DOC:IMAGE]
	 * 
	 * @param link reference to image attachment
	 * @param user currently logged in user
	 * @param project currently active project or NULL if none
	 * @param owner wiki page owner of the image or NULL
	 */
	public static VersionReferenceDto<? extends ReferableDto> parseImageReference(String link, UserDto user, ProjectDto project, IdentifiableDto owner) {
		// The owner is the default anchor only if it is referable; a null anchor sends later
		// non-blank paths down the project-relative branch.
		ReferenceDto<?> anchor = owner instanceof ReferableDto ? ReferenceDto.of((ReferableDto)owner) : null;
		VersionReferenceDto<? extends ReferableDto> ref = null;
		Integer version = null;

		String path = removeStartAndEnd(link, "!", "!");

		// parse artifact version
		if (path.indexOf("#") != -1) {
			try {
				// "logo.png#3" gives version 3 and path "logo.png"; "logo.png#abc" throws, leaves
				// version null and still drops the suffix. Integer.decode rules apply, so a
				// leading 0 or 0x changes the radix.
				version = NumberUtils.createInteger(StringUtils.substringAfter(path, "#").trim());
			} catch (NumberFormatException e) {
				// ignore
			}
			path = StringUtils.substringBefore(path, "#").trim();
		}

		// parse anchor entity
		if (path.startsWith("[")) {
			// Only the prefix up to and including the first ']' is decoded; if it does not decode,
			// the anchor stays as it was and the path keeps its bracket.
			ReferenceDto<?> tmpAnchor = EntityReferenceResolver.getInstance().decodeInterwikiLink(path.substring(0, path.indexOf(']') + 1));
			if (tmpAnchor != null) {
				anchor = tmpAnchor;
				path = StringUtils.removeStart(StringUtils.substringAfter(path, "]").trim(), "/");
			}
		}

		// A blank path points at the anchor itself. A leading "/" or no anchor means project
		// relative: digits give an ID reference with fixed type code 5, other text a reference
		// relative to the project, or to the user when there is no project. With an anchor, digits
		// give type code 8 unless the owner is a tracker item; anything else is resolved relative
		// to the anchor. Example: "!/123!" gives code 5, ID 123.
		if (StringUtils.isBlank(path)) {
			// reference to anchor item
			ref = VersionReferenceDto.of(anchor);
		} else if (path.startsWith("/") || anchor == null) {
			// project relative URL

			path = StringUtils.removeStart(path, "/").trim();

			// check project is defined
			if (StringUtils.isBlank(path)) {
				// reference not found
				ref = VersionReferenceDto.of(anchor);
			} else if (StringUtils.isNumeric(path)) {
				// parse as entity ID
				ref = new VersionReferenceDto<>(Integer.valueOf(5), Integer.valueOf(path), version);
			} else {
				// create relative reference
				ref = wikiPageManager.getRelativeReference(user, (project != null ? project : user), path, version);
			}
		} else if (StringUtils.isNumeric(path)) {
			// Under a tracker item owner, a numeric path is resolved relative to the anchor rather
			// than taken as an absolute ID.
			if (owner instanceof TrackerItemDto) {
				// create relative reference
				ref = wikiPageManager.getRelativeReference(user, anchor, path, version);
			} else {
				// absolute URL
				ref = new VersionReferenceDto<>(Integer.valueOf(8), Integer.valueOf(path), version);
			}
		} else {
			// create relative reference
			ref = wikiPageManager.getRelativeReference(user, anchor, path, version);
		}

		return ref;
	}

	/**
	 * True only for a bracketed reference such as "[!a.png!]" that parses and, after resolving,
	 * has a DTO attached; blank or unbracketed input returns false at once.
	 */
	public static boolean isExistingImageAttachmentReference(String wikiRef, UserDto user, IdentifiableDto scope) {
		wikiRef = StringUtils.trimToEmpty(wikiRef);
		if (wikiRef.isEmpty()) {
			return false;
		}

		if (!wikiRef.startsWith("[") || !wikiRef.endsWith("]")) {
			// not an image link reference
			return false;
		}

		// "[!a.png!]" becomes "!a.png!", which parseImageReference then strips to "a.png"; the
		// scope acts as owner and supplies the project when it is project aware.
		String link = removeStartAndEnd(wikiRef, "[", "]");

		ProjectDto project = null;
		if (scope instanceof ProjectAwareDto) {
			project = ((ProjectAwareDto)scope).getProject();
		}

		VersionReferenceDto<? extends ReferableDto> ref = parseImageReference(link, user, project, scope);
		if (ref != null) {
			EntityResolver.getInstance().resolve(user, ref);
		}
		return (ref != null && ref.getDto() != null);
	}



	/*
	 * @see com.oblavel.codebeamer.wiki.ReferenceElement#render(com.oblavel.codebeamer.wiki.CodeBeamerWikiContext, com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
	 */
	@Override
	public void render(CodeBeamerWikiContext context, ReferableDto entity) {
		// A null owner makes getUrl and the label target lookup fall back to the context owner.
		render(context, entity, null);
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.ReferenceElement#render(com.oblavel.codebeamer.wiki.CodeBeamerWikiContext, com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
	 */
	@Override
	public void render(CodeBeamerWikiContext context, ReferableDto entity, IdentifiableDto owner) {
		// Null only when the context is usable and the entity is not an artifact; otherwise a
		// document URL or the placeholder.
		String imageUrl = getUrl(context, entity, owner);

		if (imageUrl != null) {
			String aliasText = getLabel().trim();
			// A label starting with "!" is image markup, not a target, so no link is made around
			// the image.
			String targetUrl = StringUtils.startsWith(aliasText, "!") ? null : aliasText;

			if (targetUrl != null) {
				boolean checked = false;

				// A "type:id" label is looked up as an interwiki property and %s in its template
				// is replaced by the id. For example, "Wiki:Main" with template ".../%s" gives
				// ".../Main". sepIdx > 0 skips a leading colon, and on success the label becomes
				// the shown link text.
				int sepIdx = targetUrl.indexOf(':');
				if (sepIdx > 0) {
					Properties props = context.getEngine().getWikiProperties();
					String type = targetUrl.substring(0, sepIdx).trim();
					String id = StringUtils.trimToNull(targetUrl.substring(sepIdx + 1));
					// getProperty returns a String or null, so the instanceof test doubles as the
					// null check.
					Object url = props.getProperty("jspwiki.interWikiRef." + type);
					if (id != null && url instanceof String) {
						this.link = targetUrl;
						targetUrl = StringUtils.replace((String)url, "%s", id);
						checked = true;
					}
				}

				// containsAny tests single characters, so only labels with neither ':' nor '/' are
				// tried as entity references; others stay literal URLs.
				if (!checked && !StringUtils.containsAny(targetUrl, ":/")) {
					if (owner == null) {
						owner = context.getOwner();
					}
					if (owner instanceof ReferableDto) {
						VersionReferenceDto targetRef = parseImageReference(targetUrl, context.getUser(), context.getProject(), owner);
						// Only a RelativeReference result is followed; the owner is handed to it
						// through setDto, and getDto supplies the link target.
						if (targetRef instanceof WikiPageManager.RelativeReference) {
							targetRef.setDto((ReferableDto)owner);
							ReferableDto targetObject = targetRef.getDto();
							if (targetObject != null) {
								this.link = targetUrl;
								// The target gets its own document URL, which is null for
								// non-artifacts, so then no anchor tag is written.
								targetUrl = getUrl(context, targetObject, owner);
								checked = true;
							}
						}
					}
				}
			}

			StringBuilder html = new StringBuilder(100);

			// The opening and closing tags test the same condition, so the anchor is always
			// balanced.
			if (StringUtils.isNotBlank(targetUrl)) {
				html.append("<a href=\"").append(StringEscapeUtils.escapeHtml(targetUrl)).append("\">");
			}
			html.append("<img src=\"").append(imageUrl)
			.append("\" title=\"[").append(StringEscapeUtils.escapeHtml(this.link)).append("]\" />");

			if (StringUtils.isNotBlank(targetUrl)) {
				html.append("</a>");
			}
			setText(html.toString());
		} else {
			// Reached when getUrl returned null, i.e. the entity is not an artifact.
			setAttribute("class", "wiki-error");
			setText("Invalid image reference [" + StringEscapeUtils.escapeHtml(this.link) + "]");
		}
	}

	/**
	 * A file just uploaded under the link's name takes priority; otherwise the superclass's
	 * not-found output is used.
	 */
	@Override
	protected String renderReferenceNotFound(CodeBeamerWikiContext context) {
		if (context != null) {
			final String justUploadedHtml = renderJustUploadedImage(context.getHttpRequest(), context);
			if (justUploadedHtml != null) {
				return justUploadedHtml;
			}
		}
		return super.renderReferenceNotFound(context);
	}

	/**
	 * Same upload lookup as for a missing reference, but it yields an empty string when nothing
	 * was uploaded.
	 */
	@Override
	protected String renderReferenceImage(CodeBeamerWikiContext context) {
		if (context != null) {
			final String justUploadedHtml = renderJustUploadedImage(context.getHttpRequest(), context);
			if (justUploadedHtml != null) {
				return justUploadedHtml;
			}
		}

		return "";
	}

	/** This method returns an &lt;img&gt; html element referencing the uploaded attachment in the current HTTP request upload storage identified by the 
	 * parameter &ldquo;conversationId&rdquo;. */
	private String renderJustUploadedImage(final HttpServletRequest request, final CodeBeamerWikiContext context) {
		if (request != null && !StringUtils.isEmpty(this.link)) {
			final UserDto user = ControllerUtils.getCurrentUser(request);

			if (user == null) {
				return null;
			}

			// The request attribute wins; the parameter is read only when the attribute is absent
			// or empty.
			String conversationId = null;
			if (request.getAttribute("conversationId") != null) {
				conversationId = String.valueOf(request.getAttribute("conversationId"));
			}
			if (StringUtils.isEmpty(conversationId)) {
				conversationId = request.getParameter("conversationId");
			}

			if (StringUtils.isEmpty(conversationId)) {
				return null;
			}

			final UploadStorage.UploadConversation conv = UploadStorage.getInstance().getConversation(user, conversationId, request);
			// Strips one "!" at each end without trimming, so "!a.png!" matches the uploaded name
			// "a.png" only exactly.
			final String fileName = StringUtils.removeEnd(StringUtils.removeStart(this.link, "!"), "!");

			if (conv != null && conv.getFileNames().contains(fileName)) {
				final String imageUrl = WysiwygFormatConversionController.buildJustUploadedFileUrl(request, conversationId, fileName, null);
				return "<img src=\"" + imageUrl + "\" title=\"[" + StringEscapeUtils.escapeHtml(this.link) + "]\" />";
			}
		}

		return null;
	}

	/**
	 * Returns URL of Image or Artifact document if found.
	 * 
	 * @param context
	 * @param entity
	 * @param owner
	 * @return String
	 */
	public String getUrl(CodeBeamerWikiContext context, ReferableDto entity, IdentifiableDto owner) {
		// The placeholder stays only when the branch below is skipped; inside it url is always
		// reassigned.
		String url = EXTERNAL_URL;
		if (context != null && entity != null && !context.isUseExternalLinks()) {
			IdentifiableDto ownerEntity = context.getOwner();
			// An explicit owner overrides the context owner.
			if (owner != null) {
				ownerEntity = owner;
			}
			if (entity instanceof ArtifactDto) {
				ArtifactDto doc = (ArtifactDto)entity;
				StringBuilder buffer = new StringBuilder(128);
				buffer.append(DisplayDocument.buildUrl(doc.getName()));
				// For a tracker item owner and an artifact passing isA(15), the URL carries
				// task_id and artifact_id; otherwise it carries doc_id.
				if (ownerEntity instanceof TrackerItemDto && doc.isA(15)) {
					TrackerItemDto item = (TrackerItemDto)ownerEntity;
					buffer.append("?task_id=").append(item.getId());
					// The item's revision is used only when the reference has no version of its
					// own, so the URL gets at most one revision parameter.
					if (getReference().getVersion() == null && TrackerItemFieldHandler.isRestored(item)) {
						// embedded artifact
						buffer.append("&revision=").append(item.getVersion());
					}
					buffer.append("&artifact_id=").append(doc.getId());
				} else {
					buffer.append("?doc_id=").append(doc.getId());
				}

				// revision
				if (getReference().getVersion() != null) {
					buffer.append("&revision=").append(getReference().getVersion());
				}

				// version
				if (doc.getVersion() != null) {
					buffer.append("&version=").append(doc.getVersion());
				}
				url = buffer.toString();
			} else {
				// A non-artifact gives null, which render reports as an invalid image reference.
				url = null;
			}
			if (StringUtils.isNotBlank(url)) {
				// Only a URL built here goes through buildLink.
				url = context.buildLink(url + EXTRA_PARAMS);
			}
		}

		return url;
	}
}
