package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

import java.util.ArrayList;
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
 * Immutable class to represent a product license: a license type, its selected options
 * and the user licenses. Properties are looked up in the options first, then in the license type.
 */
public final class ProductLicenseImpl implements ProductLicense {

	/**
	 * Shared license with no known options and a single named-user license of zero seats, used
	 * where no other license applies.
	 */
	public static final ProductLicense FREE_EDITION = new ProductLicenseImpl("codeBeamer FREE Edition", new UserLicense(UserType.USER, LicenseKind.NAMED, 0));
	
	/**
	 * Null when the name does not resolve to a license definition; every lookup below must then
	 * fall back to empty results.
	 */
	private LicenseType type = null;
	private List<String> options = Collections.emptyList();
	/**
	 * Lookup order: options in the order given, then the license type last, so an option value
	 * wins over the type default.
	 */
	private List<LicenseType> configs = Collections.emptyList();
	private Map<UserLicenseType, UserLicense> users = Collections.emptyMap();
	
	/**
	 * Views are built lazily on first access and are not serialized.
	 */
	private transient Map<String, Boolean> booleanMapView;
	private transient Map<String, Number> numberMapView;
	private transient Map<String, String> stringMapView;
	
	/**
	 * @param namePlusOptions full license name, optionally followed by '+' separated option names, e.g. <br>
	 * "codeBeamer Managed Repository"
	 */
	public ProductLicenseImpl(String namePlusOptions, UserLicense ... userLicenses) {
		this(namePlusOptions, null, userLicenses);
	}
	
	/**
	 * @param name license type name, optionally followed by '+' separated option names
	 */
	public ProductLicenseImpl(String name, Collection<String> optionNames, UserLicense ... userLicenses) {
		// Example: "codeBeamer Enterprise +X +Y" splits into the type name and the options X and
		// Y; a null name gives a null array and leaves the type unset.
		String[] parts = StringUtils.split(name, '+');
		if (parts != null && parts.length > 0 && (type = LicenseType.getDefinition(StringUtils.trimToNull(parts[0]))) != null) {
			// Capacity leaves room for every option and for the type itself, which is appended
			// last.
			configs = new ArrayList<LicenseType>(parts.length + (optionNames != null ? optionNames.size() : 0));
			if (parts.length > 1 || (optionNames != null && optionNames.size() > 0)) {
				List<String> checked = new ArrayList<String>(parts.length - 1 + (optionNames != null ? optionNames.size() : 0));
				for (int i = 1; i < parts.length; i++) {
					String optionName = StringUtils.trimToNull(parts[i]);
					LicenseType option;
					// Unknown option names are skipped silently, and so is a repeat of a name that
					// was already accepted.
					if ((option = type.getOption(optionName)) != null && ! checked.contains(optionName)) {
						configs.add(option);
						checked.add(optionName);
					}
				}
				// Options given in the collection come after those in the name and keep the same
				// rules for unknown names and duplicates.
				if (optionNames != null && optionNames.size() > 0) {
					for (String optionName : optionNames) {
						optionName = StringUtils.trimToNull(optionName);
						LicenseType option;
						if ((option = type.getOption(optionName)) != null && !checked.contains(optionName)) {
							configs.add(option);
							checked.add(optionName);
						}
					}
				}
				// If no option was accepted, options stays the shared empty list.
				if (checked.size() > 0) {
					options = Collections.unmodifiableList(checked);
				}
			}
			// The type must stay the last entry so that options are looked up first and the type
			// only supplies defaults.
			configs.add(type); // fall back to the defaults
			configs = Collections.unmodifiableList(configs);
		}
		if (userLicenses != null && userLicenses.length > 0) {
			users = new LinkedHashMap<UserLicenseType, UserLicense>(4);
			for (UserLicense userLicense : userLicenses) {
				if (userLicense != null && userLicense.getType() != null) {
					// Properties from the license type override the user type, the license kind
					// and the count passed in; the passed values are only defaults.
					boolean customer = type != null
							 ? type.getBoolean("numberOfCustomers", userLicense.getUserType() == UserType.CUSTOMER)
							 : userLicense.getUserType() == UserType.CUSTOMER;
					boolean floating = type != null
							 ? type.getBoolean("floating", userLicense.getLicenseKind() == LicenseKind.FLOATING)
							 : userLicense.getLicenseKind() == LicenseKind.FLOATING;
					int licenses = type != null
					 		 ? type.getInt("numberOfLicenses", userLicense.getLicenses())
					 		 : userLicense.getLicenses();
					// Ensure correct user license type is built from the (later overriding) config information:
					userLicense = new UserLicense(customer ? UserType.CUSTOMER : UserType.USER,
							 		 			  floating ? LicenseKind.FLOATING : LicenseKind.NAMED,
							 		 			  licenses);
					
					// When two licenses end up with the same type, the first one is kept and later
					// ones are dropped.
					if (!users.containsKey(userLicense.getType())) {
						users.put(userLicense.getType(), userLicense);
					}
				}
			}
			// Insertion order is kept, so the first user license given stays the first in
			// iteration.
			users = Collections.unmodifiableMap(users);
		}

	}

	/**
	 * @return the license type name, or null if the type is unknown
	 */
	@Override
	public String getType() {
		return type != null ? type.getType() : null;
	}

	/**
	 * @return option names
	 */
	@Override
	public List<String> getOptions() {
		return options;
	}
	
	@Override
	public Set<UserLicenseType> getUserLicenseTypes() {
		return users.keySet();
	}

	@Override
	public Collection<UserLicense> getUserLicenses() {
		return users.values();
	}
	
	@Override
	public UserLicense getUserLicense(UserLicenseType licType) {
		// With a null type this returns the first user license, and it throws if no user licenses
		// were given.
		UserLicense userLicense = null;
		if (licType == null) {
			userLicense = users.values().iterator().next(); // The first one
		} else if ((userLicense = users.get(licType)) == null) {
			// A type that is not licensed gets a zero-seat license rather than null.
			userLicense = new UserLicense(licType, 0);
		}
		return userLicense;
	}
	
	@Override
	public UserLicense getUserLicense(UserDto user) {
		UserLicense userLicense = null;
		if (! users.isEmpty()) {
			if (user != null && user.getKind() != null) {
				// Tries the user's own kind first, then the same user type with the other license
				// kind, and finally falls back to a zero-seat license.
				if ((userLicense = users.get(user.getKind())) == null
					&& (userLicense = users.get(UserLicenseType.get(user.getKind().getUser(), user.getKind().getLicense().other()))) == null) {
					userLicense = new UserLicense(user.getKind(), 0); // No data found!!!
				}
			} else {
				userLicense = users.values().iterator().next(); // The first one
			}
		}
		// Null only when no user licenses exist.
		return userLicense;
	}
	
	/**
	 * @return true if the property is enabled in any of the options or in the license type
	 */
	@Override
	public boolean isEnabled(String key) {
		// Any single config set to true is enough; a false in an option cannot disable a true in
		// the type.
		for (LicenseType config : configs) {
			if (Boolean.TRUE.equals(config.getBoolean(key, null))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return Possible modes are: The "enabled" constant, or a custom license specific mode
	 */
	@Override
	public String getMode(String key) {
		String strMode = getString(key);
		// Any string that converts to true becomes "enabled"; other values, including null, are
		// returned as they are.
		if (Boolean.TRUE.equals(LicenseType.string2Boolean(strMode))) { // transform to "enabled"
			return "enabled";
		}
		return strMode;
	}
	
	/**
	 * Tries to return the largest number from the hierarchical properties. "~" is counted for infinite
	 * and results in null.
	 */
	@Override
	public Number getNumber(String key) {
		try {
			// A key naming a user license type returns that license's seat count, or 0 if it is
			// not licensed, without consulting the configs.
			UserLicenseType userType = UserLicenseType.valueOf(key);
			if (userType != null) {
				UserLicense license = users.get(userType);
				return license != null ? license.getLicenses() : 0;
			}
		} catch(IllegalArgumentException ex) {
			// ignore non-userType keys
		}
		
		Double result = null;
		for (LicenseType config : configs) {
			String strval = config.getString(key);
			if (strval != null) {
				// "~" means unlimited and wins even over numbers found earlier.
				if ("~".equals(strval)) { // infinite overrides all
					return null;
				}
				// "?" and values that are not numbers are skipped; with no usable value the result
				// is null.
				if (! "?".equals(strval)) {
					try {
						Double number = Double.valueOf(strval);
						// Example: an option value of 50 and a type value of 20 give 50.
						if (result == null || result.compareTo(number) < 0) {
							result = number;
						}
					} catch(NumberFormatException ex) {
						// ignore
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Tries to return the first usable information from the hierarchical properties
	 */
	@Override
	public String getString(String key) {
		String strval = null;
		
		// "options" is a reserved key that returns the accepted option names joined by ", "
		// instead of a config value.
		if (!"options".equals(key)) {
			for (LicenseType config : configs) {
				if ((strval = config.getString(key, null)) != null) {
					return strval;
				}
			}
			return strval;
		} else {
			strval = StringUtils.join(options, ", ");
			return strval;
		}
	}
	
	/**
	 * @return simple map view to the string properties
	 */
	@Override
	public Map<String, String> getString() {
		if (stringMapView == null) {
			// Keys come from the type's properties only, while values are resolved through all
			// configs.
			stringMapView = new MapView<String>(type != null ? type.getProperties().keySet() : null) {
				@Override
				public String get(Object key) {
					return getString(String.valueOf(key));
				}
			};
		}
		return stringMapView;
	}
	
	/**
	 * Returns the latest date found, or the default date if none
	 */
	@Override
	public Date getDate(String key, Date defaultDate) {
		Date result = null;
		for (LicenseType config : configs) {
			Date date = config.getDate(key, null);
			// The latest date wins across options and the type.
			if (date != null && (result == null || result.compareTo(date) < 0)) {
				result = date;
			}
		}
		return result != null ? result : defaultDate;
	}
	
	/**
	 * @return simple view of the boolean properties
	 */
	@Override
	public Map<String, Boolean> getEnabled() {
		if (booleanMapView == null) {
			booleanMapView = new MapView<Boolean>(type != null && type.getMetaInfo() != null
														  ? type.getMetaInfo().getBooleanProperties() : null) {
				@Override
				public Boolean get(Object key) {
					// A null key reads as false instead of being passed to the lookup.
					return (key != null ? Boolean.valueOf(isEnabled(String.valueOf(key))) : Boolean.FALSE);
				}
			};
		}
		return booleanMapView;
	}
	
	/**
	 * @return simple view of the hierarchical numeric properties
	 */
	@Override
	public Map<String, Number> getLimit() {
		if (numberMapView == null) {
			numberMapView = new MapView<Number>(type != null && type.getMetaInfo() != null
														  ? type.getMetaInfo().getNumericProperties() : null) {
				@Override
				public Number get(Object key) {
					return getNumber(String.valueOf(key));
				}
			};
		}
		return numberMapView;
	}
	
	/**
	 * Equality compares only the type name; options and user licenses are ignored. hashCode is not
	 * overridden.
	 */
	@Override
	public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof ProductLicense) {
            ProductLicense other = (ProductLicense) obj;
            return StringUtils.equals(getType(), other.getType());
        } else {
            return false;
        }
    }
	
	@Override
	public String toString() {
		// Format: "type +opt1 +opt2: license, license"; the prefix is omitted when the type is
		// unknown.
		StringBuilder buf = new StringBuilder(100);
		if (getType() != null) {
			buf.append(getType());
			for (String option : getOptions()) {
				buf.append(" +").append(option);
			}
			buf.append(": ");
		}
		boolean first = true;
		for (UserLicense user : users.values()) {
			if (first) {
				first = false;
			} else {
				buf.append(", ");
			}
			buf.append(user);
		}
		return buf.toString();
	}
	
	/**
	 * To make the property views at least a little bit simpler than just raw maps...
	 */
	public abstract class MapView<T> implements Map<String, T> {

		private Set<String> keys = Collections.emptySet();

		/**
		 * @param names to wrap into a set
		 */
		public MapView(Collection<String> names) {
			if (names != null && ! names.isEmpty()) {
				keys = Collections.unmodifiableSet(new HashSet<String>(names));
			}
		}

		@Override
		public boolean isEmpty() {
			return keys == null || keys.isEmpty();
		}

		@Override
		public int size() {
			return keys == null ? 0 : keys.size();
		}

		@Override
		public boolean containsKey(Object key) {
			return keys == null ? false : keys.contains(key);
		}

		@Override
		public boolean containsValue(Object value) {
			// Reports that it contains any Boolean value, whatever the keys.
			return Boolean.FALSE.equals(value) || (keys != null && Boolean.TRUE.equals(value));
		}

		@SuppressWarnings("unchecked")
		@Override
		public Set<String> keySet() {
			return keys != null ? keys : Collections.EMPTY_SET;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Set<Entry<String, T>> entrySet() {
			// Entries and values are always empty, so iterating over these does not reach the
			// computed values.
			return Collections.EMPTY_SET;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Collection<T> values() {
			return Collections.EMPTY_LIST;
		}

		/**
		 * All mutators throw, because the view is read-only.
		 */
		@Override
		public T put(String key, T value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void putAll(@SuppressWarnings("rawtypes") Map map) {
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
