/*
 * Feeds the diff viewer with the revision history of a single tracker item and the description
 * text of each revision. The bound issueId is resolved to the item in parseParameters and stored
 * in the issue field. getEntityName, getRevisions and the content loader all read that stored
 * item, so parseParameters must succeed before they run. Revisions are shown side by side by
 * default.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class TrackerItemDiffViewerCommand extends AbstractDiffViewerCommand {

	private Integer issueId;

	/**
	 * Filled by parseParameters; it stays null before that call or when the lookup fails.
	 */
	private TrackerItemDto issue;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Override
	protected DiffRenderer getDefaultDiffRenderer() {
		return DiffRenderer.SideBySide;
	}

	@Override
	public String getModule() {
		return "trackers";
	}

	@Override
	protected String getEntityName() {
		if (issue != null) {
			return issue.getName();
		} else {
			return null;
		}
	}

	@Override
	protected boolean parseParameters(HttpServletRequest request) {
		boolean valid = super.parseParameters(request);
		// The item lookup runs only after the base parameters are valid. A missing item or any
		// Throwable from the lookup turns the result into false instead of propagating.
		if (valid) {
			try {
				UserDto user = ControllerUtils.getCurrentUser(request);
				issue = trackerItemManager.findById(user, issueId);

				if (issue == null) {
					return false;
				}
			} catch (Throwable th) {
				return false;
			}
		}
		return valid;
	}

	@Override
	protected String getContentId() {
		return getIssueId().toString();
	}

	@Override
	protected List<? extends RevisionInfo> getRevisions() {
		List<TrackerItemRevisionDto> revisions = trackerItemManager.getRevisionHistory(getUser(), issue, false, false);

		List<RevisionInfo> result = new ArrayList<>();
		for (TrackerItemRevisionDto revision : revisions) {
			// A revision without a version number is labelled "--", and the third argument is
			// always an empty string.
			RevisionInfo info = new RevisionInfo(
					revision.getVersion() == null ? "--" : revision.getVersion().toString(),
					revision.getSubmittedAt(), "", revision.getSubmitter().getName());

			result.add(info);
		}

		return result;
	}

	@Override
	protected IRevisionContentLoader getRevisionContentLoader() {
		return new IRevisionContentLoader() {
			@Override
			public String loadRevisionContent(String contentName, String value) throws Exception {
				UserDto user = ControllerUtils.getCurrentUser(getHttpServletRequest());
				TrackerItemDto item = issue;
				// A null value selects the current item's description. Otherwise the value is
				// parsed as a version number: "3" picks the history entry whose version equals 3,
				// and if no entry matches, the current item is kept.
				if (value != null) {
					List<TrackerItemRevisionDto> revisions = trackerItemManager.getRevisionHistory(user, item, true, false);
					Integer revisionId = Integer.valueOf(value);

					for (TrackerItemRevisionDto rev : revisions) {
						if (revisionId.equals(rev.getVersion())) {
							item = rev.getDto();
							break;
						}
					}
				}
				// An empty string is returned only when there is no item at all.
				return item == null ? "" : item.getDescription();
			}
		};
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.controller.diffviewer.AbstractDiffViewerCommand#getParametersToKeep()
	 */
	@Override
	public Map<String, Object> getParametersToKeep() {
		// Adds issueId and a noNavigation flag to the parameter map built by the base class.
		Map<String, Object> params = super.getParametersToKeep();
		params.put("issueId", getIssueId());

		// hide the page navigation
		params.put("noNavigation", Boolean.TRUE);

		return params;
	}

}
