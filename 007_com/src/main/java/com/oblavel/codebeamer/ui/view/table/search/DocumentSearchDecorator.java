/*
 * Renders the columns of each document search hit, treating the row item as an ArtifactDto.
 * getName builds the main cell: it picks icon and link targets by kind, checking wiki page,
 * branch, report, folder and wiki note in that order and treating anything else as a file. It then
 * writes an icon anchor, a highlighted name link with a version and size tooltip, and a lock icon.
 * A branch row borrows its tracker's icon and URL when BranchSupport finds one for the current
 * user. Every other getter returns plain text in export mode and HTML otherwise.
 */
package com.oblavel.codebeamer.ui.view.table.search;

import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Appearance provider class for document search results.
 */
public class DocumentSearchDecorator extends AbstractSearchDecorator {

	private ColoredEntityIconProvider coloredEntityconProvider = ColoredEntityIconProvider.getInstance();
	private BranchSupport branchSupport = BranchSupport.getInstance();

	public String getWikiLink() {
		ArtifactDto item = (ArtifactDto) getItem();
		return item.getInterwikiLink();
	}

	public String getName() {
		ArtifactDto item = (ArtifactDto) getItem();
		// Export returns the raw name with no icon, link or escaping.
		if (export) {
			return item.getName();
		}

		final String mimeType = getMimeType(item);

		String iconUrl = coloredEntityconProvider.getIconUrl(item);
		String iconBg = coloredEntityconProvider.getIconBgColor(item);
		TrackerDto tracker = null;
		// The tracker found here is kept for the branch URL chosen below.
		if (isBranch(item)) {
			tracker = branchSupport.findTrackerOfBranch(user, (TrackerDto) item);
			if (tracker != null) {
				iconUrl = coloredEntityconProvider.getIconUrl(tracker);
				iconBg = coloredEntityconProvider.getIconBgColor(tracker);
			}
		}
		final String icon = renderIconImage(iconUrl, iconBg);

		String iconURL = null;
		String iconTitle = null;
		String iconTargetWindow = null;
		boolean iconOpenWindow = false;
		String name = item.getName();
		String nameURL = null;

		StringBuilder out = new StringBuilder();

		// Type-id checks come before the directory flag and the mime type, so a wiki page flagged
		// as a directory is still linked as a page.
		if (isWikiPage(item)) {
			// wiki page
			iconURL = contextPath + item.getUrlLink();
			iconTitle = "Open Page";
			nameURL = iconURL;
		} else if (isBranch(item)) {
			String urlLink = "";
			if (tracker != null) {
				urlLink = tracker.getUrlLink();
			} else {
				urlLink = item.getUrlLink();
			}

			// Uses the tracker's link, or the item's own link when no tracker was found, and
			// appends the item id, so id 40 ends the URL with ?branchId=40.
			iconURL = contextPath + urlLink + "?branchId=" + item.getId();
			iconTitle = "Open Branch";
			nameURL = iconURL;
		} else if (isReport(item)) {
			// report
			iconURL = contextPath + item.getUrlLink();
			iconTitle = "Open Report";

			nameURL = iconURL;
		} else if (item.isDirectory()) {
			// folder
			iconURL = contextPath + item.getUrlLink();
			iconTitle = "Go into";

			nameURL = iconURL;
		} else if ("text/wiki".equals(mimeType)) {
			// normal note
			iconURL = contextPath + EDIT_WIKI_DOCUMENT + "?doc_id=" + item.getId();
			iconTitle = "Edit Note";

			nameURL = contextPath + item.getUrlLink();
			iconOpenWindow = true;
		} else {
			// file
			iconURL = contextPath + DisplayDocument.buildUrl(name) + "?doc_id=" + item.getId();
			iconTitle = "Open Document";

			iconTargetWindow = MimeTargetWindow.getTarget(request, mimeType);

			nameURL = contextPath + item.getUrlLink();
		}

		if (iconOpenWindow) {
			// The script anchor uses href # and returns false so the browser does not follow it;
			// only plain anchors get a target.
			out.append("<A HREF=\"#\" onclick=\"launch_url('" + iconURL + "',null);return false;\" TITLE=\"" + iconTitle + "\" ");
		} else {
			out.append("<A HREF=\"" + iconURL + "\" TITLE=\"" + iconTitle + "\" ");

			if (iconTargetWindow != null) {
				out.append("TARGET=\"" + iconTargetWindow + "\" ");
			}
		}

		out.append(">");

		out.append(icon);

		out.append("</A> ");

		String nameTitle = null;

		// Folders get no tooltip; other items show their version and, when known, a locale-grouped
		// byte size.
		if (!item.isDirectory()) {
			nameTitle = "Version: " + item.getVersion();

			if (item.getFileSize() != null) {
				nameTitle += "; Size: "
								+ NumberFormat.getIntegerInstance(locale).format(item.getFileSize()) + " Bytes";
			}
		}

		out.append(buildLink(nameURL, nameTitle, "documentLink", highlight(name)));

		out.append("&nbsp;");

		final ArtifactAdditionalInfoDto info = item.getAdditionalInfo();
		if (info != null && info.getLockedBy() != null) {
			UserDto lockedBy = info.getLockedBy();
			// The lock tooltip reuses the sort formatter, so it shows the locker's raw name; it is
			// then escaped before going into the attribute.
			String lockTitle = "Locked by: " + convertUsersToStringForSort(PersistenceUtils.createSingleItemList(lockedBy));

			out.append(" <IMG SRC=\"" + contextPath + "/images/locked.gif\" TITLE=\"");
			out.append(StringEscapeUtils.escapeHtml(lockTitle));
			out.append("\" BORDER=\"0\" VSPACE=\"1\" WIDTH=\"16\" HEIGHT=\"16\" />");
		}

		return out.toString();
	}

	public Date getLastModifiedAt() {
		ArtifactDto item = (ArtifactDto) getItem();
		Date modifiedAt = item.getLastModifiedAt();
		FancyDate date = null;
		if (export) {
			date = new FancyDate(modifiedAt, false);
		} else {
			date = new FancyDate(modifiedAt, user, false).setHtmlFormat();
		}
		// A missing date renders the dash placeholder even in export mode, unlike emptyString.
		if (date.isNull()) {
			date.setStringFormat(NULL_VALUE);
		}
		return date;
	}

	public String getStatus() {
		ArtifactDto item = (ArtifactDto) getItem();
		final ArtifactStatusDto status = item.getStatus();

		if (status == null || StringUtils.isEmpty(status.getName())) {
			return emptyString();
		}

		// The status name is escaped only for HTML.
		return export ? status.getName() : StringEscapeUtils.escapeHtml(status.getName());
	}

	public String getDirectory() {
		ArtifactDto item = (ArtifactDto) getItem();
		// Wiki pages show the dash in both modes and reports show an empty cell; any other item
		// with no scope name defaults to /top.
		if (isWikiPage(item)) {
			return NULL_VALUE;
		}

		String dirName = StringUtils.defaultIfEmpty(item.getScopeName(), "/top");
		if (isReport(item)) {
			return "";
		}

		if (export) {
			return dirName;
		} else {
			return buildLink(contextPath + item.getUrlLink(), highlight(dirName));
		}
	}

	/**
	 * Kinds are told apart only by numeric type id, and a null id matches none, so such items fall
	 * through to folder, note or file handling in getName.
	 */
	protected boolean isReport(ArtifactDto item) {
		return item.getTypeId() != null && 5 == item.getTypeId().intValue();
	}

	protected boolean isWikiPage(ArtifactDto item) {
		return item.getTypeId() != null
						&& (6 == item.getTypeId().intValue()
						|| 7 == item.getTypeId().intValue()
						|| 8 == item.getTypeId().intValue());
	}

	protected boolean isBranch(ArtifactDto item){
		return item.getTypeId() != null && 36 == item.getTypeId().intValue();
	}

	/**
	 * When the item has no mime type, this guesses one from the lowercased name through the
	 * servlet context's extension mapping; the result can still be null.
	 */
	public String getMimeType(ArtifactDto item) {
		if (item != null) {
			String mimeType = item.getMimeType();
			if (StringUtils.isEmpty(mimeType) && StringUtils.isNotBlank(item.getName())) {
				// still empty mime type, try to figure out from servlet
				// context (based on file extension)
				mimeType = getPageContext().getServletContext().getMimeType(item.getName().toLowerCase());
			}

			return mimeType;
		}

		return null;
	}

	protected String renderIconImage(String imageurl, String background) {
		// The context path is prefixed unless already present, an empty URL yields no image, and a
		// given background colour goes into an inline style.
		if (StringUtils.isNotEmpty(imageurl) && !imageurl.startsWith(contextPath)) {
			imageurl = contextPath + imageurl;
		}

		String result = "";

		if (StringUtils.isNotEmpty(imageurl)) {
			result = "<img class=\"tableIcon\" "
							+ (background != null ? "style=\"background-color:" + background : "")
							+"\" src=\"" + imageurl + "\"/>";
		}

		return result;
	}
}
