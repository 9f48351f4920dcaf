/*
 * Renders a review table in which each row is one of two things: a TrackerItemReviewStats summary
 * for an item revision, or a TrackerItemReviewDto holding one reviewer's vote. Most no-argument
 * getters read the current row object, dispatch on its type to an overload, and return the empty
 * string for other row types. The addRowId methods emit data-tt-id and data-tt-parent-id
 * attributes, which hang each vote row under the summary row with the same id/version key to form
 * a tree. Labels come from getText with English fallbacks.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

public class TrackerItemReviewDecorator extends FancyDateDecorator {

	/**
	 * A single user manager is fetched once for the class and used by getUser to render reviewers
	 * and modifiers.
	 */
	private static final UserManager userManager = UserManager.getInstance();

	public TrackerItemReviewDecorator() {
		super();
	}

	public TrackerItemReviewDecorator(HttpServletRequest request) {
		super(request);
	}

	public String addRowId(TrackerItemReviewStats stats) {
		StringBuilder buf = new StringBuilder(64);
		// The text opens by closing the quote of the attribute before it and leaves its last quote
		// open, so the template must insert it inside a quoted attribute. For id 42 and version 3,
		// it adds data-tt-id 42/3 and marks the row as a branch.
		buf.append("\" data-tt-id=\"").append(stats.getId()).append("/").append(stats.getVersion());
		buf.append("\" data-tt-branch=\"true");
		return buf.toString();
	}

	public String addRowId(TrackerItemReviewDto review) {
		StringBuilder buf = new StringBuilder(64);
		// A vote row names its summary row as parent with item/version and gets its own id with
		// the reviewer id appended. For reviewer 7 that gives parent 42/3 and id 42/3-7. The
		// parent link only works when these match the id and version of the stats row.
		buf.append("\" data-tt-parent-id=\"").append(review.getId()).append("/").append(review.getVersion());
		buf.append("\" data-tt-id=\"").append(review.getId()).append("/").append(review.getVersion())
			.append("-").append(review.getReviewer().getId());
		return buf.toString();
	}

	@Override
	public String addRowId() {
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			return addRowId((TrackerItemReviewDto)subject);
		} else if (subject instanceof TrackerItemReviewStats) {
			return addRowId((TrackerItemReviewStats)subject);
		}
		// Rows of any other type fall back to the inherited id and class.
		return super.addRowId();
	}

	@Override
	public String addRowClass() {
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			return "itemUserReview";
		} else if (subject instanceof TrackerItemReviewStats) {
			return "trackerItemReview";
		}
		return super.addRowClass();
	}

	public HttpServletRequest getRequest() {
		return (HttpServletRequest)getPageContext().getRequest();
	}

	@SuppressWarnings("unchecked")
	public VersionReferenceDto<TrackerItemDto> getItemRevision() {
		// The unchecked cast throws ClassCastException when the current row is not a
		// VersionReferenceDto. getName, getItemStatus, getUrlLink and both getDescription
		// overloads all reach this cast.
		return (VersionReferenceDto<TrackerItemDto>) getCurrentRowObject();
	}

	public TrackerItemReviewStats getStats() {
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewStats) {
			return (TrackerItemReviewStats)subject;
		}
		return null;
	}

	public TrackerItemReviewConfig getConfig() {
		TrackerItemReviewConfig config = null;
		Object subject = getCurrentRowObject();
		// Summary rows carry their own config. Other rows take it from the trackerItemReviewConfig
		// request attribute, or from a new default config when that attribute is missing or of
		// another type.
		if (subject instanceof TrackerItemReviewStats) {
			config = ((TrackerItemReviewStats)subject).getConfig();
		} else {
			Object attrib = getRequest().getAttribute("trackerItemReviewConfig");
			if (attrib instanceof TrackerItemReviewConfig) {
				config = (TrackerItemReviewConfig)attrib;
			} else {
				config = new TrackerItemReviewConfig();
			}
		}
		return config;
	}

	public String getName() {
		return getItemRevision().getName();
	}

	public String getStatus(TrackerItemDto item) {
		NamedDto status = item != null ? item.getStatus() : null;
		if (status != null && status.getName() != null) {
			// Status names are localized under tracker.choice.<name>.label, with the raw name as
			// fallback. A status Open, for example, looks up tracker.choice.Open.label.
			return getText("tracker.choice." + status.getName() + ".label", status.getName());
		}
		return emptyString();
	}

	public String getItemStatus() {
		return getStatus(getItemRevision().getDto());
	}

	public String getUrlLink(VersionReferenceDto<TrackerItemDto> item) {
		String result = emptyString();
		if (item != null) {
			StringBuilder buf = new StringBuilder(256);
			// The title joins key-and-id, version and the HTML-escaped item name. The link text is
			// the localized status, followed by the version, such as (v3).
			buf.append("<a href=\"").append(getRequest().getContextPath())
					.append(item.getUrlLink()).append("\" title=\"");
			buf.append(item.getDto().getKeyAndId()).append("/").append(item.getVersion())
				.append(" - ").append(StringEscapeUtils.escapeHtml(item.getDto().getName())).append("\" >");
			buf.append(getStatus(item.getDto())).append("</a>");
			buf.append(" <smaller>(v").append(item.getVersion()).append(")</smaller>");
			result = buf.toString();
		}
		return result;
	}

	public String getUrlLink() {
		return getUrlLink(getItemRevision());
	}

	public String getIconUrl(TrackerItemReviewStats stats) {
		String iconUrl = "";
		if (stats != null) {
			// Rejection is checked before approval. When neither flag is set, the icon URL stays
			// empty.
			if (stats.isRejected()) {
				iconUrl = "/images/vote_down.png";
			} else if (stats.isApproved()) {
				iconUrl = "/images/vote_up.png";
			}
		}
		return iconUrl;
	}

	public String getIconUrl(TrackerItemReviewDto review) {
		String iconUrl = "";
		// Only a review with both a reviewed-at date and a rating gets an icon. A rating above
		// zero shows the up vote, and zero or below shows the down vote.
		if (review != null && review.getReviewedAt() != null && review.getRating() != null) {
			if (review.getRating().intValue() > 0) {
				iconUrl = "/images/vote_up.png";
			} else {
				iconUrl = "/images/vote_down.png";
			}
		}
		return iconUrl;
	}

	public String getIconUrl() {
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			return getIconUrl((TrackerItemReviewDto)subject);
		} else if (subject instanceof TrackerItemReviewStats) {
			return getIconUrl((TrackerItemReviewStats)subject);
		}
		return emptyString();
	}

	public String getDescription(TrackerItemReviewStats stats) {
		String result = emptyString();
		if (stats != null) {
			StringBuilder buf = new StringBuilder(256);
			buf.append(getText("issue.approval.label", "Review")).append(" ");
			buf.append(getText("issue.ratings.for", "for"));
			// The link comes from the current row, not from stats, so stats is expected to be that
			// row, as it is when getShortDescription passes it.
			buf.append(" ").append(getUrlLink());
			buf.append(": ").append(getRating(stats));
			buf.append(" (").append(getReviewRate(stats)).append(")");
			result = buf.toString();
		}
		return result;
	}

	public String getDescription(TrackerItemReviewDto review) {
		String result = emptyString();
		if (review != null) {
			TrackerItemReviewConfig config = getConfig();
			StringBuilder buf = new StringBuilder(256);
			buf.append(getText("issue.approval.label", "Review")).append(" ");
			buf.append(getText("my.open.issues.of", "of")).append(" ");
			// getUser also reads the reviewer from the current row rather than from the review
			// argument.
			buf.append(getUser()).append(" ");
			buf.append(getText("issue.ratings.for", "for"));
			buf.append(" ").append(getUrlLink());
			buf.append(": ").append(getRating(config, review));
			if (review.getReviewedAt() != null) {
				// The date is appended only once the vote has been cast.
				buf.append(" (").append(formatDate(review.getReviewedAt())).append(")");
			}
			result = buf.toString();
		}
		return result;
	}

	public String getShortDescription() {
		String result = emptyString();
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			result = getDescription((TrackerItemReviewDto)subject);
		} else if (subject instanceof TrackerItemReviewStats) {
			result = getDescription((TrackerItemReviewStats)subject);
		}
		return result;
	}

	public String getUser() {
		UserDto submitter = null;
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			submitter = ((TrackerItemReviewDto)subject).getReviewer();
		} else if (subject instanceof TrackerItemReviewStats) {
			// A summary row shows the item's last modifier as its user.
			submitter = ((TrackerItemReviewStats)subject).getDto().getModifier();
		}
		if (submitter == null) {
			return emptyString();
		}
		// Exports get the plain alias name. Other output gets a user reference built with the
		// request.
		if (export) {
			return userManager.getAliasName(submitter);
		}
		return userManager.getReference(getRequest(), submitter);
	}

	public Object getReviewedAt() {
		Date date = null;
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			date = ((TrackerItemReviewDto)subject).getReviewedAt();
		} else if (subject instanceof TrackerItemReviewStats) {
			// A summary row uses the item's last modification date.
			date = ((TrackerItemReviewStats)subject).getDto().getModifiedAt();
		}
		return formatDate(date);
	}

	public String getReviewer() {
		String result = "";
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			TrackerItemReviewDto review = (TrackerItemReviewDto)subject;
			// Only vote rows produce text: a cast vote gives user, date, and an uncast vote gives
			// just the user.
			if (review.getReviewedAt() != null) {
				result = new StringBuilder(128)
					.append(getUser()).append(", ")
					.append(formatDate(review.getReviewedAt())).toString();
			} else {
				result = getUser();
			}
		}
		return result;
	}

	public String getRating(TrackerItemReviewStats stats) {
		StringBuilder buf = new StringBuilder(48);
		// The CSS class and the label follow the same precedence, rejected before approved. If
		// neither is set, the label is Undecided when the review config is closed and In Progress
		// otherwise. stats must not be null here.
		buf.append("<span class=\"approval").append(stats.isRejected()
			? " Rejected" : stats.isApproved() ? " approved" : "").append("\">");
		if (stats.isRejected()) {
			buf.append(getText("issue.Rejected.label", "Rejected"));
		} else if (stats.isApproved()) {
			buf.append(getText("issue.approved.label", "Approved"));
		} else if (stats.getConfig().isClosed()) {
			buf.append(getText("issue.review.undecided.label", "Undecided"));
		} else {
			buf.append(getText("issue.review.inProgress.label", "In Progress"));
		}
		buf.append("</span>");
		return buf.toString();
	}

	public String getRating(TrackerItemReviewConfig config, TrackerItemReviewDto review) {
		String result = emptyString();
		if (review != null && review.getReviewedAt() != null && review.getRating() != null) {
			StringBuilder buf = new StringBuilder(32).append("<span class=\"approval ")
				.append(review.getRating().intValue() <= 0 ? "Rejected" : "approved").append("\">");
			if (review.getRating().intValue() <= 0) {
				buf.append(getText("issue.Rejected.label", "Rejected"));
			} else {
				buf.append(getText("issue.approved.label", "Approved"));
			}
			buf.append("</span>");
			result = buf.toString();
		}
		return result;
	}

	public String getRating() {
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewDto) {
			return getRating(getConfig(), (TrackerItemReviewDto)subject);
		} else if (subject instanceof TrackerItemReviewStats) {
			return getRating((TrackerItemReviewStats)subject);
		}
		return emptyString();
	}

	public String getReviewRate(TrackerItemReviewStats stats) {
		String result = emptyString();
		if (stats != null) {
			if (stats.isRejected()) {
				// The winning side's count comes first, so a rejected review with 3 rejects and 1
				// approval reads with 3 vs. 1 votes. An undecided one reports votes cast out of
				// voters, such as after 2 of 5 votes.
				result = getText("issue.approvals.XofY", "with {0} vs. {1} votes", stats.getRejects(), stats.getApprovals());
			} else if (stats.isApproved()) {
				result = getText("issue.approvals.XofY", "with {0} vs. {1} votes", stats.getApprovals(), stats.getRejects());
			} else {
				result = getText("issue.reviews.XofY", "after {0} of {1} votes", stats.getVotes(), stats.getVoters());
			}
		}
		return result;
	}

	public String getReviewRate() {
		String result = emptyString();
		Object subject = getCurrentRowObject();
		if (subject instanceof TrackerItemReviewStats) {
			result = getReviewRate((TrackerItemReviewStats)subject);
		}
		return result;
	}
}
