/*
 * Struts form for browsing a project's commits. It builds the submitter filter options from
 * per-submitter change-set counts and serves them through the dynamic `get("userOptions")`. On
 * reset it turns an optional "range" request parameter into a start date and clears the close
 * date. It also runs a full-text note search limited to the current project. Project, page number
 * and page size are parsed from string properties, with fallbacks when missing or non-numeric.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetCountDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.struts.DateSelectorForm;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class BrowseCommitForm extends DateSelectorForm {

	private static Logger log = Logger.getLogger(BrowseCommitForm.class);
	
	private static String UNKNOWN_ATHOR = "Unknown";
	
    private List userOptions = null;

    /**
     * Built lazily once per form instance and cached. The first option is "Any" with an empty
     * value. A submitter with a blank name gets the label "Unknown" and the value "--". A count of
     * 1234 for alice gives the label "alice (1,234)" in a locale using comma grouping.
     */
    private List getUserOptions() {
        if (userOptions == null) {
            List commits =
				ScmChangeSetDaoImpl.getInstance().findChangeSetStatsByProjectGroupedBySubmitters(getProjectId());
            this.userOptions = new ArrayList();
            userOptions.add(new LabelValueBean("Any", ""));
            NumberFormat fmt = NumberFormat.getInstance();
			for (Iterator it = commits.iterator(); it.hasNext(); ) {
				ScmChangeSetCountDto commit = (ScmChangeSetCountDto)it.next();
				String authorLabel = commit.getSubmitterName();
				String authorValue = authorLabel;
				if (StringUtils.isBlank(authorLabel)) {
					// "Unknown"
					authorLabel = UNKNOWN_ATHOR;
					authorValue = "--";
				}
				String lbl = authorLabel + " (" + fmt.format(commit.getCount()) + ")";
                userOptions.add(new LabelValueBean(lbl, authorValue));
            }
        }
        return userOptions;
    }

    @Override
    public Object get(String name) {
        // userOptions is not a stored property, so it is intercepted here before falling back to
        // the dynamic properties.
        if (name.equals("userOptions")) {
            return getUserOptions();
        }
        return super.get(name);
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    	super.reset(mapping, request);
		// A missing or blank range becomes null, which leaves the dates untouched.
		checkForStartDate(StringUtils.trimToNull(request.getParameter("range")));
    }

	// get a list of commit_ids to filter them via a database query
	public List getMatchingCommitIds() {
		String notePattern = getString("notePattern");
		String fields[] = {"text", "text", "text"};
		String projectId = getString("proj_id");
		// Restricts search hits to change sets whose project_id term equals proj_id.
		Term projectTerm = new Term("project_id", projectId);
		return SearchManager.getInstance().search(notePattern, ScmChangeSetDto.class, fields, projectTerm);
	}
	
	
    private String checkForStartDate(String range) {
        if (range != null) {
			set("closeDate", "");
			Calendar today = Calendar.getInstance();
			// Truncating to midnight makes every computed start date fall on a day boundary.
			today.setTime(DateUtils.truncate(today, Calendar.DAY_OF_MONTH).getTime());
			if (range.equals("month")) {
				// "month" means 30 days back from today's midnight, not the first of the month.
				today.add(Calendar.DAY_OF_YEAR, -30);
			}
			else if (range.equals("week")) {
				// "week" moves back to the locale's first day of the current week.
				today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
			}
			else {
				// Any other range value means yesterday at midnight.
				today.add(Calendar.DAY_OF_YEAR, -1);
			}
			FastDateFormat dtfmt = getDefaultDateFormat();
			String startDate = dtfmt.format(today.getTime());
			log.debug("startDate <" + startDate + ">");
			set("startDate", startDate);
			// Revalidates the dates using the same format; the ActionErrors object is local and
			// not returned.
			checkDates(new ActionErrors(), dtfmt);
			return startDate;
		}
		return null;
    }

	public Integer getProjectId() {
		String projectId = getString("proj_id");
		// A missing or non-numeric proj_id yields 0.
		return new Integer(NumberUtils.toInt(projectId));
	}
	
	public int getPageNumber() {
		return NumberUtils.toInt(getString("pageNumber"), 1);
	}
	
	public int getPageSize() {
		// -1 is the fallback when pageSize is missing or invalid.
		return NumberUtils.toInt(getString("pageSize"), -1);
	}
}
