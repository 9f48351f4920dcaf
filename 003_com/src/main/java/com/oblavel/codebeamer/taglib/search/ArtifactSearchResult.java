/*
 * Presents a stored artifact (a document, directory, wiki page or report) as a search result. The
 * result has a linked, optionally highlighted name, an icon, searchable content text and an
 * ordered set of metadata entries. The constructor resolves the mime type and icon once through
 * fillProperties, so the request and page context must be usable when the object is built.
 * getMetadata fills a map keyed by MetaOrder ordinals. Subclasses can add document text by
 * overriding getDocumentContent.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.MimeIcon;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.lucene.search.highlight.Highlighter;

public class ArtifactSearchResult extends BaseSearchResult implements SearchResultItem {

	protected final ArtifactDto artifact;

	/**
	 * Additional info read once in the constructor; it may be null, and every use here checks for
	 * that.
	 */
	private ArtifactAdditionalInfoDto info;
	private PageContext context;
	private HttpServletRequest request;
	private String icon = null;
	private String mimeType = null;

	protected static final String EDIT_WIKI_DOCUMENT = "/proj/doc/editWikiPage.do";
	protected static final String OPEN_DOCUMENT_LIVE_EDIT = "/docs/jnlp/cbapplet.jnlp";

	/**
	 * The ordinals are the keys of the sorted metadata map, so declaration order is display order:
	 * MODIFIEDAT (0) comes first and WIKILINK (8) last. Reordering the constants reorders the
	 * output.
	 */
	protected enum MetaOrder {
		MODIFIEDAT, OWNER, PROJECT, PATH, TYPE, VERSION, LOCKEDBY, SIZE, WIKILINK
	}

	public ArtifactSearchResult(ArtifactDto artifact, HttpServletRequest request, PageContext context) {
		super(request);
		this.artifact = artifact;
		this.request = request;
		this.context = context;
		// Runs last because it reads the artifact and the page context assigned just above.
		fillProperties();
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.search.SearchResultItem#getContent()
	 */
	@Override
	public List<String> getContent() {
		// The base class returns a mutable LinkedList, so document text can be appended after the
		// property values.
		List<String> contents = getPropertyContent(artifact);

		String docContent = getDocumentContent();
		if (docContent != null) {
			contents.add(docContent);
		}

		return contents;
	}

	public String getIcon() {
		return icon;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.search.SearchResultItem#getMetadata()
	 */
	@Override
	public Map<Integer, SearchResultMeta> getMetadata() {
		// Starts from the base class's new, key-sorted map, so entries may be put in any order
		// below.
		Map<Integer, SearchResultMeta> metas = super.getMetadata();
		ProjectDto project = artifact.getProject();
		// An artifact without a project simply gets no project entry.
		if (project != null) {
			metas.put(MetaOrder.PROJECT.ordinal(), new SearchResultMeta("Project", buildLink(getContextPath() + project.getUrlLink(), StringEscapeUtils.escapeHtml(project.getName())), SearchResultMeta.MetaDetailLevel.ESSENTIAL,
					project));
		}
		metas.put(MetaOrder.WIKILINK.ordinal(), new SearchResultMeta("Wiki", artifact.getInterwikiLink(), artifact));
		Date lastModifiedAt;

		// Modification time is now minus the age in milliseconds, computed with long arithmetic
		// so that ages of any length are handled.
		lastModifiedAt = new Date(System.currentTimeMillis() - artifact.getAge());

		// When the derived time equals the creation time to the millisecond, the creation date is
		// shown; otherwise the derived modification time is shown.
		if (lastModifiedAt.equals(artifact.getCreatedAt())) {
			metas.put(MetaOrder.MODIFIEDAT.ordinal(), new SearchResultMeta("", buildFormattedDate(artifact.getCreatedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		} else {
			metas.put(MetaOrder.MODIFIEDAT.ordinal(), new SearchResultMeta("", buildFormattedDate(lastModifiedAt), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		}
		// This type check makes the type entry a fixed label instead of the resolved mime type.
		if (artifact.isA(8)) {
			metas.put(MetaOrder.TYPE.ordinal(), new SearchResultMeta("Type", "User Wikipage"));
		} else {
			metas.put(MetaOrder.TYPE.ordinal(), new SearchResultMeta("Type", mimeType));
		}
		// The locking user is looked up by id through Acl and shown as a link at the advanced
		// detail level.
		if (info != null && info.isLocked()) {
			UserDto lockedBy = Acl.findUser(info.getLockedBy().getId());
			metas.put(MetaOrder.LOCKEDBY.ordinal(), new SearchResultMeta("Locked", getUserLink(lockedBy, request), SearchResultMeta.MetaDetailLevel.ADVANCED, lockedBy));
		}

		// Version and size apply only to non-directory artifacts with additional info, and size is
		// skipped when unknown or zero. For example, a length of 1234567 with an English locale
		// reads "1,234,567 Bytes".
		if (!artifact.isDirectory() && info != null) {
			metas.put(MetaOrder.VERSION.ordinal(), new SearchResultMeta("Version", info.getRevision(), SearchResultMeta.MetaDetailLevel.ADVANCED, info));
			if (info.getObjectLength() != null && info.getObjectLength() > 0) {
				metas.put(MetaOrder.SIZE.ordinal(), new SearchResultMeta("Size", NumberFormat.getIntegerInstance(request.getLocale()).format(info.getObjectLength()) + " Bytes",
						SearchResultMeta.MetaDetailLevel.ADVANCED));
			}
		}

		metas.put(MetaOrder.OWNER.ordinal(), new SearchResultMeta("By", getUserLink(artifact.getOwner(), request), SearchResultMeta.MetaDetailLevel.ESSENTIAL, artifact.getOwner()));

		// The path entry needs both a parent to link to and a scope name to show.
		if (artifact.getParent() != null && artifact.getScopeName() != null) {
			metas.put(MetaOrder.PATH.ordinal(),
					new SearchResultMeta("In", buildLink(getContextPath() + artifact.getParent().getUrlLink(), StringEscapeUtils.escapeHtml(artifact.getScopeName())), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		}
		return metas;
	}

	/**
	 * Escapes the name before highlighting so the span markup added by the highlighter stays
	 * intact. It then joins the fragments with no separator. When nothing matched or highlighting
	 * failed, it falls back to the plain link.
	 */
	public String getReference(Highlighter highlighter) {
		List<String> highlights = AbstractSearchResultItemTag.getHighlights(StringEscapeUtils.escapeHtml(artifact.getName()), highlighter);
		if (!highlights.isEmpty()) {
			String highlightedText = StringUtils.join(highlights, "");
			return buildLink(getContextPath() + artifact.getUrlLink(), highlightedText);
		}
		return getReference();
	}

	public String getReference() {
		return buildLink(getContextPath() + artifact.getUrlLink(), StringEscapeUtils.escapeHtml(artifact.getName()));

	}

	/**
	 * The mime type is the stored one when non-blank. Otherwise the servlet container maps ".wki"
	 * for wiki pages, or the lower-cased file name for everything else, so "Spec.PDF" is looked up
	 * as "spec.pdf". The container returns null for names it cannot map.
	 */
	private void fillProperties() {

		info = artifact.getAdditionalInfo();
		if (info != null && StringUtils.isNotBlank(info.getMimeType())) {
			mimeType = info.getMimeType();
		} else {
			if (artifact.isWikiPage()) {
				mimeType = context.getServletContext().getMimeType(".wki");
			} else {
				mimeType = context.getServletContext().getMimeType(artifact.getName().toLowerCase());
			}
		}

		// Wiki pages, reports and directories use the artifact's own icon URL. All other artifacts
		// get an icon chosen from the mime type through MimeIcon.
		if (isWikiPage(artifact)) {
			icon = (getContextPath() + artifact.getIconUrl());
		} else if (isReport(artifact)) {
			icon = (getContextPath() + artifact.getIconUrl());
		} else if (artifact.isDirectory()) {
			icon = (getContextPath() + artifact.getIconUrl());
		} else if ("text/wiki".equals(mimeType)) {
			icon = getContextPath() + MimeIcon.getIconName(mimeType);
			Map<String, String> params = new HashMap<String, String>(1);
			params.put("doc_id", String.valueOf(artifact.getId()));
		} else {
			icon = getContextPath() + MimeIcon.getIconName(mimeType);
			if (MimeTargetWindow.isLiveEdit(mimeType)) {
				Map<String, String> params = new HashMap<String, String>(1);
				params.put("doc_id", String.valueOf(artifact.getId()));
			}
		}
	}

	/**
	 * A null type id counts as no match here and in isWikiPage.
	 */
	protected boolean isReport(ArtifactDto item) {
		return item.getTypeId() != null && 5 == item.getTypeId().intValue();
	}

	protected boolean isWikiPage(ArtifactDto item) {
		return item.getTypeId() != null
				&& (6 == item.getTypeId().intValue() || 7 == item.getTypeId().intValue() || 8 == item
						.getTypeId().intValue());
	}

	protected String getMimeType() {
		return mimeType;
	}

	protected ArtifactAdditionalInfoDto getInfo() {
		return info;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Hook for subclasses; the null returned here adds no document text in getContent.
	 */
	protected String getDocumentContent() {
		return null;
	}

	/**
	 * Keeps the artifact name out of the content list, since it is already shown as the reference.
	 */
	@Override
	protected String getReferencePropertyValue() {
		return artifact.getName();
	}
}
