package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.struts.UploadFileForm;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * A form used for both creating a new wiki page and modifying it its content or name
 */
public class CreateUpdateWikiPageForm extends UploadFileForm {
	/** If set as navigation_id, the default navigation will be used for this new page. */
	public static final Integer USE_DEFAULT_NAVIGATION = new Integer(-2);

	/**
	 * Marks a doc or parent id that was missing or not positive; isNewPage treats it as "no
	 * document".
	 */
	private static final Integer UNSET = new Integer(-1);

	public static final String FOCUS = "focus";

	// AJAX update
	private String name;
	private String pageContent;
	private String originalSectionContent;
	private String section;
	private Integer sectionNo;

	// create page parameters

	private Integer parent_id;
	private Integer navigation_id;
	private Integer doc_id = UNSET;

	// version control
	private Integer revision;
	private Integer version;

	// Comment for the commit
	private String commitComment;
	
	// if set, the name of the page can be changed
	private Boolean nameEditable;

	/** The document ID to forward to. */
	private Integer forward_doc_id;
	
	private String method;
	private String wysiwyg;

	private Boolean overlay = false;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = StringUtils.trimToNull(name);
	}
	public String getPageContent() {
		return pageContent;
	}
	public void setPageContent(String pageContent) {
		this.pageContent = pageContent;
	}
	public String getOriginalSectionContent() {
		return originalSectionContent;
	}
	public void setOriginalSectionContent(String originalSectionContent) {
		this.originalSectionContent = originalSectionContent;
	}
	public String getSection() {
		return section;
	}
	public void setSection(String section) {
		this.section = section;
	}
	public Integer getSectionNo() {
		return sectionNo;
	}
	public void setSectionNo(Integer sectionNo) {
		this.sectionNo = sectionNo;
	}
	public Integer getParent_id() {
		return parent_id;
	}
	public void setParent_id(Integer parent_id) {
		// Null, zero and negative ids all collapse to UNSET, so callers never see a non-positive
		// id other than -1.
		this.parent_id = parent_id != null && parent_id > 0 ? parent_id : UNSET;
	}
	public Integer getNavigation_id() {
		return navigation_id;
	}
	public void setNavigation_id(Integer navigation_id) {
		// Keeps positive ids and the -2 default-navigation marker; anything else, including -1 and
		// 0, becomes null.
		this.navigation_id =  navigation_id != null && (navigation_id > 0 || navigation_id.equals(USE_DEFAULT_NAVIGATION))
				? navigation_id : null;
	}
	public Integer getDoc_id() {
		return doc_id;
	}
	public void setDoc_id(Integer doc_id) {
		// Same normalisation as parent_id: doc_id is never null after this setter, only a positive
		// id or UNSET.
		this.doc_id = doc_id != null && doc_id > 0 ? doc_id : UNSET;
	}
	public String getCommitComment() {
		return commitComment;
	}
	public void setCommitComment(String commitComment) {
		this.commitComment = StringUtils.trimToNull(commitComment);
	}
	public Boolean getNameEditable() {
		return nameEditable;
	}
	/**
	 * Takes effect only on the first call and only while doc_id is UNSET, so setting doc_id first
	 * blocks this setter.
	 */
	public void setNameEditable(Boolean editable) {
		// can be set only once.
		if (this.nameEditable == null && UNSET.equals(getDoc_id())) {
			this.nameEditable = editable;
		}
	}
	/**
	 * In case we try to create or update an already existing doc, this will contain
	 * the existing doc's id, so an AJAX form post can jump to this doc to show immediately.
	 */
	public Integer getForward_doc_id() {
		return forward_doc_id;
	}
	public void setForward_doc_id(Integer forward_doc_id) {
		// Non-positive values become null, so a caller can test for null alone.
		this.forward_doc_id = forward_doc_id != null && forward_doc_id > 0 ? forward_doc_id : null;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getWysiwyg() {
		return wysiwyg;
	}
	public void setWysiwyg(String wysiwyg) {
		this.wysiwyg = wysiwyg;
	}
	
	/**
	 * True when doc_id is null or non-positive; setDoc_id always stores -1 for both.
	 */
	public boolean isNewPage() {
		return (getDoc_id() == null) || (getDoc_id() <= 0);
	}
	
	public Integer getRevision() {
		return revision;
	}
	public void setRevision(Integer revision) {
		this.revision = revision;
	}
	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}


	public Boolean getOverlay() {
		return overlay;
	}

	public void setOverlay(final Boolean overlay) {
		this.overlay = overlay;
	}

}
