/*
 * Renders rows of a baseline diff, each row a ParagraphDiff, as a change-type column plus old and
 * new paragraph columns. It inherits FancyDateDecorator's export flag and getText, giving plain
 * text for exports and HTML with links otherwise. getOldParagraph and getNewParagraph pick which
 * revision to show and pass it to toString, which delegates tracker items to renderTrackerItem.
 * renderTrackerItem uses the Spring-injected status styles and version issues renderer.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.bugs.stats.DefaultIssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.IssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.VersionIssuesRenderer;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff;
import com.oblavel.codebeamer.persistence.util.DocumentViewDiff.ParagraphDiff;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Table decorator for showing a {@link DocumentViewDiff.ParagraphDiff} as HTML table row.
 */
@Service
public class ParagraphDiffDecorator extends FancyDateDecorator {
	private static final Logger LOGGER = Logger.getLogger(ParagraphDiffDecorator.class);

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	@Qualifier("defaultVersionIssuesRenderer")
	private VersionIssuesRenderer versionIssuesRenderer;

	protected ParagraphDiff getDiff() {
		return (ParagraphDiff)this.getCurrentRowObject();
	}

	protected String getContextPath() {
		return ((HttpServletRequest)this.getPageContext().getRequest()).getContextPath();
	}

	protected HttpServletRequest getRequest() {
		HttpServletRequest result = (HttpServletRequest)this.getPageContext().getRequest();
		if (result == null) {
			result = this.getRequest();
		}
		return result;
	}

	/**
	 * Add new/modified/removed mark to the current paragraph.
	 */
	public String getAction() {
		// The type name feeds both the CSS class (e.g. Modified gives baselineStatusModified) and
		// the text key baseline.diff.Modified, with the bare name as default text.
		ParagraphDiff.Type type = this.getDiff().getType();

		if (this.export) {
			return getText("baseline.diff." + type.name(), type.name());
		} else {
			return new StringBuilder(64)
					.append("<span class=\"baselineDiffTablet baselineStatus").append(type.name()).append("\">") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append(getText("baseline.diff." + type.name(), type.name())).append("</span>") //$NON-NLS-1$
					.toString();
		}
	}

	/**
	 * Render old paragraph.
	 */
	public String getOldParagraph() {
		ParagraphDiff diff = this.getDiff();

		String result;

		// Added paragraphs have no old side; any other type shows the old revision, or the diff
		// itself when no old revision is attached.
		switch (diff.getType()) {
		case Added:
			result = "";
			break;
		default:
			ParagraphDiff old = diff.getOldRevision();
			result = this.toString(old != null ? old : diff, false);
		}

		return result;
	}

	/**
	 * Render new paragraph.
	 */
	public String getNewParagraph() {
		ParagraphDiff diff = this.getDiff();

		String result;

		// Removed paragraphs have no new side; Modified and all other types show the diff itself.
		switch (diff.getType()) {
		case Removed:
			result = "";
			break;
		case Modified:
			result = this.toString(diff, false);
			break;
		default:
			result = this.toString(diff, false);
			break;
		}

		return result;
	}

	/**
	 * Check whether the {@link ParagraphDiff} was renamed.
	 */
	protected boolean renamed(ParagraphDiff diff) {
		// True only when both revisions and their DTOs exist and the names differ;
		// StringUtils.equals treats two nulls as equal.
		return diff != null && diff.getDto() != null
				&& diff.getOldRevision() != null && diff.getOldRevision().getDto() != null
				&& !StringUtils.equals(diff.getDto().getName(), diff.getOldRevision().getDto().getName());
	}

	/**
	 * Render the paragraph into HTML.
	 */
	protected String toString(ParagraphDiff diff, boolean showParagraph) {
		// "--" is returned for a null diff.
		String result = "--";

		if (diff != null) {
			// A number is added only when showParagraph is true; getOldParagraph and
			// getNewParagraph pass false, so their cells have none.
			String number = showParagraph ? (diff.getParagraph() != null ? diff.getParagraph().toString() : "#" + diff.getId()) : null; //$NON-NLS-1$ //$NON-NLS-2$
			String title = diff.getDto() != null ? diff.getDto().getName() : null;

			// Initial capacity is an estimate; StringUtils.length counts null as 0.
			StringBuilder buf = new StringBuilder(StringUtils.length(number) + StringUtils.length(title) + 100);
			if (showParagraph) {
				buf.append(number);
			}

			// A diff carrying a DTO is drawn as a tracker item cell; otherwise a title or, failing
			// that, the version number is shown.
			if (diff.getDto() != null) {
				buf.append(this.renderTrackerItem(diff));
			} else if (StringUtils.isNotEmpty(title)) {
				if (this.export) {
					buf.append(" ").append(title); //$NON-NLS-1$
				} else {
					buf.append(" <a href=\"").append(this.getContextPath()).append(diff.getUrlLink()).append("\">").append(StringEscapeUtils.escapeHtml(title)).append("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} else {
				if (this.export) {
					// Export shows " ~ #" plus the version; HTML wraps the same text in a link to
					// the diff.
					buf.append(" ~ #").append(diff.getVersion()); //$NON-NLS-1$
				} else {
					buf.append(" <a href=\"").append(this.getContextPath()).append(diff.getUrlLink()).append("\">~ #").append(diff.getVersion()).append("</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}

			result = buf.toString();
		}

		return result;
	}

	private String renderTrackerItem(ParagraphDiff diff) {
		StringBuilder buf = new StringBuilder();
		HttpServletRequest request = getRequest();
		if (request != null) {
			// The single DTO is wrapped in a list, and the first resulting map holds its cell
			// data.
			List<Map<String, Object>> asMaps = versionIssuesRenderer.renderTrackerItemsForVersionsToMaps(getRequest(), Collections.singletonList(diff.getDto()), issueStatusStyles);
			IssueCellHtmlRenderer cellRenderer = new DefaultIssueCellHtmlRenderer();
			// The key cell links to the context path plus the diff's URL.
			Map<String, Object> trackerItemData = asMaps.get(0);
			buf
					.append(cellRenderer.getKey(trackerItemData, getRequest().getContextPath() + diff.getUrlLink()))
					.append(cellRenderer.getIcon(trackerItemData))
					.append(cellRenderer.getName(trackerItemData));
		} else {
			// Logs and returns an empty string, so the cell stays blank.
			LOGGER.error("Request  is null, rendering diff is not possible."); //$NON-NLS-1$
		}
		return buf.toString();
	}
}
