/*
 * Holds the installed license as a process-wide singleton made of one or more product licenses
 * keyed by type, with a fallback host id and expiry date kept in fields. Most read methods
 * delegate to the product chosen by getProductLicense(): the primary one, or, once several are
 * installed, the one whose key equals the active user's type. Writes go through checkOverwrite and
 * announce each change to the registered PropertyChangeListeners. getCheckSum hashes host id,
 * expiry date and product contents so a supplied checksum can be matched by isValid, and
 * createHostID derives this machine's id once at class load.
 */
package com.oblavel.codebeamer.license;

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

/**
 * The codeBeamer license. Handles checksum and license expiring date.
 *
 */
public final class LicenseCodeImpl implements LicenseCode {

	/**
	 * Declared before physicalHostId because static fields initialise in text order and
	 * createHostID logs through this logger.
	 */
	private static final Logger logger = Logger.getLogger(LicenseCodeImpl.class);

	private static final String physicalHostId = createHostID();

	/**
	 * Built after physicalHostId; the static block below then gives it a far-future expiry and the
	 * free edition before any caller can obtain it.
	 */
	private static final LicenseCodeImpl instance = new LicenseCodeImpl();

	static {
		Calendar calendar = Calendar.getInstance();
		calendar.set(9999, Calendar.DECEMBER, 31, 23, 59, 59);
		instance.setExpiringDate(calendar.getTime());
		instance.setProductLicense(ProductLicenseImpl.FREE_EDITION);
	}

	public static LicenseCode getInstance() {
		return instance;
	}

	private Date expiringDate;
	/**
	 * Fallback host id, used whenever the selected product carries no HOST_ID string; starting at
	 * EVAL_HOSTID lets checkOverwrite pass on a fresh instance.
	 */
	private String hostId = EVAL_HOSTID;
	/**
	 * Product returned when only one is installed or no user-specific match exists; set to the
	 * first product added after a clear.
	 */
	private ProductLicense primary;
	/**
	 * Keyed by product type; the LinkedHashMap keeps insertion order, which getCheckSum and
	 * getUsersPerProductLicense both walk.
	 */
	private Map<String, ProductLicense> products = new LinkedHashMap<String, ProductLicense>(4);

	private PropertyChangeSupport notifier = new PropertyChangeSupport(this);

	public LicenseCodeImpl() {
	}

	/**
	 * Copies date, products and host id without running setLicenseCode's null checks; a null
	 * argument leaves the instance empty.
	 */
	public LicenseCodeImpl(LicenseCode data) {
		this();
		if (data != null) {
			setExpiringDate(data.getExpiringDate());
			setProductLicenses(data.getProductLicenses());
			setHostId(data.getHostId());
		}
	}

	public void setLicenseCode(LicenseCode data) {
		// Ignores the call unless type, date and host id are all present, so partial data never
		// replaces the installed license.
		if (data != null && data.getType() != null && data.getExpiringDate() != null && data.getHostId() != null)
		{
			checkOverwrite();
			setHostId(EVAL_HOSTID); // access control
			setExpiringDate(data.getExpiringDate());
			setProductLicenses(data.getProductLicenses());
			// Applied last, after the new date and products are in place.
			setHostId(data.getHostId());
		}
	}

	public String getPhysicalHostId() {
		return physicalHostId;
	}

	@Override
	public Set<String> getLicensedProducts() {
		// Read-only view of the live key set, so it reflects later installs.
		return Collections.unmodifiableSet(products.keySet());
	}

	/**
	 * Replaces every product at once; a null or empty argument leaves no products and no primary,
	 * and entries addProductLicense rejects are silently skipped.
	 */
	public void setProductLicenses(Collection<ProductLicense> productLicenses) {
		checkOverwrite();
		Collection<ProductLicense> oldProductLicenses = new ArrayList<ProductLicense>(products.values());
		primary = null;
		products.clear();
		if (productLicenses != null && !productLicenses.isEmpty()) {
			for (ProductLicense productLicense : productLicenses) {
				addProductLicense(productLicense);
			}
		}
		// Listeners get the previous products as a snapshot copy and the new ones as a live view.
		notifier.firePropertyChange(PRODUCT_LICENSES, Collections.unmodifiableCollection(oldProductLicenses), getProductLicenses());
	}

	@Override
	public Collection<ProductLicense> getProductLicenses() {
		return Collections.unmodifiableCollection(products.values());
	}

	@Override
	public ProductLicense getProductLicense(String type) {
		return StringUtils.isEmpty(type) ? null : products.get(type);
	}

	/**
	 * Unlike setProductLicenses, primary is assigned even if addProductLicense then rejects the
	 * product, leaving a primary with an empty map.
	 */
	public void setProductLicense(ProductLicense product) {
		checkOverwrite();
		Collection<ProductLicense> oldProductLicenses = new ArrayList<ProductLicense>(products.values());
		primary = product;
		products.clear();
		addProductLicense(product);
		notifier.firePropertyChange(PRODUCT_LICENSES, Collections.unmodifiableCollection(oldProductLicenses), getProductLicenses());
	}

	public ProductLicense addProductLicense(ProductLicense license) {
		ProductLicense previous = null;
		// Only ProductLicenseImpl instances with a non-blank type are stored; anything else
		// returns null and fires nothing.
		if (license instanceof ProductLicenseImpl && StringUtils.isNotBlank(license.getType())) {
			// A duplicate type replaces the stored product and the replaced one is returned.
			previous = products.put(license.getType(), license);
			if (products.size() == 1) {
				primary = license;
			}
			notifier.firePropertyChange(PRODUCT_LICENSE, previous, license);
		}
		return previous;
	}

	@Override
	public ProductLicense getProductLicense() {
		// With zero or one product no user lookup happens; with several the active user's type
		// picks the product.
		return products.size() > 1 ? getProductLicense(Acl.getActiveUser()) : primary;
	}

	@Override
	public ProductLicense getProductLicense(UserDto user) {
		ProductLicense license = null;
		if (user != null) {
			// The user's type string is used as a product key; an unknown type yields null and the
			// primary is used instead.
			license = getProductLicense(user.getType());
		}
		return license != null ? license : primary;
	}

	@Override
	public UserLicense getUserLicense(UserLicenseType type) {
		ProductLicense license = getProductLicense();
		return license != null ? license.getUserLicense(type) : null;
	}

	@Override
	public UserLicense getUserLicense(UserDto user) {
		ProductLicense license = getProductLicense(user);
		return license != null ? license.getUserLicense(user) : null;
	}

	@Override
	public UserLicense getUserLicense() {
		ProductLicense license = getProductLicense();
		return license != null ? license.getUserLicense(Acl.getActiveUser()) : null;
	}

	/**
	 * Sorts active users into one LicenseUsers bucket per installed product; an empty product map
	 * yields an immutable empty map.
	 */
	public Map<String, LicenseUsers> getUsersPerProductLicense(Collection<UserDto> activeUsers) {
		Map<String, LicenseUsers> result = Collections.emptyMap();
		if (!products.isEmpty()) {
			result = new LinkedHashMap<String, LicenseUsers>(products.size());
			for (ProductLicense license : products.values()) {
				result.put(license.getType(), new LicenseUsers(license));
			}
			if (activeUsers != null && !activeUsers.isEmpty()) {
				for (UserDto user : activeUsers) {
					// Users neither activated nor logged in are not counted against any product.
					if (user != null && (user.isActivated() || user.isLoggedIn())) {
						// getProductLicense(user) falls back to primary, so every counted user
						// lands in some bucket created above.
						LicenseUsers license = result.get(getProductLicense(user).getType());
						license.addUser(user);
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map<String, LicenseUsers> getLicensedUsers() {
		return getUsersPerProductLicense(Acl.getActivatedUsers());
	}

	@Override
	public LicenseUsers getLicensedUsers(String type) {
		return StringUtils.isNotBlank(type) ? getLicensedUsers().get(type) : null;
	}

	public LicenseUsers getLicenseUsers(Collection<UserDto> users, String type) {
		return StringUtils.isNotBlank(type) ? getUsersPerProductLicense(users).get(type) : null;
	}

	/**
	 * An unknown product name falls back to the primary product.
	 */
	@Override
	public boolean isNewUsersAvailable(int newAcccounts, String product, UserLicenseType user) {
		ProductLicense prodLicense = getProductLicense(product);
		if (prodLicense == null) {
			prodLicense = primary;
		}
		UserLicense userLicense = prodLicense.getUserLicense(user);
		if (userLicense == null) {
			return false;
		}
		if (userLicense.getLicenseKind() == LicenseKind.FLOATING) {
			// Floating licenses only require a positive license count; newAcccounts is not
			// compared.
			return userLicense.getLicenses() > 0;
		}
		else {
			// Named licenses recount current users of this product and require at least
			// newAcccounts free seats, e.g. 3 free with 2 requested gives true.
			LicenseUsers users = getLicensedUsers(prodLicense.getType());
			int availableAccounts = users.getAvailable(userLicense.getType());
			return availableAccounts >= newAcccounts;
		}
	}

	@Override
	public boolean isValid(long checksum) {
		long chk = getCheckSum();
		return (checksum == chk);
	}

	/**
	 * Follows one of two schemes: an MD5 over host, date and product contents when products are
	 * installed, or an arithmetic formula otherwise.
	 */
	@Override
	public long getCheckSum() {
		Date dt = getExpiringDate();
		if (dt == null) {
			throw new RuntimeException("date mustn't be null");
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so January contributes 0 here.
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);

		long checksum = 0;
		if (!products.isEmpty()) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 + products.size() * 32);
				// Host id is upper-cased, so checksums do not depend on its letter case.
				bytes.write(StringUtils.defaultString(getHostId(), "EMTPY HOST").toUpperCase().getBytes("UTF-8"));
				// Each int is written in little-endian byte order via EndianUtils.
				EndianUtils.writeSwappedInteger(bytes, day);
				EndianUtils.writeSwappedInteger(bytes, month);
				EndianUtils.writeSwappedInteger(bytes, year);
				for (ProductLicense part : products.values()) {
					// Writes the compact user-license block when the licenses fit its shape;
					// otherwise the per-license loop below supplies that data after the options.
					boolean backwards_compatible = writeBackwardsCompatibleUserLicense(part.getUserLicenses(), bytes); // a simple checksum with backwards compatibility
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
				byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
				// Reads the last eight digest bytes as a little-endian long and drops its sign.
				checksum = Math.abs(EndianUtils.readSwappedLong(md5, md5.length - 8));
			}
			catch (Exception ex) {
				logger.warn("getCheckSum() failed", ex);
				// Any failure while hashing is logged and rethrown as a SecurityException, so
				// callers never get a partial checksum.
				throw new SecurityException("getCheckSum() failed");
			}
		}
		else {
			UserLicense userLicense = null;
			if (primary != null && !primary.getUserLicenses().isEmpty()) {
				userLicense = primary.getUserLicenses().iterator().next();
			}
			else { // for evaluation
				userLicense = new UserLicense(UserType.USER, LicenseKind.NAMED, 0);
			}
			// Because + binds tighter than <<, year is shifted by month + 1; for example year 2024
			// in January gives 2024 << 1 = 4048.
			checksum = year << month + 1;
			int multi1 = 789;
			int multi2 = 78;
			if (userLicense.kindOf(LicenseKind.FLOATING)) {
				multi1 = 987;
				multi2 = 87;
			}
			checksum += day * multi1;
			// A zero license count, as with the evaluation default above, zeroes everything so
			// far, leaving only the host-id term below.
			checksum *= userLicense.getLicenses() * multi2;
			String hst_id = StringUtils.defaultString(getHostId()).toUpperCase();
			// Each character is weighted by its index, so the first character never counts.
			for (int i = hst_id.length() - 1; i >= 0; --i) {
				checksum += hst_id.charAt(i) * i;
			}
		}
		return checksum;
	}

	@Override
	public Date getExpiringDate() {
		// A product's own EXPIRING_DATE entry wins; the field only serves as default.
		return primary != null ? primary.getDate(EXPIRING_DATE, expiringDate) : expiringDate;
	}
	@Override
	public void setExpiringDate(Date expiringDate) {
		checkOverwrite();
		Date oldValue = this.expiringDate;
		this.expiringDate = expiringDate;
		notifier.firePropertyChange(EXPIRING_DATE, oldValue, expiringDate);
	}

	/**
	 * Truncates both dates to local midnight and returns whole days between them; a missing date
	 * yields -1.
	 */
	@Override
	public int getExpireDateInDays() {
		Date expires = getExpiringDate();
		if (expires == null) {
			return -1;
		}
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
		int days = (int)(daysDiffInMilliseconds / 1000L / 60L / 60L / 24L);
		return days;
	}

	@Override
	public boolean isExpired() {
		long expireDateInDays = getExpireDateInDays();
		logger.debug("expireDateInDays: " + expireDateInDays);
		// An expiry on today's date gives 0 and so already counts as expired, as does the -1 for a
		// missing date.
		return expireDateInDays <= 0;
	}

	@Override
	public Set<UserLicenseType> getUserLicenseTypes() {
		ProductLicense type = getProductLicense();
		return type != null ? type.getUserLicenseTypes() : Collections.EMPTY_SET;
	}

	@Override
	public Collection<UserLicense> getUserLicenses() {
		ProductLicense type = getProductLicense();
		return type != null ? type.getUserLicenses() : Collections.EMPTY_LIST;
	}

	@Override
	public String getType() {
		ProductLicense type = getProductLicense();
		return type != null ? type.getType() : null;
	}

	@Override
	public List<String> getOptions() {
		ProductLicense type = getProductLicense();
		return type != null ? type.getOptions() : Collections.EMPTY_LIST;
	}

	@Override
	public boolean isEval() {
		return EVAL_HOSTID.equalsIgnoreCase(getHostId());
	}

	@Override
	public String getHostId() {
		ProductLicense type = getProductLicense();
		// An empty HOST_ID string in the product also falls back to the field.
		return type != null ? StringUtils.defaultIfEmpty(type.getString(HOST_ID), hostId) : hostId;
	}

	@Override
	public void setHostId(String hostId) {
		String oldHostId = this.hostId;
		// A null or empty argument is stored as EVAL_HOSTID, turning the license into an
		// evaluation one.
		this.hostId = StringUtils.defaultIfEmpty(hostId, EVAL_HOSTID);
		notifier.firePropertyChange(HOST_ID, oldHostId, hostId);
	}

	@Override
	public String getString(String key) {
		ProductLicense type = getProductLicense();
		String defstr = null;
		// Only HOST_ID gets the field as default; other keys default to null.
		if (HOST_ID.equals(key)) {
			defstr = hostId;
		}
		return type != null ? StringUtils.defaultString(type.getString(key), defstr) : defstr;
	}

	@Override
	public Map<String, String> getString() {
		ProductLicense type = getProductLicense();
		return type != null ? type.getString() : Collections.EMPTY_MAP;
	}

	@Override
	public Number getNumber(String key) {
		ProductLicense type = getProductLicense();
		return type != null ? type.getNumber(key) : null;
	}

	@Override
	public Map<String, Number> getLimit() {
		ProductLicense type = getProductLicense();
		return type != null ? type.getLimit() : Collections.EMPTY_MAP;
	}

	@Override
	public Date getDate(String key, Date defaultDate) {
		ProductLicense type = getProductLicense();
		// Replaces the caller's default for the expiry key so the field value serves as fallback.
		if (EXPIRING_DATE.equals(key)) {
			defaultDate = expiringDate;
		}
		return type != null ? type.getDate(key, defaultDate) : defaultDate;
	}

	@Override
	public boolean isEnabled(String key) {
		ProductLicense type = getProductLicense();
		return type != null ? type.isEnabled(key) : false;
	}

	@Override
	public String getMode(String key) {
		ProductLicense type = getProductLicense();
		// Without any product every feature mode reads as "hidden".
		return type != null ? type.getMode(key) : "hidden";
	}

	@Override
	public Map<String, Boolean> getEnabled() {
		ProductLicense type = getProductLicense();
		return type != null ? type.getEnabled() : Collections.EMPTY_MAP;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		notifier.addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		notifier.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		notifier.removePropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		notifier.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Writes a backwards compatible format of the user license.
	 * This is only possible if there are at most 2 user licenses, with different user types and the same license kind.
	 *
	 * @param userLicenses the user licenses
	 * @param bytes the checksum will be computed from this bytes
	 * @return true, if successful
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private boolean writeBackwardsCompatibleUserLicense(Collection<UserLicense> userLicenses, ByteArrayOutputStream bytes) throws IOException {
		// More than two user licenses cannot use the compact form, and nothing is written for
		// them.
		boolean backwards_compatible = userLicenses == null || userLicenses.size() <= 2;
		if (backwards_compatible) {
			int noOfUsers = 0;
			int customers = 0;
			boolean floating = false;
			if (userLicenses != null) {
				Iterator<UserLicense> it = userLicenses.iterator();
				if (it.hasNext()) {
					UserLicense first = it.next();
					// Any user type other than USER is counted into customers.
					if (first.getUserType() == UserType.USER) {
						noOfUsers = first.getLicenses();
					}
					else {
						customers = first.getLicenses();
					}
					floating = first.getLicenseKind() == LicenseKind.FLOATING;
					if (it.hasNext()) {
						UserLicense second = it.next();
						// Two entries fit the compact form only if their user types differ and
						// their license kinds match; otherwise nothing is written.
						if (second.getUserType() != first.getUserType() && second.getLicenseKind() == first.getLicenseKind()) {
							if (second.getUserType() == UserType.USER) {
								noOfUsers = second.getLicenses();
							}
							else {
								customers = second.getLicenses();
							}
						}
						else {
							backwards_compatible = false;
						}
					}
				}
			}
			if (backwards_compatible) {
				// Writes users, customers and one of two fixed marker values chosen by the first
				// entry's kind; an empty or null collection writes 0, 0 and the non-floating
				// marker.
				EndianUtils.writeSwappedInteger(bytes, noOfUsers);
				EndianUtils.writeSwappedInteger(bytes, customers);
				EndianUtils.writeSwappedInteger(bytes, floating ? 6917 : 2459);
			}
		}
		return backwards_compatible;
	}

	private void checkOverwrite() throws SecurityException {
		// Overwriting is allowed for evaluation licenses, before any primary exists, or when the
		// primary enables CUSTOM_LICENSE.
		if (!isEval() && primary != null && !primary.isEnabled(CUSTOM_LICENSE)) {
			throw new SecurityException("Overwriting the installed " + primary.getType() + " license is not allowed");
		}
	}

	private static String createHostID() {
		// Keeps the first three characters of the OS name, e.g. "Linux" gives "Lin-".
		String osName = System.getProperty("os.name").substring(0, 3) + '-';
		int cd = getMacAddress();
		// A zero hash, including the failure result of getMacAddress, switches to the hostname and
		// marks the id with "*-".
		if (cd == 0) {
			osName += "*-";
			cd = createSimpleHostID();
		}
		cd += 19876; // fixed offset applied to the host code
		String hid = osName + toHexString(cd);
		return hid.toUpperCase();
	}

	/**
	 * Pads the hex form to an even length and splits it into dash-separated byte pairs, e.g.
	 * 0x1A2B3 gives "01-a2-b3"; negative values yield four pairs.
	 */
	private static String toHexString(int v) {
		StringBuffer res = new StringBuffer();
		String str = Integer.toHexString(v);
		if ((str.length() % 2) != 0) {
			str = '0' + str;
		}
		for (int i = 0, len = str.length(); i < len; i+=2) {
			if (res.length() != 0) {
				res.append('-');
			}
			String x = str.substring(i, i + 2);
			res.append(x);
		}
		return res.toString();
	}

	private static final int getMacAddress() {
		try {
			String[] windowsCmd = {"ipconfig", "/all"};
			String[] linuxCmd = {"/sbin/ifconfig", "-a"};

			MacAddressParser parser = null;

			// Chooses the interface-listing command and matching parser for the platform.
			if (Common.isWinPlatform()) {
				String result = execProcess(windowsCmd);
				parser = new MacAddressWindowsParser(result);
			} else {
				String result = execProcess(linuxCmd);
				parser = new MacAddressUnixParser(result);
			}

			String hid = parser.getMacAddress();
			if (logger.isTraceEnabled()) {
				logger.trace("Mac: <" + hid + ">");
			}
			return hid.hashCode();
		}
		catch (Throwable ex) {
			logger.error("Internal error");
			return 0;
		}
	}

	private static final String execProcess(String[] cmd) throws IOException {
		String result = "";
		Process pr = Runtime.getRuntime().exec(cmd);
		try {
			StringWriter out = new StringWriter();
			// Reads the whole standard output before waiting, so a full output buffer cannot stall
			// the child process.
			Common.copyStreamReader(new InputStreamReader(pr.getInputStream()), out, true);
			result = out.toString();
			try {
				pr.waitFor();
			} catch (Throwable ex) {
				// ignore
			}
		} finally {
			// The process is always destroyed, even when reading fails.
			pr.destroy();
		}
		return result;
	}

	private static final int createSimpleHostID() {
		String hostname = "Unknown";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
			// Keeps only the part before the first dot; if the lookup fails, "Unknown" is hashed
			// instead.
			int off = hostname.indexOf('.');
			if (off != -1) {
				hostname = hostname.substring(0, off).trim();
			}
		}
		catch (IOException ex) {
			// ignore
		}
		return hostname.toUpperCase().hashCode();
	}
}
