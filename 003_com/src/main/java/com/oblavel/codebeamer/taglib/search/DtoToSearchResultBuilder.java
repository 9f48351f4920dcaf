package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Builder for creating {@link SearchResultItem} from {@link BaseDto} DTOs.
 *
 */
public class DtoToSearchResultBuilder {

	/**
	 * Create a new {@link SearchResultItem}
	 *
	 * @param searchResultDto {@link BaseDto} for which the {@link SearchResultItem} is built.
	 * @param request the {@link HttpServletRequest}
	 * @param pageContext the {@link PageContext}
	 * @param includeRawContent whether artifacts get a result including their raw content
	 * @return the new {@link SearchResultItem}, or null for an unsupported DTO
	 */
	public SearchResultItem createSearchResultItem(BaseDto searchResultDto, HttpServletRequest request, PageContext pageContext, boolean includeRawContent) {
		// Branches are tested in order and the first match wins, so a DTO that is an instance of
		// several listed types gets the earlier result class. A null DTO matches no branch and
		// yields null.
		if(UserDto.class.isInstance(searchResultDto)) {
			return new UserSearchResult((UserDto) searchResultDto, request, pageContext);
		} else if(LabelDto.class.isInstance(searchResultDto)) {
			return new LabelSearchResult((LabelDto) searchResultDto, request, pageContext);
		} else if(ProjectDto.class.isInstance(searchResultDto)) {
			return new ProjectSearchResult((ProjectDto) searchResultDto, request, pageContext);
		} else if(ArtifactDto.class.isInstance(searchResultDto)) {
			// Only the detailed result checks out and parses the file, so raw content costs a
			// document read per artifact.
			if(includeRawContent) {
				return new DetailedArtifactSearchResult((ArtifactDto) searchResultDto, request, pageContext);
			} else {
				return new ArtifactSearchResult((ArtifactDto) searchResultDto, request, pageContext);
			}
			
		} else if(ForumPostDto.class.isInstance(searchResultDto)) {
			return new ForumSearchResult((ForumPostDto) searchResultDto, request, pageContext);
		} else if(BuildDto.class.isInstance(searchResultDto)) {
			// Build, source file symbol and source file results take no page context.
			return new BuildSearchResult((BuildDto) searchResultDto, request);
		} else if (TrackerItemDto.class.isInstance(searchResultDto)) {
			return new TrackerItemSearchResult((TrackerItemDto) searchResultDto, request, pageContext);
		} else if (SourceFileSymbolDto.class.isInstance(searchResultDto)) {
			return new SourceFileSymbolSearchResult((SourceFileSymbolDto) searchResultDto, request);
		} else if (ScmChangeSetDto.class.isInstance(searchResultDto)) {
			return new ScmChangeSetSearchResult((ScmChangeSetDto) searchResultDto, request, pageContext);
		} else if(SourceFileDto.class.isInstance(searchResultDto)) {
			return new SourceFileSearchResult((SourceFileDto) searchResultDto, request);
		}

		// Callers must handle null for a null DTO or any type not listed above.
		return null;
	}

	/**
	 * Create a new {@link SearchResultItem}
	 *
	 * @param searchResultDto {@link BaseDto} for which the {@link SearchResultItem} is built.
	 * @param request the {@link HttpServletRequest}
	 * @param pageContext the {@link PageContext}
	 * @return the new {@link SearchResultItem}
	 */
	public SearchResultItem createSearchResultItem(BaseDto searchResultDto, HttpServletRequest request, PageContext pageContext) {
		// Artifacts get no raw content by default.
		return createSearchResultItem(searchResultDto, request, pageContext, false);
	}
}
