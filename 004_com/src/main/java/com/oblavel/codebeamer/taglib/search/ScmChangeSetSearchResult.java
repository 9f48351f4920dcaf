/*
 * Presents one SCM change set as a search result: getContent gathers its raw text fields,
 * getMetadata adds labelled rows to the set the base class returns, and the getReference methods
 * build the title link from the change set's description. Each row carries a MetaOrder constant
 * whose position fixes where it sorts, so rows appear in enum order, not in the order they are
 * added. The private helpers turn the linked tasks, changed files and submitter into the strings
 * those rows show.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.search.SearchResultMeta.MetaDetailLevel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ScmChangeSetSearchResult extends BaseSearchResult<ScmChangeSetDto> implements SearchResultItem {
	protected enum MetaOrder {
		CREATEDAT,
		REVISION,
		PROJECT,
		AUTHOR,
		TASKS,
		FILES,
		WIKILINK
	}

	protected ScmChangeSetSearchResult(ScmChangeSetDto scmChangeSet, HttpServletRequest request, PageContext pageContext) {
		super(request, scmChangeSet);
	}

	/**
	 * Values are added as the getters return them, nulls included; each changed file adds three
	 * entries (path, old revision and new revision), so two files give six.
	 */
	public List<String> getContent() {
		List<String> contentFields = new LinkedList<String>();
		contentFields.add(getDto().getSubmitterName());
		contentFields.add(getDto().getModule());
		contentFields.add(getDto().getScmTask());
		if (getDto().getProject() != null) {
			contentFields.add(getDto().getProject().toString());
		}

		final Set<ScmChangeFileDto> files = getDto().getChangeFiles();
		if (files != null) {
			for (ScmChangeFileDto file : files) {
				contentFields.add(file.getPath());
				contentFields.add(file.getOldRevision());
				contentFields.add(file.getNewRevision());
			}
		}

		return contentFields;
	}

	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();

		// Added first but sorted after every other row added here: WIKILINK has ordinal 6 and
		// CREATEDAT has 0.
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));
		metas.add(new SearchResultMeta(MetaOrder.REVISION, "Revision", getDto().getRevision(), MetaDetailLevel.ADVANCED));

		ProjectDto project = getDto().getProject();
		// A change set without a project gets no Project row, as getContent also checks for it.
		if (project != null) {
			metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL, project));
		}

		// The date row has an empty title and sorts first, with ordinal 0.
		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getSubmittedAt()), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.AUTHOR, "Author", getAuthor(), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.TASKS, "Tasks", getTasks(), MetaDetailLevel.ADVANCED));
		metas.add(new SearchResultMeta(MetaOrder.FILES, "Files", getFiles(), MetaDetailLevel.ADVANCED));

		return metas;
	}

	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getDescription(), highlighter);
	}

	public String getReference() {
		return getReference(getDto(), getDto().getDescription());
	}

	/**
	 * Joins the linked item ids with ';' in the set's iteration order, e.g. items 12 and 40 give
	 * "12;40". A null or empty set gives an empty string, which makes the Tasks row fail isValid.
	 */
	private String getTasks() {
		Set<TrackerItemDto> trackerItems = getDto().getTrackerItems();
		if (trackerItems != null && !trackerItems.isEmpty()) {
			StringBuilder out = new StringBuilder();
			Iterator<TrackerItemDto> iter = trackerItems.iterator();
			while (iter.hasNext()) {
				TrackerItemDto task = iter.next();
				out.append(task.getId().toString());
				if (iter.hasNext()) {
					out.append(';');
				}
			}
			return out.toString();
		}
		return "";
	}

	/**
	 * Each file becomes its action, a space and its path, HTML-escaped. For example, action "A",
	 * directory "src" and name "Main.java" give "A src/Main.java", and a blank directory leaves
	 * just the name. Entries are separated by ';', and a null set yields an empty string.
	 */
	private String getFiles() {
		Set<ScmChangeFileDto> fileSet = getDto().getChangeFiles();
		StringBuilder out = new StringBuilder();
		if (fileSet == null) {
			return out.toString();
		}
		Iterator<ScmChangeFileDto> iter = fileSet.iterator();
		while (iter.hasNext()) {
			ScmChangeFileDto file = iter.next();
			String fileName = file.getFileName();
			String action = file.getAction();

			String relativeFile = fileName;
			if (StringUtils.isNotBlank(file.getDirName())) {
				relativeFile = file.getDirName() + '/' + fileName;
			}

			out.append(StringEscapeUtils.escapeHtml(action + " " + relativeFile));
			if (iter.hasNext()) {
				out.append(';');
			}
		}

		return out.toString();
	}


	/**
	 * A known submitter gets a user link from the base class. Without one, only the stored name is
	 * shown, escaped because it goes into HTML.
	 */
	private String getAuthor() {
		UserDto submitter = getDto().getSubmitter();
		return submitter != null ? getUserLink(submitter, request) : StringEscapeUtils.escapeHtml(getDto().getSubmitterName());
	}
}
