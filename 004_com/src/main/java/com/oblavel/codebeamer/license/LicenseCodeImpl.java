/*
 * Holds the application's single license state: an expiry date, a host id and a map of product
 * licenses keyed by type, the first of which becomes the primary one. Most lookups route through
 * getProductLicense(), which picks the primary license or, when several products are installed,
 * the one matching the active user's type, and then delegate to it. Setters call checkOverwrite
 * first and report changes to registered listeners through a shared PropertyChangeSupport.
 * getCheckSum hashes the host id, the expiry day, month and year and the product data, so that an
 * external value can be checked with isValid. The physical host id is derived once from the
 * machine's network address or host name.
 */
package com.oblavel.codebeamer.license;

import static java.util.Collections.unmodifiableCollection;
import static java.util.Collections.unmodifiableSet;
import static org.apache.commons.lang.StringUtils.defaultIfEmpty;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.reverse;
import static org.apache.commons.lang.StringUtils.substringBefore;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class LicenseCodeImpl implements LicenseCode {

	private static final Logger logger = Logger.getLogger(LicenseCodeImpl.class);

	private static final String PROPERTY_HOST_ID = "hostId";

	private static final String PROPERTY_EXPIRING_DATE = "expiringDate";

	/**
	 * Computed during class initialization, before the shared instance below is created, so the
	 * hardware probe runs exactly once per class loader.
	 */
	private static final String PHYSICAL_HOST_ID = createHostID();

	private static final LicenseCodeImpl instance = new LicenseCodeImpl();
	static {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, so 11 selects the last month of the year; milliseconds
		// are left as they were when the Calendar was created.
		calendar.set(9999, 11, 31, 23, 59, 59);
		instance.setExpiringDate(calendar.getTime());
		instance.setProductLicense(ProductLicenseImpl.FREE_EDITION);
	}

	public static LicenseCode getInstance() {
		return instance;
	}

	private Date expiringDate;

	/**
	 * Fallback host id, returned by getHostId unless the chosen product license carries its own
	 * non-empty "hostId" string.
	 */
	private String hostId = "EVAL";

	/** The main/first {@link ProductLicense}*/
	private ProductLicense primary;

	/** The {@link ProductLicense}s keyed by their type */
	private Map<String, ProductLicense> products = new LinkedHashMap<String, ProductLicense>(4);

	/**
	 * Receives every change event fired by this class; "productLicenses", "productLicense",
	 * "expiringDate" and "hostId" are the property names used.
	 */
	private PropertyChangeSupport notifier = new PropertyChangeSupport(this);

	public LicenseCodeImpl() {
		super();
	}

	/**
	 * Copy-constructor to create a new instance based on an existing one.
	 * */
	public LicenseCodeImpl(LicenseCode data) {
		this();
		// A null source leaves the new instance with no products, a null expiry and the "EVAL"
		// host id.
		if (data != null) {
			setExpiringDate(data.getExpiringDate());
			setProductLicenses(data.getProductLicenses());
			setHostId(data.getHostId());
		}
	}

	public void setLicenseCode(LicenseCode data) {
		// Only complete data is applied; if any of type, expiry or host id is missing, the call
		// returns silently without changing anything.
		if (data != null && data.getType() != null && data.getExpiringDate() != null && data.getHostId() != null) {
			checkOverwrite();
			// Resetting the field to "EVAL" before the next setters lets their own checkOverwrite
			// calls pass, unless the current product license supplies its own hostId string.
			setHostId("EVAL");
			setExpiringDate(data.getExpiringDate());
			setProductLicenses(data.getProductLicenses());
			setHostId(data.getHostId());
		}
	}

	/**
	 * Returns the unique host-id calculated when the class is loaded.
	 * */
	public String getPhysicalHostId() {
		return PHYSICAL_HOST_ID;
	}

	@Override
	public Set<String> getLicensedProducts() {
		return unmodifiableSet(this.products.keySet());
	}

	@Override
	public void setProductLicenses(Collection<ProductLicense> productLicenses) {
		checkOverwrite();
		// The old values are copied before clearing, because getProductLicenses returns a live
		// read-only view of the same map.
		Collection<ProductLicense> oldProductLicenses = new ArrayList<ProductLicense>(this.products.values());
		// primary is cleared so that addProductLicense makes the first accepted entry of the new
		// collection primary; a null or empty collection leaves no products and no primary.
		this.primary = null;
		this.products.clear();
		if (productLicenses != null && ! productLicenses.isEmpty()) {
			for (ProductLicense productLicense : productLicenses) {
				addProductLicense(productLicense);
			}
		}
		this.notifier.firePropertyChange("productLicenses", Collections.unmodifiableCollection(oldProductLicenses), getProductLicenses());
	}

	@Override
	public Collection<ProductLicense> getProductLicenses() {
		return unmodifiableCollection(this.products.values());
	}

	@Override
	public ProductLicense getProductLicense(String type) {
		return (StringUtils.isEmpty(type) ? null : this.products.get(type));
	}

	/**
	 * Sets the specified {@link ProductLicense} to be the main/primary product.<br>
	 * It also fires a "productLicenses" property change event.
	 * */
	@Override
	public void setProductLicense(ProductLicense product) {
		checkOverwrite();
		Collection<ProductLicense> oldProductLicenses = new ArrayList<ProductLicense>(this.products.values());
		// primary is assigned even if addProductLicense rejects the product below, in which case
		// products stays empty and getCheckSum takes its empty-map branch using this primary.
		this.primary = product;
		this.products.clear();
		addProductLicense(product);
		this.notifier.firePropertyChange("productLicenses", Collections.unmodifiableCollection(oldProductLicenses), getProductLicenses());
	}

	/**
	 * Adds a {@link ProductLicense} to the map, and fires a "productLicense" property change event.<p> 
	 * The first added {@link ProductLicense} will be the primary product license.
	 * */
	@Override
	public ProductLicense addProductLicense(ProductLicense license) {
		ProductLicense previous = null;
		// Licenses that are not ProductLicenseImpl or have a blank type are ignored: nothing
		// changes, no event fires and null is returned.
		if (license instanceof ProductLicenseImpl && isNotBlank(license.getType())) {
			// A duplicate type replaces the earlier entry while keeping its original position in
			// the LinkedHashMap, and the replaced license is returned.
			previous = this.products.put(license.getType(), license);
			if (this.products.size() == 1) {
				this.primary = license;
			}
			this.notifier.firePropertyChange("productLicense", previous, license);
		}
		return previous;
	}

	/**
	 * Returns the primary license.<br>
	 * If there are multiple licenses then the result will depend on the type of the {@link Acl#getActiveUser()}.
	 * */
	@Override
	public ProductLicense getProductLicense() {
		// With one product, or none, the active user is not consulted at all.
		return (this.products.size() > 1 ? getProductLicense(Acl.getActiveUser()) : this.primary);
	}

	@Override
	public ProductLicense getProductLicense(UserDto user) {
		ProductLicense license = null;
		if (user != null) {
			// The user's type is used as the product key; an unknown type, or a null user, falls
			// back to the primary license.
			license = getProductLicense(user.getType());
		}
		return (license != null ? license : this.primary);
	}

	@Override
	public UserLicense getUserLicense(UserLicenseType type) {
		ProductLicense license = getProductLicense();
		return (license != null ? license.getUserLicense(type) : null);
	}

	@Override
	public UserLicense getUserLicense(UserDto user) {
		ProductLicense license = getProductLicense(user);
		return (license != null ? license.getUserLicense(user) : null);
	}

	/**
	 * Returns the user license of the {@link Acl#getActiveUser()}.
	 * */
	@Override
	public UserLicense getUserLicense() {
		ProductLicense license = getProductLicense();
		return (license != null ? license.getUserLicense(Acl.getActiveUser()) : null);
	}

	@Override
	public Map<String, LicenseUsers> getUsersPerProductLicense(Collection<UserDto> activeUsers) {
		Map<String, LicenseUsers> result = Collections.emptyMap();
		// With no products an empty immutable map is returned and the users are not examined.
		if (! products.isEmpty()) {
			result = new LinkedHashMap<String, LicenseUsers>(this.products.size());
			for (ProductLicense license : this.products.values()) {
				result.put(license.getType(), new LicenseUsers(license));
			}
			if (activeUsers != null && ! activeUsers.isEmpty()) {
				for (UserDto user : activeUsers) {
					// Only users that are activated or currently logged in are counted; each is
					// added to the LicenseUsers of the product chosen for its type, falling back
					// to the primary.
					if (user != null && (user.isActivated() || user.isLoggedIn())) {
						LicenseUsers license = result.get(getProductLicense(user).getType());
						license.addUser(user);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the mapping for each {@link ProductLicense}.
	 * And then for each {@link ProductLicense} the {@link LicenseUsers} to store the active user-counts and license-limits.
	 * */
	@Override
	public Map<String, LicenseUsers> getLicensedUsers() {
		return getUsersPerProductLicense(Acl.getActivatedUsers());
	}

	@Override
	public LicenseUsers getLicensedUsers(String type) {
		return (isNotBlank(type) ? getLicensedUsers().get(type) : null);
	}

	@Override
	public LicenseUsers getLicenseUsers(Collection<UserDto> users, String type) {
		return (isNotBlank(type) ? getUsersPerProductLicense(users).get(type) : null);
	}

	/**
	 * Returns true if the specified number of users can be added without exceeding the current user limit.
	 * */
	@Override
	public boolean isNewUsersAvailable(int newAcccounts, String product, UserLicenseType user) {
		ProductLicense prodLicense = getProductLicense(product);
		// An unknown or empty product name falls back to the primary license.
		if (prodLicense == null) {
			prodLicense = this.primary;
		}
		UserLicense userLicense = prodLicense.getUserLicense(user);
		if (userLicense == null) {
			return false;
		}
		// Floating licenses are not counted per account: any positive license count allows the new
		// accounts, whatever number is requested.
		if (userLicense.getLicenseKind() == LicenseKind.FLOATING) {
			return userLicense.getLicenses() > 0;
		}
		LicenseUsers users = getLicensedUsers(prodLicense.getType());
		int availableAccounts = users.getAvailable(userLicense.getType());
		// For example, with 3 accounts still available a request for 3 returns true and a request
		// for 4 returns false.
		return availableAccounts >= newAcccounts;
	}

	@Override
	public boolean isValid(long checksum) {
		long chk = getCheckSum();
		return checksum == chk;
	}

	/**
	 * Returns the checksum of all the required license settings.<br>
	 * The checksum would only match the digits if it was generated with this method. 
	 * */
	@Override
	public long getCheckSum() {
		// getExpiringDate may take the date from the primary license's properties rather than from
		// the field.
		Date dt = getExpiringDate();
		if (dt == null) {
			throw new RuntimeException("date mustn't be null");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		long checksum = 0;
		// Without any product entry the checksum is arithmetic over the date, the first user
		// license of the primary (or a zero-license named user license) and the host id
		// characters.
		if (this.products.isEmpty()) {
			UserLicense userLicense = null;
			if (this.primary != null && ! this.primary.getUserLicenses().isEmpty()) {
				userLicense = this.primary.getUserLicenses().iterator().next();
			} else {
				userLicense = new UserLicense(UserType.USER, LicenseKind.NAMED, 0);
			}
			// Addition binds tighter than shifting, so this is year << (month + 1); a zero-based
			// month of 2 multiplies the year by 8.
			checksum = year << month + 1;
			int multi1 = 789;
			int multi2 = 78;
			if (userLicense.kindOf(LicenseKind.FLOATING)) {
				multi1 = 987;
				multi2 = 87;
			}
			checksum += day * multi1;
			// A license count of 0 makes the product zero here, leaving only the host-id
			// characters to contribute.
			checksum *= userLicense.getLicenses() * multi2;
			String hst_id = defaultString(getHostId()).toUpperCase();
			// Each character is weighted by its index, so the first character adds nothing and
			// character order changes the result.
			for (int i = hst_id.length() - 1; i >= 0; --i) {
				checksum += hst_id.charAt(i) * i;
			}
		} else {
			// Calculate the checksum from the properties of the primary and all additional product licenses.
			try {
				// Byte layout, in order: upper-cased host id, then day, month and year as
				// little-endian ints, then for each product in map insertion order its
				// user-license block, type and options.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 + 32 * products.size());
				bytes.write(defaultString(getHostId(), "EMTPY HOST").toUpperCase().getBytes("UTF-8")); // host comes first
				EndianUtils.writeSwappedInteger(bytes, day);
				EndianUtils.writeSwappedInteger(bytes, month);
				EndianUtils.writeSwappedInteger(bytes, year);
				// the product data is used in the original order and not sorted
				for (ProductLicense part : this.products.values()) {
					// the backwards compatibility for the code signing/authentication
					boolean backwards_compatible = writeBackwardsCompatibleUserLicense(part.getUserLicenses(), bytes);
					bytes.write(part.getType().toUpperCase().getBytes("UTF-8"));
					for (String option : part.getOptions()) {
						bytes.write(option.toUpperCase().getBytes("UTF-8"));
					}
					if (!backwards_compatible) {
						for (UserLicense user : part.getUserLicenses()) {
							EndianUtils.writeSwappedInteger(bytes, user.getType().ordinal());
							EndianUtils.writeSwappedInteger(bytes, user.getLicenses());
						}
					}
				}
				// Reordering products, options or user licenses changes the digest, so any
				// checksum must be generated from data in the same order.
				byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
				// use the last 8 bytes of the digest as the checksum
				checksum = Math.abs(EndianUtils.readSwappedLong(md5, md5.length - 8));
			} catch (Exception ex) {
				// Any failure, including an unavailable digest or encoding, is turned into a
				// SecurityException so callers never receive a partial checksum.
				logger.warn("getCheckSum() failed", ex);
				throw new SecurityException("getCheckSum() failed");
			}
		}
		return checksum;
	}

	public Date getExpiringDate() {
		// An "expiringDate" entry in the primary license overrides the field; the field is used
		// only as that lookup's default.
		return (this.primary != null ? this.primary.getDate("expiringDate", this.expiringDate) : this.expiringDate);
	}

	public void setExpiringDate(Date expiringDate) {
		checkOverwrite();
		final Date oldValue = this.expiringDate;
		this.expiringDate = expiringDate;
		this.notifier.firePropertyChange(PROPERTY_EXPIRING_DATE, oldValue, expiringDate);
	}

	/**
	 * Returns the number of days till the license is valid.<br>
	 * If the license is already expired, then minus days are returned.<br>
	 * If the expireDate is null, then -1 is returned.
	 *
	 * @return the number of days until the license expires
	 * @see #getExpiringDate()
	 */
	public int getExpireDateInDays() {
		Date expires = getExpiringDate();
		if (expires == null) {
			return -1;
		}

		// Both dates are truncated to local midnight so the difference counts calendar days, not
		// elapsed hours.
		Calendar exp = Calendar.getInstance();
		exp.setTime(expires);
		exp.set(Calendar.MILLISECOND, 0);
		exp.set(Calendar.SECOND, 0);
		exp.set(Calendar.MINUTE, 0);
		exp.set(Calendar.HOUR_OF_DAY, 0);

		Calendar now = Calendar.getInstance();
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);

		long daysDiffInMilliseconds = exp.getTimeInMillis() - now.getTimeInMillis();
		// Integer division truncates toward zero: a license expiring tomorrow gives 1, today gives
		// 0.
		int days = (int) (daysDiffInMilliseconds / 1000 / 60 / 60 / 24);
		return days;
	}

	/**
	 * Returns true if the license is expired.
	 */
	public boolean isExpired() {
		long expireDateInDays = getExpireDateInDays();
		logger.debug("expireDateInDays: " + expireDateInDays);
		// The expiry day itself already counts as expired, since 0 days passes this test; a null
		// expiry date (-1) also counts as expired.
		return expireDateInDays <= 0;
	}

	@Override
	public Set<UserLicenseType> getUserLicenseTypes() {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getUserLicenseTypes() : Collections.<UserLicenseType>emptySet());
	}

	@Override
	public Collection<UserLicense> getUserLicenses() {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getUserLicenses() : Collections.<UserLicense>emptyList());
	}

	@Override
	public String getType() {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getType() : null);
	}

	@Override
	public List<String> getOptions() {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getOptions() : Collections.<String>emptyList());
	}

	@Override
	public boolean isEval() {
		return "EVAL".equalsIgnoreCase(getHostId());
	}

	/**
	 * Returns the Host-ID of the current primary product license.
	 * */
	@Override
	public String getHostId() {
		ProductLicense type = getProductLicense();
		// A non-empty "hostId" string on the selected product license takes precedence over the
		// field.
		return (type != null ? defaultIfEmpty(type.getString(PROPERTY_HOST_ID), this.hostId) : this.hostId);
	}

	public void setHostId(String hostId) {
		final String oldHostId = this.hostId;
		// An empty or null argument stores "EVAL", while the fired event carries the argument as
		// passed.
		this.hostId = defaultIfEmpty(hostId, "EVAL");
		this.notifier.firePropertyChange(PROPERTY_HOST_ID, oldHostId, hostId);
	}

	@Override
	public String getString(String key) {
		ProductLicense type = getProductLicense();
		// Only the "hostId" key has a fallback, the field value; every other missing key yields
		// null.
		String def = (PROPERTY_HOST_ID.equals(key) ? this.hostId : null);
		return (type != null ? defaultString(type.getString(key), def) : def);
	}

	@Override
	public Map<String, String> getString() {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getString() : Collections.<String, String> emptyMap());
	}

	@Override
	public Number getNumber(String key) {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getNumber(key) : null);
	}

	@Override
	public Map<String, Number> getLimit() {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getLimit() : Collections.<String, Number> emptyMap());
	}

	@Override
	public Date getDate(String key, Date defaultDate) {
		ProductLicense type = getProductLicense();
		if (PROPERTY_EXPIRING_DATE.equals(key)) {
			// Any caller-supplied default for "expiringDate" is replaced by the field, mirroring
			// getExpiringDate.
			defaultDate = expiringDate;
		}
		return (type != null ? type.getDate(key, defaultDate) : defaultDate);
	}

	@Override
	public boolean isEnabled(String key) {
		ProductLicense type = getProductLicense();
		return (type != null ? type.isEnabled(key) : false);
	}

	/** Returns the logical name of the visibility of feature(s) or subfeature(s). */
	@Override
	public String getMode(String feature) {
		ProductLicense type = getProductLicense();
		// Without any product license every feature is reported as "hidden".
		return (type != null ? type.getMode(feature) : "hidden");
	}

	@Override
	public Map<String, Boolean> getEnabled() {
		ProductLicense type = getProductLicense();
		return (type != null ? type.getEnabled() : Collections.<String, Boolean> emptyMap());
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.notifier.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.notifier.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.notifier.removePropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.notifier.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Writes the user licenses in the backwards-compatible format, if they can be represented that way.
	 * Returns whether the backwards-compatible format was written.
	 * */
	private boolean writeBackwardsCompatibleUserLicense(Collection<UserLicense> userLicenses, ByteArrayOutputStream bytes) throws IOException {
		// More than two user licenses cannot be represented in the older layout, so the caller
		// writes them in the newer per-license format instead.
		boolean backwards_compatible = userLicenses == null || userLicenses.size() <= 2;
		if (backwards_compatible) {
			int noOfUsers = 0;
			int customers = 0;
			boolean floating = false;
			if (userLicenses != null) {
				Iterator<UserLicense> it = userLicenses.iterator();
				if (it.hasNext()) {
					UserLicense first = it.next();
					// A user license whose user type is not USER is counted in the customers slot.
					if (first.getUserType() == UserType.USER) {
						noOfUsers = first.getLicenses();
					} else {
						customers = first.getLicenses();
					}
					// The kind is taken from the first license; a second one must have the same
					// kind and a different user type, otherwise nothing is written.
					floating = (first.getLicenseKind() == LicenseKind.FLOATING);
					if (it.hasNext()) {
						UserLicense second = it.next();
						if (second.getUserType() == first.getUserType() || second.getLicenseKind() != first.getLicenseKind()) {
							// we cannot guess user type, so the output is not going to back-wards compatible
							backwards_compatible = false;
						} else {
							if (second.getUserType() == UserType.USER) {
								noOfUsers = second.getLicenses();
							} else {
								customers = second.getLicenses();
							}
						}
					}
				}
			}
			if (backwards_compatible) {
				// Three little-endian ints are written: user count, customer count and a marker
				// chosen by whether the first license is floating; null or empty input writes
				// zeros with the non-floating marker.
				EndianUtils.writeSwappedInteger(bytes, noOfUsers);
				EndianUtils.writeSwappedInteger(bytes, customers);
				EndianUtils.writeSwappedInteger(bytes, (floating ? 6917 : 2459));
			}
		}
		return backwards_compatible;
	}

	private void checkOverwrite() throws SecurityException {
		// Replacing license data is refused only when the host id is not "EVAL", a primary exists,
		// and that primary does not enable "customLicense".
		if (! isEval() && this.primary != null && ! this.primary.isEnabled("customLicense")) {
			throw new SecurityException("Overwriting the installed " + this.primary.getType() + " license is not allowed");
		}
	}

	/**
	 * Creates the host-Id and logs an info.
	 * */
	private static final String createHostID() {
		// The result has the form first three characters of the OS name, a dash, then either the
		// MAC address or "*-" followed by the simple host id, all upper-cased.
		String osName = System.getProperty("os.name").substring(0, 3);
		String macAddress = getMacAddress();
		if (macAddress == null) {
			macAddress = "*-" + createSimpleHostID();
		}
		String hid = osName + '-' + macAddress;
		hid = hid.toUpperCase();
		Logger.getLogger("com.oblavel.codebeamer").info("Host-id is <" + hid + ">");
		return hid;
	}

	private static final String getMacAddress() {
		String hid = null;
		List<String> availableMacAddresses = HardwareAddress.getAvailableAddresses();
		// The first address reported by HardwareAddress is preferred; the system network command
		// is run and parsed only when that list is empty.
		if (!availableMacAddresses.isEmpty()) {
			hid = availableMacAddresses.get(0);
		} else {
			try {
				String[] windowsCmd = { "ipconfig", "/all" };
				String[] linuxCmd = { "/sbin/ifconfig", "-a" };
				MacAddressParser parser = null;
				if (Common.isWinPlatform()) {
					String result = execProcess(windowsCmd);
					parser = new MacAddressWindowsParser(result);
				} else {
					String result = execProcess(linuxCmd);
					parser = new MacAddressUnixParser(result);
				}
				hid = parser.getMacAddress();
			} catch (Throwable ex) {
				logger.error("getMacAddress() failed", ex);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Mac: <" + hid + ">");
		}
		return hid;
	}

	private static final String execProcess(String[] cmd) throws IOException {
		String result = "";
		Process pr = Runtime.getRuntime().exec(cmd);
		try {
			StringWriter out = new StringWriter();
			// Standard output is read fully before waiting for the process, and the process is
			// destroyed in every case, even if reading fails.
			Common.copyStreamReader(new InputStreamReader(pr.getInputStream()), out, true);
			result = out.toString();
			try {
				pr.waitFor();
			} catch (Throwable ex) {
				// silently ignore
			}
		} finally {
			pr.destroy();
		}
		return result;
	}

	/**
	 * Calculate a host ID from the first part of the host name and the first word of the OS name, both reversed,
	 * converted to bytes, then converted to an hex string
	 */
	private static final String createSimpleHostID() {
		String hostName = "UnknownHost";
		String osName = "UnknownOS";
		try {
			// Only the first label of the host name is used, e.g. a name "build.local" contributes
			// "build" reversed.
			hostName = InetAddress.getLocalHost().getHostName();
			hostName = substringBefore(hostName, ".");
			hostName = reverse(hostName);

			osName = System.getProperty("os.name");
			osName = substringBefore(osName, " ");
			osName = reverse(osName);

			hostName += osName;

			// The bytes come from the platform default charset; if the host name lookup throws,
			// the method returns "UnknownHost" unencoded.
			hostName = HardwareAddress.byteToHexString(hostName.getBytes());
		} catch (IOException ignore) {
			//do nothing
		}
		return hostName;
	}

	@Override
	public String toString() {
		// Prints the raw fields, not the values that the selected product license may override.
		return "LicenseCode[hostId='" + this.hostId + "', expiring='" + this.expiringDate + "']";
	}

}
