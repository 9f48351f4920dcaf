package com.oblavel.codebeamer.manager.search;

import com.oblavel.codebeamer.controller.SearchController;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.search.shared.BranchMarkerTrackerItemDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.lucene.search.Query;

/**
 * Encapsulate smart search results found and associated query material.
 *
 * @see SearchController
 *
 */
public class SearchResults implements Serializable {
    private static final Logger logger = Logger.getLogger(SearchResults.class);
    /**
     * Position-ordered view of hitsMap, filled only by getHits.
     */
    private List<IdentifiableDto> hits;
    /**
     * Keyed by scoring position; TreeMap iteration is ascending, which gives getHits its order.
     */
    private Map<Integer, IdentifiableDto> hitsMap;
    /**
     * The id sets start empty; the setters may also store null, which the is*Hit checks treat as
     * "no ids".
     */
    private Collection<Integer> wikiHitIds = Collections.emptyList();
    private Collection<Integer> baselineHitIds = Collections.emptyList();
    private Collection<Integer> reportHitIds = Collections.emptyList();
    private Collection<Integer> branchItemHits = Collections.emptyList();
    private Query searchQuery;
    private SearchParams searchParams;

    /**
     * Creates an empty response.
     */
    public SearchResults() {
        hits = new LinkedList<>();
        hitsMap = new TreeMap<>();
    }

    /**
     * The query that corresponds to this response.
     * @param srcQuery source query.
     */
    public SearchResults(Query srcQuery) {
        this();
        searchQuery = srcQuery;
    }

    public Query getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(Query srcQuery) {
        searchQuery = srcQuery;
    }
    
    public SearchParams getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(SearchParams searchParams) {
        this.searchParams = searchParams;
    }

    /**
     * Textual representation of this instance.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SearchResults [hits=" + getHitCount() + "]";
    }

    /**
     * Add a {@link IdentifiableDto} thus a hit to this result set.
     * @param hitObj item hit.
     * @param hitPos scoring position of this hit.
     */
    protected void addHit(IdentifiableDto hitObj, Integer hitPos) {
        // A hit or position of null is dropped without a log entry.
        if (hitObj != null && hitPos != null) {
            // The new hit always takes the requested position; a displaced hit moves past the
            // current highest key, e.g. keys {1,2,5} with a conflict at 2 put the old hit at 6.
            IdentifiableDto old = hitsMap.put(hitPos, hitObj);
            if (old != null) {
                // Runs after put, so the map holds at least one key here.
                Integer newPos = resolveNextAvailPos();
                hitsMap.put(newPos, old);
                // impossible to precede, hence, move it anywhere else
                logger.warn("Position mapping conflict resolved: moved from " + hitPos + " to " + newPos);
            }
        }
    }

    /**
     * Returns an available position.
     * @return a position.
     */
    private Integer resolveNextAvailPos() {
        // Since hitsMap is a TreeMap, the last key is the highest, e.g. keys 3,7,9 give 10.
        List<Integer> posList = new ArrayList<>(hitsMap.keySet());
        return posList.get(posList.size() - 1) + 1;
    }

    /**
     * Is this search result a {@link WikiPageDto}.
     * @param id identifier of hit.
     * @return boolean result.
     */
    private boolean isWikiHit(Integer id) {
        if (wikiHitIds == null) {
            return false;
        }
        return wikiHitIds.contains(id);
    }

    /**
     * Is this search result a {@link BaselineDto}.
     * @param id identifier of hit.
     * @return boolean result.
     */
    private boolean isBaselineHit(Integer id) {
        if (baselineHitIds == null) {
            return false;
        }
        return baselineHitIds.contains(id);
    }
    
    /**
     * Is this search result a {@link ReportDto}.
     * @param id identifier of hit.
     * @return boolean result.
     */
    private boolean isReportHit(final Integer id) {
        if (reportHitIds == null) {
            return false;
        }
        return reportHitIds.contains(id);
    }
    
    /**
     * Is this item the result of a CbQL {@link BranchMarkerTrackerItemDto} search
     * @param id identifier of hit.
     * @return boolean result.
     */
    private boolean isBranchItemHit(final Integer id) {
    	if (branchItemHits == null) {
    		return false;
    	}
    	return branchItemHits.contains(id);
    }
    
    /**
     * Total search hits.
     * @return search hits
     */
    public int getHitCount() {
        // Counting goes through getHits so the list is rebuilt first.
        int matches = (getHits() != null) ? getHits().size() : 0;
        return matches;
    }

    /**
     * Get sorted hits.
     * @return sorted hits.
     */
    public List<? extends IdentifiableDto> getHits() {
        // update the hits from the position-sorted hit map
        if (hits.size() != hitsMap.size()) {
            // Every addHit grows hitsMap by exactly one entry, even on a conflict, so differing
            // sizes mean new hits; the list is rebuilt whole in key order. The returned list is
            // the internal one.
            hits.clear();
            for (Iterator<Integer> it = hitsMap.keySet().iterator(); it.hasNext();) {
                hits.add(hitsMap.get(it.next()));
            }
        } else if (hitsMap.isEmpty()) {
            hits.clear();
        }
        // return sorted
        return hits;
    }

    /**
     * Count search hits specific to type class.
     * @param typeId type identifier.
     * @param typeClass hit class.
     * @return type-specific total.
     */
    public int getTypeHitCount(Integer typeId, Class<?> typeClass) {
        // A null typeClass gives 0.
        int matches = 0;
        if (typeClass != null) {
            for (IdentifiableDto hit : getHits()) {
                // Reference hits are matched by typeId when one is given; all other hits, and
                // every hit when typeId is null, are matched with isInstance.
                if (typeId != null && hit instanceof ReferenceDto) {
                    ReferenceDto<?> refHit = (ReferenceDto<?>)hit;
                    if (typeId.equals(refHit.getTypeId())) {
                        // Only wiki ids are split out here; every other hit of the artifact type
                        // counts toward ArtifactDto.
                        if (typeId.equals(EntityCache.ARTIFACT_TYPE)) {
                            if (isWikiHit(refHit.getId())) {
                                if (typeClass.equals(WikiPageDto.class)) {
                                    matches += 1;
                                }
                            } else {
                                if (typeClass.equals(ArtifactDto.class)) {
                                    matches += 1;
                                }
                            }
                        } else {
                            // For non-artifact types, any non-null typeClass counts the hit.
                            matches += 1;
                        }
                    }
                } else if (typeClass.isInstance(hit)) {
                    matches += 1;
                }
            }
        }
        return matches;
    }

    /**
     * Collect search hits specific to given {@link SearchController.Result}.
     * @param result intented search result.
     * @return type-specific hits.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends IdentifiableDto> List<T> getTypeHits(SearchController.Result result) {
        // The result keeps getHits order; a null typeClass yields an empty list.
        List<T> typeHits = new LinkedList<T>();
        if (result.typeClass != null) {
            for (IdentifiableDto hit : getHits()) {
                if (result.typeId != null && hit instanceof ReferenceDto) {
                    ReferenceDto<?> refHit = (ReferenceDto<?>)hit;
                    if ((result.typeId).equals(refHit.getTypeId())) {
                        if (result.typeId.equals(EntityCache.ARTIFACT_TYPE)) {
                            // Precedence is report, then wiki, then baseline, so an id in several
                            // sets lands only in the first matching group.
                            if (isReportHit(refHit.getId())) {								
								// Report hits are listed under CbQLDto only, never under
								// WikiPageDto, BaselineDto or ArtifactDto.
								if (result.typeClass == CbQLDto.class) {
									typeHits.add((T)refHit);									
								} else if (refHit.getDto() != null && (refHit.getDto() instanceof ArtifactDto) 
																   && ((ArtifactDto) refHit.getDto()).isA(29) 
																   && result.typeClass == CbQLDto.class) {
									typeHits.add((T)refHit);
								}								
                            } else if (isWikiHit(refHit.getId())) {
                                if (result.typeClass.equals(WikiPageDto.class)) {
                                    typeHits.add((T)refHit);
                                }
                            } else if (isBaselineHit(refHit.getId())) {
                                if (result.typeClass.equals(BaselineDto.class)) {
                                    typeHits.add((T)refHit);
                                }
                            } else {
                                if (result.typeClass.equals(ArtifactDto.class)) {
                                    typeHits.add((T)refHit);
                                }
                            }
                            
                        } else {
                        	// TODO: maybe organize branch based search results by entity type like generic search?
                        	if (result.typeClass.equals(BranchMarkerTrackerItemDto.class)) {
                        		// Branch item results need the id in branchItemHits.
                        		if (isBranchItemHit(refHit.getId())) {
                        			typeHits.add((T)refHit);
                        		}
                        	} else {
                        		// Any class other than BranchMarkerTrackerItemDto takes every hit
                        		// of a matching non-artifact type, branch items included.
                        		typeHits.add((T)refHit);
                        	}
                        }
                    }
                } else if (result.typeClass.isInstance(hit)) {
                    // cast rechecks the type; the unchecked conversion to T relies on the caller
                    // pairing T with result.typeClass.
                    typeHits.add((T)result.typeClass.cast(hit));
                }
            }
        }
        return typeHits;
    }

    /**
     * A null collection is accepted; the matching check then answers false.
     */
    public void setWikiHitIds(Collection<Integer> wikiHitIds) {
        this.wikiHitIds = wikiHitIds;
    }

    public void setBaselineHitIds(Collection<Integer> baselineHitIds) {
        this.baselineHitIds = baselineHitIds;
    }

    public void setReportHitIds(final Collection<Integer> reportHitIds) {
        this.reportHitIds = reportHitIds;
    }

    public void setBranchItemHits(final Collection<Integer> branchItemHits) {
        this.branchItemHits = branchItemHits;
    }

	public Collection<Integer> getReportHitIds() {
		return reportHitIds;
	}
}
