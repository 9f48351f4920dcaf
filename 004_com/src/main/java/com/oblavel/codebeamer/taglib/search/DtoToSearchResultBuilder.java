/*
 * Maps a persisted DTO to the search result item that renders it, choosing the result class from
 * the DTO's runtime type. The four-argument method does the dispatch. The three-argument overload
 * calls it with the detailed flag off. Any type it does not recognise yields null, so callers must
 * be ready for a null item.
 */
package com.oblavel.codebeamer.taglib.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * A factory class to create search result items from DTO objects.
 */
public class DtoToSearchResultBuilder {

	/**
	 * Creates a representation of the {@link BaseDto} object as a search
	 * result item.
	 */
	public SearchResultItem createSearchResultItem(BaseDto object, HttpServletRequest request, PageContext pageContext, boolean detailed) {
		// The checks run in this order and the first match wins. isInstance also matches
		// subclasses, so if one listed DTO type extended another, moving a branch would change
		// which result is built. A null object fails every check and reaches the final null
		// return.
		if (UserDto.class.isInstance(object)) {
			return new UserSearchResult((UserDto) object, request, pageContext);
		} else if (LabelDto.class.isInstance(object)) {
			return new LabelSearchResult((LabelDto) object, request, pageContext);
		} else if (ProjectDto.class.isInstance(object)) {
			return new ProjectSearchResult((ProjectDto) object, request, pageContext);
		} else if (ArtifactDto.class.isInstance(object)) {
			// Only artifacts honour the detailed flag. True picks the subclass whose
			// getDocumentContent reads and parses the file content, and false picks the base
			// artifact result.
			if (detailed) {
				return new DetailedArtifactSearchResult((ArtifactDto) object, request, pageContext);
			} else {
				return new ArtifactSearchResult((ArtifactDto) object, request, pageContext);
			}
		} else if (ForumPostDto.class.isInstance(object)) {
			return new ForumSearchResult((ForumPostDto) object, request, pageContext);
		} else if (BuildDto.class.isInstance(object)) {
			// Build, source file symbol and source file results are built without the page
			// context, unlike the other branches.
			return new BuildSearchResult((BuildDto) object, request);
		} else if (TrackerItemDto.class.isInstance(object)) {
			return new TrackerItemSearchResult((TrackerItemDto) object, request, pageContext);
		} else if (SourceFileSymbolDto.class.isInstance(object)) {
			return new SourceFileSymbolSearchResult((SourceFileSymbolDto) object, request);
		} else if (ScmChangeSetDto.class.isInstance(object)) {
			return new ScmChangeSetSearchResult((ScmChangeSetDto) object, request, pageContext);
		} else if (SourceFileDto.class.isInstance(object)) {
			return new SourceFileSearchResult((SourceFileDto) object, request);
		} else if (ScmRepositoryDto.class.isInstance(object)) {
			return new ScmRepositorySearchResult((ScmRepositoryDto) object, request, pageContext);
		}
		// Reached for any DTO type not listed above, and for null input.
		return null;
	}

	/**
	 * Creates a representation of the {@link BaseDto} object as a search
	 * result item.
	 */
	public SearchResultItem createSearchResultItem(BaseDto object, HttpServletRequest request, PageContext pageContext) {
		// Defaults to the non-detailed form, so artifacts come back as plain ArtifactSearchResult
		// objects and never as the detailed subclass.
		return createSearchResultItem(object, request, pageContext, false);
	}

}
