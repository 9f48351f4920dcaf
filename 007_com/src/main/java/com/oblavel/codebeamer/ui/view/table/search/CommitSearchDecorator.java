/*
 * Renders one source-control change set from the search results as table cells, each getter
 * casting the inherited current item to ScmChangeSetDto. Every getter branches on the inherited
 * export flag: export yields plain text such as raw ids, names and newline-separated lines, while
 * screen output yields HTML with context-path links, highlighted matches and escaped names.
 * Missing values fall back to emptyString() or NULL_VALUE.
 */
package com.oblavel.codebeamer.ui.view.table.search;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Appearance provider class for commit search results
 */
public class CommitSearchDecorator extends AbstractSearchDecorator {

	/**
	 * Stands in for an empty or null description in both export and screen output.
	 */
	private static final String NO_COMMENT = "<no comment>";

	public String getComment() {
		ScmChangeSetDto item = (ScmChangeSetDto) getItem();

		String comment = item.getDescription();
		boolean empty = StringUtils.isEmpty(comment);
		if (export) {
			return empty ? NO_COMMENT : comment;
		}
		StringBuilder href = new StringBuilder();
		href.append(contextPath + item.getUrlLink());

		// The placeholder is highlighted like real text, and the pre wrapper keeps the message's
		// line breaks visible in HTML.
		return "<pre>" + buildLink(href.toString(), highlight(empty ? NO_COMMENT : comment)) + "</pre>";
	}

	public String getDate() {
		ScmChangeSetDto item = (ScmChangeSetDto) getItem();
		Date submittedAt = item.getSubmittedAt();
		FancyDate date = null;
		if (export) {
			date = new FancyDate(submittedAt, false);
		} else {
			date = new FancyDate(submittedAt, user, false).setHtmlFormat();
		}
		// When the change set has no usable submission time, the cell shows NULL_VALUE instead.
		if (date.isNull()) {
			date.setStringFormat(NULL_VALUE);
		}
		return date.toString();
	}

	public String getTasks() {
		ScmChangeSetDto item = (ScmChangeSetDto) getItem();
		Set<TrackerItemDto> trackerItems = item.getTrackerItems();
		if (trackerItems != null && !trackerItems.isEmpty()) {
			// Reserves about 40 characters per task, so three tasks start with capacity 120.
			StringBuilder out = new StringBuilder(trackerItems.size() * 40);
			for (TrackerItemDto task : trackerItems) {
				// A comma goes before every task after the first, so exported ids 5 and 9 read
				// "5,9".
				if (out.length() != 0) {
					out.append(',');
				}
				if (export) {
					out.append(task.getId());
				} else {
					final String href = contextPath + task.getUrlLink();
					// Closed tasks get the closedItem CSS class; open ones get no class.
					final String htmlClass = task.isClosed() ? "closedItem" : null;
					out.append(buildLink(href, null, task.getName(), htmlClass, task.getId().toString()));
				}
			}
			return out.length() == 0 ? emptyString() : out.toString();
		}
		return emptyString();
	}

	public String getWikiLink() {
		ScmChangeSetDto item = (ScmChangeSetDto) getItem();
		return item.getInterwikiLink();
	}

	public String getFile() {
		ScmChangeSetDto item = (ScmChangeSetDto) getItem();
		Set<ScmChangeFileDto> fileSet = item.getChangeFiles();
		StringBuilder out = new StringBuilder();
		for (ScmChangeFileDto file : fileSet) {
			final String fileName = file.getFileName();
			final String action = file.getAction();
			String relativeFile = fileName;
			if (!StringUtils.isBlank(file.getDirName())) {
				// With directory "src", file "A.java" and action "M", the line becomes "M
				// src/A.java"; a blank directory leaves the bare file name.
				relativeFile = file.getDirName() + '/' + fileName;
			}
			if (export) {
				if (out.length() != 0) {
					out.append('\n');
				}
				out.append(action + " " + relativeFile);
			} else {
				if (out.length() != 0) {
					out.append("<br/>");
				}
				out.append(highlight(action + " " + relativeFile));
			}
		}
		return out.length() == 0 ? emptyString() : out.toString();
	}

	public String getAuthor() {
		ScmChangeSetDto item = (ScmChangeSetDto) getItem();
		UserDto submitter = item.getSubmitter();
		// A submitter with a null or negative id counts as absent, so the plain submitter name
		// stored on the change set is used.
		if (submitter != null && (submitter.getId() == null || submitter.getId() < 0)) {
			submitter = null;
		}
		final String name = submitter != null ? submitter.getName() : item.getSubmitterName();
		if (export) {
			return name;
		}
		// Known users render through convertUsersToString, while a fallback name is only
		// HTML-escaped.
		final String author = submitter != null ? convertUsersToString(submitter) : StringEscapeUtils.escapeHtml(name);
		return StringUtils.isBlank(author) ? emptyString() : author;
	}

	public String getRepository() {
		ScmChangeSetDto item = (ScmChangeSetDto) getItem();
		ScmRepositoryDto repo = item.getRepository();
		if (repo != null) {
			// The repository name is HTML-escaped before it becomes the link text.
			return buildLink(request.getContextPath() + item.getRepository().getUrlLink(), StringEscapeUtils.escapeHtml(item.getRepository().getName()));
		}
		return emptyString();
	}
}
