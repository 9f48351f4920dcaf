/*
 * Supplies the cell values for a table listing tracker branches. Each getter first resolves the
 * current row into a branch through getCurrentItem, then formats one column: description, creation
 * date, owner alias, or the baseline the branch was created from. Row objects may be branches,
 * branch nodes or plain trackers.
 */
package com.oblavel.codebeamer.controller.branching;

import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.ui.view.table.FancyDateDecorator;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Decorates the tracker branch list column
 *
 */
@Component
public class TrackerBranchListDecorator extends FancyDateDecorator {

	/**
	 * Unwraps the current row into a branch. A BranchDto is returned as is, and a BranchNode
	 * yields its branch. Any other row object is cast to TrackerDto and narrowed, so it must be a
	 * tracker.
	 */
	protected BranchDto getCurrentItem() {
		Object item = getCurrentRowObject();
		if (item instanceof BranchDto) {
			return (BranchDto)item;
		} else if (item instanceof BranchNode) {
			return ((BranchNode)item).getBranch();
		}

		return BranchDto.narrow((TrackerDto)item);
	}

	public String getDescription() {
		BranchDto branch = getCurrentItem();
		return branch.getBranchDescription();
	}

	public Object getCreatedAt() {
		return formatDate(getCurrentItem().getCreatedAt());
	}

	public String getCreatedBy() {
		return convertUserToString(getCurrentItem().getOwner());
	}

	/**
	 * Returns null for a missing user instead of asking the user manager for an alias.
	 */
	protected String convertUserToString(UserDto usr) {
		if (usr == null) {
			return null;
		}
		return UserManager.getInstance().getAliasName(usr);
	}

	/**
	 * Branches with a baseline id get an HTML link to that baseline. Branches without one get the
	 * localized head label.
	 */
	public String getCreatedFrom() {
		BranchDto branch = getCurrentItem();

		Integer branchBaselineId = branch.getBaselineId();

		if (branchBaselineId != null) {
			Baseline baseline = ArtifactDaoImpl.getInstance().getBaseline(branchBaselineId);
			// The baseline link is relative, so the web application's context path is prefixed to
			// it. The URL and name are HTML-escaped before being put into the anchor markup.
			String contextPath = ((HttpServletRequest) getPageContext().getRequest()).getContextPath();
			String url = contextPath + baseline.getUrlLink();
			String name = baseline.getName() == null ? null : HtmlUtils.htmlEscape(baseline.getName());
			return String.format("<a target=\"_parent\" href=\"%s\">%s</a>", HtmlUtils.htmlEscape(url), name);
		}

		return getText("review.baselines.head.label", null);
	}
}
