/*
 * Turns an ArtifactDto into a search result item. The constructor resolves the MIME type, icon and
 * additional info once, and the getters build the reference link, content lines and metadata from
 * the DTO and those cached values. getMetadata adds project, wiki link, date, type, lock, version,
 * size, owner and path entries to the empty set from BaseSearchResult. Links, dates, user links
 * and property text come from the BaseSearchResult helpers.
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
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;

public class ArtifactSearchResult extends BaseSearchResult<ArtifactDto> implements SearchResultItem {
	/** Ordering of the meta tags */
	protected enum MetaOrder {
		MODIFIEDAT,
		OWNER,
		PROJECT,
		PATH,
		TYPE,
		VERSION,
		LOCKEDBY,
		SIZE,
		WIKILINK;
	}

	protected static final String EDIT_WIKI_DOCUMENT = "/proj/doc/editWikiPage.do";
	protected static final String OPEN_DOCUMENT_LIVE_EDIT = "/docs/jnlp/cbapplet.jnlp";

	private ArtifactAdditionalInfoDto info;
	/**
	 * Set once by fillProperties; mimeType stays null when neither the DTO nor the servlet context
	 * knows a type.
	 */
	private String icon = null;
	private String mimeType = null;
	
	private PageContext context;

	public ArtifactSearchResult(ArtifactDto artifact, HttpServletRequest request, PageContext context) {
		super(request, artifact);

		// The context must be stored before fillProperties runs, since that method asks its
		// servlet context for MIME types.
		this.context = context;
		fillProperties();
	}

	/**
	 * Adds the document text to the property lines only when getDocumentContent returns one.
	 */
	public List<String> getContent() {
		List<String> contentFields = getPropertyContent(getDto());

		String docContent = getDocumentContent();
		if(docContent != null){
			contentFields.add(docContent);
		}

		return contentFields;
	}

	public String getIcon() {
		return icon;
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		final SortedSet<SearchResultMeta> metas = super.getMetadata();

		final ProjectDto project = getDto().getProject();
		if (project != null) {
			metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), SearchResultMeta.MetaDetailLevel.ESSENTIAL, project));
		}
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));

		// the last modification date is derived from the age of the artifact
		final Date lastModifiedAt = new Date(System.currentTimeMillis() - getDto().getAge());
		// Example: an age of 60000 ms gives a date one minute before now, which is shown unless it
		// equals createdAt to the millisecond.
		if (lastModifiedAt.equals(getDto().getCreatedAt())){
			// shows that the item is just created
			metas.add(new SearchResultMeta(MetaOrder.MODIFIEDAT, "", buildFormattedDate(getDto().getCreatedAt()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		} else {
			// otherwise show the last modification date
			metas.add(new SearchResultMeta(MetaOrder.MODIFIEDAT, "", buildFormattedDate(lastModifiedAt), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		} 
		
		// The isA(8) case gets the fixed label "User Wikipage" instead of the MIME type.
		if(getDto().isA(8)){
			metas.add(new SearchResultMeta(MetaOrder.TYPE, "Type", "User Wikipage"));
		} else {
			metas.add(new SearchResultMeta(MetaOrder.TYPE, "Type", mimeType));
		}

		if (info != null && info.getLockedBy() != null) {
			// The lock holder is looked up by id, and getUserLink renders an empty string if the
			// lookup returns null.
			final UserDto lockedBy = Acl.findUser(info.getLockedBy().getId());

			metas.add(new SearchResultMeta(MetaOrder.LOCKEDBY, "Locked",
					getUserLink(lockedBy, request), SearchResultMeta.MetaDetailLevel.ADVANCED,
					lockedBy));
		}

		if (!getDto().isDirectory()) {
			// Version and size appear only for non-directories and only when positive; a null or
			// zero value adds no entry.
			if (getDto().getVersion() != null && getDto().getVersion().intValue() > 0) {
				metas.add(new SearchResultMeta(MetaOrder.VERSION, "Version", getDto().getVersion().toString(), SearchResultMeta.MetaDetailLevel.ADVANCED, info));
			}
		
			if (getDto().getFileSize() != null && getDto().getFileSize() > 0L) {
				// Example: 1234567 under an English locale renders as "1,234,567 Bytes".
				metas.add(new SearchResultMeta(MetaOrder.SIZE, "Size", NumberFormat.getIntegerInstance(request.getLocale()).format(getDto().getFileSize()) + " Bytes", SearchResultMeta.MetaDetailLevel.ADVANCED));
			}
		}

		metas.add(new SearchResultMeta(MetaOrder.OWNER, "By", getUserLink(getDto().getOwner(), request), SearchResultMeta.MetaDetailLevel.ESSENTIAL, getDto().getOwner()));

		if (getDto().getParent() != null && getDto().getScopeName() != null) {
			metas.add(new SearchResultMeta(MetaOrder.PATH, "In", buildLink(getContextPath() + getDto().getParent().getUrlLink(), getDto().getScopeName()), SearchResultMeta.MetaDetailLevel.ESSENTIAL));
		}

		return metas;
	}

	/**
	 * Highlighted name fragments are joined with no separator and linked unescaped so their markup
	 * survives; with no highlights it falls back to the escaped name link.
	 */
	public String getReference(LuceneHighlighter highlighter) {
		// show the referencing text -> the item name -> highlighted it
		List<String> highlights = highlighter.getHighlights(getDto().getName(), false);
		if (!highlights.isEmpty()) {
			String joinedStrongTags = StringUtils.join(highlights, "");
			return buildLink(getContextPath() + getDto().getUrlLink(), joinedStrongTags, false);
		} else {
			return getReference();
		}
	}

	public String getReference() {
		return buildLink(getContextPath() + getDto().getUrlLink(), getDto().getName());
	}

	/**
	 * The MIME type comes from the DTO's own non-blank type, else the servlet context's type for
	 * ".wki" for a wiki page, else the type for the lowercased file name. Artifacts with type id
	 * 5, 6, 7 or 8 and directories use the DTO's icon URL; all others get a MimeIcon icon for the
	 * MIME type.
	 */
	private void fillProperties() {
		this.info = getDto().getAdditionalInfo();

		// get mime-type from the applicationcontext -> specific mime type -> based on extension
		if(StringUtils.isNotBlank(getDto().getMimeType())) {
			mimeType = getDto().getMimeType();
		} else if (getDto().isWikiPage()) {
			mimeType = context.getServletContext().getMimeType(".wki");
		} else {
			mimeType = context.getServletContext().getMimeType(getDto().getName().toLowerCase());
		}

		// get known defined icons
		if(isWikiPage(getDto())) {
			icon = getContextPath() + getDto().getIconUrl();
		} else if (isReport(getDto())){
			icon = getContextPath() + getDto().getIconUrl();
		} else if(getDto().isDirectory()){
			icon = getContextPath() + getDto().getIconUrl();
		}else if("text/wiki".equals(mimeType)) {
			icon = getContextPath() + MimeIcon.getIconName(mimeType);
			Map<String, String> params = new HashMap<>(1);
			params.put("doc_id", String.valueOf(getDto().getId()));
		} else {
			icon = getContextPath() + MimeIcon.getIconName(mimeType);
			if (MimeTargetWindow.isLiveEdit(mimeType)) {
				Map<String, String> params = new HashMap<>(1);
				params.put("doc_id", String.valueOf(getDto().getId()));
			}
		}
	}
	
	/**
	 * A null type id makes this and isWikiPage return false.
	 */
	protected boolean isReport(ArtifactDto item){
		return item.getTypeId() != null && 5 == item.getTypeId().intValue();
	}
	
	protected boolean isWikiPage(ArtifactDto item){
		return (item.getTypeId() != null && (6 == item.getTypeId().intValue() || 7 == item.getTypeId().intValue() || 8 == item.getTypeId().intValue()));
	}
	
	protected String getMimeType(){
		return mimeType;
	}
	
	protected ArtifactAdditionalInfoDto getInfo(){
		return info;
	}
	
	protected HttpServletRequest getRequest(){
		return request;
	}
	
	/**
	 * Returns null here, so getContent adds no document text unless an override returns some.
	 */
	protected String getDocumentContent(){
		return null;
	}

	/**
	 * getPropertyContent skips any property whose text equals this name.
	 */
	@Override
	protected String getReferencePropertyValue() {
		return getDto().getName();
	}
}
