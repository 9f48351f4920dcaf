package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class ProductLicenseImpl implements ProductLicense {

	
	/**
	 * This has a null release and a FREE Edition name, plus zero named user licenses.
	 */
	public static final ProductLicense FREE_EDITION = new ProductLicenseImpl(null, "codeBeamer FREE Edition", new UserLicense(UserType.USER, LicenseKind.NAMED, 0));

	
	private LicenseType type = null;
	
	/** options contains only the names of the accepted options */
	private List<String> options = Collections.emptyList();

	/** configs is just a List of the existing LicenseTypes: the base type and the used options */
	private List<LicenseType> configs = Collections.emptyList();
	
	private Map<UserLicenseType, UserLicense> users = Collections.emptyMap(); 
	
	
	/**
	 * @param release the currently running release info; used to cut away license
	 * 		nodes unrelated to the currently running system
	 * @param namePlusOptions the first part of the name, followed by the not-yet-used options
	 * @param userLicenses the user licenses desribing the allowed number and the type of users
	 */
	public ProductLicenseImpl(final ReleaseId release, final String namePlusOptions, final UserLicense...userLicenses) {
		this(release, namePlusOptions, null, userLicenses);
	}
	
	/**
	 * The second constructor for the case when the name and the options are stored
	 * in separate fields instead of a single string 
	 * @param release the currently running release info; used to cut away license
	 * 		nodes unrelated to the currently running system
	 * @param name the name part of the license
	 * @param opts the collection with the requested options
	 * @param userLicenses the user licenses desribing the allowed number and the type of users
	 */
	public ProductLicenseImpl(final ReleaseId release, final String name, final Collection<String> opts, final UserLicense...userLicenses) {
		final String[] parts = StringUtils.split(name, '+');
		if (parts != null && parts.length > 0) {
			
			// get the root node of the license
			type = LicenseType.getDefinition(StringUtils.trimToNull(parts[0]));
			// An unknown or inapplicable root leaves type null and configs empty. Every key then
			// reads as disabled or null, but user limits are still built from the arguments.
			if (type != null && type.isApplicableFor(release)) {
				// the root node is valid, now process (and store in 'configs') the requested options
				configs = new ArrayList<LicenseType>(parts.length + (opts != null ? opts.size() : 0));
				
				// The options list stays empty unless at least one option is accepted.
				if (parts.length > 1 || (opts != null && opts.size() > 0)) {
					final List<String> checked = new ArrayList<String>(parts.length - 1 + (opts != null ? opts.size() : 0));
					
					for (int i = 1; i < parts.length; i++) {
						String optionName = StringUtils.trimToNull(parts[i]);
						LicenseType option = null;
						
						// add the applicable options from the current license key to this.configs and store these
						// option names in the 'checked' list to finally create the this.options from it
						if ((option = type.getOption(optionName)) != null && option.isApplicableFor(release) && !checked.contains(optionName)) {
							configs.add(option);
							checked.add(optionName);
						}						
					}
					
					if (opts != null && opts.size() > 0) {
						for (String o : opts) {
							String optionName = StringUtils.trimToNull(o);
							LicenseType option = null;
							
							// add the applicable options from the 'opts' list to this.configs and store these
							// option names in the 'checked' list to finally create the this.options from it						
							if ((option = type.getOption(optionName)) != null && option.isApplicableFor(release) && !checked.contains(optionName)) {
								configs.add(option);
								checked.add(optionName);
							}
						}
					}

					if (checked.size() > 0) {
						options = Collections.unmodifiableList(checked);
					}
				}
				
				// finally, append the root node to this.config
				configs.add(type);
				configs = Collections.unmodifiableList(configs);
			}
			else {
				// if the root node is not found or not applicable to this installation then
				// this.type will be null!
				type = null;
			}
		}
		
		/*
		 * Set up the user type limits from the 'userLicenses' variable.
		 */
		if (userLicenses != null && userLicenses.length > 0) {
			users = new LinkedHashMap<UserLicenseType, UserLicense>(4);
			for (UserLicense userLicense : userLicenses) {
				if (userLicense != null && userLicense.getType() != null) {
					// A value from the root license type overrides what the caller passed. The
					// caller's user type and license kind are only defaults, so the stored entry
					// can end up under a different key than the one requested.
					boolean customer = type != null ? type.getBoolean("numberOfCustomers", userLicense.getUserType() == UserType.CUSTOMER) : userLicense.getUserType() == UserType.CUSTOMER;
					boolean floating = type != null ? type.getBoolean("floating", userLicense.getLicenseKind() == LicenseKind.FLOATING) : userLicense.getLicenseKind() == LicenseKind.FLOATING;
					int licenses = (type != null ? type.getInt("numberOfLicenses", userLicense.getLicenses()) : userLicense.getLicenses());
					userLicense = new UserLicense((customer ? UserType.CUSTOMER : UserType.USER), (floating ? LicenseKind.FLOATING : LicenseKind.NAMED), licenses);
					
					// When several licenses resolve to the same type, the first one wins and later
					// ones are dropped. The LinkedHashMap keeps insertion order, so the first
					// entry is also what the null-type lookups return.
					if (! users.containsKey(userLicense.getType())) {
						users.put(userLicense.getType(), userLicense);
					}
				}
			}
			users = Collections.unmodifiableMap(users);
		}
	}

	public String getType() {
		return type != null ? type.getType() : null; 
	}
	
	public List<String> getOptions() {
		return options;
	}
	
	public Set<UserLicenseType> getUserLicenseTypes() {
		return users.keySet();
	}
	
	public Collection<UserLicense> getUserLicenses() {
		return users.values();
	}
	
	public UserLicense getUserLicense(final UserLicenseType licType) {
		UserLicense userLicense = null;
		if (licType == null) {
			// This throws if no user licenses were given, because the empty map's iterator has no
			// next element.
			userLicense = users.values().iterator().next();
		}
		else if ((userLicense = users.get(licType)) == null) {
			userLicense = new UserLicense(licType, 0);
		}
		return userLicense;
	}
	
	public UserLicense getUserLicense(final UserDto user) {
		UserLicense userLicense = null;
		// This returns null when there are no user licenses at all, unlike the type-based
		// overload.
		if (! users.isEmpty()) {
			if (user == null || user.getKind() == null) {
				userLicense = users.values().iterator().next();
			}
			else if ((userLicense = users.get(user.getKind())) == null && (userLicense = users.get(UserLicenseType.get(user.getKind().getUser(), user.getKind().getLicense().other()))) == null) {
				userLicense = new UserLicense(user.getKind(), 0);
			}
		}
		return userLicense;
	}
	
	public boolean isEnabled(final String key) {
		// While the static timestamp is set and still in the future, every key counts as enabled
		// for any license except the free edition. Once the time passes, lookup falls back to the
		// configs.
		final boolean forFree = (eets > 0L && System.currentTimeMillis() < eets && ! "codeBeamer FREE Edition".equals(getType()));
		if (forFree) {
			return true;
		}
		else {
			for (LicenseType config : configs) {
				if (Boolean.TRUE.equals(config.getBoolean(key, null))) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	public String getMode(final String key) {
		// This uses the same time-window override as isEnabled, so both methods agree on whether a
		// feature is on.
		final boolean forFree = (eets > 0L && System.currentTimeMillis() < eets && ! "codeBeamer FREE Edition".equals(getType()));
		if (forFree) {
			return "enabled";
		}
		else {
			String strMode = getString(key);
			if (Boolean.TRUE.equals(LicenseType.string2Boolean(strMode))) {
				return "enabled";
			}
			else {	
				return strMode;
			}
		}
	}
	
	public Number getNumber(final String key) {
		try {
			// A key naming a UserLicenseType is answered from the user limits, and a missing type
			// gives 0. Any other key throws IllegalArgumentException and falls through to the
			// config values.
			UserLicenseType userType = UserLicenseType.valueOf(key);
			if (userType != null) {
				UserLicense license = this.users.get(userType);
				return (license != null ? license.getLicenses() : 0);
			}
		} catch (IllegalArgumentException ignore) {}
		
		//	gives back the largest
		Double result = null;
		for (LicenseType config : configs) {
			final String strval = config.getString(key);
			if (strval != null) {
				// A "~" value means no limit and returns null at once. A "?" value is skipped, and
				// unparsable values are ignored. Of the remaining values the largest wins, so 5
				// and 10 give 10.0.
				if ("~".equals(strval)) {
					return null;
				}
				else if ("?".equals(strval)) {
					continue;
				}
				try {
					Double number = Double.valueOf(strval);
					if (result == null || result.compareTo(number) < 0) {
                                               result = number;
					}
				} catch (NumberFormatException ignore) {}
			}
		}
		return result;
	}
	
	public String getString(final String key) {
		String strval = null;
		
		// The key "options" is synthetic. It joins the accepted option names, for example "a, b",
		// instead of reading a config.
		if ("options".equals(key)) {
			strval = StringUtils.join(this.options, ", ");
		}
		else {
			for (LicenseType config : configs) {
				if ((strval = config.getString(key, null)) != null) {
					break;
				}
			}
		}
		
		return strval;
	}
	
	private transient Map<String, String> stringMapView;
	public Map<String, String> getString() {
		if (stringMapView == null) {
			// The view is created lazily and cached, so its key set is fixed on first use.
			stringMapView = new MapView<String>(this.type != null ? this.type.getProperties().keySet() : null) {

				@Override
                public String get(final Object key) {
	                return getString(String.valueOf(key));
                }
				
			};
		}
		
		return stringMapView;
	}
	
	public Date getDate(final String key, final Date defaultDate) {
		//	gives back the latest
		Date result = null;
		
		// When several configs carry the key, the latest date wins. The default is used only if
		// none of them does.
		for (LicenseType config : configs) {
			final Date date = config.getDate(key, null);
			if (date != null && (result == null || result.compareTo(date) < 0)) {
				result = date;
			}			
		}
		
		return (result != null ? result : defaultDate);
	}

	private transient Map<String, Boolean> booleanMapView;
	public Map<String, Boolean> getEnabled() {
		if (booleanMapView == null) {
			booleanMapView = new MapView<Boolean>(type != null && type.getMetaInfo() != null ? type.getMetaInfo().getBooleanProperties() : null) {

				@Override
                public Boolean get(final Object key) {
	                return Boolean.valueOf(key != null ? isEnabled(String.valueOf(key)) : false);
                }
				
			};
		}
		
		return booleanMapView;
	}

	private transient Map<String, Number> numberMapView;
	public Map<String, Number> getLimit() {
		if (numberMapView == null) {
			numberMapView = new MapView<Number>(type != null && type.getMetaInfo() != null ? type.getMetaInfo().getNumericProperties() : null) {

				@Override
                public Number get(final Object key) {
	                return getNumber(String.valueOf(key));
                }
				
			};
		}
		
		return numberMapView;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		else if (obj instanceof ProductLicense) {
			ProductLicense other = (ProductLicense)obj;
			// Equality compares only the root type name, so options and user limits are ignored.
			// Two licenses with a null type are equal.
			return StringUtils.equals(this.getType(), other.getType());
		}		
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(100);
		if (this.getType() != null) {
			buf.append(this.getType());
			for (String s : this.getOptions()) {
				buf.append(" +").append(s);
			}
			buf.append(": ");
		}
		
		boolean first = true;
		for (UserLicense u : users.values()) {
			if (first) {
				first = false;
			}
			else {
				buf.append(", ");
			}
			buf.append(u);
		}
		
		return buf.toString();
	}
	
	
	/**
	 * This is a read-only Map backed by a fixed key set. get is computed on each call, while
	 * entrySet and values are always empty and every mutator throws.
	 */
	public abstract class MapView<T> implements Map<String, T> {
		private Set<String> keys = Collections.emptySet();
		
		public MapView(final Collection<String> names) {
			if (names != null && !names.isEmpty()) {
				this.keys = Collections.unmodifiableSet(new HashSet<String>(names));
			}
		}
		
		/* (non-Javadoc)
		 * @see java.util.Map#clear()
		 */
		public void clear() {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#containsKey(java.lang.Object)
		 */
		public boolean containsKey(final Object key) {
			return (this.keys == null ? false : this.keys.contains(key));
		}

		/* (non-Javadoc)
		 * @see java.util.Map#containsValue(java.lang.Object)
		 */
		public boolean containsValue(final Object value) {
			// This ignores the actual values and answers true for any Boolean value.
			return (Boolean.FALSE.equals(value) || (this.keys != null && Boolean.TRUE.equals(value)));
		}

		/* (non-Javadoc)
		 * @see java.util.Map#entrySet()
		 */
		public Set<java.util.Map.Entry<String, T>> entrySet() {
			return Collections.emptySet();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#get(java.lang.Object)
		 */
		public abstract T get(final Object key);

		/* (non-Javadoc)
		 * @see java.util.Map#isEmpty()
		 */
		public boolean isEmpty() {
			return (this.keys == null || this.keys.isEmpty());
		}

		/* (non-Javadoc)
		 * @see java.util.Map#keySet()
		 */
		@SuppressWarnings("unchecked")
		public Set<String> keySet() {
			return (this.keys != null ? this.keys : Collections.EMPTY_SET);
		}

		/* (non-Javadoc)
		 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
		 */
		public T put(final String key, final T value) {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#putAll(java.util.Map)
		 */
		@SuppressWarnings("unchecked")
		public void putAll(final Map map) {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#remove(java.lang.Object)
		 */
		public T remove(final Object key) {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Map#size()
		 */
		public int size() {
			return (this.keys == null ? 0 : this.keys.size());
		}

		/* (non-Javadoc)
		 * @see java.util.Map#values()
		 */
		public Collection<T> values() {
			return Collections.emptyList();
		}		
		
	}
	
	
	private static long eets = 0L;
	private static final void ee(final Date date) {
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DAY_OF_MONTH, 30);
			// The new timestamp is 30 days after the given date, but never more than 30 days from
			// now. For example, a date 40 days ago gives now minus 10 days, while a date 5 days in
			// the future gives now plus 30 days, not now plus 35.
			final long newEE = Math.min(cal.getTimeInMillis(), (System.currentTimeMillis() + (30L * 24L * 60L * 60L * 1000L))); 
			
			// A value is kept only if it is positive and nothing is stored yet, or if it is
			// earlier than the stored value. Later calls can therefore only shorten the window,
			// never extend it.
			if (newEE > 0L && (eets <= 0L || newEE < eets)) {
				Logger.getLogger(ProductLicense.class).info("New EE: " + new Date(newEE));
				eets = newEE;
			}
		}
	}
	
}
