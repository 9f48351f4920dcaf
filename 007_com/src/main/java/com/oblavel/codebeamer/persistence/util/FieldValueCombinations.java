package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.base.AssociationVersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class representing field/value tuples.
 *
 * Every tuple consists of exactly one value for each field (where the order
 * of fields is defined by their tracker item field ID).
 *
 */
public class FieldValueCombinations {
	
	private static final Logger log = Logger.getLogger(FieldValueCombinations.class);
	
	/**
	 * Special value to match any criteria.
	 */
	public static final String ANY_VALUE = "*";
	
	/**
	 * The set of field/value combinations.
	 */
	private final Set<Map<Integer, String>> table;
	
	/**
	 * Caches field indexes as needed.
	 */
	private final Map<Integer, Map<String, List<Map<Integer, String>>>> indexes = new TreeMap<Integer, Map<String,List<Map<Integer,String>>>>();
	
	
	/**
	 * Creates a new set of field/value combinations from the given combinations.
	 */
	public FieldValueCombinations(Collection<Map<Integer, String>> combinations) {
		// Multi-value cells are expanded into single-value rows and empty cells dropped, so the
		// table only holds one value per field.
		table = normalize(combinations, false);
	}
	
	/**
	 * @return the table
	 */
	public Set<Map<Integer, String>> getTable() {
		return table;
	}
	
	/**
	 * Creates an index for the given field.<br>
	 * The index will be a map of the values of the given field and a related collection of {@link FieldValueCombinations}
	 * or field value tuples containing the same field/value.
	 * @param fieldId
	 * @return
	 */
	public Map<String, List<Map<Integer, String>>> getIndex(Integer fieldId) {
		Map<String, List<Map<Integer, String>>> index = Collections.emptyMap();
		// Indexes are built lazily and cached per field, including empty results; the cache is not
		// synchronized.
		if (fieldId != null && (index = indexes.get(fieldId)) == null) {
			// no index found for the given field, yet, create and store one
			if (table != null && table.size() > 0) {
				index = new HashMap<String, List<Map<Integer,String>>>();
				
				for (Map<Integer, String> row : table) {
					String value = row.get(fieldId);
					List<Map<Integer, String>> rows = index.get(value);
					
					if (rows == null) {
						// Rows lacking the field are grouped under a null key.
						index.put(value, rows = new ArrayList<Map<Integer,String>>(Math.min(10, table.size())));
					}
					
					rows.add(row);
				}
				
				for (Entry<String, List<Map<Integer, String>>> entry : index.entrySet()) {
					entry.setValue(Collections.unmodifiableList(entry.getValue()));
				}
			}
			
			if (index != null && !index.isEmpty()) {
				index = Collections.unmodifiableMap(index);
			} else {
				index = Collections.emptyMap();
			}
			
			indexes.put(fieldId, index);
		}
		
		return index;
	}
	
	/**
	 * Returns a set of combined values of the given collection of values of the given field.<br>
	 * The result set contains the values of the combined fields were the values of the selected field has one of the given values.
	 * @param fieldId
	 * @param values
	 * @param combined
	 * @return
	 */
	public Set<String> getCombinedValues(Integer fieldId, Collection<String> values, Integer... combined) {
		Set<String> result = Collections.emptySet();
		
		if (fieldId != null && values != null && values.size() > 0 && combined != null && combined.length > 0
				&& table != null && table.size() > 0) {
			result = new TreeSet<String>();
			
			for (Map<Integer, String> row : table) {
				// A missing value is compared as the literal "NULL", and a row value of "*"
				// matches every requested value.
				String check = StringUtils.defaultString(row.get(fieldId), "NULL");
				
				for (String value : values) {
					if (check.equals(ANY_VALUE) || check.equals(StringUtils.defaultString(value, "NULL"))) {
						// all other / combined values are relevant
						for (Integer otherId : combined) {
							if (otherId != null && !otherId.equals(fieldId)) {
								result.add(StringUtils.defaultString(row.get(otherId), "NULL"));
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Matches values defined in the given set of values with matching rows in the table.
	 * 
	 * @param fieldId ID of the field to return the result for
	 * @param others Values for fields which we have already selected
	 * @param matcher an optional matcher to determine matching values outside of the table
	 * @param matchAny Find values if any of the given criteria matches (set to false to let all criteria match)
	 * @return
	 */
	public Set<String> getPossibleValues(Integer fieldId, Map<Integer, String> others, Matcher matcher, boolean matchAny) {
		Set<String> result = Collections.emptySet();
		Map<String, List<Map<Integer, String>>> index = getIndex(fieldId);
		
		if (index != null && index.size() > 0 && others != null && others.size() > 0) {
			// split up and normalize the selected values
			Set<Map<Integer, String>> required = normalize(Collections.singletonList(others), true);
			Set<String> values = matcher != null && matcher.isProducingResult() ? new HashSet<String>() : null;
			Set<String> common = null;
			
			result = new HashSet<String>(index.size());
			
			for (Entry<String, List<Map<Integer, String>>> entry : index.entrySet()) {
				// any field is matching
				boolean entryMatch = !matchAny;
				
				for (Map<Integer, String> criteria  : required) {
					boolean criteriaMatch = false; // all fields are matching
					Set<String> criteriaResult = null; // the found result for this criteria
					
					for (Map<Integer, String> row : entry.getValue()) {
						boolean rowMatch = true;
						Set<String> rowResult = null;
						
						for (Entry<Integer, String> field : criteria.entrySet()) {
							if (field.getKey() != null && !field.getKey().equals(fieldId)) {
								String check = StringUtils.defaultString(row.get(field.getKey()), "NULL"); // handles null entries
								
								if (ANY_VALUE.equals(check) || StringUtils.equals(check, field.getValue())) {
									// OK, match
								} else if (matcher == null || !matcher.matches(fieldId, entry.getKey(), field.getKey(), field.getValue(), check, rowResult = values)) {
									rowMatch = false;
									break;
								}
							}
						}
						
						if (rowMatch) {
							criteriaMatch = true;
						}
						
						if (rowResult != null) {
							// A NOT_APPLICABLE result discards everything the matcher gathered for
							// that row.
							if (rowResult.contains(Matcher.NOT_APPLICABLE)) {
								rowResult.clear();
							} else {
								criteriaResult = rowResult;
							}
						}
						
						if (criteriaMatch || criteriaResult != null) {
							break;
						}
					}
					
					if (criteriaMatch) {
						if (matchAny) {
							entryMatch = true;
						}
					} else if (!matchAny) {
						entryMatch = false;
					}
					
					if (criteriaResult != null) {
						if (matchAny) {
							result.addAll(criteriaResult);
						} else if (criteriaResult.isEmpty()) {
							common = Collections.emptySet();
						} else if (common == null) {
							common = new HashSet<String>(criteriaResult);
						} else if (common.size() > 0) {
							common.retainAll(criteriaResult);
						}
						
						criteriaResult.clear();
					}
					
					// The loop over criteria stops early once its outcome is decided and no
					// matcher values are still being collected.
					if (matchAny ? (entryMatch && values == null) : (!entryMatch && (values == null || (common != null && common.isEmpty())))) {
						break;
					}
				}
				
				if (entryMatch) {
					result.add(entry.getKey());
				}
			}
			
			// Values common to all criteria are added to the keys of matching entries.
			if (common != null && common.size() > 0) {
				result.addAll(common);
				common.clear();
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves comma separated multi values and creates a set of field/value tuples with a single value for every field.<br>
	 * If specified, null values will be also added to the keys with an {@literal "NULL"} value, otherwise keys with null values
	 * will be omitted from the final tuple.
	 * @param keepNulls 
	 * @return
	 */
	public static Set<Map<Integer, String>> normalize(Collection<Map<Integer, String>> combinations, boolean keepNulls) {
		Set<Map<Integer, String>> result = Collections.emptySet();
		
		if (combinations != null && combinations.size() > 0) {
			// create a sorted table and split up value lists
			TreeMap<Integer, String[]> split = new TreeMap<Integer, String[]>();
			Map<Integer, String> row = new HashMap<Integer, String>(8);
			
			result = new HashSet<Map<Integer, String>>();
			
			for (Map<Integer, String> combination : combinations) {
				if (combination != null && combination.size() > 0) {
					for (Entry<Integer, String> field : combination.entrySet()) {
						if (field.getKey() != null && field.getValue() != null) {
							// Later combinations never see this entry because split and row are
							// cleared after each push.
							split.put(field.getKey(), field.getValue().split(",")); // split up multivalue entries
						}
					}
					
					push(result, row, split, keepNulls);
					split.clear();
					row.clear();
				}
			}
			
			result = Collections.unmodifiableSet(result);
		}
		
		return result;
	}
	
	/**
	 * Recursively build the rows of the table for submitting to the given Set.
	 * @param result Where to store the generated rows
	 * @param row Current row
	 * @param columns Current columns to build the row with
	 */
	protected static void push(Set<Map<Integer, String>> result, Map<Integer, String> row, SortedMap<Integer, String[]> columns, boolean keepNulls) {
		if (!columns.isEmpty()) {
			// slice the last of the columns
			Integer key = columns.lastKey();
			String[] values = columns.get(key);
			SortedMap<Integer, String[]> nextCols = columns.headMap(key);
			
			if (values != null) {
				for (String value : values) {
					value = StringUtils.trimToNull(value);
					
					if (value != null && !value.equalsIgnoreCase("NULL")) {
						// Reference values are reduced to their stable identifier so differently
						// named references count as the same value.
						row.put(key, stripReference(value));
					} else if (keepNulls) {
						row.put(key, "NULL");
					} else {
						row.remove(key);
					}
					
					push(result, row, nextCols, keepNulls);
				}
				// The key is removed after its values are tried so it does not leak into sibling
				// branches.
				row.remove(key);
			} else {
				push(result, row, nextCols, keepNulls);
			}
		} else if (row.size() > 0) {
			// make a copy and output the new tuple
			result.add(Collections.unmodifiableMap(new HashMap<Integer, String>(row)));
		}
	}
	
	/**
	 * Returns a sorted copy of the given collection of {@link FieldValueCombinations}.
	 * @param fieldIds
	 * @param combinations
	 * @return
	 */
	protected static Collection<Map<Integer, String>> sort(final List<Integer> fieldIds, Collection<Map<Integer, String>> combinations) {
		if (combinations.size() > 1) {
			List<Map<Integer, String>> ordered = new ArrayList<Map<Integer,String>>(combinations);
			
			Collections.sort(ordered, new Comparator<Map<Integer, String>>() {
				@Override
				public int compare(Map<Integer, String> combi1, Map<Integer, String> combi2) {
					for (Integer fieldId : fieldIds) {
						String value1 = combi1 != null ? combi1.get(fieldId) : null;
						String value2 = combi2 != null ? combi2.get(fieldId) : null;
						
						// Rows with a value sort before rows without one for the same field.
						if (value1 != null) {
							if (value2 != null) {
								int vdiff = value1.compareTo(value2);
								
								if (vdiff != 0) {
									return vdiff;
								}
							} else {
								return -1;
							}
						} else if (value2 != null) {
							return 1;
						}
					}
					
					return 0;
				}
			});
			
			return ordered;
		} else {
			return combinations;
		}
	}
	
	/**
	 * Group and reduce field/value combinations by the given field IDs.
	 * @param fieldIds
	 * @param combinations
	 * @return
	 */
	public static Set<Map<Integer, String>> group(List<Integer> fieldIds, Collection<Map<Integer, String>> combinations) {
		Set<Map<Integer, String>> result = Collections.emptySet();
		
		// Grouping needs at least two field IDs; otherwise an empty set is returned.
		if (fieldIds != null && fieldIds.size() > 1 && combinations != null && combinations.size() > 0) {
			List<Map<Integer, Set<String>>> groups = new ArrayList<Map<Integer,Set<String>>>(combinations.size());
			
			// group by given IDs
			for (Map<Integer, String> combination : sort(fieldIds, combinations)) {
				if (combination != null && combination.size() > 0) {
					Map<Integer, Set<String>> group = new HashMap<Integer, Set<String>>(fieldIds.size());
					boolean empty = true;
					
					for (Integer fieldId : fieldIds) {
						Set<String> values = new TreeSet<String>();
						String value = combination.get(fieldId);
						
						if (StringUtils.isEmpty(value)) {
							values.add("NULL");
						} else {
							values.add(stripReference(value));
							empty = false;
						}
						
						group.put(fieldId, values);
					}
					
					// Combinations whose chosen fields are all empty are dropped.
					if (!empty) {
						groups.add(group);
					}
				}
			}
			
			// reduce by value similarity
			if (groups.size() > 0) {
				List<Map<Integer, Set<String>>> reduced = new ArrayList<Map<Integer,Set<String>>>(groups.size());
				Map<Integer, Set<String>> diff = new HashMap<Integer, Set<String>>(fieldIds.size());
				boolean repeat;
				
				// Rows that differ in just one field are merged by uniting that field's values,
				// for example {A:1,B:x} and {A:2,B:x} become {A:"1,2",B:x}; this repeats until no
				// more merges happen, since a merge can enable others.
				do {
					repeat = false;
					for (Map<Integer, Set<String>> combination : groups) {
						boolean reduce = false;
						
						for (Map<Integer, Set<String>> target : reduced) {
							diff.clear();
							
							// find the differences
							for (Entry<Integer, Set<String>> field : combination.entrySet()) {
								Set<String> values = target.get(field.getKey());
								
								// Every group holds all given field IDs, so the target always has
								// this key.
								if (!values.equals(field.getValue())) {
									diff.put(field.getKey(), field.getValue());
								}
							}
							
							if (diff.isEmpty()) {
								// same row
								reduce = true;
								break;
							} else if (diff.size() == 1) {
								// only one column to reduce
								for (Entry<Integer, Set<String>> field : diff.entrySet()) {
									target.get(field.getKey()).addAll(field.getValue());
								}
								
								reduce = true;
								break;
							}
						}
						
						if (reduce) {
							repeat = true;
						} else {
							reduced.add(combination);
						}
					}
					
					// The merged list becomes the input of the next pass and the old list is
					// reused as scratch.
					if (repeat) {
						List<Map<Integer, Set<String>>> swap = groups;
						groups = reduced;
						reduced = swap;
					}
					
					reduced.clear();
				} while (repeat);
			}
			
			if (groups.size() > 0) {
				result = new HashSet<Map<Integer,String>>(groups.size());
				
				for (Map<Integer, Set<String>> group : groups) {
					Map<Integer, String> combination = new HashMap<Integer, String>(group.size());
					
					for (Entry<Integer, Set<String>> field : group.entrySet()) {
						// Merged values are joined in sorted order with commas, matching how
						// normalize splits them.
						combination.put(field.getKey(), StringUtils.join(field.getValue(), ','));
					}
					
					result.add(combination);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Strip UUID names from values (REFERENCE field).<br>
	 * We are only interested in the fixed UUID values and the names of the
	 * referred items or versions might mislead us that they are different.
	 * @param value
	 * @return
	 */
	public static String stripReference(String value) {
		if (value != null) {
			int idx = value.indexOf("/");
			
			// Values starting with "3-" keep their text after "/" and are only cut at "#".
			if (idx > 0 && !value.startsWith("3-")) {
				if (value.startsWith("9-")) {
					// look for an exact match
					try {
						ReferenceDto<?> reference = EntityReferenceResolver.getInstance().decodeInterwikiLink(value);
						
						// A resolved "9-" association version reference is reduced to its ID; on
						// any failure the value falls back to the text before "/".
						if (reference != null && reference instanceof AssociationVersionReferenceDto) {
							return "9-" + reference.getId();
						}
					} catch (Exception e) {
						log.warn(e.getMessage(), e);
					}
				}
				value = value.substring(0, idx);
			} else if ((idx = value.indexOf("#")) > 0) {
				value = value.substring(0, idx);
			}
		}
		return value;
	}
	
	/**
	 * Value matcher allows searching for values outside of the table.
	 *
	 */
	public interface Matcher {
		/**
		 * Result value indicating that the given criteria is not applicable for the search.
		 */
		static final String NOT_APPLICABLE = "N/A";
		
		/**
		 * Returns true if this matcher produces values for the specified field.
		 * @return
		 */
		boolean isProducingResult();
		
		/**
		 * Returns true if the given value matches the method specification.
		 * @param fieldId ID of the field to find relative values of
		 * @param key The current value of the specified field to find relative values for
		 * @param otherId ID of the field in the currently processed search criteria
		 * @param otherValue Value of the specified field in the currently processed search criteria
		 * @param rowValue The value found in the table for the given other field ID
		 * @param values where to store the results if this matcher produces values or null to disable
		 * @return
		 */
		boolean matches(Integer fieldId, String key, Integer otherId, String otherValue, String rowValue, Set<String> values);
	}

}
