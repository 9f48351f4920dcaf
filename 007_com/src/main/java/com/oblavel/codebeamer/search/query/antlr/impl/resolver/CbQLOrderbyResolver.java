package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRankHolderDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLPredefinedComparator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongOrderByFieldNameException;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Helper class which can use to resolve order by field.
 */
@Component
public class CbQLOrderbyResolver {

	/**
	 * Keys are upper case; resolveOrderByField upper-cases the requested name before lookup, so a
	 * mixed-case key here would never match.
	 */
	private static Map<String, String> ORDER_BY_RESOLVER = new HashMap<>();

	/** Initialize global order map */
	static {
		ORDER_BY_RESOLVER.put("PROJECT.ID", "TRACKER.proj_id");
		// Entries wrapped in caseInsensitiveSort get an expression from the active database
		// provider, which is read once when the class loads.
		ORDER_BY_RESOLVER.put("PROJECT.NAME", DatabaseProviderFactory.getProvider().caseInsensitiveSort("PROJECT.name"));
		
		ORDER_BY_RESOLVER.put("TRACKER.ID", "TRACKER.id");
		
		ORDER_BY_RESOLVER.put("ITEM.ID", "TASK.id");
		ORDER_BY_RESOLVER.put("SUBMITTEDAT", "TASK.submitted_at");
		ORDER_BY_RESOLVER.put("MODIFIEDAT", "TASK.modified_at");
		ORDER_BY_RESOLVER.put("STARTDATE", "TASK.start_date");
		ORDER_BY_RESOLVER.put("ENDDATE", "TASK.close_date");
		ORDER_BY_RESOLVER.put("ASSIGNEDTO", DatabaseProviderFactory.getProvider().caseInsensitiveSort("task_ref_field_value(TASK.id,5)"));
		ORDER_BY_RESOLVER.put("PRIORITY", "task_choice_sort_value(TASK.type_id,2,TASK.priority)");
		ORDER_BY_RESOLVER.put("RELEASE", "task_ref_field_value(TASK.id, 31)");
		// RELEASE and RELEASEID map to the same expression; only RELEASENAME applies
		// case-insensitive sorting to it.
		ORDER_BY_RESOLVER.put("RELEASEID", "task_ref_field_value(TASK.id, 31)");
		ORDER_BY_RESOLVER.put("RELEASENAME", DatabaseProviderFactory.getProvider().caseInsensitiveSort("task_ref_field_value(TASK.id, 31)"));
		ORDER_BY_RESOLVER.put("RESOLUTION", DatabaseProviderFactory.getProvider().caseInsensitiveSort("task_choice_field_value(TASK.id, 15)"));
		ORDER_BY_RESOLVER.put("SEVERITY", DatabaseProviderFactory.getProvider().caseInsensitiveSort("task_choice_field_value(TASK.id, 14)"));
		ORDER_BY_RESOLVER.put("STATUS", DatabaseProviderFactory.getProvider().caseInsensitiveSort("task_choice_sort_value(TASK.type_id,7,TASK.status_id)"));
		ORDER_BY_RESOLVER.put("SUBMITTEDBY", DatabaseProviderFactory.getProvider().caseInsensitiveSort("UPPER(SUBMITTER.name)"));
		
		ORDER_BY_RESOLVER.put("SUMMARY", DatabaseProviderFactory.getProvider().caseInsensitiveSort("TASK.summary"));
	}
	
	/** Order direction of the sorting (either ascending or descending.) */
	public enum ORDER_DIRECTION {
		ASC("asc"),
		DESC("desc");

		/** The direction as an SQL keyword. */
		private String value;

		private ORDER_DIRECTION(String value) { this.value = value; }
		public String getValue() { return value; }

		public static ORDER_DIRECTION getInstance(String direction) {
			for (ORDER_DIRECTION orderDirection : ORDER_DIRECTION.values()) {
				if (orderDirection.value.equalsIgnoreCase(direction)) {
					return orderDirection;
				}
			}
			// Also returned for a null direction, since equalsIgnoreCase(null) is false.
			return null;	// null means neither asc nor desc.
		}		
	}
	
	/**
	 * Defines enumeration for handle special order by field
	 */
	public enum SPECIAL_ORDER_BY_FILTER {
		
		RANK("rank") {

			@Override
			public CbQLPredefinedComparator getGroupPredefinedComparator(
					final QueryContext queryContext, final String groupAlias,
					Set<SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
				// The base call removes RANK from specialOrderByFields, so it runs even when this
				// method goes on to return null.
				super.getGroupPredefinedComparator(queryContext, groupAlias, specialOrderByFields);
				List<?> releases = (List)queryContext.getPredefinedOrder(String.valueOf(31));


				if (releases != null && !releases.isEmpty()) {

					// The predefined order may hold release ids or release DTOs; ids are swapped
					// for DTOs from the entity cache, and a mixed list would fail the cast below.
					if (releases.get(0) instanceof Integer) {
						releases = EntityCache.getInstance((UserDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER)).get(
								TrackerItemDto.class, (Collection<Integer>)releases);
					}

					final Map<String, Integer> releaseLookup = new HashMap<>();
					final Map<String, Map<Integer, Integer>> itemsInReleaseRank = new HashMap<>();

					// 1) create a map (holding release name and release id as key) containing release order numbers
					// 2) create a map holding release-item_ids-order for each release
					for (Object currentReleaseItem : releases) {
						TrackerItemDto release = (TrackerItemDto) currentReleaseItem;
						// The key joins the name and id with "-", and the compare step looks up
						// the group value's trimmed toString() under this same form, so both sides
						// must build it the same way.
						String key = release.getName() + "-" + release.getId();
						// Storing the current size gives each new key its insertion index, e.g.
						// releases A, B, C get 0, 1, 2; a repeated key is overwritten with a later
						// index.
						releaseLookup.put(key, releaseLookup.size()); // it is used in the comparator's compare().

						//retrieving item order for every single release
						List<ArtifactDto> issuesByVersionChoiceList = (List<ArtifactDto>) release.getChoiceList(TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX);
						if (issuesByVersionChoiceList != null && !issuesByVersionChoiceList.isEmpty()) {
							TrackerItemRankHolderDto itemRankHolderDto = TrackerItemRankHolderDto.narrow(issuesByVersionChoiceList.get(0));
							if (itemRankHolderDto != null) {
								//setting order in one release
								Map<Integer, Integer> itemRanks = new HashMap<>();
								// The map is registered before it is filled, so a release whose
								// rank holder has no items still gets an empty map, and its items
								// fall back to id order.
								itemsInReleaseRank.put(key, itemRanks);
								List<IdentifiableDto> orderOfItems = itemRankHolderDto.getOrderOfTrackerItems();
								for (int rankIndex = 0; rankIndex < orderOfItems.size();rankIndex++ ) {
									itemRanks.put(orderOfItems.get(rankIndex).getId(), rankIndex);
								}
							}
						}
					}
					CbQLPredefinedComparator ret = new CbQLPredefinedComparator() {

						@Override
						public int compare(LinkedHashMap<String, Serializable> o1, LinkedHashMap<String, Serializable> o2) {
							CaseInsensitiveHashMap<Serializable> data1 = new CaseInsensitiveHashMap<Serializable>(o1);
							CaseInsensitiveHashMap<Serializable> data2 = new CaseInsensitiveHashMap<Serializable>(o2);
							Serializable release1 = data1.get(groupAlias);
							Serializable release2 = data2.get(groupAlias);
							if (release1!= null) {
								if (release2!= null) {
									// Group values that don't match any known release key give
									// null and are sorted after all known releases.
									Integer release1Order = releaseLookup.get(release1.toString().trim());
									Integer release2Order = releaseLookup.get(release2.toString().trim());
									if (release1Order != null && release2Order != null) {
										int releaseOrderResult = release1Order.compareTo(release2Order);
										if (releaseOrderResult == 0) {
											// now sorting within group

											Integer id1 = Common.tryToCreateInteger(data1.get("ret_task_id").toString());
											Integer id2 = Common.tryToCreateInteger(data2.get("ret_task_id").toString());
											Map<Integer, Integer> ranks = itemsInReleaseRank.get(release1.toString().trim());
											if (ranks != null) {
												Integer rank1 = ranks.get(id1);
												Integer rank2 = ranks.get(id2);
												if (rank1 != null) {
													if (rank2 != null) {
														return rank1.compareTo(rank2);
													} else {
														// Ranked items come before unranked ones in the same
														// release.
														return -1;
													}
												} else {
													if (rank2 != null) {
														return 1;
													}
												}
											}
											// Reached when neither item is ranked or the release
											// has no rank map.
											return id1.compareTo(id2);
										} else {
											return releaseOrderResult;
										}
									} else {
										if (release1Order!= null) {
											return -1;
										}
										if (release2Order!=null) {
											return 1;
										}
										return 0;
									}
								} else {
									// Rows with no group value sort last.
									return -1;
								}
							} else {
								if (release2 != null) {
									return +1;
								}
							}
							return 0;
						}

					};
					return ret;
				}
				// Without a predefined release order there is no comparator, and RANK adds no
				// sorting for groups.
				return null;
			}
		},
		BACKLOG("backlog") {

			@Override
			public CbQLPredefinedComparator getGroupPredefinedComparator(
					final QueryContext queryContext, final String groupAlias,
					Set<SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
				super.getGroupPredefinedComparator(queryContext, groupAlias, specialOrderByFields);

				//the list of items in the order defined by the backlog
				final ProjectDto projectDto = (ProjectDto) queryContext.getParameter(QueryContext.PARAM_TYPE.BACKLOG_PROJECT);
				if (projectDto == null) {
					return null;
				}
				// Holds task ids in backlog order; a list index becomes the rank.
				List<Integer> storedOrder = (List<Integer>) projectDto.getAttribute("PROJECT_BACKLOG_ORDER");

				if (storedOrder != null && !storedOrder.isEmpty()) {
					//looking for the order, and save them
					final Map<Integer, Integer> orderIndex = new HashMap<>();
					for (int itemIdx = 0; itemIdx < storedOrder.size();itemIdx++ ) {
						orderIndex.put(storedOrder.get(itemIdx), itemIdx);
					}

					return new CbQLPredefinedComparator() {

						@Override
						public int compare(LinkedHashMap<String, Serializable> o1, LinkedHashMap<String, Serializable> o2) {
							CaseInsensitiveHashMap<Serializable> row1 = new CaseInsensitiveHashMap<Serializable>(o1);
							CaseInsensitiveHashMap<Serializable> row2 = new CaseInsensitiveHashMap<Serializable>(o2);
							// Removing from the copy leaves the caller's row untouched. The id
							// must be present and numeric, or valueOf throws.
							Integer id1 = Integer.valueOf(row1.remove("ret_task_id").toString());
							Integer id2 = Integer.valueOf(row2.remove("ret_task_id").toString());
							Integer item1Idx = orderIndex.get(id1);
							Integer item2Idx = orderIndex.get(id2);
							if (item1Idx != null) {
								if (item2Idx != null) {
									return item1Idx.compareTo(item2Idx);
								} else {
									// Items in the stored backlog come before items that are not
									// in it; items not in it are ordered by id.
									return -1;
								}
							} else {
								if (item2Idx != null) {
									return 1;
								}
								//if we could not specify the order, then sort by id
								return id1.compareTo(id2);
							}
						}
					};
				}
				return null;
			}

			@Override
			public Comparator getNoGroupPredefinedComparator(QueryContext queryContext) {
				// Like the group variant, a missing BACKLOG_PROJECT gives no comparator.
				final ProjectDto projectDto = (ProjectDto) queryContext.getParameter(QueryContext.PARAM_TYPE.BACKLOG_PROJECT);
				if (projectDto == null) {
					return null;
				}
				List<Integer> storedOrder = (List<Integer>) projectDto.getAttribute("PROJECT_BACKLOG_ORDER");

				if (storedOrder != null && !storedOrder.isEmpty()) {
					//looking for the order, and save them
					final Map<Integer, Integer> orderIndex = new HashMap<>();
					for (int itemIdx = 0; itemIdx < storedOrder.size();itemIdx++ ) {
						orderIndex.put(storedOrder.get(itemIdx), itemIdx);
					}

					return new Comparator<Integer>() {
						@Override
						public int compare(Integer item1, Integer item2) {
							Integer item1Idx = orderIndex.get(item1);
							Integer item2Idx = orderIndex.get(item2);
							if (item1Idx != null) {
								if (item2Idx != null) {
									return item1Idx.compareTo(item2Idx);
								} else {
									return -1;
								}
							} else {
								if (item2Idx != null) {
									return 1;
								}
								//if we could not specify the order, then sort by id
								return item1.compareTo(item2);
							}
						}
					};
				}

				return null;
			}
		},
		DEFAULT("default") {

			@Override
			public CbQLPredefinedComparator getGroupPredefinedComparator(
					final QueryContext queryContext, final String groupAlias,
					Set<SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
				super.getGroupPredefinedComparator(queryContext, groupAlias, specialOrderByFields);

				return new CbQLPredefinedComparator() {

					/** Contains the default group orders given ordered by their group alias (it could be the tst1, or group1, etc) */
					private CaseInsensitiveHashMap<LinkedHashSet<Serializable>> groupDefaultOrder;
					// Built lazily on the first compare, because the predefined order is read from
					// the context only at that point.
					private Map<Serializable, Integer> valueIndex = new HashMap<>();

					private void init() {
						//the following contains default grouping orders of different groups, if the default order existed
						groupDefaultOrder = (CaseInsensitiveHashMap<LinkedHashSet<Serializable>>)queryContext.getPredefinedOrder(SPECIAL_ORDER_BY_FILTER.DEFAULT.getFilterName());
						//This can be null, then no value index is built
						if (queryContext.getPredefinedOrder(SPECIAL_ORDER_BY_FILTER.DEFAULT.getFilterName()) != null) {
							LinkedHashSet<Serializable> currentGroupDefaultOrder = groupDefaultOrder.get(groupAlias);
							//get the group list order
							int index = 0;
							for (Serializable currentGroupValue : currentGroupDefaultOrder) {
								valueIndex.put(currentGroupValue, index++);
							}
							// A null group value is placed after all listed values, unless the
							// list already holds null.
							if (!valueIndex.containsKey(null)) {
								valueIndex.put(null, new Integer(index));
							}
						}
					}

					@Override
					public int compare(LinkedHashMap<String, Serializable> o1, LinkedHashMap<String, Serializable> o2) {
						// When no default order exists, groupDefaultOrder stays null, so init runs
						// again on every compare and valueIndex stays empty.
						if(groupDefaultOrder == null) {
							init();
						}
						CaseInsensitiveHashMap<Serializable> data1 = new CaseInsensitiveHashMap<Serializable>(o1);
						CaseInsensitiveHashMap<Serializable> data2 = new CaseInsensitiveHashMap<Serializable>(o2);
						Serializable groupValue1 = data1.get(groupAlias);
						Serializable groupValue2 = data2.get(groupAlias);
						Integer idx1 = valueIndex.get(groupValue1);
						Integer idx2 = valueIndex.get(groupValue2);
						// A value that is not listed, or an empty index, gives a null index; such
						// values sort after listed ones.
						int result = (idx1 == null || idx2 == null) ? (idx1 == null ? (idx2 == null ? 0 : 1) : -1) : idx1.compareTo(idx2);
						// Ties are passed on to the next comparator in the chain, if one is set.
						return (result == 0 && getNext() != null) ? getNext().compare(o1, o2) : result;
					}
					
				};
			}

			@Override
			public Comparator getNoGroupPredefinedComparator(QueryContext queryContext) {
				return null;
			}
			
		};

		private String filterName;

		private SPECIAL_ORDER_BY_FILTER(String filterName) {
			this.filterName = filterName;
		}

		public String getFilterName() {
			return filterName;
		}
		/**
		 * Find SPECIAL_ORDER_BY_FILTER by filter name 
		 * @param name name of the filter
		 * @return Filter
		 */
		public static SPECIAL_ORDER_BY_FILTER findByName(String name) {
			SPECIAL_ORDER_BY_FILTER result = null;
			for (SPECIAL_ORDER_BY_FILTER currentFilter : SPECIAL_ORDER_BY_FILTER.values()) {
				if (currentFilter.getFilterName().equalsIgnoreCase(name)) {
					result = currentFilter;
					break;
				}
			}
			return result;
		}

		/**
		 * Return the group comparator. Removes this filter from the special order fields.
		 * @param queryContext the query context
		 * @param groupAlias alias of the group by field
		 * @param specialOrderByFields special order fields 
		 * @return the comparator, or null
		 */
		public CbQLPredefinedComparator getGroupPredefinedComparator(QueryContext queryContext, final String groupAlias, Set<SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
			// Every override calls this first, so the caller's set loses the filter whether or not
			// a comparator is returned.
			specialOrderByFields.remove(this);
			return null;
		}

		/**
		 * Should return a comparator on projection fields when no group by is defined
		 */
		public Comparator getNoGroupPredefinedComparator(QueryContext queryContext) {
			return null;
		}
		
	}

	/**
	 * Resolve order by filed and direction.
	 * @param orderByField the order by filed, matched case insensitively. Please check {@link CbQLOrderbyResolver#ORDER_BY_RESOLVER}
	 * @param direction the direction of sorting. Can be asc or desc
	 * @return the resolved orderBy information as {@link com.oblavel.codebeamer.persistence.util.Order}
	 */
	public Order resolveOrderByField(String orderByField, String direction) {
		// Anything other than asc, including null or an unknown word, gives descending order.
		boolean asc = ORDER_DIRECTION.ASC.equals(ORDER_DIRECTION.getInstance(direction));
		// A null orderByField throws a NullPointerException here before the lookup.
		String expression = ORDER_BY_RESOLVER.get(orderByField.toUpperCase());
		if (expression == null) {
			throw new WrongOrderByFieldNameException(orderByField);
		}
		return new Order(expression, asc);
	}
}
