package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;

import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PersistenceUtils {

	protected PersistenceUtils() {
		// NOP
	}

	/**
	 * Returns a <code>Timestamp</code> of the current day (with the time at local midnight).
	 */
	public static Date getToday() {
		return getToday(0);
	}

	/**
	 * Returns a <code>Timestamp</code> of the current day shifted by <code>offsetDays</code> days (with the time at local midnight).
	 */
	public static Timestamp getToday(int offsetDays) {
		Calendar now = Calendar.getInstance();
		// Each field is reset to its minimum, which gives local midnight of today.
		now.set(Calendar.HOUR_OF_DAY,	now.getMinimum(Calendar.HOUR_OF_DAY));
		now.set(Calendar.MINUTE,		now.getMinimum(Calendar.MINUTE));
		now.set(Calendar.SECOND,		now.getMinimum(Calendar.SECOND));
		now.set(Calendar.MILLISECOND,	now.getMinimum(Calendar.MILLISECOND));
		// The shift is by calendar days, so across a daylight saving change the result is still
		// midnight and not a 24-hour multiple.
		now.add(Calendar.DAY_OF_YEAR, offsetDays);
		return new Timestamp(now.getTimeInMillis());
	}

	/**
	 * Merges two result sets of <code>IdentifiableDto</code> and keeps a map of IDs to remove duplicates.
	 * The ordering of the list is kept aligned to <code>primaryList</code>.
	 * @param primaryList First list/main result set.
	 * @param secondaryList Second list of items expected to be added to the first list by their order in the secondaryList.
	 * @return A list merged from the two lists.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IdentifiableDto> List<T> mergeDtos(List<T> primaryList, List<T> secondaryList) {
		if (secondaryList != null && !secondaryList.isEmpty()) {
			if (primaryList != null && !primaryList.isEmpty()) {
				// merging two result lists
				// result merged lists are stored in this map
				Map<Integer, T> mergedResult = new LinkedHashMap<Integer, T>(primaryList.size() + secondaryList.size());

				// first add original result list
				for (T dto : primaryList) {
					// A later duplicate id inside primaryList replaces the earlier value but keeps
					// the key's first position.
					mergedResult.put(dto.getId(), dto);
				}

				// merge the other list
				for (T dto : secondaryList) {
					if (!mergedResult.containsKey(dto.getId())) {
						mergedResult.put(dto.getId(), dto);
					}
				}
				Collection<T> values = mergedResult.values();
				// LinkedHashMap.values() is not a List, so in practice the ArrayList copy is
				// always made.
				return (values instanceof List ? (List<T>) values : new ArrayList<T>(values));
			} else {
				// primary list is empty
				return secondaryList;
			}
		} // secondaryList is empty
		return primaryList;
	}

	/**
	 * Returns a <code>Set</code> containing all items contained in all <code>collections</code>.
	 * This is equivalent to a logical AND of the collections, where <code>null</code> collections are ignored.
	 * For instance, the intersection of {} and null is {} (not null).
	 * @param collections Arbitrary number of valid collections to be intersected.
	 * @return A set or <code>null</code> if there is no non-null input collection.
	 */
	public static <T> Set<T> intersection(Collection<T>... collections) {
		Set<T> result = null;

		if (collections != null && collections.length > 0) {
			for (Collection<T> collection : collections) {
				if (collection != null) {
					if (collection.isEmpty()) {
						// An empty non-null input makes the whole result empty at once; this set
						// is immutable, unlike the HashSet returned by the other paths.
						return Collections.<T>emptySet();
					}
					if (result == null) {
						result = new HashSet<T>(collection);
					} else {
						result.retainAll(collection);
						// Stop early because no later collection can add elements back.
						if (result.isEmpty()) {
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds a sorted set of integer IDs from the specified collections containing any object convertible to type integer.
	 * If two objects provide the same ID, then only one of them will be contained in the returned set.
	 *
	 * @param idLists A list of collections with IDs. Each collections can be null, though.
	 * The IDs are integers, but can be provided by <code>IdentifiableDto</code>, <code>UserGroup</code>
	 * and <code>ProjectRole</code> objects, and by any <code>String</code> convertible to an integer.
	 *
	 * @return A set of integers or <code>null</code> if there is no non-null collection.
	 */
	public static Set<Integer> grabIdSet(Collection<?>... idLists) {
		return grabIdSet(false, idLists);
	}

	/**
	 * Builds a set of integer IDs from the specified collections containing any object convertible to type integer.
	 * If two objects provide the same ID, then only one of them will be contained in the returned set.
	 *
	 * @param keepOrder If <code>true</code> the IDs keep their encounter order, otherwise they are sorted.
	 * @param idLists A list of collections with IDs. Each collections can be null, though.
	 * The IDs are integers, but can be provided by <code>IdentifiableDto</code>, <code>UserGroup</code>
	 * and <code>ProjectRole</code> objects, and by any <code>String</code> convertible to an integer.
	 *
	 * @return A set of integers or <code>null</code> if there is no non-null collection.
	 */
	@SuppressWarnings("unchecked")
	public static Set<Integer> grabIdSet(boolean keepOrder, Collection<?>... idLists) {
		Set<Integer> ids = null;
		if (idLists != null && idLists.length > 0) {
			for (Collection<?> dtos: idLists) {
				if (dtos != null) {
					if (ids == null) {
						if (keepOrder) {
							ids = new LinkedHashSet<Integer>();
						} else {
							ids = new TreeSet<Integer>();
						}
					}
					for (Object obj : dtos) {
						if (obj != null) {
							Integer id = null;
							if (obj instanceof IdentifiableDto) {
								id = ((IdentifiableDto) obj).getId();
							} else if (obj instanceof UserGroup) {
								id = ((UserGroup) obj).getId();
							} else if (obj instanceof ProjectRole) {
								id = ((ProjectRole) obj).getId();
							} else if (obj instanceof Integer) {
								id = (Integer) obj;
							} else if (obj instanceof String) {
								try {
									// a string may just contain an integer value
									id = NumberUtils.createInteger(StringUtils.trimToNull((String) obj));
								} catch (Throwable ex) {
									/* a non-numeric string can't be interpreted */
								}
							}
							if (id != null) {
								ids.add(id);
							}
						}
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Gets the integer ID of an object, as {@link #grabIdSet(boolean, Collection...)} does for each element.
	 * @param obj An <code>IdentifiableDto</code>, <code>UserGroup</code>, <code>ProjectRole</code>, <code>Integer</code>
	 * or a <code>String</code> convertible to an integer.
	 * @return The ID or <code>null</code> if the object provides none.
	 */
	public static Integer getId(Object obj) {
		Integer id = null;
		if (obj instanceof IdentifiableDto) {
			id = ((IdentifiableDto) obj).getId();
		} else if (obj instanceof UserGroup) {
			id = ((UserGroup) obj).getId();
		} else if (obj instanceof ProjectRole) {
			id = ((ProjectRole) obj).getId();
		} else if (obj instanceof Integer) {
			id = (Integer) obj;
		} else if (obj instanceof String) {
			try {
				// a string may just contain an integer value
				id = NumberUtils.createInteger(StringUtils.trimToNull((String) obj));
			} catch (Throwable ex) {
				/* a non-numeric string can't be interpreted */
			}
		}
		return id;
	}

   /**
	* Builds a list of integer IDs from the specified collections containing any object convertible to type integer.
	*
	* @param idLists A list of collections with IDs. Each collections can be null, though.
	* The IDs are integers, but can be provided by <code>IdentifiableDto</code>, <code>UserGroup</code>
	* and <code>ProjectRole</code> objects, and by any <code>String</code> convertible to an integer.
	*
	* @return A list of integers or <code>null</code> if there is no non-null collection.
	*/
	public static List<Integer> grabIds(Collection<?>... idLists) {
		return grabIds(false, idLists);
	}

	/**
	 * Builds a list of integer IDs from the specified collections containing any object convertible to type integer.
	 * @param keepOrder
	 * @param idLists
	 * @return A list of integers or <code>null</code> if there is no non-null collection.
	 */
	public static List<Integer> grabIds(boolean keepOrder, Collection<?>... idLists) {
		Set<Integer> ids = grabIdSet(keepOrder, idLists);
		if (ids != null) {
			if (ids.isEmpty()) {
				return Collections.<Integer>emptyList();
			} else {
				return new ArrayList<Integer>(ids);
			}
		}
		return null;
	}

	/**
	 * Converts a list strictly into Integer IDs leaving out everything not recognizable as ID.
	 * This is to check/cleanse a list from invalid ID values.
	 * @param list A list.
	 * @return The original list.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> checkIdList(List<T> list) {
		if (list != null && !list.isEmpty()) {
			Object obj;
			Integer id;
			for (final ListIterator<T> it = list.listIterator(); it.hasNext(); ) {
				obj = it.next();
				id = null;
				if (obj != null) {
					if (obj instanceof Integer) {
						id = (Integer) obj;
					} else if (obj instanceof IdentifiableDto) {
						id = ((IdentifiableDto)obj).getId();
					} else if (obj instanceof UserGroup) {
						id = ((UserGroup)obj).getId();
					}
				}
				if (id != null) {
					// Replaces each element in place with its id, so afterwards the list holds
					// Integers whatever T is declared as.
					it.set((T) id);
				} else {
					it.remove();
				}
			}
		}
		return list;
	}

	/**
	 * Builds a sorted set of role IDs from the specified collections: of roles and of access
	 * permissions (the role each one is granted to). Other objects are left out.
	 * @param lists A list of collections. Each collections can be null, though.
	 *
	 * @return A set of role IDs, empty if there is none.
	 */
	public static Set<Integer> grabRoleIds(Collection<?>... lists) {
		Set<Integer> roleIds = new TreeSet<Integer>();
		if (lists != null) {
			for (Collection<?> list : lists) {
				if (list != null) {
					for (Object obj : list) {
						Integer id = null;
						if (obj instanceof RoleDto) {
							id = ((RoleDto) obj).getId();
						} else if (obj instanceof AccessPermissionDto) {
							id = ((AccessPermissionDto) obj).getRoleId();
						}
						if (id != null) {
							roleIds.add(id);
						}
					}
				}
			}
		}
		return roleIds;
	}

	/**
	 * Builds a sorted set of names from the specified collections containing any object providing
	 * a name value that can be provided by <code>NamedDto.getName()</code>, <code>Principal.getName()</code>,
	 * a referenced <code>NamedDto</code>, or by <code>toString()</code>.
	 * A name will not be contained twice.
	 * @param namedLists A list of collections with named objects. Each collections can be null, though.
	 *
	 * @return A set of names or <code>null</code> if there is no non-null collection.
	 */
	@SuppressWarnings("unchecked")
	public static SortedSet<String> grabNames(Collection<?>... namedLists) {
		SortedSet<String> result = null;
		if (namedLists != null && namedLists.length > 0) {
			for (Collection<?> named: namedLists) {
				if (named != null) {
					if (result == null) {
						result = new TreeSet<String>();
					}
					for (Object obj : named) {
						if (obj != null) {
							String name = null;
							if (obj instanceof NamedDto) {
								name = ((NamedDto) obj).getName();
							} else if (obj instanceof Principal) {
								name = ((Principal) obj).getName();
							} else if (obj instanceof ReferenceDto) {
								ReferenceDto ref = (ReferenceDto) obj;
								if (ref.getDto() instanceof NamedDto) {
									name = ((NamedDto)ref.getDto()).getName();
								}
							} else if (obj instanceof ReferenceHolderDto) {
								ReferenceDto ref = ((ReferenceHolderDto)obj).getReference();
								if (ref != null && ref.getDto() instanceof NamedDto) {
									name = ((NamedDto)ref.getDto()).getName();
								}
							} else {
								// Any other object contributes its toString(); only nulls and
								// unnamed references are left out.
								name = obj.toString();
							}
							if (name != null) {
								result.add(name);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the name of an object, as {@link #grabNames(Collection...)} does for each element.
	 * @param obj Any object, can be null.
	 * @return The name or <code>null</code> for null and for unnamed references.
	 */
	public static String getName(Object obj) {
		String name = null;
		if (obj instanceof NamedDto) {
			name = ((NamedDto) obj).getName();
		} else if (obj instanceof Principal) {
			name = ((Principal) obj).getName();
		} else if (obj instanceof ReferenceDto) {
			ReferenceDto ref = (ReferenceDto) obj;
			if (ref.getDto() instanceof NamedDto) {
				name = ((NamedDto)ref.getDto()).getName();
			}
		} else if (obj instanceof ReferenceHolderDto) {
			ReferenceDto ref = ((ReferenceHolderDto)obj).getReference();
			if (ref != null && ref.getDto() instanceof NamedDto) {
				name = ((NamedDto)ref.getDto()).getName();
			}
		} else if (obj != null) {
			name = obj.toString();
		}
		return name;
	}

	/**
	 * Allocates a list that contains only the specified <code>item</code>.
	 * @param item Any type.
	 * @return A list containing the item, or an empty list if the item is <code>null</code>.
	 */
	public static <T> List<T> createSingleItemList(final T item) {
		// A null item yields an immutable empty list; otherwise the list can be changed.
		List<T> list = Collections.<T>emptyList();
		if (item != null) {
			list = new ArrayList<T>(1);
			list.add(item);
		}
		return list;
	}

	/**
	 * Returns a java.util.List containing the non-null values in the specified <code>array</code>.
	 * In contrast to <code>Arrays.asList</code> the returned list is <b>not</b> backed by the array.
	 *
	 * @param array An array with element of common type T.
	 * @return A read/write-able list, or an immutable empty list if the array is null or empty.
	 */
	public static <T> List<T> createList(final T... array) {
		List<T> list = Collections.<T>emptyList();
		if (array != null && array.length > 0) {
			list = new ArrayList<T>(array.length);
			for (T item : array) {
				if (item != null) {
					list.add(item);
				}
			}
		}
		return list;
	}

	public static List<String> splitIntoStatements(String command) {

		List<String> list = new ArrayList<String>();

		if (command == null) {
			return list;
		}

		// Splits only where a semicolon ends a line, allowing trailing spaces, tabs or carriage
		// returns; semicolons inside a line stay. The split consumes the semicolon and the
		// newline.
		final String[] cmds = command.split(";[ \t\r]*(\n|$)");

		for (int i=0; i<cmds.length; ++i) {
			String scmd = cmds[i].trim();

			// skip comment lines <-- which end with a single new line char
			int eol = 0;
			// A leading comment is removed one line at a time while a newline follows it; a
			// comment with nothing after it is handled just below.
			while (scmd.startsWith("--") && (eol = scmd.indexOf('\n')) > 0) {
				scmd = scmd.substring(eol + 1).trim();
			}
			// skip lines ending with an empty comment line
			if (scmd.length() == 0 || scmd.startsWith("--")) {
				continue;
			}

			// If the command was resulting from a a sql script made by pg_dump then it can read like this
			// <statement><newline>--<newline>-- Name: foo; Type: SEQUENCE SET; Schema: public; Owner: foo
			// -- <statementsplitline> => <statement><newline>--(*2<newlines>)--<more comments>;
			if  (scmd.endsWith(";--")) {
				final StringBuilder buf = new StringBuilder(1000);
				do {
					buf.append(scmd);

					// continue reading the next comment line
					buf.replace(buf.length() - 2, buf.length(), "\n");
					// Consumes the following split parts here, so the outer loop does not process
					// them again.
					++i;
				} while (i < cmds.length && (scmd = cmds[i].trim()).endsWith(";--"));
				if (i < cmds.length) {
					buf.append(scmd);
				}
				// update current line
				scmd = buf.toString();
			}

			// cut out multi-line comments /* ... */
			int off1, off2;
			while (true) {
				off1 = scmd.indexOf("/*");
				off2 = scmd.indexOf("*/");
				if (off1 == -1 || off2 <= off1) {
					break;
				}
				scmd = scmd.substring(0, off1) + scmd.substring(off2 + 2);
			}
			// cut out other comments <!-- .... -->
			while (true) {
				off1 = scmd.indexOf("<!--");
				off2 = scmd.indexOf("-->");
				if (off1 == -1 || off2 <= off1) {
					break;
				}
				scmd = scmd.substring(0, off1) + scmd.substring(off2 + 3);
			}
			list.add(scmd);
		}
		return list;
	}


	public static <T extends IdentifiableDto> Map<Integer, T> createLookupMap(Collection<T> dtos) {
		Map<Integer, T> result = Collections.<Integer, T>emptyMap();

		if (dtos != null && !dtos.isEmpty()) {
			result = new HashMap<Integer, T>(dtos.size());
			for (T dto : dtos) {
				if (dto != null) {
					// A later dto with the same id replaces the earlier one, and a null id becomes
					// a key as well.
					result.put(dto.getId(), dto);
				}
			}
		}
		return result;
	}

	/**
	 * Like {@link #createLookupMap(Collection)}, but if <code>keepOrder</code> is <code>true</code> the map iterates
	 * in the order of the given dtos.
	 */
	public static <T extends IdentifiableDto> Map<Integer, T> createLookupMap(Collection<T> dtos, boolean keepOrder) {
		if (keepOrder && dtos != null && !dtos.isEmpty()) {
			Map<Integer, T> result = new LinkedHashMap<Integer, T>(dtos.size());
			for (T dto : dtos) {
				if (dto != null) {
					result.put(dto.getId(), dto);
				}
			}
			return result;
		}
		return createLookupMap(dtos);
	}

	public static <T extends IdentifiableDto> List<T> reoderByIds(final Collection<T> dtos, final Integer[] idsInOrder) {
		// dtos must not be null; idsInOrder must also be non-null when dtos is not empty.
		if (dtos.isEmpty()) {
			return new ArrayList<T>(0);
		}

		final Map<Integer, T> lookup = createLookupMap(dtos);

		final List<T> reordered = new ArrayList<T>(dtos.size());
		T dto;

		for (Integer id : idsInOrder) {
			// Removing the entry makes repeated ids in idsInOrder take each dto only once, and
			// leaves only unlisted dtos in the map.
			dto = lookup.remove(id);
			if (dto != null) {
				reordered.add(dto);
			}
		}
		// unordered dtos are added to the end
		reordered.addAll(lookup.values());
		return reordered;
	}

	public static <T extends IdentifiableDto> List<T> reoderByIds(final Collection<T> dtos, final List<Integer> idsInOrder) {
		return reoderByIds(dtos, idsInOrder.toArray(new Integer[idsInOrder.size()]));
	}

	private static final String		STRING_ENCODING = "UTF-8";

	protected static final String	STRING_RESOURCE_LOADER_CONTENT_KEY = "string.resource.loader.content";

	/**
	 * Truncates the specified <code>string</code> to the specified <code>maxBytes</code> length.
	 * If the specified <code>string</code> starts with whitespace or ends with whitespace then
	 * the whitespaces are removed before the truncated string is returned.
	 * @param string
	 * @param maxBytes
	 * @return
	 */
	public static String truncateString(String string, int maxBytes) {
		// A blank or null input returns null whatever maxBytes is, and maxBytes of zero or less
		// means no truncation.
		string = StringUtils.trimToNull(string);

		if (string != null && maxBytes > 0) {
			try {
				byte[] truncatedString = string.getBytes(STRING_ENCODING);
				if (truncatedString.length > maxBytes) {
					// Cutting at a byte count can split a multibyte UTF-8 character; the decoder
					// then puts a replacement character at the end.
					string = new String(truncatedString, 0, maxBytes, STRING_ENCODING);
				}
			} catch (UnsupportedEncodingException ex) {
				// ignore
			}
		}

		return string;
	}

	/**
	 * Returns <code>true</code> if the specified <code>string</code> is changed by <code>truncateString(string, maxBytes)</code>.
	 * @param string
	 * @param maxBytes
	 * @return
	 */
	public static boolean isByteLengthLonger(String string, int maxBytes) {
		String truncated = truncateString(string, maxBytes);
		// string must not be null. Because trimming also counts as a change, padded text returns
		// true even when it is short.
		return !string.equals(truncated);
	}

	/**
	 * Filters the specified list for named dto instances.
	 * @param identifiables A collection of Dtos.
	 * @return A new list of NamedDto instances.
	 */
	public static List<NamedDto> filterNamedDtos(final Collection<? extends IdentifiableDto> identifiables) {
		List<NamedDto> namedDtos = new ArrayList<NamedDto>(identifiables.size());
		for (IdentifiableDto id : identifiables) {
			if (id instanceof NamedDto) {
				namedDtos.add((NamedDto)id);
			}
		}
		return namedDtos;
	}

	public static List<IdentifiableDto> filterIdentifiableDtos(final List<ReferableDto> refs) {
		List<IdentifiableDto> result = new ArrayList<IdentifiableDto>(refs.size());
		for (ReferableDto ref: refs) {
			if (ref instanceof IdentifiableDto) {
				result.add((IdentifiableDto) ref);
			}
		}
		return result;
	}

	/**
	 * Milliseconds of one day (= 24 hours).
	 */
	public static final long MILLIS_PER_DAY = 24 /* hours/day */ * 60 /* min/hour */ * 60 /* sec/min */ * 1000 /* millis/sec */;

	/**
	 * Milliseconds of one week (= 7 days).
	 */
	public static final long MILLIS_PER_WEEK = 7 /* days/weeks */ * MILLIS_PER_DAY /* millis/day */;

	/**
	 * Milliseconds of 30 (=~ one month) days.
	 */
	public static final long MILLIS_PER_30DAYS = 30 /* days/month */ * MILLIS_PER_DAY /* millis/day */;

}
