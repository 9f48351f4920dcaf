package com.oblavel.codebeamer.persistence.dto;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WikiPageDto extends ArtifactDto {

	public static final String INTERWIKI_LINK_TYPE = "WIKIPAGE";
	public static final String DASHBOARD_INTERWIKI_LINK_TYPE = "DASHBOARD";
	public static final String URL_LINK_WIKI_REV = "/proj/wiki/displayWikiPageRevision.spr?doc_id=";
	public static final String URL_LINK_WIKI_PROPS = "/proj/wiki/displayWikiPageProperties.spr?doc_id=";

	private static final String LAYOUT_ATTR = "layout";

	public WikiPageDto() {
	}

	public WikiPageDto(ProjectDto project, int type) {
		setProject(project);
		setTypeId(type);
	}

	public WikiPageDto(ArtifactDto artifact) {
		super(artifact);
	}

	public WikiPageDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additional) {
		super(artifact, additional);
	}

	public WikiPageDto(ArtifactDto artifact, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(artifact, additional, attributes);
	}

	/** @return the parent page of this Wikipage. */
	public WikiPageDto getParentPage() {
		ArtifactDto parent = super.getParent();
		// A parent that is not a wiki page, or no parent at all, gives null.
		return parent instanceof WikiPageDto ? (WikiPageDto) parent : null;
	}

	/** Sets the parent page of this wiki page. */
	public void setParentPage(WikiPageDto parent) {
		setParent(parent);
	}

	@Override
	public boolean isDeletable() {
		// Home pages and navigation bar pages of a project, user or tracker cannot be deleted even
		// when writable.
		return isWritable() && !isProjectHomePage() && !isUserHomePage() && !isProjectNavigationBarPage() && !isTrackerHomePage();
	}

	/** @return true if this wiki page is anywhere in the project wiki. */
	public boolean isProjectPage() {
		return isA(6, 31);
	}

	/** @return true if this wiki page is a project wiki home page. */
	public boolean isProjectHomePage() {
		// The page must be a project page and its id must equal the project's wiki home page id;
		// any null along the way gives false.
		return isProjectPage() &&
				getProject() != null &&
				getProject().getWikiHomepageId() != null &&
				getProject().getWikiHomepageId().equals(getId());
	}

	/** @return true if this wiki page is a navigation bar page of the project. */
	public boolean isProjectNavigationBarPage() {
		return isA(7);
	}

	/** @return true if this wiki page is any where in the tracker wiki. */
	public boolean isTrackerPage() {
		return isA(11, 30);
	}

	public boolean isTrackerHomePage() {
		return isTrackerPage() &&
				getProject() != null &&
				getProject().getTrackerHomepageId() != null &&
				getProject().getTrackerHomepageId().equals(getId());
	}

	/** @return true if this wiki page is any where in the user wiki. */
	public boolean isUserPage() {
		// Two separate type checks: either type 8 or type 32 counts as a user page.
		return isA(8) || isA(32);
	}

	/** @return true if this wiki page is a user wiki home page. */
	public boolean isUserHomePage() {
		return isUserPage() &&
				getOwner() != null &&
				getOwner().getWikiHomepageId() != null &&
				getOwner().getWikiHomepageId().equals(getId());
	}

	@Override
	public boolean isApprovalSupported() {
		return super.isApprovalSupported() || isProjectPage();
	}

	@Override
	public String getUrlLink() {
		// Wiki notes keep the inherited link; all other pages link by id.
		return isWikiNotes() ? super.getUrlLink() : "/wiki/" + getId();
	}

	@Override
	public String getUrlLinkBaselined(Integer version) {
		// A null, zero or negative version falls back to the current, unbaselined link.
		if (version != null && version > 0) {
			return (isWikiNotes() ? "/proj/doc/displayWikiDocument.do?doc_id=" : URL_LINK_WIKI_REV) + getId() + "&revision=" + version;
		} else {
			return getUrlLink();
		}
	}

	@Override
	public String getInterwikiLink() {
		return "[" + getLinkType() + ":" + getId() + "]";
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/wikipage.gif";
	}

	/** @return {@code true} if {@code artifact} is a wiki page. */
	public static boolean isWikiPage(ArtifactDto artifact) {
		return artifact != null && artifact.isWikiPage();
	}

	/** @return true if {@link ArtifactDto} is a dashboard */
	public static boolean isDashboard(ArtifactDto artifact) {
		return artifact != null && artifact.isDashboard();
	}
	
	/** @return true if this wiki page is a user dashboard. */
	public boolean isUserDashboard() {
		return isDashboard() && isA(32);
	}
	
	/** Sets the layout of this dashboard, or clears it if {@code layout} is null. */
	public void setLayout(Layout layout) {
		if (layout != null) {
			setAttribute(LAYOUT_ATTR, layout.name());
		} else {
			// Storing null removes any layout, so getLayout then returns null.
			setAttribute(LAYOUT_ATTR, null);
		}
	}

	/** @return the layout of this dashboard, or null if none or an unknown one is set */
	public Layout getLayout() {
		// Unknown or blank stored names give null instead of an exception from valueOf.
		return Layout.safeValueOf((String) getAttribute(LAYOUT_ATTR));
	}

	private String getLinkType() {
		String result = INTERWIKI_LINK_TYPE;
		if (isWikiNotes()) {
			result = "NOTE";
		}

		// Checked last, so a dashboard is linked as DASHBOARD even when it is also a wiki note.
		if (isDashboard()) {
			result = DASHBOARD_INTERWIKI_LINK_TYPE;
		}

		return result;
	}

	public static enum Layout {
		NONE;

		public static Layout safeValueOf(String value) {
			Layout ret = null;

			// Blank input returns null, and matching is exact and case sensitive.
			if (!StringUtils.isBlank(value)) {
				Layout[] layouts = values();

				for (Layout layout : layouts) {
					if (layout.name().equals(value)) {
						ret = layout;
						break;
					}
				}
			}

			return ret;
		}
	}
}
