package com.oblavel.codebeamer.servlet.bugs;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.support.ReportSelectorSupport;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilterForm;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Builds a hierarchical outline for the DocumentView or CbQL view.
 *
 *
 */
public class TrackerOutlineBuilder {
    private static final Integer FETCHED_DESCRIPTION_SIZE = 30;

	private static final Logger log = Logger.getLogger(TrackerOutlineBuilder.class);
	
	private HttpServletRequest request;
	
	@Autowired
	private TrackerItemDao trackerItemDao;
	
	@Autowired
	private TrackerManager trackerManager;
    
    @Autowired
    private ArtifactDao artifactDao;
    
    @Autowired
    private TrackerViewManager trackerViewManager;
    
    @Autowired
    private ArtifactManager artifactManager;
    
    @Autowired
    private SearchManager searchManager;
    
    @Autowired
    private DocumentViewSupport documentViewSupport;
    @Autowired
    private CbQLManager cbQLManager;
    @Autowired
    @Qualifier("outlineCache")
    private Cache outlineCache;
    
    private Map<String, QueriesResult> queriesResultCache = new HashMap<String, QueriesResult>();
	
	private UserDto user;

	private boolean minimal;
	
	/** The root item of the subtree the outline is restricted to (null or -1 for the whole tracker) **/
	private Integer subTreeRoot;

	private boolean loadParents;
    
	public TrackerOutlineBuilder(HttpServletRequest request) {
		this(request, false);
	}
	
	public TrackerOutlineBuilder(HttpServletRequest request, boolean minimal) {
		ControllerUtils.autoWire(this, request);
		this.request = request;
		this.minimal = minimal;
		
		this.user = ControllerUtils.getCurrentUser(request);
	}
	
	public SortedMap<ReleaseId, TrackerItemDto> getParagraphsWithoutBaseline(Integer trackerId, boolean fetchDescriptions, Criteria criteria) {
        return getParagraphsWithoutBaseline(trackerId, fetchDescriptions, criteria, null, false);
    }
	
	public SortedMap<ReleaseId, TrackerItemDto> getParagraphsWithoutBaseline(Integer trackerId, boolean fetchDescriptions, String cbQL) {
		return getParagraphsWithoutBaseline(trackerId, fetchDescriptions, null, cbQL, false);
	}
	
	private TrackerItemDto addParents(TrackerItemDto item, Map<Integer, TrackerItemDto> itemMap) {
		TrackerItemDto parentItem = item.getParentItem();
		// A parent is fetched only when it is not already in the result and lies in the same
		// tracker, so the walk stops at the tracker boundary.
		if (parentItem != null && !itemMap.containsKey(parentItem.getId())
				&& item.getTracker().equals(parentItem.getTracker())) {
			parentItem = trackerItemDao.findById(parentItem.getId());
			itemMap.put(parentItem.getId(), parentItem);
			return parentItem;
		}
		return null;
	}
	
	/**
	 * Collects every id reachable from currentNode into descendants by depth-first recursion.
	 * Skipping ids already in the set stops revisits, so a cycle in the map cannot loop forever.
	 */
	private void getAllDescendant(Integer currentNode, Map<Integer, List<Integer>> childrenParagraphs, Set<Integer> descendants) {
        List<Integer> currentChildren = childrenParagraphs.get(currentNode);
        if (currentChildren != null) {
            for (Integer currentChild: currentChildren) {
                if (!descendants.contains(currentChild)) {
                    descendants.add(currentChild);
                    getAllDescendant(currentChild, childrenParagraphs, descendants);
                }
            }
        }
    }
	
	/**
	 * Get the paragraphs for the latest revision of the specified tracker and build the paragraph structure. The paragraph labels are also
	 * parsed for ordering the paragraphs.
	 * 
	 * @param trackerId the id of the tracker which revision's paragraphs are required
	 * @param fetchDescriptions true to fetch the description too, false otherwise
	 * @return the list of sorted paragraphs of the specified tracker (in the latest revision)
	 */
	public SortedMap<ReleaseId, TrackerItemDto> getParagraphsWithoutBaseline(Integer trackerId, boolean fetchDescriptions, Criteria criteria, String cbQL, boolean useCache) {
		// The key joins user id, tracker id, the description flag, the criteria text and the CbQL
		// text with ";", so different users or filters never share an entry. A null cbQL is
		// appended as the text "null".
		String cacheKey = getOutlineCacheKey(trackerId, fetchDescriptions, criteria, cbQL);
		if (useCache && outlineCache.get(cacheKey) != null) {
			@SuppressWarnings("unchecked")
			SortedMap<ReleaseId, TrackerItemDto> cachedResult = (SortedMap<ReleaseId, TrackerItemDto>)outlineCache.get(cacheKey).getValue();
			outlineCache.remove(cacheKey);
			return cachedResult;
		}
		SortedMap<ReleaseId, TrackerItemDto> paragraphs  = new TreeMap<ReleaseId, TrackerItemDto>();
		
        Criterion itemIdCriterion = null;
        TrackerOutlineOrdering paragraphsAndOrdering = TrackerOutlineOrdering.getParagraphsWithoutBaseline(trackerItemDao, trackerId);
        // Both null and -1 mean the whole tracker; any other value restricts the items to that
        // paragraph and everything below it.
        if (subTreeRoot != null && subTreeRoot != -1) {
            Map<Integer, ReleaseId> outlineParagraphs = paragraphsAndOrdering.getParagraphIds();
            // Inverting the id-to-label map lets a parent label be turned back into the parent
            // item's id. HashBiMap.create rejects duplicate values, so two items with the same
            // label would throw here.
            BiMap<ReleaseId, Integer> inverseOutline = HashBiMap.create(outlineParagraphs).inverse();
            Map<Integer, List<Integer>> childrenParagraphs = new HashMap<Integer, List<Integer>>();
            List<Integer> children;
            
            ReleaseId parent;
            Integer parentId;
            // Builds a parent-id to child-ids adjacency list from the labels; top-level
            // paragraphs, whose label has no parent, are never added as children.
            for (Map.Entry<Integer, ReleaseId> entry : outlineParagraphs.entrySet()) {
                parent = entry.getValue().getParent();
                if (parent != null) {
                    parentId = inverseOutline.get(parent);
                     children = childrenParagraphs.get(parentId);
                     
                     if (children == null) {
                        childrenParagraphs.put(parentId, children = new ArrayList<Integer>());
                    }
                    children.add(entry.getKey());
                }
            }
            Set<Integer> descendant = new HashSet<Integer>();
            
            // The root itself is added first so the IN clause keeps the subtree root along with
            // its descendants.
            descendant.add(subTreeRoot);
            getAllDescendant(subTreeRoot, childrenParagraphs, descendant);
            itemIdCriterion = new Criterion(DatabaseProviderFactory.getProvider().getInClause("TASK.id", descendant));
        }
        
		if (criteria != null) {
			// The tracker restriction is put at position 0 so it leads the criteria, and is added
			// to the caller's Criteria object itself, so the caller sees the change.
			criteria.add(0, Restrictions.eq("TASK.type_id", trackerId));
			if (itemIdCriterion != null) {
			    criteria.add(itemIdCriterion);
			}
            
			// Any ordering from the view is dropped because the result is keyed and ordered by
			// outline label, not by column.
			criteria.getOrder().clear(); // always sort by outline
		}
		
		List<TrackerItemDto> items = null;
		
		if (cbQL == null) {
            // minimal mode fetches only the reference columns (and optionally a short description)
            items = minimal ? (fetchDescriptions ? trackerItemDao.findOnlyReferenceColumnsAndDescriptionByCriteria(user, criteria, null, FETCHED_DESCRIPTION_SIZE, null)
                                                                 : trackerItemDao.findOnlyReferenceColumnsByCriteria(user, criteria, null))
                            : trackerItemDao.findByCriteria(user, criteria);
		} else {
		    QueriesResult result;
		    // Results are kept per CbQL string for the lifetime of this builder, so repeated calls
		    // with the same query skip running it again; the subtree filter is passed through a
		    // request attribute only on the first run.
		    if (queriesResultCache.get(cbQL) == null) {
		        if (itemIdCriterion != null) {
		            request.setAttribute(QueryContext.PARAM_TYPE.EXTERNAL_ITEM_ID_FILTER.name(), itemIdCriterion);
		        }
		        // Integer.MAX_VALUE as page size asks for all matching items in one page.
		        result = cbQLManager.runQueryWithHiddenTrackerItems(request, cbQL, new CbQLManager.PagingParams(Integer.MAX_VALUE, minimal), trackerId);
		         queriesResultCache.put(cbQL, result);
		     } else {
		         result = queriesResultCache.get(cbQL);
		     }
		    items = result.getTrackerItems().getList();
		    Map<Integer, TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);
		    // The index loop reads items.size() on every pass, so parents appended below are
		    // visited too and their own parents get added in turn, walking up the chain.
		    // addParents also puts each parent into itemMap, so a parent is added at most once.
		    for (int i = 0; i < items.size(); i++) {
		    	TrackerItemDto item = items.get(i);
		    	TrackerItemDto newParent = addParents(item, itemMap);
		    	if (newParent != null) {
		    		items.add(newParent);
		    	}
		    }
		}
		
		if (items != null && items.size() > 0) {
			// Parents are loaded only when a non-blank filter is set, since an unfiltered query
			// already returns every item. Ids already in the result are removed so no item appears
			// twice.
			if (this.loadParents && criteria != null && StringUtils.isNotBlank(criteria.getCriteria())) {
				Set<Integer> parentIds = paragraphsAndOrdering.getParents(items);
				parentIds.removeAll(PersistenceUtils.grabIds(items));
		    	
				List<TrackerItemDto> parents = loadParents(parentIds);
		    	// Copies the list before appending, since the list from the DAO may not accept
		    	// additions.
		    	items = new ArrayList<TrackerItemDto>(items);
		    	items.addAll(parents);
			}
			
			paragraphs = paragraphsAndOrdering.buildParagraphsToTrackerItemsMap(items);
    		// not every item got a paragraph
    		if (paragraphs.size() != items.size()) {
    			// the tracker may not be found
    			final TrackerDto tracker = trackerManager.findById(user, trackerId);
				if (tracker != null && !tracker.getType().isOutline()) {
					// build a flat outline
					SortedMap<ReleaseId, TrackerItemDto> flatOutline = new TreeMap<ReleaseId, TrackerItemDto>();
	    			int nextReleaseId = 1;
	    			for (TrackerItemDto item : items) {
	    				ReleaseId releaseId = new ReleaseId(Collections.singletonList(nextReleaseId++));
	    				flatOutline.put(releaseId, item);
	    			}
	    			
	    			return flatOutline;
				}
    		}
		}
		
		// Stored even when empty, so the next call with useCache set gets this exact result.
		outlineCache.put(new Element(cacheKey, paragraphs));
		
		return paragraphs;
	}

    private String getOutlineCacheKey(Integer trackerId, boolean fetchDescriptions, Criteria criteria, String cbQL) {
    		StringBuilder builder = new StringBuilder();
    		builder.append(user.getId()).append(";").append(trackerId).append(";").append(fetchDescriptions).append(";");
    		if (criteria != null) {
    			builder.append(criteria.getCriteria());
    		}
    		builder.append(";").append(cbQL);
    		
		return builder.toString();
	}

	/**
     * Get the paragraphs for the specified tracker and build the paragraph structure. The paragraph labels are also parsed for ordering the
     * paragraphs.
     * 
     * @param trackerId the id of the tracker for which the paragraph structure is returned
     * @param revision the selected Baseline Id
     * @param viewId the selected TrackerView Id
     * @param ignorewViewCriteria true if the tracker view criteria should not be applied, false otherwise
     * @param fetchDescriptions if true then fetch descriptions as well derived tracker items
     * @param filterText the actual string for the Lucene search
     * @return the list of sorted paragraphs of the specified tracker
     */
    public SortedMap<ReleaseId, TrackerItemDto> getParagraphs(Integer trackerId, Integer revision, Integer viewId, boolean ignorewViewCriteria, boolean fetchDescriptions, String filterText) {
    		return getParagraphsAndView(trackerId, revision, viewId, ignorewViewCriteria, fetchDescriptions, filterText).getLeft();
    }
    
    /**
     * Get the paragraphs for the specified tracker and build the paragraph structure. The paragraph labels are also parsed for ordering the
     * paragraphs.
     * 
     * @param trackerId the id of the tracker for which the paragraph structure is returned
     * @param revision the selected Baseline Id
     * @param viewId the selected TrackerView Id
     * @param ignoreViewCriteria true if the tracker view criteria should not be applied, false otherwise
     * @param fetchDescriptions if true then fetch descriptions as well derived tracker items
     * @param filterText the actual string for the Lucene search
     * @return the list of sorted paragraphs of the specified tracker
     */
    public Pair<SortedMap<ReleaseId, TrackerItemDto>, TrackerViewDto> getParagraphsAndView(Integer trackerId, Integer revision, Integer viewId, boolean ignoreViewCriteria, boolean fetchDescriptions, String filterText) {
    		return getParagraphsAndView(trackerId, revision, viewId, ignoreViewCriteria, fetchDescriptions, filterText, null);
    }
    
    /**
     * Get the paragraphs for the specified tracker and build the paragraph structure. The paragraph labels are also parsed for ordering the
     * paragraphs.
     *
     * @param trackerId the id of the tracker for which the paragraph structure is returned
     * @param revision the selected Baseline Id
     * @param viewId the selected TrackerView Id
     * @param ignoreViewCriteria true if the tracker view criteria should not be applied, false otherwise
     * @param fetchDescriptions if true then fetch descriptions as well derived tracker items
     * @param filterText the actual string for the search
     * @param cbQL the CbQL query to filter the items
     * @return the list of sorted paragraphs of the specified tracker
     */
    public Pair<SortedMap<ReleaseId, TrackerItemDto>, TrackerViewDto> getParagraphsAndView(Integer trackerId, Integer revision, Integer viewId, boolean ignoreViewCriteria, boolean fetchDescriptions, String filterText, String cbQL) {
    		SortedMap<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();

        ArtifactRevision<?> trackerRevision = artifactDao.findRevision(user, trackerId, revision);

        TrackerViewDto trackerView = null;
        // If the revision is missing or is not a tracker, the result is an empty map with a null
        // view.
        if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto) {
            if (viewId == null) {
                trackerView = trackerViewManager.findSelected(user, (TrackerDto)trackerRevision.getDto(), request);
            } else {
                trackerView = trackerViewManager.findById(user, viewId);
            }

            //FIXME parse this form directly from request just like DocumentViewController does
            final DocumentViewFilterForm filterForm = documentViewSupport.bindFilterForm(request);

            // Baseline mode
            final Baseline baseline = trackerRevision.getBaseline();
            // A baseline revision reads the outline from the stored content or the baseline's item
            // revisions and filters only by status; the live query path below is used only without
            // a baseline.
            if (baseline != null) {
                paragraphs = getParagraphsForRevision(trackerRevision, trackerId, trackerView);
                paragraphs = (SortedMap<ReleaseId, TrackerItemDto>) documentViewSupport.filterByStatus(filterForm, paragraphs, true);
            } else { // non-baseline mode
                Criteria criteria = new Criteria();

                // apply the tracker view criteria unless they are to be ignored
                if (!ignoreViewCriteria) {
                    criteria = trackerViewManager.getTrackerViewCriteria(user, trackerView, TrackerManager.getInstance().getBasicLayout(trackerId), criteria);
                } else {
                    // Clearing the view makes the returned pair report that no view was applied.
                    trackerView = null;
                }
                
                //Set the criteria (search pattern text)
                try {
                    try {
						criteria = BrowseTrackerAction.addTextPatternFilterToCriteria(filterText, baseline, trackerId, criteria, searchManager);
					} catch (IOException e) {
						// log and ignore IOEs
						log.warn(e);
					}

                    // No match possible
                    if (criteria == null) {
                        return Pair.<SortedMap<ReleaseId, TrackerItemDto>, TrackerViewDto>of(paragraphs, trackerView);
                    }
                } catch (IndexSearcherFactory.SearchNotAvailableException ex) {
                    log.warn("Filtering by paragraphs is not available, ignoring filter <" + filterText + ">", ex);
                }

                if (!filterForm.isEmpty()) {
                    Criteria filterCriteria = documentViewSupport.getFilterCriteria(request, filterForm);
                    if (filterCriteria != null) {
                        // The filter form criteria are combined with the existing criteria rather
                        // than replacing them.
                        criteria = new Criteria(new Criterion(criteria.getCriteria()), new Criterion(filterCriteria.getCriteria()));
                    }
                }

                // The cache is not used here, so each call runs the query again, though the result
                // is still written to the cache.
                paragraphs = getParagraphsWithoutBaseline(trackerId, fetchDescriptions, criteria, cbQL, false);
                paragraphs = documentViewSupport.filterByAverageRating(request, paragraphs, filterForm);
            }
        }
        
        return Pair.<SortedMap<ReleaseId, TrackerItemDto>, TrackerViewDto>of(paragraphs, trackerView);
    }

	/**
	 * Get all TrackerItem paragraphs of a TrackerDto's (specific) revision. If the tracker view parameter is not null, only those paragraph
	 * will return which satisfy the tracker view.
	 *
	 * @param trackerRevision the revision of a {@link TrackerDto}
	 * @param trackerId the tracker Id
	 * @param trackerViewDto the selected TrackerView
	 * @return all TrackerItem paragraphs of a TrackerDto's (specific) revision
	 */
	public SortedMap<ReleaseId, TrackerItemDto> getParagraphsForRevision(ArtifactRevision<?> trackerRevision, Integer trackerId, TrackerViewDto trackerViewDto) {
		TreeMap<ReleaseId, TrackerItemDto> paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
        if (trackerRevision != null && trackerRevision.getDto() instanceof TrackerDto && trackerRevision.getBaseline() != null) {
            final TrackerDto tracker = (TrackerDto)trackerRevision.getDto();
            // revision content
            BinaryStreamDto content = artifactManager.getContent(user, (VersionReferenceDto<? extends ArtifactDto>) trackerRevision, ArtifactManager.SILENTLY);
            InputStream istream = content != null ? content.getInputStream() : null;
            
            if (istream != null) {
                final Baseline baseline = trackerRevision.getBaseline();
                // The baseline is pushed as page context while parsing, so references resolve
                // against it; the finally block pops it even when parsing fails.
                ProviderUtils.pushPageContext(baseline);
                try {
                    CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, tracker.getProject(),
                            tracker, user);
                    // In minimal mode, references inside references are not resolved.
                    wikiContext.setResolveReferenceReferences(!minimal);
    
                    CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(
                            wikiContext, new InputStreamReader(istream, "UTF-8"));
                    parser.parse();
                    @SuppressWarnings("unchecked")
                    final Collection<? extends ReferenceElement<?>> references = (Collection<? extends ReferenceElement<?>>) parser.getReferences();
                    // Each tracker item reference becomes a paragraph keyed by its label. Other
                    // reference kinds are skipped, and an item with a duplicate label replaces the
                    // earlier one.
                    if (references != null && references.size() > 0) {
                        paragraphs = new TreeMap<ReleaseId, TrackerItemDto>();
                        for (ReferenceElement<?> reference : references) {
                            if (reference.getReference() != null && reference.getReference().getDto() instanceof TrackerItemDto) {
                                TrackerItemDto item = (TrackerItemDto)reference.getReference().getDto();

                                if (trackerViewDto != null) {
                                    // only include those items which satisfy the tracker view
                                    if (trackerViewDto.evaluate(item)) {
                                        paragraphs.put(new ReleaseId(reference.getLabel()), item);
                                    }
                                } else {
                                    paragraphs.put(new ReleaseId(reference.getLabel()), item);
                                }
                            }
                        }
                    }
                } catch (IOException ex) {
                    log.warn("Parsing failed", ex);
                } finally {
                    ProviderUtils.popPageContext(baseline);
                    IOUtils.closeQuietly(istream);
                }
            } else {
                // baseline
                final Baseline baseline = trackerRevision.getBaseline();
                ProviderUtils.pushPageContext(baseline);
    
                try {
                    // get the tracker items
                    List<TrackerItemRevisionDto> allItemRevisions = Collections.emptyList();
                    final Map<Integer, Integer> allItemIds = baseline.getTrackerItems(trackerId);
                    if (allItemIds != null && allItemIds.size() > 0) {
                        allItemRevisions = new ArrayList<TrackerItemRevisionDto>(allItemIds.size());
                        for (Map.Entry<Integer, Integer> item : allItemIds.entrySet()) {
                            allItemRevisions.add(new TrackerItemRevisionDto(item.getKey(), item.getValue(), baseline));
                        }
    
                        allItemRevisions = trackerItemDao.findRevisions(user, allItemRevisions);
    
                        if (allItemRevisions != null && allItemRevisions.size() > 0 && trackerViewDto != null) {
                            for (final Iterator<TrackerItemRevisionDto> iterator = allItemRevisions.iterator(); iterator.hasNext(); ) {
                                final TrackerItemRevisionDto itemRevision = iterator.next();
                                // With a view set, items whose revision could not be loaded or
                                // that fail the view are removed. Without a view, the list is kept
                                // whole.
                                if(itemRevision == null || itemRevision.getDto() == null || !trackerViewDto.evaluate(itemRevision.getDto())) {
                                    iterator.remove();
                                    continue;
                                }
                            }
    
                        }
                    }
    
                    List<TrackerItemDto> allItems = new ArrayList<TrackerItemDto>(allItemRevisions.size());
                    for (final TrackerItemRevisionDto item : allItemRevisions) {
                        allItems.add(item.getDto());
                    }
    
                    // get the paragraphs for the items; if no items then no paragraphs either
                    if (allItems != null && allItems.size() > 0) {
                    		// Labels come from the current outline ordering, but the items are the
                    		// baseline revisions.
                    		TrackerOutlineOrdering paragraphsAndOrdering = TrackerOutlineOrdering.getParagraphsWithoutBaseline(trackerItemDao, trackerId);
                    		return paragraphsAndOrdering.buildParagraphsToTrackerItemsMap(allItems);
                    }
                } finally {
                    ProviderUtils.popPageContext(baseline);
                }
            }
        }

		return paragraphs;
	}
    
	public boolean isLoadParents() {
		return loadParents;
	}

	public void setLoadParents(boolean loadParents) {
		this.loadParents = loadParents;
	}
	
	private List<TrackerItemDto> loadParents(final Set<Integer> parentIds) {
		Criteria criteria = new Criteria();
    	criteria.add(Restrictions.in("TASK.id", parentIds));
    	List<Integer> refsToResolve = new ArrayList<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
    	// Deleted items are included, so a deleted parent can still anchor its children in the
    	// outline.
    	List<TrackerItemDto> resolvedParents = trackerItemDao.findByCriteria(user, criteria, EnumSet.of(TrackerItemDto.Flag.Deleted), refsToResolve);
    	
    	return resolvedParents;
    }

	/**
	 * Sorts items in place. A null baselineId uses the current outline; otherwise the order comes
	 * from that baseline.
	 */
	public void sortItemsByOutline(TrackerDto tracker, List<TrackerItemDto> items, Integer baselineId) {
		TrackerOutlineOrdering ordering = getTrackerOutlineOrdering(tracker, baselineId);
		
		Collections.sort(items, ordering.getTrackerItemComparator());
	}

	private TrackerOutlineOrdering getTrackerOutlineOrdering(TrackerDto tracker, Integer baselineId) {
		if (baselineId == null) {
			return TrackerOutlineOrdering.getParagraphsWithoutBaseline(trackerItemDao, tracker.getId());
		}
		
		ArtifactRevision<?> trackerRevision = artifactDao.findRevision(user, tracker.getId(), baselineId);
		SortedMap<ReleaseId, TrackerItemDto> paragraps = getParagraphsForRevision(trackerRevision, tracker.getId(), null);
		// Turns the label-to-item map into item-id to label, the form TrackerOutlineOrdering
		// expects.
		Map<Integer, ReleaseId> paragraphIds = new HashMap<Integer, ReleaseId>();
		for (Map.Entry<ReleaseId, TrackerItemDto> entry : paragraps.entrySet()) {
			paragraphIds.put(entry.getValue().getId(), entry.getKey());
		}

		TrackerOutlineOrdering ordering = new TrackerOutlineOrdering();
		ordering.setParagraphIds(paragraphIds);
		
		return ordering;
	}
	
	public Integer getSubTreeRoot() {
        return subTreeRoot;
    }
    
    public void setSubTreeRoot(Integer subTreeRoot) {
        this.subTreeRoot = subTreeRoot;
    }
    
    public String getCbQLViewName(Integer viewId, Integer trackerId) {
        ReportSelectorSupport reportSelectorSupport = ReportSelectorSupport.getInstance();
        
        return reportSelectorSupport.getCbQLViewName(user, viewId, trackerId);
    }
}
