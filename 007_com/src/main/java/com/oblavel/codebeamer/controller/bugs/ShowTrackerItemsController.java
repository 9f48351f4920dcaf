/*
 * Shows a paged list of tracker items given as a comma-separated id list and can attach, for each
 * item, a list of related items. When type is present, based_on selects the direction. A missing
 * or "requirement" value maps each item to the RISK items it references through its dynamic choice
 * fields, and any other value maps each item to the requirement items that refer to it, via
 * TrackerItemDao. Flags derived from initial_tracker_type_id tell the JSP which tracker type the
 * page was opened from.
 */
package com.oblavel.codebeamer.controller.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.riskmatrix.RiskMatrixDiagramManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ShowTrackerItemsController {

	private static final int PAGE_SIZE = 25;
	
	@Autowired
    private TrackerItemManager trackerItemManager;
	
	@Autowired
    private TrackerManager trackerManager;
	
	@Autowired
    private TrackerItemDao trackerItemDao;
	
	@RequestMapping(value = "/bugs/showTrackerItems.spr", method = RequestMethod.GET)
	public String showTrackerItems(HttpServletRequest request,
			@RequestParam(value = "item_id_list", required = true) String itemIdList,
			@RequestParam(value = "show_id", required = false) boolean showId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "based_on", required = false) String basedOn,
			@RequestParam(value = "initial_tracker_type_id", required = false) Integer initialTrackerTypeId) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		// Commons Lang split drops empty tokens, so "3,,7" yields two ids; a non-numeric token
		// makes Integer.valueOf throw NumberFormatException.
		String[] itemIdArray = StringUtils.split(itemIdList, ',');
		List<TrackerItemDto> trackerItems = new ArrayList<>();
		for (String itemId : itemIdArray) {
			trackerItems.add(trackerItemManager.findById(user, Integer.valueOf(itemId)));
		}

		request.setAttribute("contextPath", request.getContextPath());
		request.setAttribute("pageSize", PAGE_SIZE);
		request.setAttribute("showID", showId);
		// Only the current page of 25 is exposed as trackerItems, while itemsMap below is built
		// from every requested item, not just that page.
		request.setAttribute("trackerItems", PaginatedDtoList.getPage(trackerItems, ControllerUtils.getCurrentPage(request, PAGE_SIZE)));

		if (type != null) {
			boolean basedOnRequirement = true;
			if (basedOn != null) {
				basedOnRequirement = basedOn.equals("requirement");
			}
			request.setAttribute("type", type);
			request.setAttribute("basedOnRequirement", basedOnRequirement);
			request.setAttribute("itemsMap", basedOnRequirement ? findRiskItems(user, trackerItems) : findRequirementItems(user, trackerItems));
			// Each flag is false when initial_tracker_type_id is absent, and otherwise true only
			// if the id matches that tracker type.
			request.setAttribute("isRiskTracker", (initialTrackerTypeId == null) ? false : initialTrackerTypeId.equals(TrackerTypeDto.RISK.getId()));
			request.setAttribute("isReqTracker", (initialTrackerTypeId == null) ? false : initialTrackerTypeId.equals(TrackerTypeDto.REQUIREMENT.getId()));
			request.setAttribute("isUserStoryTracker", (initialTrackerTypeId == null) ? false : initialTrackerTypeId.equals(TrackerTypeDto.USERSTORY.getId()));
		}

		return "/bugs/showTrackerItems.jsp";
	}

	@SuppressWarnings("unchecked")
	private Map<TrackerItemDto, List<TrackerItemDto>> findRiskItems(UserDto user, List<TrackerItemDto> trackerItems) {
		Map<TrackerItemDto, List<TrackerItemDto>> result = new HashMap<>();
		
		for (TrackerItemDto trackerItem : trackerItems) {
			TrackerLayoutDto layout = this.trackerManager.getBasicLayout(trackerItem.getTracker().getId());
	        
			List<TrackerItemDto> riskItemList = new ArrayList<>();
	        for (TrackerLayoutLabelDto field : layout.getFields()) {
	        	if (field.isDynamicChoice()) {
	        		Object values = field.getValue(trackerItem);
	        		if(values != null && values instanceof List){
	        			for (Object value : (List<Object>)values) {
	        				if (value != null && value instanceof TrackerItemDto) {
	        					TrackerItemDto item = (TrackerItemDto)value;
	        					// Each reference is reloaded by id for the current user, and the
	        					// tracker and type checked below are read from the reloaded item.
	        					TrackerItemDto riskItem = this.trackerItemManager.findById(user, item.getId());
	        					TrackerDto itemTracker = riskItem.getTracker();
	        					if (itemTracker != null) {
	        						TrackerTypeDto itemType = itemTracker.getType();
	        						if (itemType != null && itemType.equals(TrackerTypeDto.RISK)) {
	        							riskItemList.add(riskItem);
	        						}
	        					}
	        				}
	        			}
	        		}
	        	}
	        }
	        
	        result.put(trackerItem, riskItemList);
		}
		
		return result;
	}
	
	/**
	 * Every input item is mapped to the referring issues the DAO returns for it, restricted to the
	 * tracker types in RiskMatrixDiagramManager.allowedRequirementTrackerTypes.
	 */
	private Map<TrackerItemDto, List<TrackerItemDto>> findRequirementItems(UserDto user, List<TrackerItemDto> trackerItems) {
		Map<TrackerItemDto, List<TrackerItemDto>> result = new HashMap<>();
		
		for (TrackerItemDto trackerItem : trackerItems) {
			List<TrackerItemDto> requirements = trackerItemDao.getReferringIssues(user, trackerItem.getId(), null, RiskMatrixDiagramManager.allowedRequirementTrackerTypes, 
					null, null, 0);
			
			result.put(trackerItem, requirements);
		}
		
		return result;
	}
}
