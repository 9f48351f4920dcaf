/*
 * Builds an immutable product license from a '+'-separated type-and-options name, extra option
 * names and seat counts, checking each option against the release through LicenseType definitions.
 * The constructor fills configs with the accepted options followed by the base type, and every
 * keyed lookup walks that list. A flag is on if any config enables it, a number takes the largest
 * value, a date the latest, and a string the first one found, so options shadow the type. The map
 * getters return lazily built read-only views whose get delegates to these lookups.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Product license built from a license type, its options and user licenses.
 */
public final class ProductLicenseImpl implements ProductLicense, BaseDto {
	/**
	 * Shared presets built with a null release, each with one named-user seat count: 0 for
	 * evaluation, 25 or 75 for the others.
	 */
	public static final ProductLicense	EVALUATION		= new ProductLicenseImpl(null, ProductLicense.EVALUATION, new UserLicense(UserType.USER, LicenseKind.NAMED, 0));
	public static final ProductLicense	PROJECT_BASED	= new ProductLicenseImpl(null, ALM, new UserLicense(UserType.USER, LicenseKind.NAMED, 25));
	  
	public static final ProductLicense	SME_ALM			= new ProductLicenseImpl(null, ALM, new UserLicense(UserType.USER, LicenseKind.NAMED, 25));
	public static final ProductLicense	SME_COLLAB		= new ProductLicenseImpl(null, COLLAB, new UserLicense(UserType.USER, LicenseKind.NAMED, 75));
	
	public static final Set<String> NO_EVAL_KEYS	= Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
														"customLicense",
														"evaluation",
														"watermark",
														}
	)));
	
	/**
	 * Stays null when the name has no parts, the definition lookup yields null, or the definition
	 * does not apply to the release.
	 */
	private LicenseType				type= null;
	/**
	 * Accepted option names in order of acceptance; stays the shared empty list when none pass the
	 * checks.
	 */
	private List<String>			options= Collections.emptyList();
	/**
	 * Accepted options first, base type last; because lookups iterate in this order, an option's
	 * string value wins over the type's.
	 */
	private List<LicenseType>		configs= Collections.emptyList();
	/**
	 * Insertion-ordered, so the first registered entry is what getUserLicense returns for a null
	 * type.
	 */
	private Map<UserLicenseType, UserLicense>
									users= Collections.emptyMap();
	
	/**
	 * Built on first call to the matching map getter and kept; transient, so they are skipped by
	 * serialization and rebuilt on demand.
	 */
	private transient Map<String, Boolean>	booleanMapView;
	private transient Map<String, Number>	numberMapView;
	private transient Map<String, String>	stringMapView;
	
	/**
	 * @param	release
	 * @param	namePlusOptions
	 * @param	userLicenses
	 */
	public ProductLicenseImpl(ReleaseId release, String namePlusOptions, UserLicense... userLicenses) {
		// Options come only from the '+' parts of the name, as in a name of the form
		// type+option+option.
		this(release, namePlusOptions, null, userLicenses);
	}
	
	/**
	 * @param	release
	 * @param	name
	 * @param	optionNames
	 * @param	userLicenses
	 */
	public ProductLicenseImpl(ReleaseId release, String name, Collection<String> optionNames, UserLicense... userLicenses) {
		// StringUtils.split gives null for a null name and treats adjacent '+' as one separator,
		// so no empty parts reach the lookups.
		String[] parts= StringUtils.split(name, '+');
		if (parts!=null && parts.length>0) {
			type= LicenseType.getDefinition(StringUtils.trimToNull(parts[0]));
			if (type!=null && type.isApplicableFor(release)) {
				// Capacity covers every part plus every extra option name, including the base type
				// added at the end.
				configs= new ArrayList<LicenseType>(parts.length + (optionNames!=null ? optionNames.size() : 0));
				if (parts.length>1 || optionNames!=null && optionNames.size()>0) {
					// Tracks accepted names so an option given both in the name and in optionNames
					// is added only once.
					List<String> checked= new ArrayList<String>(parts.length-1 + (optionNames!=null ? optionNames.size() : 0));
					for (int i=1; i<parts.length; i++) {
						String optionName= StringUtils.trimToNull(parts[i]);
						LicenseType option= type.getOption(optionName);
						// An option is kept only if the type defines it, it applies to the release
						// and it was not already taken.
						if (option!=null && option.isApplicableFor(release) && !checked.contains(optionName)) { 
							configs.add(option);
							checked.add(optionName);
						}
					}
					// Extra option names are checked after the ones in the name, so they come
					// later in configs and in options.
					if (optionNames!=null && optionNames.size()>0) {
						for (String optionName : optionNames) {
							optionName= StringUtils.trimToNull(optionName);
							LicenseType option= type.getOption(optionName);
							if (option!=null && option.isApplicableFor(release) && !checked.contains(optionName)) {
								configs.add(option);
								checked.add(optionName);
							}
						}
					}
					if (checked.size()>0) {
						options= Collections.unmodifiableList(checked);
					}
				}
				// Appended last so every option is consulted before the base type.
				configs.add(type);
				configs= Collections.unmodifiableList(configs);
			}
			else {
				// With type null, configs stays empty, so flags read false, numbers null and
				// strings null unless the key is "options".
				type= null;
			}
		}
		if (userLicenses!=null && userLicenses.length>0) {
			// LinkedHashMap keeps the caller's order, which fixes the default returned for a null
			// type.
			users= new LinkedHashMap<UserLicenseType, UserLicense>(4);
			for (UserLicense userLicense : userLicenses) {
				if (userLicense!=null && userLicense.getType()!=null) {
					
					// Properties of the type override each given license, which only supplies
					// defaults: for example USER NAMED 25 under a type whose floating property is
					// true becomes USER FLOATING 25, and numberOfLicenses replaces the count.
					boolean	customer= type!=null
										? type.getBoolean("numberOfCustomers", userLicense.getUserType()==UserType.CUSTOMER)
										: userLicense.getUserType()==UserType.CUSTOMER;
					boolean floating= type!=null
										? type.getBoolean("floating", userLicense.getLicenseKind()==LicenseKind.FLOATING)
										: userLicense.getLicenseKind()==LicenseKind.FLOATING;
										
					int licenses= type!=null
										? type.getInt("numberOfLicenses", userLicense.getLicenses())
										: userLicense.getLicenses();
					
					userLicense= new UserLicense(customer ? UserType.CUSTOMER : UserType.USER, floating ? LicenseKind.FLOATING : LicenseKind.NAMED, licenses);
					// Licenses are keyed by their rebuilt type, so when two collapse to the same
					// type the first one wins.
					if (!users.containsKey(userLicense.getType())) {
						users.put(userLicense.getType(), userLicense);
					}
				}
			}
			users= Collections.unmodifiableMap(users);
		}
	}
	
	/**
	 * @return the type
	 */
	public String getType() {
		// Null when the constructor rejected the type.
		return type!=null ? type.getType() : null;
	}
	
	/**
	 * @return the options
	 */
	public List<String> getOptions() {
		return options;
	}
	
	/**
	 * @return the user licenses' types registered
	 */
	public Set<UserLicenseType> getUserLicenseTypes() {
		return users.keySet();
	}
	
	
	/**
	 * @return the userLicense
	 */
	public Collection<UserLicense> getUserLicenses() {
		return users.values();
	}
	
	/**
	 * Returns null when no licenses are registered. Otherwise it tries the exact type, then the
	 * same user with the other license kind, then the other user with the same kind, then both
	 * swapped, with the counterparts given by other(). Asking for CUSTOMER FLOATING when only USER
	 * NAMED exists tries CUSTOMER NAMED and USER FLOATING, then finds USER NAMED.
	 */
	public UserLicense getUserLicense(UserLicenseType licType) {
		UserLicense userLicense= null;
		if (users.size()>0) {
			if (licType==null) {
				// return the "first" license; Map returns the values in insertion order
				userLicense= users.values().iterator().next();
			}
			else if ((userLicense= users.get(licType))==null
					&& (userLicense= users.get(UserLicenseType.get(licType.getUser(), licType.getLicense().other())))==null
					&& (userLicense= users.get(UserLicenseType.get(licType.getUser().other(), licType.getLicense())))==null
					&& (userLicense= users.get(UserLicenseType.get(licType.getUser().other(), licType.getLicense().other())))==null) {
				// Nothing matched, so a zero-seat license of the requested type is returned
				// instead of null.
				userLicense= new UserLicense(licType, 0);
			}
		}
		return userLicense;
	}
	
	/**
	 * @param	key
	 * @return
	 * @see ProductLicense#isEnabled(String)
	 */
	@Override
	public boolean isEnabled(String key) {

		// Only an explicit TRUE counts; null or false in one config does not veto another, and an
		// empty configs gives false.
		for (LicenseType config : configs) {
			if (Boolean.TRUE.equals(config.getBoolean(key, null))) {
				return true;
			}
		}

		return false;
	}

	@Override	
	public String getMode(String key) {
		// Any value that string2Boolean reads as true becomes "enabled"; other values, including
		// null, are returned unchanged.
		String strMode= getString(key);
		if (Boolean.TRUE.equals(LicenseType.string2Boolean(strMode))) {
			return "enabled";
		}
		return strMode;
	}

	@Override	
	public Number getNumber(String key) {
		try {
			// A key naming a user license type returns that seat count, or 0 if it is not
			// registered, and configs are never read; other keys make valueOf throw and fall
			// through.
			UserLicenseType userType= UserLicenseType.valueOf(key);
			if (userType!=null) {
				UserLicense license= users.get(userType);
				return license!=null ? license.getLicenses() : 0;
			}
		}
		catch (IllegalArgumentException ignored) {
			// "key" is not a UserLicenseType constant
		}
		
		// Keeps the largest numeric value across configs: an option's "50" and the type's "25"
		// give 50.0. A "~" returns null at once, even after numbers were found, while "?" and
		// non-numeric text are skipped.
		Double result= null;
		for (LicenseType config : configs) {
			String	strval= config.getString(key);
			if (strval!=null) {
				if ("~".equals(strval)) {
					return null;
				}
				if (!"?".equals(strval)) {
					try {
						Double	number= Double.valueOf(strval);
						if (result==null || result.compareTo(number)<0) {
							result= number;
						}
					}
					catch (NumberFormatException ignored) {
						// value is not a number
					}
				}
			}
		}

		return result;
	}

	@Override
	public String getString(String key) {
		String strval= null;
		// The special key "options" joins the accepted option names, as in "A, B", giving "" when
		// there are none.
		if ("options".equals(key)) {
			strval= StringUtils.join(options, ", ");
		}
		else {
			// The first non-null value wins, and options precede the type.
			for (LicenseType config : configs) {
				if ((strval= config.getString(key, null))!=null) {
					break;
				}
			}
		}
		return strval;
	}
	
	@Override
	public Map<String, String> getString() {
		if (stringMapView==null) {
			// Keys are the type's property names, but get computes a value for any key, listed or
			// not.
			stringMapView= new MapView<String>(type!=null ? type.getProperties().keySet() : null) {
				@Override
				public String get(Object	key) {
					return getString(String.valueOf(key));
				}
			};
		}
		return stringMapView;
	}
	
	/**
	 * @param	key
	 * @param	defaultDate
	 * @return
	 * @see ProductLicense#getDate(String, Date)
	 */
	@Override
	public Date getDate(String key, Date defaultDate) {

		// The latest date across configs wins, and defaultDate is used only when no config has
		// one.
		Date result= null;
		for (LicenseType config : configs) {
			Date date= config.getDate(key, null);
			if (date!=null && (result==null || result.compareTo(date)<0)) {
				result= date;
			}
		}

		return result!=null ? result : defaultDate;
	}
	
	@Override
	public Map<String, Boolean> getEnabled() {
		if (booleanMapView==null) {
			// Keys are the boolean property names from the type's meta info, or none when that is
			// missing.
			booleanMapView= new MapView<Boolean>(type!=null && type.getMetaInfo()!=null ? type.getMetaInfo().getBooleanProperties() : null) {
				@Override
				public Boolean get(Object	key) {
					// A null key reads as false rather than looking up "null".
					return key!=null ? Boolean.valueOf(isEnabled(String.valueOf(key))) : Boolean.FALSE;
				}
			};
		}
		return booleanMapView;
	}

	@Override
	public Map<String, Number> getLimit() {
		if (numberMapView==null) {
			// Keys are the numeric property names from the meta info; values can be null when no
			// config holds a number.
			numberMapView= new MapView<Number>(type!=null && type.getMetaInfo()!=null ? type.getMetaInfo().getNumericProperties() : null) {
				@Override
				public Number get(Object	key) {
					return getNumber(String.valueOf(key));
				}
			};
		}
		return numberMapView;
	}
	
	/**
	 * @param	obj
	 * @return
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Only the type codes are compared, so two licenses with the same type but different
		// options or seats are equal.
		if (obj==this) {
			return true;
		}
		if (obj instanceof ProductLicense) {
			ProductLicense other= (ProductLicense)obj;
			return StringUtils.equals(getType(), other.getType());
		}
		return false;
	}
	
	/**
	 * @return
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String	toString() {
		// Produces the type, each option prefixed with " +", a colon, then the user licenses
		// separated by commas; without a type, only the user licenses appear.
		StringBuilder	buf= new StringBuilder(100);
		if (getType()!=null) {
			buf.append(getType());
			for (String option : getOptions()) {
				buf.append(" +").append(option);
			}
			buf.append(": ");
		}
		boolean	first= true;
		for (UserLicense user : users.values()) {
			if (first) {
				first= false;
			}
			else {
				buf.append(", ");
			}
			buf.append(user);
		}
		return buf.toString();
	}

	/**
	 * A read-only map over a fixed key set whose values come only from get; callers must iterate
	 * keySet and call get.
	 */
	public abstract class MapView<T> implements Map<String, T> {
		private Set<String> keys= Collections.emptySet();
		
		public MapView(Collection<String>	names) {
			if (names!=null && !names.isEmpty()) {
				// Names are copied into a set, so duplicates collapse and later changes to the
				// source do not show.
				this.keys= Collections.unmodifiableSet(new HashSet<String>(names));
			}
		}

		@Override
		public boolean isEmpty() {
			return keys==null || keys.isEmpty();
		}

		@Override
		public int size() {
			return keys==null ? 0 : keys.size();
		}

		@Override
		public boolean containsKey(Object	key) {
			return keys==null ? false : keys.contains(key);
		}

		/**
		 * Only {@link Boolean#TRUE} or {@link Boolean#FALSE} are reported as contained values.
		 */
		@Override
		public boolean containsValue(Object value) {
			return Boolean.FALSE.equals(value) || keys!=null && Boolean.TRUE.equals(value);
		}

		@Override
		public Set<String> keySet() {
			return keys!=null ? keys : Collections.EMPTY_SET;
		}

		@Override
		public Set<java.util.Map.Entry<String, T>> entrySet() {
			// Empty by design, so entry iteration yields nothing even when keys exist.
			return Collections.emptySet();
		}

		@Override
		public Collection<T> values() {
			return Collections.emptyList();
		}

		@Override
		public T put(String	key, T value) {
			// Every mutator throws, keeping the view read-only.
			throw new UnsupportedOperationException();
		}

		@Override
		public void putAll(Map	other) {
			throw new UnsupportedOperationException();
		}

		@Override
		public T remove(Object key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}
	}
}
