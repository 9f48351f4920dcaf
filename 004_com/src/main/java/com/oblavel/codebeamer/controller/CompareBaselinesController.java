/*
 * Compares two artifact baselines and shows the differences as a sorted, paged table. The DAO
 * builds a DirectoryDiff from two version references taken from the request. Its diff list is
 * filtered by artifact type and ordered through string keys in a TreeMap. The list is then
 * reversed unless the sort is ascending and cut to the current page. Revisions are loaded only for
 * that page before the view model is built.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.DirectoryDiff;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class CompareBaselinesController implements Controller{

	private static final String SORT_CRITERION_ACTION = "action";
	private static final String SORT_CRITERION_OLD_REVISION = "oldRevisionWithoutVersion";
	private static final String SORT_CRITERION_NEW_REVISION = "newRevisionWithoutVersion";
	private static final String SORT_CRITERION_LASTMODIFY_DATE =  "sortmod";
	
	private ArtifactDao artifactDao;

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		UserDto user = ControllerUtils.getCurrentUser(request);

		VersionReferenceDto<ArtifactDto> first = null, second = null;
		// A missing doc_id gives null, which selects the second form, where the baseline
		// parameters are themselves artifact ids.
		Integer docId = NumberUtils.createInteger(request.getParameter("doc_id"));
		if(docId != null) {
			// Here the baseline parameters are versions of the one document named by doc_id.
			first = new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, docId, NumberUtils.createInteger(request.getParameter("baseline1")));
			second = new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, docId,NumberUtils.createInteger(request.getParameter("baseline2")));
		} else {
			first = new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, NumberUtils.createInteger(request.getParameter("baseline1")), null);
			second = new VersionReferenceDto<>(EntityCache.ARTIFACT_TYPE, NumberUtils.createInteger(request.getParameter("baseline2")), null);
		}
		
		DirectoryDiff ddiff = artifactDao.compareBaselines(first, second);
		
		// Without a sort criterion from the paging state, rows are ordered by the old revision's
		// path.
		String sortCriterion = SORT_CRITERION_OLD_REVISION;
		PaginatedDtoList<DirectoryDiff.ArtifactDiff<?>> currentPage = ControllerUtils.getCurrentPage(request, 20);
		if(currentPage!=null && !StringUtils.isEmpty(currentPage.getSortCriterion()))
			sortCriterion  = currentPage.getSortCriterion();

		//init filter
		boolean compareDocuments = true;
		// Both flags are fixed to true, so the type checks below currently keep every diff.
		boolean compareTrackers = true;
		
		//sort and filter list
		TreeMap<String, DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> filteredSortedDiffMap = new TreeMap<String, DirectoryDiff.ArtifactDiff<? extends ArtifactDto>>();
		int nofDiffs = 0;
		for(DirectoryDiff.ArtifactDiff<? extends ArtifactDto> diff: ddiff.getDiffs()) {
			// The counter also counts diffs that are filtered out, and it only serves as the
			// unique key suffix.
			nofDiffs++;
			//filter elements: document types, tracker types, everything else
			int artifactType = diff.getTypeId();
			boolean compare = false;
			if(artifactType==5 || artifactType==8) {
				compare = compareDocuments ;
			} else if(artifactType==3 || artifactType==9 || artifactType==10 || artifactType==12) {
				compare = compareTrackers ;
			} else {
				compare = true;
			}
			
			if(compare) {
				//sort elements
				putDiffInMap(filteredSortedDiffMap , diff, sortCriterion, nofDiffs);
			}
		}
		// The DirectoryDiff's own list is replaced in place by the map values in ascending key
		// order.
		ddiff.getDiffs().clear();
		ddiff.getDiffs().addAll(filteredSortedDiffMap.values());
		
		//need to reverse if sort is descending
		if(currentPage != null && !SortOrderEnum.ASCENDING.equals(currentPage.getSortDirection()) ) {
			Collections.reverse(ddiff.getDiffs());
		 }
		
		// The earlier lookup with size 20 is used only for its sort criterion and direction; this
		// call pages the sorted list with 50 rows.
		PaginatedDtoList<DirectoryDiff.ArtifactDiff<?>> page = PaginatedDtoList.getPage(ddiff.getDiffs() , ControllerUtils.getCurrentPage(request, 50)); //make displaytag -pagging possible
		ControllerUtils.setCurrentPage(request, page);
		
		// Revisions are fetched only for the rows on the displayed page, not for the whole diff.
		artifactDao.findRevisions(user, page.getList());

		Map<String, Object> result = new HashMap<String, Object>(4);
		result.put("first", ddiff.getFirst());
		result.put("second", ddiff.getSecond());
		result.put("diffs", page);
		result.put("defaultOrder", request.getParameter("defaultOrder"));

		return new ModelAndView("/docs/baselineDiff.jsp", result);
	}
	
	
	/**
	 * Puts a diff into the map under a string key derived from the sort criterion, so that the
	 * TreeMap's string ordering becomes the display order.
	 */
	private void putDiffInMap(TreeMap<String, DirectoryDiff.ArtifactDiff<? extends ArtifactDto>> diffMap, DirectoryDiff.ArtifactDiff<? extends ArtifactDto> diff, String sortCriterion, int nofDiffs) {
		 
		// Diffs with no usable value keep "z". It sorts after keys that begin with a digit or an
		// upper-case letter.
		String key = "z";
		
		//should generate a comparable String for sorting
		if(sortCriterion.equals(SORT_CRITERION_ACTION)) {
			key = diff.getType().name();
		} else if(sortCriterion.equals(SORT_CRITERION_LASTMODIFY_DATE)) {
			if (diff.getDto()!= null) {
				// Modification times become decimal millisecond strings, which compare
				// chronologically only while they have the same digit count. A diff without a DTO
				// gets the current time, so it sorts among the newest.
				key = String.valueOf(diff.getDto().getLastModifiedAt().getTime());
			} else {
				key = String.valueOf((new Date()).getTime());
			}
		} else if(sortCriterion.equals(SORT_CRITERION_OLD_REVISION)) {
			if(diff.getOldRevision() != null && !StringUtils.isEmpty(diff.getOldRevision().getPath())) {
				key = diff.getOldRevision().getPath();
			} else { 
				// Among diffs without an old revision path, only removed ones fall back to their
				// own path; the rest keep "z".
				if(diff.getType().name().equals("Removed"))
					key = diff.getPath();
			}
		} else if(sortCriterion.equals(SORT_CRITERION_NEW_REVISION)) {
			if(!StringUtils.isEmpty(diff.getPath())) {
				key = diff.getPath();
			} 
		} 
		
		// For example, two diffs at path "a/b" become "a/b-3" and "a/b-7". The suffix compares as
		// text, so "-10" sorts before "-9".
		key += "-"+String.valueOf(nofDiffs); //make key unique, elements with an equal key would be replaced in the map
		
		diffMap.put(key , diff);
	 }
}
