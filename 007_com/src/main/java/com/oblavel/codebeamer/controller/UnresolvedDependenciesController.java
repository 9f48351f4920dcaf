/*
 * Serves the GET request that lists a tracker item's unresolved dependencies one page at a time.
 * It reads the current user and the requested page from the request, asks
 * TrackerItemStatusBasedReferenceDao for that page of unresolved references for the given item,
 * and stores the result back on the request through ControllerUtils. The JSP then gets the page,
 * the item id and a table decorator.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to list the unresolved dependencies of a tracker item, page by page.
 *
 */
@Controller
public class UnresolvedDependenciesController {

	/**
	 * Passed to both ControllerUtils.getCurrentPage and the DAO, so the page that is read and the
	 * page that is fetched use the same page size.
	 */
	private static final int PAGE_SIZE = 10;

	@Autowired
	private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

    /**
     * @param request - HttpServletRequest
     * @return ModelAndView
     */
    @RequestMapping(value="/unresolvedDependencies.spr", method=RequestMethod.GET)
    public ModelAndView handleGetRequest(HttpServletRequest request, @RequestParam Integer itemId) {
		ModelAndView mv = new ModelAndView("/bugs/unresolvedDependenciesList.jsp");
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Only the page number is used from this page, because the next step replaces it with the
		// DAO result.
		PaginatedDtoList<TrackerItemDto> page = ControllerUtils.getCurrentPage(request, PAGE_SIZE);

		page = trackerItemStatusBasedReferenceDao.findUnresolvedReverences(user, itemId, page.getPageNumber(), PAGE_SIZE);

		// Writes the fetched page back on the request, matching the getCurrentPage call above.
		ControllerUtils.setCurrentPage(request, page);

		mv.addObject("items", page);
		mv.addObject("itemId", itemId);
		mv.addObject("decorator", new TrackerSimpleLayoutDecorator(request));

		return mv;
	}
}
