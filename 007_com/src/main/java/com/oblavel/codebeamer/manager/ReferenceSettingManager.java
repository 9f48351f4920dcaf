/*
 * Renders the HTML badges shown next to a tracker item reference, and looks up version and
 * baseline data for referenced items. Version lookups go through the shared tracker item manager
 * and baseline lookups go through the tracker item DAO. The badge renderer reads request
 * parameters, the request's branch attribute and the wiki page context to decide which badges
 * appear. The shorter renderReferenceSettingBadges overloads only fill in default flags for the
 * full form, which ends by appending renderVersionBadge output.
 */
package com.oblavel.codebeamer.manager;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto.DefaultReferenceVersionType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class ReferenceSettingManager {

	private static final TrackerItemManager trackerItemManager = TrackerItemManager
			.getInstance();
	
	private static final TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();

	private static ReferenceSettingManager instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ReferenceSettingManager getInstance() {
		if (instance == null) {
			instance = new ReferenceSettingManager();
		}
		return instance;
	}

	/**
	 * Takes the version of the first entry in the revision history, so it relies on that history
	 * listing the newest revision first; an empty history yields null.
	 */
	public Integer getLastVersionNumber(UserDto user, TrackerItemDto trackerItem) {
        List<TrackerItemRevisionDto> history = trackerItemManager.getRevisionHistory(user, trackerItem, false, false);
        TrackerItemRevisionDto lastRevision = Iterables.getFirst(history, null);
        return lastRevision == null ? null : lastRevision.getVersion();
	}
	/**
	 * Resolves the item by id and returns null when it is not found, then applies the field's
	 * default rule below.
	 */
	public Integer getVersionNumberByFieldDefault(UserDto user, Integer trackerItemId, TrackerLayoutLabelDto field) {
        TrackerItemDto trackerItem = trackerItemManager.findById(user, trackerItemId);
        if(trackerItem == null) {
        	return null;
        }
        return getVersionNumberByFieldDefault(user, trackerItem, field);
	}
	/**
	 * Only the HEAD default produces a number, the item's latest version; a field with no default
	 * type or any other type yields null.
	 */
	public Integer getVersionNumberByFieldDefault(UserDto user, TrackerItemDto trackerItem, TrackerLayoutLabelDto field) {
        DefaultReferenceVersionType defaultReferenceVersionType = field .getDefaultReferenceVersionType();
        if(defaultReferenceVersionType == null) {
        	return null;
        }
        if(defaultReferenceVersionType.equals(DefaultReferenceVersionType.HEAD)) {
        	return getLastVersionNumber(user, trackerItem);
        }
        return null;
	}
	
	/**
	 * Maps item versions to the baselines that contain them. With a version given, the map holds
	 * only that version. Without one, it holds every version from the item's current version down
	 * to 1, in descending order because of the LinkedHashMap, with an empty list where no baseline
	 * exists. A null item gives an empty map.
	 */
	public  Map<Integer, List<ArtifactDto>> getBaselinesByRevision( HttpServletRequest request , UserDto user, TrackerItemDto trackerItem, Integer version){
		
		 Map<Integer, List<ArtifactDto>> baselinesByRevisionMap = new LinkedHashMap<Integer, List<ArtifactDto>>();;
		
		if(trackerItem == null || trackerItemManager == null) {
			return baselinesByRevisionMap;
		}
		
	    if (version != null){
	    	List<ArtifactDto> baselinesForTrackerItemVersion = trackerItemDao.findBaselinesContainingItemRevision(user, new VersionReferenceDto<TrackerItemDto>(trackerItem, version));
	    	baselinesByRevisionMap.put(version, baselinesForTrackerItemVersion );
	    
	    }else {
	    
		    // Each returned revision stands for one baseline and is grouped under the item version
		    // it captured, which can leave gaps between versions.
		    List<TrackerItemRevisionDto> baselinesForTrackerItem = trackerItemDao.findTrackerItemBaselines(user, trackerItem);
		    Map<Integer, List<ArtifactDto>> baselinesByRevisionMapWithPossibleHoles = new LinkedHashMap<Integer, List<ArtifactDto>>();
	
		    if ( baselinesForTrackerItem != null ){
		        for ( TrackerItemRevisionDto trackerItemRevisionDto : baselinesForTrackerItem ){
		        	List<ArtifactDto> baselinesForVersion = baselinesByRevisionMapWithPossibleHoles.get(trackerItemRevisionDto.getDto().getVersion());
	        		if ( baselinesForVersion == null ) {
		        		baselinesByRevisionMapWithPossibleHoles.put(trackerItemRevisionDto.getDto().getVersion(), baselinesForVersion = new ArrayList<ArtifactDto>() );
		        	}
	        		
	        		// The baseline artifact takes the baseline revision's own version and custom
	        		// field, plus the project of the captured item.
	        		ArtifactDto baseline = new ArtifactDto(Integer.valueOf(12), trackerItemRevisionDto.getVersion(), trackerItemRevisionDto.getDto().getCustomField(26));
	        		baseline.setProject(trackerItemRevisionDto.getDto().getProject());
	        		baselinesForVersion.add(baseline);
		        }
		    }
		     
		    
	        // Example: an item at version 3 with baselines only at version 2 gives {3: [], 2: [b],
	        // 1: []}; grouped keys above the current version or below 1 are dropped.
	        for(int i = trackerItem.getVersion(); i >= 1; i--) {
	        	if (!baselinesByRevisionMapWithPossibleHoles.containsKey(i)) {
	        		baselinesByRevisionMap.put(i, new ArrayList<ArtifactDto>() );
	        	}
	        	
	        	else {
	        		baselinesByRevisionMap.put(i, baselinesByRevisionMapWithPossibleHoles.get(i));
	        	}
	        	
	        }
	    }
        return baselinesByRevisionMap;
    }
	
	public List<ArtifactDto> getBaselinesForVersion(HttpServletRequest request, UserDto user, TrackerItemDto trackerItem, Integer version) {
		Map<Integer, List<ArtifactDto>> baselinesByRevision = getBaselinesByRevision(request, user, trackerItem, version);
		
		// With a null version the map is keyed only by real version numbers, so nothing matches
		// and an empty list is returned.
		if (baselinesByRevision.containsKey(version)) { 
			return baselinesByRevision.get(version);
		}else {
			return Collections.emptyList();
		}
	}

	
	/**
	 * Full form with ignoreClearSuspects false and both version and branch badges shown.
	 */
	public String renderReferenceSettingBadges(TrackerItemReferenceWrapperDto wrapper, HttpServletRequest request) {
		return renderReferenceSettingBadges(wrapper, request, false); 
	}
	public String renderReferenceSettingBadges(TrackerItemReferenceWrapperDto wrapper, HttpServletRequest request, boolean ignoreClearSuspects) {
		return renderReferenceSettingBadges(wrapper, request, ignoreClearSuspects, true, true); 
	}
		
	/**
	 * Appends badges in a fixed order: branch, suspect group, unresolved dependency, version.
	 * Returns an empty string when the request has no message source.
	 */
	public String renderReferenceSettingBadges(TrackerItemReferenceWrapperDto wrapper, HttpServletRequest request, boolean ignoreClearSuspects, boolean showVersionBadge , boolean renderBranch ) {
		final Integer revision = Common.tryToCreateInteger(request.getParameter("revision"));
		
		// A revision or non-blank version request parameter means a historical view, so clearing
		// suspects is switched off whatever the caller passed. This drops the clearable class and
		// the clear control below.
		if(revision != null || StringUtils.isNotBlank(request.getParameter("version"))) {
			ignoreClearSuspects = true;
		}
		
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		if (messageSource == null) {
			return "";
		}
		Locale locale = request.getLocale();
		
		Integer version = wrapper.getReferenceDataDto().getRevision();
		boolean propagateSuspects = wrapper.getReferenceDataDto().isPropagatingSuspects();
		
		StringBuilder buf = new StringBuilder();

		if (renderBranch) {
			BranchDto currentBranch = (BranchDto) request.getAttribute("branch");
			// A branch item gets a link to its branch unless the request is already on that
			// branch. The shown name is shortened in the middle with "~" to at most 30 characters,
			// while the title keeps the full name.
			if (wrapper.isBranchItem()
					&& ((currentBranch != null && !wrapper.getBranch().getId().equals(currentBranch.getId())) || currentBranch == null)) {
				String branchName = wrapper.getBranch().getName();
				String url = request.getContextPath() + wrapper.getBranch().getUrlLink();
				buf.append("<span title=\"" + StringEscapeUtils.escapeHtml(branchName) + "\" class=\"referenceSettingBadge branchBadge\"><a href=\"" + url + "\">" + StringEscapeUtils.escapeHtml(StringUtils.abbreviateMiddle(branchName, "~", 30))
						+ "</a></span>");
			} else if (currentBranch != null && wrapper.getTracker().getId().equals(currentBranch.getTrackerIdOfBranch())) {
				String url = request.getContextPath() + wrapper.getTracker().getUrlLink();
				buf.append("<span class=\"referenceSettingBadge branchBadge masterBranchBadge\"><a href=\"" + url + "\">"
						+ messageSource.getMessage("tracker.branching.master.label", null, locale) + "</a></span>");
			}
		}

		if(propagateSuspects) {
			boolean suspected = wrapper.getReferenceDataDto().isSuspected();
			boolean reversedSuspect = wrapper.getReferenceDataDto().isReverse();
			boolean bidirectionalSuspect = wrapper.getReferenceDataDto().isBiDirectReference();
			

			String suspectedLabel = messageSource.getMessage("association.suspected.label", null, locale);
			String suspectedTitle = messageSource.getMessage("association.propagatingSuspects.label", null, locale) + 
					(reversedSuspect ?  " (" + messageSource.getMessage("reference.setting.reverse.suspect", null, locale) + ")" : "");
			
			boolean reverse = wrapper.getReferenceDataDto().isReverse();
			// A reverse reference makes the referrer the target and the original item the source;
			// otherwise the roles swap. These ids travel as data attributes for client-side
			// handlers.
			Integer targetTrackerItemId =  reverse ?  wrapper.getReferenceDataDto().getReferrerItemId() : wrapper.getOriginalTrackerItem().getId();
			Integer sourceTrackerItemId =  reverse ?  wrapper.getOriginalTrackerItem().getId() : wrapper.getReferenceDataDto().getReferrerItemId();
			
			String dataAttributes = 
					 "data-association-id=\"" + wrapper.getReferenceDataDto().getAssocId() + "\"  " +
					 "data-target-tracker-item-id=\"" + targetTrackerItemId  + "\" " +
					 "data-tracker-item-id=\"" + sourceTrackerItemId  + "\" " + 
					 "data-association-id=\"" + wrapper.getReferenceDataDto().getAssocId() + "\"" +
					 (revision != null ? " data-revision=\"" + revision + "\"" : "");
			// The outer badge-wrapper span stays open so the optional arrows sit inside it. The
			// inner span is active when suspected, and clearable only when clearing is also
			// allowed.
			buf.append("<span class=\"badge-wrapper\"><span title=\""
					+ suspectedTitle
					+ "\" class=\"referenceSettingBadge psSettingBadge" + (suspected ? " active" : "") + (suspected && !ignoreClearSuspects ? " clearable" : "") + "\" " + dataAttributes + ">"+ suspectedLabel );
			if (reversedSuspect) {
				buf.append("<span class=\"reverseSuspectImg\"></span>");
			}
			final Directory pageContext = ProviderUtils.getPageContext();
			final boolean underBaseline = pageContext instanceof Baseline;
			
			// The clear control is omitted inside a baseline page, in historical views and when
			// the reference is not suspected.
			if (!underBaseline && !ignoreClearSuspects && suspected) {
				buf.append("<span class=\"referenceSettingBadgeClearSuspect\" "+dataAttributes+" title=\"" + messageSource.getMessage("tracker.view.layout.document.reference.clear.suspected", null, locale) + "\"></span>");
			}
			buf.append("</span>");

			// Each arrow is active when its outgoing or incoming side is suspected.
			if( bidirectionalSuspect ) {
				buf.append("<span class=\"arrow arrow-up" + (wrapper.getReferenceDataDto().isBiDirectOutgoingSuspected() ? " active" : "") + "\"></span>") ;
				buf.append("<span class=\"arrow arrow-down" + (wrapper.getReferenceDataDto().isBiDirectIncomingSuspected() ? " active" : "") + "\"></span>") ;
			}

			
			buf.append("</span>");
			
		}
		
		// Shown when the original item propagates unresolved dependencies, and active only when
		// the item itself has one.
		if(wrapper.getOriginalTrackerItem().getHasPropagateUnresolvedDependency()) {
			String title = messageSource.getMessage("association.unresolved.dependencies.label", null, locale);
			String compactLabel = messageSource.getMessage("association.unresolved.dependencies.compact.label", null, locale);
			String additionalCssClass = wrapper.getOriginalTrackerItem().getHasUnresolvedDependency() ? " active" : "";
			buf.append("<span data-item-id=\"" + wrapper.getOriginalTrackerItem().getId() + "\"data-association-id=\"" + wrapper.getReferenceDataDto().getAssocId() + "\" " +
				"title=\"" + title + "\" " +
				"class=\"udBadge" + additionalCssClass +  "\">" +
				"<i class=\"fa fa-exclamation\"></i>" + 
				compactLabel + 
			"</span>");
		}
		
		// Uses the revision stored on the reference, not the request's revision parameter.
		if(showVersionBadge && version != null) {
			buf.append(renderVersionBadge(wrapper.getOriginalTrackerItem().getId(), version));
		}
		
		return buf.toString() == null ? "" : buf.toString();
	}
	
	/**
	 * Example: item 42 with version 3 gives a span with data-version-id "3", data-item-id "42" and
	 * text "v 3"; a null version gives an empty string.
	 */
	public String renderVersionBadge(Integer trackerItemId, Integer version){
		if(version == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<span class=\"referenceSettingBadge versionSettingBadge\" ");
		builder.append("data-version-id=\"");
		builder.append(version.toString());
		builder.append("\" data-item-id=\"");
		builder.append(trackerItemId.toString());
		builder.append("\">v ");
		builder.append(version.toString());
		builder.append("</span>");
		
		return builder.toString();
	}


}
