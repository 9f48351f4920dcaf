package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.Config;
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
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.search.Query;

/**
 * Collects search hits of mixed DTO types plus source symbols. Hits are gathered by position in a
 * sorted map and flattened into a list when first read.
 */
public class SearchResults implements Serializable {

	/** Logger */
	private static final Logger logger = Logger.getLogger(SearchResults.class);

	/** Holds the hits */
	private List<IdentifiableDto> hits = new LinkedList<IdentifiableDto>();

	/** Map of ordered {@link IdentifiableDto} elements */
	private Map<Integer, IdentifiableDto> hitsMap = new TreeMap<Integer, IdentifiableDto>();

	/** Symbol hits */
	private List<SourceFileSymbolDto> symbols;

	/** Query object */
	private Query searchQuery;

	/** Max number of hits */
	private int hitLimit = Config.getMaxSearchHits();

	public SearchResults() {
		super();
	}

	/**
	 * Constructs a {@link SearchResults} for the specified {@link Query} and {@code hitLimit}
	 *
	 * @param sourceQuery not null {@link Query}
	 * @param hitLimit hit limit
	 */
	public SearchResults(Query sourceQuery, int hitLimit) {
		this();
		this.searchQuery = sourceQuery;
		this.hitLimit = hitLimit;
	}

	/**
	 * @param hitLimit hit limit
	 */
	public SearchResults(int hitLimit) {
		this();
		this.hitLimit = hitLimit;
	}

	/**
	 * Returns the total number of matches (hits + symbols)
	 *
	 * @return int
	 */
	public int getMatches() {
		// Counts hits and symbols together. A null symbol list counts as zero.
		int matches = getHits() != null ? getHits().size() : 0;
		matches += symbols != null ? symbols.size() : 0;

		return matches;
	}

	public Query getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(Query sourceQuery) {
		searchQuery = sourceQuery;
	}

	public int getHitLimit() {
		return hitLimit;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(SearchResults.class.getSimpleName());
		b.append(" [hits=").append(getMatches());
		b.append("]");

		return b.toString();
	}

	public List<IdentifiableDto> getIdentifiableHits() {
		return getHits();
	}

	/**
	 * Returns all the hits
	 *
	 * @return list of returned {@link BaseDto} objects
	 */
	public List<BaseDto> getAllHits() {
		List<BaseDto> allDtos = new LinkedList<BaseDto>();

		if (getHits() != null) {
			allDtos.addAll(hits);
		}
		if (symbols != null) {
			allDtos.addAll(symbols);
		}
		return allDtos;
	}

	/**
	 * Returns the hits, that are returned from type: {@link UserDto}
	 *
	 * @return list of returned {@link UserDto} objects
	 */
	public List<UserDto> getUsers() {
		List<UserDto> users = getSubListForDto(UserDto.class);

		return users;
	}

	public int getUserCount() {
		return getSubListSizeForDto(UserDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link ProjectDto}
	 *
	 * @return list of returned {@link ProjectDto} objects
	 */
	public List<ProjectDto> getProjects() {
		return getSubListForDto(ProjectDto.class);
	}

	public int getProjectCount() {
		return getSubListSizeForDto(ProjectDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link TrackerItemDto}
	 *
	 * @return list of returned {@link TrackerItemDto} objects
	 */
	public List<TrackerItemDto> getTrackerItems() {
		return getSubListForDto(TrackerItemDto.class);
	}

	public int getTrackerItemCount() {
		return getSubListSizeForDto(TrackerItemDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link ForumPostDto}
	 *
	 * @return list of returned {@link ForumPostDto} objects
	 */
	public List<ForumPostDto> getForumPosts() {
		return getSubListForDto(ForumPostDto.class);
	}

	public int getForumPostCount() {
		return getSubListSizeForDto(ForumPostDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link ArtifactDto}
	 *
	 * @return list of returned {@link ArtifactDto} objects
	 */
	public List<ArtifactDto> getDocuments() {
		return getSubListForDto(ArtifactDto.class);
	}

	public int getDocumentCount() {
		return getSubListSizeForDto(ArtifactDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link BuildDto}
	 *
	 * @return list of returned {@link BuildDto} objects
	 */
	public List<BuildDto> getBuilds() {
		return getSubListForDto(BuildDto.class);
	}

	public int getBuildCount() {
		return getSubListSizeForDto(BuildDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link SourceFileDto}
	 *
	 * @return list of returned {@link SourceFileDto} objects
	 */
	public List<SourceFileDto> getFiles() {
		return getSubListForDto(SourceFileDto.class);
	}

	public int getSourceFileCount() {
		return getSubListSizeForDto(SourceFileDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link ScmChangeSetDto}
	 *
	 * @return list of returned {@link ScmChangeSetDto} objects
	 */
	public List<ScmChangeSetDto> getSourceCommits() {
		return getSubListForDto(ScmChangeSetDto.class);
	}

	public int getSourceCommitCount() {
		return getSubListSizeForDto(ScmChangeSetDto.class);
	}

	/**
	 * Returns the hits, that are returned from type: {@link LabelDto}
	 *
	 * @return list of returned {@link LabelDto} objects
	 */
	public List<LabelDto> getLabels() {
		return getSubListForDto(LabelDto.class);
	}

	public int getLabelCount() {
		return getSubListSizeForDto(LabelDto.class);
	}

	public List<SourceFileSymbolDto> getSymbols() {
		// Callers get an empty list instead of null when no symbols were set.
		return symbols != null ? symbols : ListUtils.EMPTY_LIST;
	}

	public int getSymbolCount() {
		return symbols != null ? symbols.size() : 0;
	}

	public void setSymbols(List<SourceFileSymbolDto> symbols) {
		this.symbols = symbols;
	}

	/**
	 * It mimics the use of List.set index element assignment
	 */
	public <T extends IdentifiableDto> void addHit(T dto, Integer pos) {
		// map based pseudo sorted list
		if (hitsMap.keySet().size() < hitLimit && pos != null) {
			// Ignored when pos is null or the map already holds hitLimit positions. When pos is
			// already taken, the new hit keeps it and the earlier hit moves to one past the
			// highest position. This keeps the map size at or below hitLimit.
			IdentifiableDto prev = hitsMap.put(pos, dto);

			// If mapping conflict fix it with moving to the next available position
			if (prev != null) {
				Integer next = resolveNextAvailPos();
				hitsMap.put(next, prev);

				logger.warn("Position mapping conflict resolved: moved from " + pos + " to " + next);
			}
		}
	}

	// returns the position after the highest used one
	private Integer resolveNextAvailPos() {
		// TreeMap keys are ascending, so the last one is the highest; e.g. keys 0, 1, 5 give 6.
		// This is only called right after a put, so the map is never empty here.
		List<Integer> keys = new ArrayList<Integer>(hitsMap.keySet());
		Integer result = keys.get(keys.size() - 1) + 1;

		return result;
	}

	public void limitHits() {
		int fullSize = getMatches();
		// Only symbols are trimmed, since addHit already stops hits at hitLimit. E.g. a limit of
		// 100 with 60 hits keeps the first 40 symbols.
		if (symbols != null && fullSize > hitLimit) {
			symbols = symbols.subList(0, hitLimit - getHits().size());
		}
	}

	/**
	 * Null hits are skipped. Each call builds a new list, so changing it leaves the results
	 * untouched.
	 */
	@SuppressWarnings("unchecked")
	private <T extends IdentifiableDto> List<T> getSubListForDto(Class dto) {
		List<T> dtos = new LinkedList<T>();

		for (IdentifiableDto hit : getHits()) {
			if (hit != null && dto.isInstance(hit)) {
				dtos.add((T) hit);
			}
		}

		return dtos;
	}

	private int getSubListSizeForDto(Class dto) {
		int count = 0;
		for (IdentifiableDto hit : getHits()) {
			if (hit != null && dto.isInstance(hit)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the already ordered list of hits (if any)<br>
	 * Similar to {@link SearchResults#getMatches()}, but this returns hits only, while symbols are omitted,
	 * use the match counter if you want to measure all the artifacts together, including the symbols
	 *
	 * @return not null list of hits
	 */
	private List<IdentifiableDto> getHits() {
		// Realigns the new ordered hits if there is any
		if (hits.isEmpty() && !hitsMap.isEmpty()) {
			// The list is built from the map only while the list is still empty, in ascending
			// position order. Once filled, it is returned as is. An empty map always empties the
			// list.
			for (Integer key : hitsMap.keySet()) {
				hits.add(hitsMap.get(key));
			}
		} else if (hitsMap.isEmpty()) {
			hits.clear();
		}

		return hits;
	}
}
