/*
 * Base for display-tag row decorators that render search hits either as HTML or as plain text for
 * export. init must run first: it reads the request, the principal user, the context path, the
 * locale and the page's mediaType attribute, and builds a highlighter only when the request
 * carries searchResults. Subclasses then call highlight, emptyString and the user-formatting
 * helpers. Each of these branches on the export flag that init sets, so HTML output gets links,
 * escaping and highlight markup while export output gets raw names.
 */
package com.oblavel.codebeamer.ui.view.table.search;

import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.search.SearchResults;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.taglib.search.LuceneHighlighter;
import com.oblavel.codebeamer.ui.view.table.AbstractTableDecorator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.displaytag.model.TableModel;
import org.displaytag.properties.MediaTypeEnum;

/**
 * Abstract base class for appearance of a search result
 */
public abstract class AbstractSearchDecorator extends AbstractTableDecorator {
	protected static final String EDIT_WIKI_DOCUMENT = "/proj/doc/editWikiPage.do";
	protected static final String OPEN_LABEL = "/proj/label/displayLabeledContent.do";
	protected static final String OPEN_COMMIT = "/repository/%d/changesets";
	protected static final String NULL_VALUE = "--";
	protected static final String STARS = "********";

	/**
	 * The pattern gives a fixed-width digit string with the year first, so text order matches time
	 * order in sortable columns.
	 */
	protected final FastDateFormat sortDateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss");
	protected final UserManager userManager = UserManager.getInstance();

	private LuceneHighlighter highlighter = null;

	protected String contextPath = null;
	protected HttpServletRequest request = null;

	protected UserDto user = null;
	protected Locale locale = null;
	protected boolean export = false;

	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);

		request = (HttpServletRequest) getPageContext().getRequest();
		user = (UserDto) request.getUserPrincipal();
		contextPath = request.getContextPath();

		final MediaTypeEnum currentMediaType = (MediaTypeEnum) getPageContext().findAttribute("mediaType");
		// Any media type other than HTML counts as export.
		export = !(currentMediaType.equals(MediaTypeEnum.HTML));

		locale = request.getLocale();

		SearchResults results = (SearchResults) request.getAttribute("searchResults");
		// Without search results the highlighter stays null, so highlight falls back to plain
		// escaping and getNoOfMatches returns 0.
		if (results != null) {
			highlighter = new LuceneHighlighter(results.getSearchParams(), results.getSearchQuery());
		}
	}

	/**
	 * Returns the highlighted fragments joined with no separator when the query matches, and the
	 * HTML-escaped input otherwise; null gives an empty string, not the mode's placeholder.
	 */
	protected String highlight(String pat) {
		if (pat == null) {
			return "";
		}

		if (highlighter != null) {
			List<String> highlights = highlighter.getHighlights(pat, false);
			if (!highlights.isEmpty()) {
				return StringUtils.join(highlights, "");
			}
		}

		return StringEscapeUtils.escapeHtml(pat);
	}

	/**
	 * Counts occurrences of the highlight CSS class name across all fragments, so each marked term
	 * adds one; for example, fragments holding one and two marks give 3.
	 */
	protected int getNoOfMatches(String pat) {
		if (pat == null) {
			return 0;
		}
		int count = 0;

		if (highlighter != null) {
			List<String> highlights = highlighter.getHighlights(pat, false);
			for (String s : highlights) {
				count += StringUtils.countMatches(s, LuceneHighlighter.HIGHLIGHT_CSS_CLASS);
			}
		}

		return count;
	}

	public String getProject() {
		// The current row object must be project-aware, or the cast fails.
		ProjectDto project = ((ProjectAwareDto) getCurrentRowObject()).getProject();

		if (project == null || StringUtils.isBlank(project.getName())) {
			return emptyString();
		}

		if (export) {
			return project.getName();
		} else {
			// The link text is the highlighted name, which highlight has already escaped or marked
			// up.
			return buildLink(contextPath + project.getUrlLink(), null, null, project.getStyleClass(), highlight(project.getName()));
		}
	}
	
	/**
	 * Unlike getProject, returns the name unescaped and unlinked in both modes; only the empty
	 * case depends on export.
	 */
	public String getProjectName() {
		ProjectDto project = ((ProjectAwareDto) getCurrentRowObject()).getProject();

		if (project == null || StringUtils.isBlank(project.getName())) {
			return emptyString();
		}
		
		return project.getName();
	}

	protected String escapeString(String str) {
		// Blank input gives the mode's empty marker rather than an escaped blank.
		return StringUtils.isBlank(str) ? emptyString() : StringEscapeUtils.escapeHtml(str);
	}

	protected String emptyString() {
		// Export cells stay empty, while HTML cells show the dash placeholder.
		return export ? "" : NULL_VALUE;
	}

	protected String convertUsersToString(UserDto usr) {
		return userManager.getReference(request, usr);
	}

	protected String convertUsersToString(UserDto usr, LuceneHighlighter _highlighter) {
		return userManager.getReference(request, usr, _highlighter);
	}

	/**
	 * Formats a list of users into a string
	 */
	protected String convertUsersToString(List<UserDto> users) {
		if (users == null || users.isEmpty()) {
			return emptyString();
		}

		StringWriter writer = new StringWriter();
		if (!export) {
			try {
				UserLink.write(request, null, users, writer);
			} catch (IOException ex) {
			}
		} else {
			// Export joins alias names with commas and no spaces, so three users give a,b,c.
			Iterator<UserDto> iter = users.iterator();
			while (iter.hasNext()) {
				UserDto usr = iter.next();
				String userName = userManager.getAliasName(usr);
				writer.write(userName);
				if (iter.hasNext()) {
					writer.write(",");
				}
			}
		}

		return writer.toString();
	}

	/**
	 * Joins raw user names with commas and skips null entries, so no stray comma appears; a list
	 * holding only nulls yields an empty string, not the placeholder.
	 */
	protected String convertUsersToStringForSort(List<UserDto> users) {
		if (users == null || users.isEmpty()) {
			return emptyString();
		}

		StringWriter writer = new StringWriter();
		boolean first = true;
		for (UserDto usr : users) {
			if (usr != null) {
				if (first) {
					first = false;
				} else {
					writer.write(',');
				}
				writer.write(usr.getName());
			}
		}

		return writer.toString();
	}

	protected LuceneHighlighter getHighlighter() {
		return this.highlighter;
	}

}
