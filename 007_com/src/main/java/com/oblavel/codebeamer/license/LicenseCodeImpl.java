/*
 * Holds an installed license as product licenses keyed by type, one of them primary, plus a host
 * id and an expiry date, and answers license queries by merging values across those products. One
 * static instance starts in evaluation mode. getInstance hands out a proxy that sends
 * ProductLicense methods to the calling thread's view (set by activate) or to the instance's
 * primary product, and sends other methods to the instance. Setters run checkOverwrite and then
 * fire property change events; a listener registered at class load re-applies the evaluation end
 * and rebuilds the thread's view after setLicenseCode. getCheckSum hashes host id, date and
 * product data so isValid can compare it with a supplied number.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.utils.Common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public final class LicenseCodeImpl implements LicenseSetter {
	
	private static final Logger logger = Logger.getLogger(LicenseCodeImpl.class);
	
	/**
	 * Static initializers run in textual order, so the host id, which may run an OS command, is
	 * computed at class load before the instance exists.
	 */
	private static final String physicalHostId = createHostID();
	
	private static final LicenseCodeImpl instance = new LicenseCodeImpl();
	
	/**
	 * Per-thread restricted copy set by activate; while it is unset, the proxy falls back to the
	 * shared instance.
	 */
	private static final ThreadLocal<LicenseCode> active = new ThreadLocal<LicenseCode>();
	
	/**
	 * A ProductLicense method goes to the thread's view, else to the instance's primary product;
	 * if both are null, or the method is declared elsewhere, it runs on the shared instance.
	 */
	private static final LicenseCode instanceProxy = (LicenseCode)Proxy.newProxyInstance(LicenseSetter.class.getClassLoader(), new Class<?>[] { LicenseSetter.class }, new InvocationHandler() {
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result;
			if (ProductLicense.class.equals(method.getDeclaringClass())) {
				ProductLicense target = (ProductLicense)active.get();
				if (target == null) {
					target = instance.getProductLicense();
				}
				if (target != null) {
					result = method.invoke(target, args);
					return result;
				}
			}
			result = method.invoke(instance, args);
			return result;
		}
	});
	
	/**
	 * Epoch milliseconds of the evaluation end; 0 means none yet. Only extendEvaluation lowers it,
	 * and the listener re-applies it.
	 */
	private static long evaluationEnd = 0L;
	
	/**
	 * "EVAL" makes isEval true, which lets checkOverwrite pass.
	 */
	private String hostId = "EVAL";
	private Date expiringDate;
	private ProductLicense primary;
	/**
	 * Insertion order decides the fallback primary and which product answers first in getMode and
	 * getString.
	 */
	private Map<String, ProductLicense> products = new LinkedHashMap<String, ProductLicense>(4);
	
	/**
	 * Lazily built merged maps cached per object, used only while more than one product is held.
	 */
	private Map<String, Boolean> enabled = null;
	private Map<String, Number> limits = null;
	/**
	 * Product types this copy was restricted to; null when unrestricted or given an empty
	 * collection.
	 */
	private Set<String> view = null;
	private PropertyChangeSupport notifier = new PropertyChangeSupport(this);
	
	static {
		// This passes checkOverwrite because the host id is still "EVAL".
		instance.setProductLicense(ProductLicenseImpl.EVALUATION);
		
		// Only setLicenseCode fires "licenseCode", so only a full replacement triggers this
		// listener.
		instance.addPropertyChangeListener("licenseCode", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Re-apply the evaluation end date to the newly set license code
				updateEvaluationEnd(evaluationEnd > 0 ? new Date(evaluationEnd) : null);
				
				// Update the view in our active object!
				LicenseCode view = active.get();
				// The view is thread-local, so only the thread that called setLicenseCode gets a
				// fresh snapshot of the updated instance here.
				if (view instanceof LicenseCodeImpl) {
					activate(((LicenseCodeImpl)view).getView());
				}
			}
		});
		
		// Extend the evaluation period from now!
		extendEvaluation(new Date());
	}
	
	/**
	 * Returns the proxy rather than the instance, so product queries reflect the caller's thread
	 * view.
	 */
	public static LicenseCode getInstance() {
		return instanceProxy;
	}
	
	public static LicenseCode getActive() {
		return active.get();
	}
	
	/**
	 * Example: with products A and B installed, activate(["A"]) yields a copy holding only A; a
	 * type list with no match yields a copy holding the primary, because getProductLicenses falls
	 * back to it. Null or empty clears the view and returns null.
	 */
	public static LicenseCode activate(Collection<String> products) {
		LicenseCode result = null;
		if (products != null && products.size() > 0) {
			// The copy gets its own map, so products added to the instance later do not show up in
			// it until activate runs again.
			result = new LicenseCodeImpl(instance, products);
			active.set(result);
		} else {
			active.remove();
		}
		return result;
	}
	
	public LicenseCodeImpl() {
	}
	
	public LicenseCodeImpl(LicenseCode data) {
		this(data, null);
	}
	
	public LicenseCodeImpl(LicenseCode base, Collection<String> view) {
		this();
		
		if (base != null) {
			// With a view, the base falls back to its primary product when no type matches, so the
			// copy is not left empty while the base has a primary.
			Collection<ProductLicense> productLicenses = view != null ? base.getProductLicenses(view) : base.getProductLicenses();
			if (productLicenses != null && productLicenses.size() > 0) {
				for (ProductLicense productLicense : productLicenses) {
					// Same filter as addProductLicense: only ProductLicenseImpl entries with a
					// non-blank type are kept.
					if (productLicense instanceof ProductLicenseImpl && StringUtils.isNotBlank(productLicense.getType())) {
						products.put(productLicense.getType(), productLicense);
					}
				}
			}
			
			this.expiringDate = base.getExpiringDate();
			// The primary is looked up by type in the copy; if it was filtered out this is null
			// and getProductLicense picks the first copied product.
			this.primary = base.getProductLicense() != null ? getProductLicense(base.getProductLicense().getType()) : null;
			// getHostId may return the primary's own "hostId" string, so the copy stores that
			// effective value as its field.
			this.hostId = base.getHostId();
			
			if (view != null && view.size() > 0) {
				this.view = new HashSet<String>(view);
			}
		}
	}
	
	@Override
	public void setLicenseCode(LicenseCode data) {
		// Incomplete data is ignored silently: no exception and no event.
		if (data == null || data.getExpiringDate() == null || data.getHostId() == null) {
			return;
		}
		
		// You can only set the license code information if it is in evaluation mode,
		//  or the installed license has the customLicense flag enabled
		checkOverwrite();
		
		// Snapshot taken before any change, used as the event's old value.
		LicenseCode oldCode = new LicenseCodeImpl(this);
		
		// With the host id reset to EVAL, isEval is true for the setters' checkOverwrite calls
		// unless the primary supplies its own hostId string; the new host id is applied last.
		setHostId("EVAL"); // Unset current hostId value!
		setExpiringDate(data.getExpiringDate());
		setProductLicenses(data.getProductLicenses());
		setHostId(data.getHostId());
		
		// The old value is a separate object and equals is not overridden, so the event fires and
		// the static listener runs.
		notifier.firePropertyChange("licenseCode", oldCode, this);
	}
	
	@Override
	public String getPhysicalHostId() {
		return physicalHostId;
	}
	
	@Override
	public Set<String> getView() {
		return view;
	}
	
	/**
	 * Live read-only view of the product types in insertion order.
	 */
	public Set<String> getLicensedProducts() {
		return Collections.unmodifiableSet(products.keySet());
	}
	
	/**
	 * Each add fires "productLicense", and the first accepted product becomes primary. Null or
	 * empty input leaves no products and no primary.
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
		notifier.firePropertyChange("productLicenses",
				Collections.unmodifiableCollection(oldProductLicenses), getProductLicenses());
	}
	
	public Collection<ProductLicense> getProductLicenses() {
		return Collections.unmodifiableCollection(products.values());
	}
	
	/**
	 * Null or empty type returns null without a lookup.
	 */
	public ProductLicense getProductLicense(String type) {
		return StringUtils.isEmpty(type) ? null : products.get(type);
	}
	
	@Override
	public List<ProductLicense> getProductLicenses(Collection<String> types) {
		List<ProductLicense> result = Collections.emptyList();
		if (types != null && types.size() > 0) {
			for (ProductLicense product : products.values()) {
				if (types.contains(product.getType())) {
					if (result.isEmpty()) {
						result = new ArrayList<ProductLicense>(Math.min(types.size(), products.size()));
					}
					result.add(product);
				}
			}
		}
		if (result.isEmpty()) {
			ProductLicense defaultLicense = getProductLicense();
			if (defaultLicense != null) {
				result = Collections.singletonList(defaultLicense);
			}
		} else {
			result = Collections.unmodifiableList(result);
		}
		return result;
	}
	
	/**
	 * Replaces all products with this one, which becomes primary.
	 */
	public void setProductLicense(ProductLicense product) {
		checkOverwrite();
		
		Collection<ProductLicense> oldProductLicenses = new ArrayList<ProductLicense>(products.values());
		primary = product;
		products.clear();
		
		addProductLicense(product);
		
		notifier.firePropertyChange("productLicenses",
				Collections.unmodifiableCollection(oldProductLicenses), getProductLicenses());
	}
	
	/**
	 * A product of an existing type replaces it and the old one is returned. Rejected input
	 * returns null and fires nothing. primary is set only when the map holds exactly one entry
	 * afterwards.
	 */
	public ProductLicense addProductLicense(ProductLicense license) {
		ProductLicense previous = null;
		
		if (license instanceof ProductLicenseImpl && StringUtils.isNotBlank(license.getType())) {
			previous = products.put(license.getType(), license);
			
			if (products.size() == 1) {
				primary = license;
			}
			
			notifier.firePropertyChange("productLicense", previous, license);
		}
		return previous;
	}
	
	/**
	 * Lazily promotes the earliest-inserted product and stores it, so later calls return the same
	 * one.
	 */
	public ProductLicense getProductLicense() {
		if (primary == null && products.size() > 0) {
			primary = products.values().iterator().next();
		}
		return primary;
	}
	
	public boolean isValid(long checksum) {
		long chk = getCheckSum();
		
		return checksum == chk;
	}
	
	/**
	 * Uses two schemes: an MD5 over host id, date and product data when products exist, else an
	 * arithmetic formula. Date fields come from the default time zone, and MONTH is zero-based. A
	 * null expiry date throws.
	 */
	public long getCheckSum() {
		Date dt = getExpiringDate();
		if (dt == null) {
			throw new RuntimeException("date mustn't be null");
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		long checksum = 0L;
		
		if (!products.isEmpty()) {
			try {
				// Only an initial capacity; the stream grows as needed.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 + (products.size() * 32));
				// 1. add host-id
				bytes.write(StringUtils.defaultString(getHostId(), "EMTPY HOST").toUpperCase().getBytes("UTF-8"));
				// 2. add date in int format (swapped byte order)
				EndianUtils.writeSwappedInteger(bytes, day);
				// Order matters: the digest covers day, month, year in that order, each as a
				// 4-byte little-endian int.
				EndianUtils.writeSwappedInteger(bytes, month);
				EndianUtils.writeSwappedInteger(bytes, year);
				// 3. add product information!
				for (ProductLicense part : products.values()) {
					// The helper writes a compact user-count block when it can and reports whether
					// it did; otherwise each user license is written after the options.
					boolean backwards_compatible = writeBackwardsCompatibleUserLicense(part.getUserLicenses(), bytes);
					
					// Type and options are uppercased before UTF-8 encoding, so their case does
					// not change the checksum.
					bytes.write(part.getType().toUpperCase().getBytes("UTF-8"));
					for (String option : part.getOptions()) {
						bytes.write(option.toUpperCase().getBytes("UTF-8"));
					}
					
					if (!backwards_compatible) {
						for (UserLicense user : part.getUserLicenses()) {
							// Enum ordinals are hashed, so reordering UserLicenseType constants
							// changes every checksum on this path.
							EndianUtils.writeSwappedInteger(bytes, user.getType().ordinal());
							EndianUtils.writeSwappedInteger(bytes, user.getLicenses());
						}
					}
				}
				
				// 4. Use the last 8 bytes of the MD5 digest as checksum!
				byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
				// The last eight digest bytes are read little-endian, and the sign is dropped so
				// the value can be compared with a non-negative code.
				checksum = Math.abs(EndianUtils.readSwappedLong(md5, md5.length - 8));
			} catch (Exception ex) {
				logger.warn("getCheckSum() failed", ex);
				// Any failure, including a missing algorithm or encoding, becomes a
				// SecurityException; the cause is only logged.
				throw (new SecurityException("getCheckSum() failed"));
			}
		}
		else {
			// Without products, the first user license of the primary is used, else a named user
			// license with zero licenses.
			UserLicense userLicense = null;
			
			if (primary != null && !primary.getUserLicenses().isEmpty()) {
				userLicense = primary.getUserLicenses().iterator().next();
			}
			else {
				userLicense = new UserLicense(UserType.USER, LicenseKind.NAMED, 0);
			}
			// Example: year 2020, month 0, day 15, named, 10 licenses gives 2020<<1 = 4040,
			// +15*789 = 15875, *(10*78) = 12382500, before host id characters are added. Zero
			// licenses zero the value before that step.
			checksum = year << (month + 1);
			int multi1 = 789;
			int multi2 = 78;
			// Floating licenses use the other pair of multipliers.
			if (userLicense.kindOf(LicenseKind.FLOATING)) {
				multi1 = 987;
				multi2 = 87;
			}
			checksum += (day * multi1);
			checksum *= (userLicense.getLicenses() * multi2);
			
			// add the characters of hostId
			String hst_id = StringUtils.defaultString(getHostId()).toUpperCase();
			// Each character is weighted by its index, so the first character adds nothing.
			// Example: "AB" adds 'B'(66)*1 + 'A'*0 = 66.
			for (int i = hst_id.length() - 1; i >= 0; i--) {
				checksum += (hst_id.charAt(i) * i);
			}
		}
		
		return checksum;
	}
	
	@Override
	public Date getExpiringDate() {
		// The primary's "expiringDate" value wins; this object's field is the default.
		return (primary != null ? primary.getDate("expiringDate", expiringDate) : expiringDate);
	}
	
	/**
	 * May throw SecurityException from checkOverwrite before anything changes.
	 */
	public void setExpiringDate(Date expiringDate) {
		checkOverwrite();
		
		Date oldValue = this.expiringDate;
		this.expiringDate = expiringDate;
		notifier.firePropertyChange("expiringDate", oldValue, expiringDate);
	}
	
	/**
	 * Both dates are cut to local midnight and the difference is divided down to whole days,
	 * truncating toward zero. Expiry tomorrow gives 1, today 0, yesterday -1, and no date also
	 * gives -1.
	 */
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
		int days = (int)(daysDiffInMilliseconds / 1000 / 60 / 60 / 24); // Compute days
		return days;
	}
	
	public boolean isExpired() {
		long expireDateInDays = getExpireDateInDays();
		logger.debug("expireDateInDays: " + expireDateInDays);
		// Expiry today counts as expired, and so does a missing date, because it gives -1.
		return expireDateInDays <= 0L;
	}
	
	/**
	 * Returns the union of the user license types of all product licenses.
	 */
	public Set<UserLicenseType> getUserLicenseTypes() {
		EnumSet<UserLicenseType> result = EnumSet.noneOf(UserLicenseType.class);
		for (ProductLicense license : products.values()) {
			result.addAll(license.getUserLicenseTypes());
		}
		return result;
	}
	
	/**
	 * Returns all user licenses issued by the default (primary) ProductLicense object!
	 * 
	 * Throws NullPointerException when there is no primary product license!!!
	 */
	public Collection<UserLicense> getUserLicenses() {
		return getProductLicense().getUserLicenses();
	}
	
	/**
	 * Products are scanned in order, and the first exact type with a positive count is returned.
	 * Example: A holds type X with 0 licenses and B holds X with 5, so B's is returned. With no
	 * such match, the last one found for the type is returned, else any other found.
	 */
	public UserLicense getUserLicense(UserLicenseType type) {
		// A null type returns at the first non-null hit, so the empty map is never written.
		Map<UserLicenseType, UserLicense> resultMap = type != null ? new HashMap<UserLicenseType, UserLicense>(4) : Collections.<UserLicenseType, UserLicense>emptyMap();
		for (ProductLicense license : products.values()) {
			UserLicense found = license.getUserLicense(type);
			if (found != null) {
				// In case we have to find an exact value...
				if (type == null || (found.getType() == type && found.getLicenses() > 0)) {
					return found;
				}
				resultMap.put(found.getType(), found);
			}
		}
		UserLicense result = resultMap.get(type);
		if (result == null && resultMap.size() > 0) {
			result = resultMap.values().iterator().next();
		}
		return result;
	}
	
	@Deprecated
	public String getType() {
		// Throws NullPointerException when there is no primary.
		return getProductLicense().getType();
	}
	
	@Deprecated
	public List<String> getOptions() {
		return getProductLicense().getOptions();
	}
	
	public boolean isEval() {
		// Case-insensitive, and it checks the effective host id, which the primary's "hostId"
		// string can override.
		return "EVAL".equalsIgnoreCase(getHostId());
	}
	
	public String getHostId() {
		ProductLicense type = getProductLicense();
		return (type != null ? 
				StringUtils.defaultIfEmpty(type.getString("hostId"), hostId)
						: hostId);
	}
	
	public void setHostId(String hostId) {
		String oldHostId = this.hostId;
		// Null or empty becomes "EVAL", but the event carries the argument as given. There is no
		// checkOverwrite here.
		this.hostId = StringUtils.defaultIfEmpty(hostId, "EVAL");
		
		notifier.firePropertyChange("hostId", oldHostId, hostId);
	}
	
	/**
	 * Returns the first non-null mode in product order, else "hidden".
	 */
	public String getMode(String key) {
		String result = null;
		
		if (products.size() > 0) {
			for (ProductLicense license : products.values()) {
				if ((result = license.getMode(key)) != null) {
					break;
				}
			}
		} else if (getProductLicense() != null) {
			result = getProductLicense().getMode(key);
		}
		
		return result != null ? result : "hidden";
	}
	
	/**
	 * Returns the first non-null value in product order. For the key "hostId" it falls back to
	 * this object's field; other keys may return null.
	 */
	public String getString(String key) {
		String result = null;
		if (products.size() > 0) {
			for (ProductLicense license : products.values()) {
				if ((result = license.getString(key)) != null) {
					break;
				}
			}
		} else if (getProductLicense() != null) {
			result = getProductLicense().getString(key);
		}
		return StringUtils.defaultString(result, "hostId".equals(key) ? hostId : null);
	}
	
	/**
	 * Returns only the primary's map, not merged across products.
	 */
	public Map<String, String> getString() {
		Map<String, String> result = Collections.emptyMap();
		if (getProductLicense() != null) {
			result = getProductLicense().getString();
		}
		return result;
	}
	
	/**
	 * Returns the largest value across products. Example: limits 5 and 10 give 10.
	 */
	public Number getNumber(String key) {
		Number result = null;
		if (products.size() > 0) {
			for (ProductLicense license : products.values()) {
                Number found = license.getNumber(key);
				if (result == null || (found != null && found.doubleValue() > result.doubleValue())) {
					result = found;
				}
			}
		} else if (getProductLicense() != null) {
			result = getProductLicense().getNumber(key);
		}
		return result;
	}
	
	/**
	 * With more than one product, returns a cached merged view whose get returns the largest value
	 * via getNumber. With one product, returns that product's own map.
	 */
	public Map<String, Number> getLimit() {
		Map<String, Number> result = Collections.emptyMap();
		if (products.size() > 1) {
			if (limits == null) {
				limits = new MultiMapView<Number>() {
					@Override
					protected Collection<ProductLicense> getLicenses() {
						return products.values();
					}
					@Override
					protected Map<String, Number> getMap(ProductLicense license) {
						return license.getLimit();
					}
					@Override
					public Number get(Object key) {
						// The items of this Map are not always equal to the actual map of all ProductLicenses...
						return getNumber(String.valueOf(key));
					}
				};
			}
			result = limits;
		} else if (getProductLicense() != null) {
			result = getProductLicense().getLimit();
		}
		return result;
	}
	
	/**
	 * Returns the latest date across products. For "expiringDate" the caller's default is replaced
	 * by this object's field.
	 */
	public Date getDate(String key, Date defaultDate) {
		// The expiring date falls back to this license code's own expiring date
		if ("expiringDate".equals(key)) {
			defaultDate = this.expiringDate;
		}
		
		Date result = null;
		if (products.size() > 0) {
			for (ProductLicense license : products.values()) {
				Date found = license.getDate(key, null);
				if (result == null || (found != null && found.after(result))) {
					result = found;
				}
			}
		} else if (getProductLicense() != null) {
			result = getProductLicense().getDate(key, null);
		}
		return result != null ? result : defaultDate;
	}
	
	/**
	 * True if any product enables the key; false when there is neither product nor primary.
	 */
	public boolean isEnabled(String key) {
		if (products.size() > 0) {
			for (ProductLicense license : products.values()) {
				if (license.isEnabled(key)) {
					return true;
				}
			}
		} else if (getProductLicense() != null) {
			return getProductLicense().isEnabled(key);
		}
		return false;
	}
	
	/**
	 * Same pattern as getLimit; get in the merged view is true if any product enables the key.
	 */
	public Map<String, Boolean> getEnabled() {
		Map<String, Boolean> result = Collections.emptyMap();
		if (products.size() > 1) {
			if (enabled == null) {
				enabled = new MultiMapView<Boolean>() {
					@Override
					protected Collection<ProductLicense> getLicenses() {
						return products.values();
					}
					@Override
					protected Map<String, Boolean> getMap(ProductLicense license) {
						return license.getEnabled();
					}
					@Override
					public Boolean get(Object key) {
						// The items of this Map are not always equal to the actual map of all ProductLicenses...
						return isEnabled(String.valueOf(key));
					}
				};
			}
			result = enabled;
		} else if (getProductLicense() != null) {
			result = getProductLicense().getEnabled();
		}
		return result;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		notifier.addPropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		notifier.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		notifier.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		notifier.removePropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Uses the compact block for no user licenses, one license, or two that differ in user type
	 * and share a kind. Example: [USER NAMED 10] writes 10, 0 and the non-floating marker; two
	 * USER entries write nothing and return false.
	 */
	private boolean writeBackwardsCompatibleUserLicense(Collection<UserLicense> userLicenses, ByteArrayOutputStream bytes) throws IOException {
		boolean backwards_compatible = (userLicenses == null || userLicenses.size() <= 2);
		
		if (backwards_compatible) {
			int noOfUsers = 0;
			int customers = 0;
			boolean floating = false;
			
			if (userLicenses != null) {
				Iterator<UserLicense> it = userLicenses.iterator();
				if (it.hasNext()) {
					UserLicense first = it.next();
					// Any non-USER type counts as customers.
					if (first.getUserType() == UserType.USER) {
						noOfUsers = first.getLicenses();
					} else {
						customers = first.getLicenses();
					}
					floating = (first.getLicenseKind() == LicenseKind.FLOATING);
					
					if (it.hasNext()) {
						UserLicense second = it.next();
						if (second.getUserType() != first.getUserType() && second.getLicenseKind() == first.getLicenseKind())
						{
							if (second.getUserType() == UserType.USER) {
								noOfUsers = second.getLicenses();
							} else {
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
				//	For maximal backward compatibility!!!
				EndianUtils.writeSwappedInteger(bytes, noOfUsers);
				EndianUtils.writeSwappedInteger(bytes, customers);
				EndianUtils.writeSwappedInteger(bytes, (floating ? 6917: 2459));
			}
		}
		
		return backwards_compatible;
	}
	
	/**
	 * Allows changes in eval mode, when there is no primary, or when the primary enables
	 * "customLicense"; otherwise throws.
	 */
	private void checkOverwrite() throws SecurityException {
		// Skip for EVAL installs or the customLicense license field contains the TRUE value!!!
		if (!isEval() && primary != null && !primary.isEnabled("customLicense")) {
			throw (new SecurityException("Overwriting the installed "+ primary.getType() +" license is not allowed"));
		}
	}
	
	/**
	 * Joins the first three characters of the OS name with a MAC address, or with "*-" plus a
	 * host-name-based id, and uppercases the result.
	 */
	private static final String createHostID() {
		// #1: get OS IDentifier
		String osName = System.getProperty("os.name").substring(0, 3);
		
		// #2: get the first MAC address
		String macAddress = getMacAddress();
		if (macAddress == null) {
			macAddress = "*-" + createSimpleHostID();
		}
		
		// Make both parts uppercase!
		String hid = osName + '-' + macAddress;
		hid = hid.toUpperCase();
		
		Logger.getLogger("com.oblavel.codebeamer").info("Host-id is <" + hid + ">");
		
		return hid;
	}
	
	/**
	 * Prefers the first listed hardware address. Otherwise it parses the output of the platform's
	 * network tool; any Throwable is logged and null returned.
	 */
	private static final String getMacAddress() {
		String hid = null;
		
		// #0: try the available hardware addresses first
		List<String> availableMacAddresses = HardwareAddress.getAvailableAddresses();
		if (!availableMacAddresses.isEmpty()) {
			hid = availableMacAddresses.get(0);
		} else {
			// #1 otherwise parse the output of the system's network configuration tool
			try {
				String[] windowsCmd = new String[] {
						"ipconfig",
						"/all"
				};
				String[] linuxCmd = new String[] {
						"/sbin/ifconfig",
						"-a"
				};
				
				MacAddressParser parser = null;
				if (Common.isWinPlatform()) {
					String result = execProcess(windowsCmd);
					parser = new MacAddressWindowsParser(result);
				} else {
					String result = execProcess(linuxCmd);
					parser = new MacAddressUnixParser(result);
				}
				hid = parser.getMacAddress();
			}
			catch (Throwable ex) {
				logger.error("getMacAddress() failed", ex);
			}
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("Mac: <" + hid + ">");
		}
		
		return hid;
	}
	
	/**
	 * Reads standard output to the end before waiting, so the process cannot block on a full pipe.
	 * destroy in finally ends it even when reading fails.
	 */
	private static final String execProcess(String[] cmd) throws IOException {
		String result = "";
		Process pr = Runtime.getRuntime().exec(cmd);
		try {
    		StringWriter out = new StringWriter();
    		Common.copyStreamReader(new InputStreamReader(pr.getInputStream()), out, true);
    		result = out.toString();
    		try {
    			pr.waitFor();
    		}
    		catch (Throwable ex) {
    			// ignore
    		}
		}
		finally {
			pr.destroy();
		}
		return result;
	}
	
	/**
	 * Reverses the host name up to its first dot and the first word of the OS name, joins them,
	 * then hex-encodes the bytes. Example: host "alpha" and OS "Linux" give hex of "ahplaxuniL".
	 * An IOException leaves "UnknownHost".
	 */
	private static final String createSimpleHostID() {
		String hostName = "UnknownHost";
		String osName = "UnknownOS";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
			hostName = StringUtils.substringBefore(hostName, ".");
			hostName = StringUtils.reverse(hostName);
			osName = System.getProperty("os.name");
			osName = StringUtils.substringBefore(osName, " ");
			osName = StringUtils.reverse(osName);
			
			hostName = hostName + osName;
			hostName = HardwareAddress.byteToHexString(hostName.getBytes());
		} catch (IOException ex) {
			// keep the default host name
		}
		return hostName;
	}
	
	/**
	 * In eval mode, a non-null date becomes the instance's expiry. When only an "EVAL" product is
	 * installed, that product's expiry is used instead. The result is then published to
	 * ProductLicenseImpl.eets.
	 */
	private static final void updateEvaluationEnd(Date date) {
		if (instance.isEval()) {
			if (date != null) {
				instance.setExpiringDate(date);
			}
		}
		else if (instance.products.size() == 1 && instance.products.containsKey("EVAL")) {
			date = instance.getExpiringDate();
		}
		
		if (date != null) {
			ProductLicenseImpl.eets = date.getTime();
			logger.info("New EE: " + date);
		}
	}
	
	/**
	 * Adds 30 days to the date, capped at now plus 30 days (2592000000 ms). The result is accepted
	 * only when no end is set or it is earlier, so repeated calls cannot push the end later.
	 */
	private static final void extendEvaluation(Date date) {
		if (date != null) {
			// Extend existing time!
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DATE, 30);
			
			// Never extend the eval period more than a month from actual time
			long newEE = Math.min(cal.getTimeInMillis(), System.currentTimeMillis() + (30L * 24L * 3600L * 1000L));
			if (newEE > 0L && (evaluationEnd <= 0L || newEE < evaluationEnd)) {
				evaluationEnd = newEE;
				updateEvaluationEnd(new Date(newEE));
			}
		}
	}
	
	/**
	 * Shows the raw fields, not the values a primary product can override.
	 */
	public String toString() {
		return "LicenseCode[hostId='" + hostId + "', expiring='" + expiringDate + "']";
	}
	
	/**
	 * Read-only composite over per-license maps supplied by subclasses, which also implement get.
	 * size sums the map sizes, so a key held by two licenses counts twice. entrySet and values are
	 * empty, and mutators throw.
	 */
	public static abstract class MultiMapView<T> implements Map<String, T> {
		
		protected abstract Collection<ProductLicense> getLicenses();
		protected abstract Map<String, T> getMap(ProductLicense license);
		
		public boolean isEmpty() {
			for (ProductLicense license : getLicenses()) {
				if (!getMap(license).isEmpty()) {
					return false;
				}
			}
			return true;
		}
		
		public int size() {
			int result = 0;
			for (ProductLicense license : getLicenses()) {
				result += getMap(license).size();
			}
			return result;
		}
		
		public boolean containsKey(Object key) {
			for (ProductLicense license : getLicenses()) {
				if (getMap(license).containsKey(key)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean containsValue(Object value) {
			for (ProductLicense license : getLicenses()) {
				if (getMap(license).containsValue(value)) {
					return true;
				}
			}
			return false;
		}
		
		public Set<String> keySet() {
			// The first non-empty key set is copied, so per-license maps are never modified by
			// addAll.
			Set<String> result = Collections.emptySet();
			for (ProductLicense license : getLicenses()) {
				Set<String> keys = getMap(license).keySet();
				if (keys != null && keys.size() > 0) {
					if (result.isEmpty()) {
						result = new HashSet<String>(keys);
					} else {
						result.addAll(keys);
					}
				}
			}
			return result;
		}
		
		public Set<Map.Entry<String, T>> entrySet() {
			return Collections.emptySet();
		}
		
		public Collection<T> values() {
			return Collections.emptyList();
		}
		
		// Unsupported Map modification operations!!!
		public T put(String key, T value) {
			throw new UnsupportedOperationException();
		}
		public void putAll(Map map) {
			throw new UnsupportedOperationException();
		}
		public T remove(Object key) {
			throw new UnsupportedOperationException();
		}
		public void clear() {
			throw new UnsupportedOperationException();
		}
	}
}
