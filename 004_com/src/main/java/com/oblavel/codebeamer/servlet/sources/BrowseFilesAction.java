/*
 * Serves a paged, sortable listing of the source files in one SCM repository, filtered by the name
 * and type fields of a FileSearchForm. doExecute runs exec, which counts the matches and fetches
 * one page through SourceFileDao, then wraps both in a FileList. It stores that FileList as
 * request attribute "files" and forwards to "success". FileList adapts the page to displaytag's
 * PaginatedList and turns the zero-based page index back into a one-based number.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;

public class BrowseFilesAction extends AutowiringAction {
	
	private static final Logger log = Logger.getLogger(BrowseFilesAction.class);
	
	/**
	 * Injected through setSourceFileDao, unlike scmRepositoryManager, which is autowired.
	 */
	private SourceFileDao sourceFileDao;
    @Autowired
	private ScmRepositoryManager scmRepositoryManager;
	
	public ActionForward doExecute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
	{
		exec(request, (FileSearchForm)form);

		ActionForward forw = mapping.findForward("success");
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}
	
	/**
	 * Perform the search.
	 * 
	 * @param fileSearchForm
	 */
	private void exec(HttpServletRequest request, FileSearchForm fileSearchForm) {
		// Integer.valueOf throws NumberFormatException when repositoryId is missing or not
		// numeric, so this parameter is required.
		Integer repositoryId = Integer.valueOf(request.getParameter("repositoryId"));

		ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
		String nameFilter = (String)fileSearchForm.get("name");
		if (nameFilter == null) {
			nameFilter = "";
		} else {
			nameFilter = nameFilter.trim();
		}
		String type = (String)fileSearchForm.get("type");
		String order_by = fileSearchForm.getOrderBy();
		String order_by_dir = fileSearchForm.getDir();
		
		Integer matchingFiles = null;
		if (repository != null) {
			// Count and page are only queried for a known repository; otherwise the list stays
			// empty and the total becomes 0 below.
			matchingFiles = sourceFileDao.findCount(repository.getId(), type, nameFilter);
		}
		// The request page is one-based and defaults to 1, so it becomes a zero-based index here:
		// page=3 gives 2, and no page gives 0.
		int pageNumber = NumberUtils.toInt(request.getParameter("page"), 1) - 1;
		// NumberUtils.toInt returns 0 for a missing or unparsable pageSize; FileList turns that 0
		// into 1.
		int pageSize = NumberUtils.toInt(fileSearchForm.getString("pageSize"));
		
		List fileList = Collections.emptyList();
		if (repository != null) {
			fileList = sourceFileDao.findByRepositoryIdAndTypeIdAndName(repository.getId(), type, nameFilter, fileSearchForm.getOrderByParameter(), fileSearchForm.getDir(), pageNumber, pageSize);
		}
		int files = matchingFiles == null ? 0 : matchingFiles.intValue();
		
		// The count feeds getFullListSize, so displaytag can page through all matches while only
		// this page is loaded.
		request.setAttribute("files", new FileList(fileList, order_by, order_by_dir, pageSize, pageNumber, files));
		request.setAttribute("isUserInRoleScmView", new Boolean(request.isUserInRole("scm_view")));
	}
	
	/**
	 * Read-only view handed to displaytag; all values are fixed in the constructor.
	 */
	public class FileList implements PaginatedList {
		private List list;
		private int pageNumber;
		private int pageSize;
		private int total;
		private String sort;
		private SortOrderEnum order;
		
		public FileList(List list, String sort, String dir, int pageSize, int pageNumber, int total) {
			this.list = list;
			this.sort = sort;
			// -1 means "everything fetched": with 25 rows the page size becomes 25. Math.max keeps
			// it at least 1, so an empty list or a 0 size still gives 1.
			this.pageSize = Math.max(1, pageSize == -1 ? list.size() : pageSize);
			// Undoes the zero-based conversion made in exec.
			this.pageNumber = pageNumber + 1;
			this.total = total;
			// Only the exact text "asc" sorts ascending; null or any other value sorts descending.
			this.order = "asc".equals(dir) ? SortOrderEnum.ASCENDING : SortOrderEnum.DESCENDING;
		}
		
		public List getList() {
			return list;
		}
		
		public int getPageNumber() {
			return pageNumber;
		}
		
		public int getObjectsPerPage() {
			return pageSize;
		}
		
		public int getFullListSize() {
			return total;
		}
		
		public String getSortCriterion() {
			return sort;
		}
		
		public SortOrderEnum getSortDirection() {
			return order;
		}
		
		public String getSearchId() {
			return null;
		}
	}            

    public void setSourceFileDao(SourceFileDao sourceFileDao) {
        this.sourceFileDao = sourceFileDao;
    }	   
	
}
