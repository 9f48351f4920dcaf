/*
 * Presents an SCM change set as a search result. getContent gathers the raw strings for the
 * highlighter, and metadata lists revision, optional project, submit date, author, linked task ids
 * and changed files. References are built from the change set description.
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

/**
 * Search Result Item for searching candidates.
 */
public class ScmChangeSetSearchResult extends BaseSearchResult<ScmChangeSetDto> implements SearchResultItem {

	/**
	 * Position here sets display order, from the creation date first to the wiki link last.
	 */
	protected static enum MetaOrder {
		CREATEDAT,
		REVISION,
		PROJECT,
		AUTHOR,
		TASKS,
		FILES,
		WIKILINK,
	}

	protected ScmChangeSetSearchResult(ScmChangeSetDto scmChangeSet, HttpServletRequest request, PageContext pageContext) {
		super(request, scmChangeSet);
	}

	@Override
	public List<String> getContent() {
		// Entries are added without null checks, so the list can hold nulls for a missing
		// submitter name, module, task or file revision.
		List<String> contentFields = new LinkedList<String>();
		contentFields.add(getDto().getSubmitterName());
		contentFields.add(getDto().getModule());
		contentFields.add(getDto().getScmTask());

		// The project is optional here, as in getMetadata.
		if (getDto().getProject() != null) {
			contentFields.add(getDto().getProject().toString());
		}

		Set<ScmChangeFileDto> files = getDto().getChangeFiles();
		if (files != null) {
			// Each changed file contributes three entries in turn: path, old revision, new
			// revision.
			for (ScmChangeFileDto file : files) {
				contentFields.add(file.getPath());
				contentFields.add(file.getOldRevision());
				contentFields.add(file.getNewRevision());
			}
		}

		return contentFields;
	}

	/**
	 * The DTO's icon URL is taken as relative to the web application and prefixed with its context
	 * path.
	 */
	public String getIcon() {
		return getContextPath() + getDto().getIconUrl();
	}

	/*
	 * Metadata
	 */

	@Override
	public SortedSet<SearchResultMeta> getMetadata() {
		SortedSet<SearchResultMeta> metas = super.getMetadata();
		metas.add(new SearchResultMeta(MetaOrder.WIKILINK, "Wiki", getDto().getInterwikiLink(), getDto()));
		metas.add(new SearchResultMeta(MetaOrder.REVISION, "Revision", getDto().getRevision(), MetaDetailLevel.ADVANCED));
		ProjectDto project = getDto().getProject();
		// Without a project the Project entry is left out altogether.
		if (project != null) {
			metas.add(new SearchResultMeta(MetaOrder.PROJECT, "Project", buildLink(getContextPath() + project.getUrlLink(), project.getName()), MetaDetailLevel.ESSENTIAL,
					project));
		}
		metas.add(new SearchResultMeta(MetaOrder.CREATEDAT, "", buildFormattedDate(getDto().getSubmittedAt()), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.AUTHOR, "Author", getAuthor(), MetaDetailLevel.ESSENTIAL));
		metas.add(new SearchResultMeta(MetaOrder.TASKS, "Tasks", getTasks(), MetaDetailLevel.ADVANCED));
		metas.add(new SearchResultMeta(MetaOrder.FILES, "Files", getFiles(), MetaDetailLevel.ADVANCED));
		return metas;
	}

	@Override
	public String getReference(LuceneHighlighter highlighter) {
		return getReference(getDto(), getDto().getDescription(), highlighter);
	}

	@Override
	public String getReference() {
		return getReference(getDto(), getDto().getDescription());
	}

	/**
	 * Joins the linked item ids with semicolons in set iteration order, e.g. ids 12 and 15 give
	 * "12;15"; null or no items give an empty string.
	 */
	private String getTasks() {
		Set<TrackerItemDto> trackerItems = getDto().getTrackerItems();
		if ((trackerItems == null) || (trackerItems.isEmpty())) {
			return "";
		}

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

	/**
	 * Lists each file as its escaped action plus path, joined by semicolons; the directory is
	 * prefixed only when not blank, e.g. action M, directory src, file A.java give "M src/A.java",
	 * and no directory gives "M A.java". A null set gives an empty string.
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
	 * A linked submitter user is shown as a user link; otherwise the stored submitter name is
	 * shown, escaped because it is plain text.
	 */
	private String getAuthor() {
		UserDto submitter = getDto().getSubmitter();
		return (submitter != null) ? getUserLink(submitter, request) : StringEscapeUtils.escapeHtml(getDto().getSubmitterName());
	}
}
