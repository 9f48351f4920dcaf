/*
 * Maps a persistence DTO to the matching search-result wrapper by testing its runtime class
 * against a fixed sequence of DTO types. The field renderers arrive through Spring setter
 * injection and go only to tracker item results, so they must be set before tracker items are
 * built. An artifact becomes a detailed result, which also reads file content, only when the
 * caller asks for it.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.springframework.beans.factory.annotation.Autowired;

public class DtoToSearchResultBuilder {

	private DtoFieldRenderers dtoFieldRenderers;

	@Autowired
	public void setDtoFieldRenderers(DtoFieldRenderers dtoFieldRenderers) {
		this.dtoFieldRenderers = dtoFieldRenderers;
	}

	/**
	 * The first matching isInstance check wins, so a DTO that is an instance of more than one
	 * listed class gets the earlier branch.
	 */
	public SearchResultItem createSearchResultItem(BaseDto dto, HttpServletRequest request, PageContext context, boolean detailed) {
		if (UserDto.class.isInstance(dto)) {
			return new UserSearchResult((UserDto) dto, request, context);
		} else if (LabelDto.class.isInstance(dto)) {
			return new LabelSearchResult((LabelDto) dto, request, context);
		} else if (ProjectDto.class.isInstance(dto)) {
			return new ProjectSearchResult((ProjectDto) dto, request, context);
		} else if (ArtifactDto.class.isInstance(dto)) {
			// With detailed set, artifact results also extract text from the stored file, which
			// costs a content read and parse per artifact.
			if (detailed) {
				return new DetailedArtifactSearchResult((ArtifactDto) dto, request, context);
			} else {
				return new ArtifactSearchResult((ArtifactDto) dto, request, context);
			}
		} else if (TrackerItemDto.class.isInstance(dto)) {
			// Tracker item results are the only ones that receive the injected field renderers.
			return new TrackerItemSearchResult((TrackerItemDto) dto, request, context, dtoFieldRenderers);
		} else if (ScmChangeSetDto.class.isInstance(dto)) {
			return new ScmChangeSetSearchResult((ScmChangeSetDto) dto, request, context);
		} else if (ScmRepositoryDto.class.isInstance(dto)) {
			return new ScmRepositorySearchResult((ScmRepositoryDto) dto, request, context);
		}

		// Any other DTO type, or a null dto, for which isInstance is false, gives null.
		return null;
	}

	/**
	 * Defaults to non-detailed, so artifacts become plain ArtifactSearchResult objects.
	 */
	public SearchResultItem createSearchResultItem(BaseDto dto, HttpServletRequest request, PageContext context) {
		return createSearchResultItem(dto, request, context, false);
	}
}
