/*
 * Holds the site's license data (expiry date, host id, company name, feature flags, numeric limits
 * and product licenses keyed by type) and answers lookups by merging per-product values with its
 * own overrides. A static singleton is created at class load with a default evaluation license and
 * is reached through a proxy that sends product-view calls to a per-thread filtered copy built by
 * activate(). The setters that replace license data first pass checkOverwrite() and then fire
 * property-change events, which the singleton uses to rebuild the current thread's view.
 * getCheckSum() turns the data into a number compared by isValid(), and the physical host id is
 * derived once from a MAC address or the host name.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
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
import java.util.Arrays;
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
import java.util.TreeMap;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The implementation for the LicenseCode interface and also Facade/Proxy to them
 * in order to manage them on site level.
 */
public final class LicenseCodeImpl implements LicenseSetter {

	/** The default logger. */
	private static final Logger logger = Logger.getLogger(LicenseCodeImpl.class);

	/**
	 * Parse the system information and create the unique identifier for the host.
	 */
	private static final String physicalHostId = createHostID();

	/**
	 * Singleton instance decorated with notification
	 */
	private static final LicenseCodeImpl instance = new LicenseCodeImpl();

	/**
	 * Thread-local variable for marking the current (probably filtered) view onto this instance.
	 */
	private static final ThreadLocal<LicenseCode> active = new ThreadLocal<LicenseCode> ();

	/**
	 * Proxy for the singleton instance filtering according to thread local variable.
	 */
	private static final LicenseCode instanceProxy = (LicenseCode) Proxy.newProxyInstance(LicenseSetter.class.getClassLoader(),
																						  new Class[]{LicenseSetter.class},
																						  new InvocationHandler() {
		// Only methods declared on ProductLicense or LicenseView are sent to the thread's active
		// view; all other methods, such as the setters, always reach the singleton, and a thread
		// with no view also falls through to the singleton.
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The declaring class is compared exactly, so a method redeclared on a subinterface
			// counts as belonging to that subinterface, not to ProductLicense or LicenseView.
			LicenseCode target = ProductLicense.class.equals(method.getDeclaringClass()) ||
								 LicenseView.class.equals(method.getDeclaringClass())
								 ? active.get() : null;
			return method.invoke(target != null ? target : instance, args);
		}
	});

	/**
	 * Number of days from today that the default evaluation license created in the static block
	 * stays valid.
	 */
	public static final int DAYS_UNTIL_EXPIRY = 7;

	/**
	 * The four generator fields are plain metadata: setLicenseCode() copies them, but the copy
	 * constructor, getCheckSum() and toString() do not use them.
	 */
	private String generatedForRelease;
	private String generatorRelease;
	private String generationTime;
	private String generatorUser;
	private Date expiringDate;
	/**
	 * Starts as "EVAL", so isEval() is true and checkOverwrite() lets a fresh instance be filled
	 * in; setHostId() stores "EVAL" again for null or empty input.
	 */
	private String hostId = "EVAL";
	private String companyName;
	/**
	 * The primary product license; when null, getProductLicense() picks the first entry of
	 * products. Its "expiringDate", "hostId" and "companyName" values override the own fields in
	 * the getters.
	 */
	private ProductLicense primary;
	/**
	 * Insertion order matters: the first added product becomes primary, and getCheckSum() writes
	 * products in this order.
	 */
	private Map<String, ProductLicense> products = new LinkedHashMap<String, ProductLicense>(4);
	/**
	 * Explicit feature flags that take precedence over all product flags in isEnabled();
	 * setFeatures() stores a key-sorted, unmodifiable copy.
	 */
	private Map<String, Boolean> features = Collections.emptyMap();
	/**
	 * Explicit numeric limits that take precedence over product limits in getNumber(); setLimits()
	 * stores a key-sorted, unmodifiable copy.
	 */
	private Map<String, Number> limits = Collections.emptyMap();
	/**
	 * Product ids requested when this copy was built as a view; hasProductLicense() and
	 * hasProductLicenseOtherThan() check against it instead of the product keys.
	 */
	private Set<String> view = null;
	/**
	 * For the singleton this is replaced in the static block, so events report the proxy as their
	 * source instead of the bare instance.
	 */
	private PropertyChangeSupport notifier;
	/**
	 * Lazily built merged views returned by getEnabled() and getLimit(); setFeatures() and
	 * setLimits() reset them so they are rebuilt on the next call.
	 */
	private transient Map<String, Boolean> enabled = null;
	private transient Map<String, Number> limitView = null;

	/**
	 * 24 * 60 * 60 * 1000 milliseconds, used by getExpireDateInDays().
	 */
	static final long millisInDay = 86400000L;

	static {
		// This runs after instanceProxy has been assigned, so the proxy is not null here;
		// listeners registered on the old notifier would be lost, and this block adds its own only
		// afterwards.
		instance.notifier = new PropertyChangeSupport(instanceProxy);

		//Create a default evaluation license
		instance.setExpiringDate(PersistenceUtils.getToday(DAYS_UNTIL_EXPIRY));
		// setExpiringDate() and setProductLicenses() pass checkOverwrite() here because hostId is
		// still "EVAL"; the first product in this list becomes primary.
		instance.setProductLicenses(Arrays.asList(new ProductLicense[] {ProductLicenseImpl.SME_ALM, ProductLicenseImpl.SME_COLLAB}));
		// setLimits() copies this map into a sorted unmodifiable map, so the immutable singleton
		// map is never exposed.
		instance.setLimits(Collections.<String, Number>singletonMap("projects", 1));
	    instance.setCompanyName("Evaluation");

	    //Reset view when license changes
	    instance.addPropertyChangeListener("licenseCode", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only the thread that calls setLicenseCode() gets its view rebuilt from the new
				// data; views held by other threads keep the copy they were built from.
				LicenseCode view = active.get();
				if (view instanceof LicenseCodeImpl) {
					// The rebuilt copy reads the same product ids from the new data, so a view
					// asking for {"A"} again contains product "A" if the new license has it.
					activate(((LicenseCodeImpl)view).getView());
				}
			}
		});
	}

	/** @return decorated proxy for the instance of this singleton class */
	public static LicenseCode getInstance() {
		// Callers get the proxy, not the bare instance, so view methods respect the thread's
		// activate() call.
		return instanceProxy;
	}

	/** @return thread-local view onto the singleton instance */
	public static LicenseCode getActive() {
		return active.get();
	}

	/**
	 * Create object marking the current view onto products for the current thread.
	 * @param products list of product-license identifiers
	 * @return the activated view of this instance
	 * @see #getActive()
	 */
	public static LicenseCode activate(Collection<String> products) {
		// Null or empty input clears the thread's view and returns null, after which the proxy
		// routes every call to the singleton.
		LicenseCode result = null;
		if (products != null && products.size() > 0) {
			// The view is a snapshot of the singleton taken now, not a live link; later changes
			// reach it only through the "licenseCode" listener.
			active.set(result = new LicenseCodeImpl(instance, products));
		} else {
			active.remove();
		}
		return result;
	}

	/**
	 * Creates a new and empty LicenseCodeImpl.
	 */
	public LicenseCodeImpl() {
		// Every instance, including view copies, gets its own notifier; listeners on the singleton
		// are not shared with copies.
		notifier = new PropertyChangeSupport(this);
	}

	/**
	 * Copy constructor using the non-view raw data of the provided instance.
	 * @param data the license containing data to copy, can be {@code null}
	 */
	public LicenseCodeImpl(LicenseCode data) {
		this(data, null);
	}

	/**
	 * Copy constructor using the provided instance as basis and creating view onto this.
	 * @param base the base data for the view, can be {@code null}
	 * @param view the view, can be {@code null}
	 * @see #view
	 */
	public LicenseCodeImpl(LicenseCode base, Collection<String> view) {
		// The copied products, features and limits are read through base's getters, so a base that
		// is the proxy may answer from the thread's active view.
		this();
		if (base != null) {
			// getProductLicenses(view) falls back to the primary license when no requested id
			// matches, so a filtered copy still holds the primary if base has one.
			Collection<ProductLicense> productLicenses = view != null ? base.getProductLicenses(view) : base.getProductLicenses();
			if (productLicenses != null && productLicenses.size() > 0) {
				for (ProductLicense productLicense : productLicenses) {
					// Entries that are not ProductLicenseImpl or have a blank type are skipped,
					// the same rule addProductLicense() applies.
					if (	productLicense instanceof ProductLicenseImpl &&
							StringUtils.isNotBlank(productLicense.getType())) {
						products.put(productLicense.getType(), productLicense);
					}
				}
			}
			expiringDate = base.getExpiringDate();
			// Primary is looked up by type among the copied products; if the view filtered it out,
			// this is null and getProductLicense() later picks the first copied product.
			primary = base.getProductLicense() != null ? getProductLicense(base.getProductLicense().getType()) : null;
			hostId = base.getHostId();
			companyName = base.getCompanyName();
			features = base.getFeatures();
			limits = base.getLimits();
			// The view set holds the requested ids even when some did not match a product, so
			// hasProductLicense() answers from the request, not from the copied products.
			if (view != null && view.size() > 0) {
				this.view = Collections.unmodifiableSet(new HashSet<String>(view));
			}
		}
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseSetter#setLicenseCode(com.oblavel.codebeamer.license.LicenseCode)
	 */
	public void setLicenseCode(LicenseCode data) {
		// Input without an expiry date or host id is ignored silently, with no event and no
		// exception.
		if (data != null && data.getExpiringDate() != null && data.getHostId() != null) {
		    // This check runs against the current license, so an installed non-evaluation license
		    // whose primary lacks "customLicense" cannot be replaced.
		    checkOverwrite();

			// A copy of the state before the change, sent as the event's old value.
			LicenseCode oldCode = new LicenseCodeImpl(this);

			// Switch to evaluation host first so the following setters pass checkOverwrite()
		    setHostId("EVAL");
			// Order matters: the host id is switched to "EVAL" first, and products are replaced
			// before the real host id is set, because the later setters call checkOverwrite()
			// again.
			setGeneratedForRelease(data.getGeneratedForRelease());
			setGeneratorRelease(data.getGeneratorRelease());
			setGenerationTime(data.getGenerationTime());
			setGeneratorUser(data.getGeneratorUser());
			setExpiringDate(data.getExpiringDate());
			setFeatures(data.getFeatures());
			setLimits(data.getLimits());
		    setProductLicenses(data.getProductLicenses());
		    setHostId(data.getHostId());
		    setCompanyName(data.getCompanyName());

			// The new value is this object itself, and the "licenseCode" listener from the static
			// block rebuilds the calling thread's view.
			notifier.firePropertyChange("licenseCode", oldCode, this);
		}
	}

	/** @return the hardware id */
	public String getPhysicalHostId() {
		// Computed once at class load by createHostID(); unlike getHostId(), it does not depend on
		// the loaded license.
		return physicalHostId;
	}

	/**
	 * @see #view
	 */
	@Override
	public Set<String> getView() {
		return view;
	}

	@Override
	public boolean hasProductLicense(String... product) {
		// Returns true if any one of the given ids is licensed. Example: with view {"A"} and
		// products {"A","B"}, hasProductLicense("B") is false, while without a view it is true.
		if (product != null && product.length > 0) {
			//Use the view if set
			Set<String> available = view != null ? view : products.keySet();
			if (available != null && available.size() > 0) {
				for (String check : product) {
					if (check != null && available.contains(check)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * With arguments, returns true if some available id is outside them; for products {"A","B"},
	 * ("A") gives true and ("A","B") gives false.
	 */
	@Override
	public boolean hasProductLicenseOtherThan(String... product) {
		//Use the view if set
		Set<String> available = view != null ? view : products.keySet();
		if (product != null && product.length > 0) {
			if (available != null && available.size() > 0) {
				for (String check : available) {
					if (check != null && !ArrayUtils.contains(product, check)) {
						return true;
					}
				}
			}
			return false;
		} else {
			//return TRUE if there's least one license registered
			return available != null && available.size() > 0;
		}
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseView#getLicensedProducts()
	 */
	@Override
	public Set<String> getLicensedProducts() {
		// Ignores the view and returns a read-only live view of all product ids in insertion
		// order.
		return Collections.unmodifiableSet(products.keySet());
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseSetter#setProductLicenses(java.util.Collection)
	 */
	public void setProductLicenses(Collection<ProductLicense> productLicenses) {
	    // Throws SecurityException before anything changes, so a refused call leaves the products
	    // untouched.
	    checkOverwrite();

	    // The old values are copied, because products.values() is a live view and the map is
	    // cleared next.
	    Collection<ProductLicense> oldProductLicenses = new ArrayList<ProductLicense>(products.values());

		//Clear old values, then populate new values
	    primary = null;
	    // Clearing primary along with the map lets addProductLicense() make the first new entry
	    // primary.
	    products.clear();
		if (productLicenses != null && !productLicenses.isEmpty()) {
			for (ProductLicense productLicense : productLicenses) {
				addProductLicense(productLicense);
			}
		}
		// Besides this event, each addProductLicense() call has already fired a "productLicense"
		// event; unmodifiableCollection does not delegate equals, so this event fires even when
		// the contents are unchanged.
		notifier.firePropertyChange("productLicenses", Collections.unmodifiableCollection(oldProductLicenses),
		                            										  getProductLicenses());
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseSetter#getProductLicenses()
	 */
	public Collection<ProductLicense> getProductLicenses() {
		// Read-only live view in insertion order; it reflects later changes to the map.
		return Collections.unmodifiableCollection(products.values());
	}

    /**
     * @see com.oblavel.codebeamer.license.LicenseSetter#getProductLicense(java.lang.String)
     */
	@Override
    public ProductLicense getProductLicense(String type) {
	    // Null or empty types return null without a map lookup.
	    return StringUtils.isEmpty(type) ? null : products.get(type);
    }

	/**
	 * @see com.oblavel.codebeamer.license.LicenseView#getProductLicenses(java.util.Collection)
	 */
	@Override
	public List<ProductLicense> getProductLicenses(Collection<String> types) {
		// Returns products whose type is in types, in insertion order; with no match, or null or
		// empty types, it returns a one-element list holding the primary, or an empty list if
		// there is none.
		List<ProductLicense> result = Collections.emptyList();
		if (types != null && types.size() > 0) {
			for (ProductLicense product : products.values()) {
				if (types.contains(product.getType())) {
					if (result.isEmpty()) {
						// The list is allocated only on the first match, sized to the smaller of
						// the two counts.
						result = new ArrayList<ProductLicense>(Math.min(types.size(), products.size()));
					}
					result.add(product);
				}
			}
		}
		if (result.isEmpty()) {
			//Get the first product if there is none specified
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
	 * @see com.oblavel.codebeamer.license.LicenseSetter#setProductLicense(com.oblavel.codebeamer.license.ProductLicense)
	 */
	public void setProductLicense(ProductLicense product) {
	    // Replaces every product with this single one and sets it as primary directly, so a
	    // license that addProductLicense() rejects still becomes primary while products stays
	    // empty.
	    checkOverwrite();

	    Collection<ProductLicense> oldProductLicenses = new ArrayList<ProductLicense>(products.values());

	    //Set primary & clear other products
	    primary = product;
	    products.clear();
	    addProductLicense(product);

	    notifier.firePropertyChange("productLicenses", Collections.unmodifiableCollection(oldProductLicenses),
	                                                   getProductLicenses());
	}

    /**
     * @see com.oblavel.codebeamer.license.LicenseSetter#addProductLicense(com.oblavel.codebeamer.license.ProductLicense)
     */
    public ProductLicense addProductLicense(ProductLicense license) {
        // Accepts only ProductLicenseImpl with a non-blank type and fires "productLicense" only
        // then; it does not call checkOverwrite() itself.
        ProductLicense previous = null;
	    if (license instanceof ProductLicenseImpl && StringUtils.isNotBlank(license.getType())) {
	        // A license of an existing type replaces the earlier one and keeps its position in the
	        // insertion order; the replaced license is returned.
	        previous = products.put(license.getType(), license);
	        // Size 1 after the put means this was the first entry, so it becomes primary; later
	        // additions never change an existing primary.
	        if (products.size() == 1) {
	            //Set first license as primary
	            primary = license;
	        }
	        notifier.firePropertyChange("productLicense", previous, license);
	    }
	    return previous;
    }

	@Override
    public ProductLicense getProductLicense() {
	    // Primary is filled lazily from the first product in insertion order and then stays until
	    // the products are replaced.
	    if (primary == null && products.size() > 0) {
	        //Use the first product as primary
	        primary = products.values().iterator().next();
	    }
		return primary;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseView#isValid(long)
	 */
	public boolean isValid(long checksum) {
		// A mismatch, including a checksum computed from other data, returns false; a missing
		// expiry date still throws from getCheckSum().
		long chk = getCheckSum();
		return (checksum == chk);
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseView#getCheckSum()
	 */
	public long getCheckSum() {
        // The date goes through getExpiringDate(), so the primary license's "expiringDate" value,
        // when present, is what the checksum uses.
        Date dt = getExpiringDate();
        if (dt == null) {
            throw new RuntimeException("date mustn't be null");
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        // Calendar.MONTH is zero-based, so January is 0 in both branches below.
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        long checksum = 0;

		//Use products & attached data
		if (!products.isEmpty()) {
			try{
				// The initial capacity is only a size estimate; the stream grows as needed.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 + features.size() * 32 + limits.size() * 32 + products.size() * 32);

				//Attach host-id
				bytes.write(StringUtils.defaultString(getHostId(),"EMTPY HOST").toUpperCase().getBytes("UTF-8"));

				//Attach optional company-name
				if(StringUtils.isNotBlank(getCompanyName())) {
				    bytes.write(getCompanyName().getBytes("UTF-8"));
				}
		        // writeSwapped* writes little-endian, so day, month and year each add four bytes
		        // in fixed order.
		        EndianUtils.writeSwappedInteger(bytes, day);
		        EndianUtils.writeSwappedInteger(bytes, month);
		        EndianUtils.writeSwappedInteger(bytes, year);

		        //Attach sorted key-values
		        for (Map.Entry<String, Boolean> feature : features.entrySet()) {
		        	bytes.write(StringUtils.defaultString(feature.getKey(), "null").toUpperCase().getBytes("UTF-8"));
		        	bytes.write(Boolean.TRUE.equals(feature.getValue()) ? 'Y' : 'N');
		        }
		        for (Map.Entry<String, Number> limit : limits.entrySet()) {
		        	bytes.write(StringUtils.defaultString(limit.getKey(), "null").toUpperCase().getBytes("UTF-8"));
		        	// A null limit value is written as -1.
		        	EndianUtils.writeSwappedLong(bytes, limit.getValue() != null ? limit.getValue().longValue() : -1);
		        }

		        //Attach products in insertion order
		        for (ProductLicense part : products.values()) {
		        	// User licenses that fit the older two-count layout are written before the
		        	// product type; other user licenses are written after the options.
		        	boolean backwards_compatible = writeBackwardsCompatibleUserLicense(part.getUserLicenses(), bytes);

		        	//Attach product type & options
		    		bytes.write(part.getType().toUpperCase().getBytes("UTF-8"));
		        	for (String option : part.getOptions()) {
		        		bytes.write(option.toUpperCase().getBytes("UTF-8"));
		        	}

		        	//Attach user-licenses
		        	if (!backwards_compatible) {
		        		for (UserLicense user : part.getUserLicenses()) {
				        	EndianUtils.writeSwappedInteger(bytes, user.getType().ordinal());
		        			EndianUtils.writeSwappedInteger(bytes, user.getLicenses());
		        		}
		        	}
		        }

		        //Use the last 64 bits of the hash as checksum
		        byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes.toByteArray());
		        // MD5 yields 16 bytes, so this reads bytes 8 to 15 as a little-endian long and
		        // clears the sign with Math.abs.
		        checksum = Math.abs(EndianUtils.readSwappedLong(md5, md5.length - 8));
			} catch (Exception ex) {
				logger.warn("getCheckSum() failed", ex);
				// Any failure, such as a null product type or option, is logged and turned into
				// SecurityException without the cause.
				throw new SecurityException("getCheckSum() failed");
			}

		} else {

	        // Without products only the first user license of the primary is used; with no primary
	        // or no user licenses, a named license with 0 users is assumed, which makes the
	        // multiplication below yield 0.
	        UserLicense userLicense = null;
			if (primary != null && !primary.getUserLicenses().isEmpty()) {
		        userLicense = primary.getUserLicenses().iterator().next();
			} else {
				userLicense = new UserLicense(UserType.USER, LicenseKind.NAMED, 0);
			}

	        // Shift binds looser than addition, so year is shifted left by month + 1. Example:
	        // year 2024 in January gives 2024 << 1 = 4048; with day 15, named and 10 users, 4048 +
	        // 15 * 789 = 15883, times 10 * 78 = 12388740.
	        checksum = year << month + 1;

			int multi1 = 789; // NAMED
			int multi2 = 78;  // NAMED
	        if (userLicense.kindOf(LicenseKind.FLOATING)) {
	            multi1 = 987;
	            multi2 = 87;
	        }

	        checksum += day * multi1;
	        checksum *= userLicense.getLicenses() * multi2;

	        String hst_id = StringUtils.defaultString(getHostId()).toUpperCase();
	        // Each host-id character is weighted by its index, so index 0 adds nothing; for host
	        // "AB" the sum adds 66 * 1 = 66.
	        for (int i = hst_id.length() - 1; i >= 0; i--) {
	            checksum += (hst_id.charAt(i) * i);
	        }
		}

		return checksum;
	}

	/** @see #products */
	@Override
	public Date getExpiringDate() {
		//The expiring date is overwritten by the primary license if available
		return primary != null ? primary.getDate("expiringDate", expiringDate) : expiringDate;
	}

	public String getGeneratedForRelease() {
		return generatedForRelease;
	}

	public void setGeneratedForRelease(String generatedForRelease) {
		this.generatedForRelease = generatedForRelease;
	}

	public String getGeneratorRelease() {
		return generatorRelease;
	}

	public void setGeneratorRelease(String generatorRelease) {
		this.generatorRelease = generatorRelease;
	}

	public String getGenerationTime() {
		return generationTime;
	}

	public void setGenerationTime(String generationTime) {
		this.generationTime = generationTime;
	}

	public String getGeneratorUser() {
		return generatorUser;
	}

	public void setGeneratorUser(String generatorUser) {
		this.generatorUser = generatorUser;
	}

	/**
	 * @see LicenseSetter#setExpiringDate(Date)
	 */
	public void setExpiringDate(Date expiringDate) {
	    // Throws SecurityException before the field changes when the installed license may not be
	    // overwritten.
	    checkOverwrite();

	    Date oldValue = this.expiringDate;
		this.expiringDate = expiringDate;

        notifier.firePropertyChange("expiringDate", oldValue, expiringDate);
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseCode#getExpireDateInDays()
	 */
	public int getExpireDateInDays() {
	    // Returns -1 for no date, otherwise whole days from local midnight today to local midnight
	    // of the expiry day.
	    Date expires = getExpiringDate();
	    if (expires == null) {
	        return -1;
	    }

	    Calendar exp = Calendar.getInstance();
	    exp.setTime(expires);
	    // Both calendars are truncated to local midnight, so the time of day does not matter.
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

	    double d = (((double)daysDiffInMilliseconds) / ((double)millisInDay));

	    // Rounding absorbs days of 23 or 25 hours around daylight-saving changes. Example: expiry
	    // tomorrow at 15:00 gives 1, expiry today gives 0.
	    int days = (int) Math.round(d);

	    return days;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseCode#isExpired()
	 */
	public boolean isExpired() {
	    long expireDateInDays = getExpireDateInDays();
	    logger.debug("expireDateInDays: " + expireDateInDays);

	    // Expiring today (0 days) counts as expired, and so does a missing date (-1).
	    return expireDateInDays <= 0;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseCode#getUserLicenseTypes()
	 */
	@Override
	public Set<UserLicenseType> getUserLicenseTypes() {
		// Returns a fresh, mutable set holding the union over all products; it ignores the view.
		EnumSet<UserLicenseType> result = EnumSet.noneOf(UserLicenseType.class);
		for (ProductLicense license : products.values()) {
			result.addAll(license.getUserLicenseTypes());
		}
		return result;
	}

	public Collection<UserLicense> getUserLicenses() {
		// Requires a primary license, because the result of getProductLicense() is dereferenced
		// without a null check.
		return getProductLicense().getUserLicenses();
	}

	/**
	 * @see com.oblavel.codebeamer.license.ProductLicense#getUserLicense(com.oblavel.codebeamer.persistence.dto.base.UserLicenseType)
	 */
	public UserLicense getUserLicense(UserLicenseType type) {
		// For a specific type, returns the first product's license of that type with more than 0
		// licenses. Otherwise it returns the one of that type seen last, or any one collected.
		Map<UserLicenseType, UserLicense> resultMap = type != null ? new HashMap<UserLicenseType, UserLicense>(4) : Collections.EMPTY_MAP;
		for (ProductLicense license : products.values()) {
			UserLicense found = license.getUserLicense(type);
			if (found != null) {
				//In case of specific look-up return once any value has reached minimum expectation
				if (type == null || (found.getType() == type &&  found.getLicenses() > 0)) {
					return found;
				}
				// Later products overwrite earlier entries of the same type, so a type with only
				// zero-count licenses ends up with the last product's one.
				resultMap.put(found.getType(), found);
			}
		}

		//If there's no best match the specific type or at least some alternate license then return first match
		UserLicense result = resultMap.get(type);
		if (result == null && resultMap.size() > 0) {
			// The map is a HashMap, so which alternate license comes first is not defined by the
			// product order.
			result = resultMap.values().iterator().next();
		}
		return result;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseCode#getType()
	 */
	@Deprecated
	public String getType() {
	    return getProductLicense() != null ? getProductLicense().getType() : null;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseCode#getOptions()
	 */
	@Deprecated
	public List<String> getOptions() {
		// Like getUserLicenses(), this requires a primary license.
		return getProductLicense().getOptions();
	}

    /**
     * @see com.oblavel.codebeamer.license.LicenseCode#isEval()
     */
    public boolean isEval() {
        // Compares getHostId(), which the primary license's "hostId" can override, so a loaded
        // license can end evaluation mode even when the own field is "EVAL".
        return "EVAL".equalsIgnoreCase(getHostId());
    }

    /**
     * @return the host id of the primary license, or the own host id if there is none
     */
	public String getHostId() {
		ProductLicense type = getProductLicense();
		// A non-empty "hostId" of the primary license wins over the own field; the own field is
		// used when there is no primary.
		return type != null ? StringUtils.defaultIfEmpty(type.getString("hostId"), hostId) : hostId;
	}

	public void setHostId(String hostId) {
		String oldHostId = this.hostId;
		// Null or empty input is stored as "EVAL"; no overwrite check is done, which
		// setLicenseCode() relies on.
		this.hostId = StringUtils.defaultIfEmpty(hostId, "EVAL");
	    notifier.firePropertyChange("hostId", oldHostId, hostId);
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseCode#getCompanyName()
	 */
	public String getCompanyName() {
	    ProductLicense type = getProductLicense();
        // With no own company name this returns null even if the primary license has one;
        // otherwise a non-empty primary value wins.
        return companyName != null && type != null
                ? StringUtils.defaultIfEmpty(type.getString("companyName"),
                                             companyName) : companyName;
	}

	/**
	 * @see com.oblavel.codebeamer.license.LicenseSetter#setCompanyName(String)
	 */
	public void setCompanyName(String companyName) {
	    String oldCompanyName = this.companyName;
		this.companyName = companyName;

	    notifier.firePropertyChange("companyName", oldCompanyName, this.companyName);
	}

    /**
     * Returns the mode of the given feature.
     *
     * @param key
     *            key of the given feature
     *
     * @return
     *        the mode of the given feature from the first license defining it,<br/>
     *        or "hidden" if none does.
     */
    @Override
    public String getMode(String key) {
        // Takes the mode from the first product, in insertion order, that defines one. The branch
        // for an empty map only runs when setProductLicense() set a primary that was not added to
        // products.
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
        //Fall back to hidden
        return result != null ? result : "hidden";
    }

    @Override
    public String getString(String key) {
        // Same lookup order as getMode(); only the key "hostId" has a fallback, the own field, and
        // any other missing key yields null.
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

    @Override
    public Map<String, String> getString() {
        // Returns only the primary license's map, not a merge of all products; with no primary the
        // result is an empty immutable map.
        Map<String, String> result = Collections.emptyMap();
        if (getProductLicense() != null) {
            result = getProductLicense().getString();
        }
        return result;
    }

    @Override
    public Map<String, Number> setLimits(Map<String, Number> limits) {
        // The old map is read before checkOverwrite(), but nothing changes if that check throws.
        Map<String, Number> oldLimits = this.limits;
        checkOverwrite();

        if (limits != null && limits.size() > 0) {
            this.limits = Collections.unmodifiableMap(new TreeMap<String, Number>(limits));
        } else {
            this.limits = Collections.emptyMap();
        }
        // The cached merged view is dropped so getLimit() builds a new one over the new map.
        limitView = null;

        notifier.firePropertyChange("limits", oldLimits, this.limits);
        // Returns the previous map, which is the unmodifiable one stored earlier and so stays
        // valid.
        return oldLimits;
    }

    @Override
    public Map<String, Number> getLimits() {
        return limits;
    }

    /**
     * Returns the quantity/size of the given feature.
     *
     * @param key
     *            key of the given feature.
     * @return the own limit of the feature if set, otherwise the greatest quantity from all licenses
     */
    @Override
    public Number getNumber(String key) {
        Number result = null;

        // An own limit wins even when its value is null, since only the key's presence is tested.
        if (limits.containsKey(key)) {
            return limits.get(key);
        }

        if (products.size() > 0) {
            for (ProductLicense license : products.values()) {
                Number found = license.getNumber(key);
                // Keeps the largest number across products. Example: limits 5 and 10 give 10; if
                // the first product has no value and the second 3, the result is 3.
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
     * @see com.oblavel.codebeamer.license.ProductLicense#getLimit()
     */
    @Override
    public Map<String, Number> getLimit() {
        Map<String, Number> result = limits;
        // With no own limits and at most one product, the primary's map is returned directly;
        // otherwise a cached merged view is returned.
        if (limits.size() <= 0 && products.size() <= 1) {
            if (getProductLicense() != null) {
                result = getProductLicense().getLimit();
            }
        } else {
            if (limitView == null) {
                limitView = new MultiMapView<Number>() {
                    @Override protected Collection<ProductLicense> getLicenses() {
                        return products.values();
                    }

                    @Override protected Map<String, Number> getMap(ProductLicense license) {
                        return license != null ? license.getLimit() : limits;
                    }

                    // get() goes through getNumber(), so the merged view applies the same
                    // own-first, largest-value rules; entrySet() and values() of this view are
                    // empty.
                    @Override public Number get(Object key) {
                        return getNumber(String.valueOf(key));
                    }
                };
            }
            result = limitView;
        }
        return result;
    }

    /**
     * Check the date with the given key for the greatest (most liberal) value from all licenses.
     */
    @Override
    public Date getDate(String key, Date defaultDate) {
        // For "expiringDate" the caller's default is replaced by the own field, so it cannot be
        // chosen by the caller.
        if ("expiringDate".equals(key)) {
            defaultDate = expiringDate; //The expiring date defaults to the own value
        }

        Date result = null;
        if (products.size() > 0) {
            for (ProductLicense license : products.values()) {
                Date found = license.getDate(key, null);
                // Keeps the latest date across products; a null first value is replaced by the
                // next one found, and a null later value never replaces a date.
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
     * Sets optional set of feature flags to enable/disable in addition to the ones coming from the primary license.
     * @param features
     *            the features to set
     * @throws SecurityException
     *            in case the installed license must not be overwritten
     * @see #features
     */
    public Map<String, Boolean> setFeatures(Map<String, Boolean> features) {
        Map<String, Boolean> oldFeatures = this.features;
        // As in setLimits(), the old map is read first and nothing changes if checkOverwrite()
        // throws.
        checkOverwrite();

        if (features != null && features.size() > 0) {
            this.features = Collections.unmodifiableMap(new TreeMap<String, Boolean>(features));
        } else {
            this.features = Collections.emptyMap();
        }
        // Drops the cached view so getEnabled() rebuilds it over the new flags.
        enabled = null;

        notifier.firePropertyChange("features", oldFeatures, this.features);
        return oldFeatures;
    }

    /**
     * @see #features
     */
    public Map<String, Boolean> getFeatures() {
    	return features;
    }

    @Override
    public boolean projectsNeedLicense() {
        // Reads the "projectLicenses" flag through isEnabled(), so an own feature entry overrides
        // the products.
        return isEnabled("projectLicenses");
    }

    /**
     * @see com.oblavel.codebeamer.license.ProductLicense#isEnabled(String)
     */
    @Override
    public boolean isEnabled(String key) {
        // An own entry decides alone, so an explicit false turns a feature off even when a product
        // enables it; null is treated as false.
        if (features.containsKey(key)) {
            return Boolean.TRUE.equals(features.get(key));
        }
        if (products.size() > 0) {
            // Otherwise any one product enabling the key is enough.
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

    @Override
    public Map<String, Boolean> getEnabled() {
        Map<String, Boolean> result = features;
        // Same choice as getLimit(): the primary's map directly when there are no own flags and at
        // most one product, else a cached merged view.
        if (features.size() <= 0 && products.size() <= 1) {
            if (getProductLicense() != null) {
                result = getProductLicense().getEnabled();
            }
        } else {
            if (enabled == null) {
                enabled = new MultiMapView<Boolean>() {
                    @Override protected Collection<ProductLicense> getLicenses() {
                        return products.values();
                    }

                    @Override protected Map<String, Boolean> getMap(ProductLicense license) {
                        return license != null ? license.getEnabled() : features;
                    }

                    @Override public Boolean get(Object key) {
                        // get() delegates to isEnabled(), so it returns false, not null, for
                        // unknown keys.
                        return isEnabled(String.valueOf(key));
                    }
                };
            }
            result = enabled;
        }
        return result;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // For the singleton, events name the proxy as source because of the notifier swap in the
        // static block.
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
	 * Uses the older fixed layout when there are at most two user licenses and two are of
	 * different user types with the same license kind; it writes the user count, the other count
	 * and a kind marker, and returns whether it wrote them.
	 */
	private boolean writeBackwardsCompatibleUserLicense(Collection<UserLicense> userLicenses, ByteArrayOutputStream bytes) throws IOException {
		boolean backwards_compatible =
				userLicenses == null ||
				userLicenses.size() <= 2;

		if (backwards_compatible) {
			int noOfUsers = 0, customers = 0;
			boolean floating = false;
			// Null or empty input writes 0, 0 and the named marker.
			if (userLicenses != null) {
				Iterator<UserLicense> it = userLicenses.iterator();
				if (it.hasNext()) {
					UserLicense first = it.next();
					// Only USER counts as users; any other user type is written as the second
					// count.
					if (first.getUserType() == UserType.USER) {
						noOfUsers = first.getLicenses();
					} else {
						customers = first.getLicenses();
					}
					floating = first.getLicenseKind() == LicenseKind.FLOATING;
					if (it.hasNext()) {
						UserLicense second = it.next();
						// Two licenses of the same user type, or of different kinds, cannot fit
						// the layout, so nothing is written and the caller writes each license
						// instead. Example: one floating USER license of 5 writes 5, 0, 6917.
						if (second.getUserType() == first.getUserType() ||
							second.getLicenseKind() != first.getLicenseKind()) {
							backwards_compatible = false;
						} else if (second.getUserType() == UserType.USER) {
							noOfUsers = second.getLicenses();
						} else {
							customers = second.getLicenses();
						}
					}
				}
			}
			if (backwards_compatible) {
	        	EndianUtils.writeSwappedInteger(bytes, noOfUsers);
	        	EndianUtils.writeSwappedInteger(bytes, customers);
	        	EndianUtils.writeSwappedInteger(bytes, floating ? 6917 : 2459);
			}
		}
		return backwards_compatible;
	}

    /**
     * Check whether current license data can be overwritten.
     * @throws SecurityException in case the attempt to update data is illegal
     */
    private void checkOverwrite() throws SecurityException {
        // Overwriting is allowed in evaluation mode, with no primary license, or when the primary
        // enables "customLicense"; otherwise SecurityException is thrown.
        if (!isEval() &&                                          //Overwriting evaluation or blank is allowed
             primary != null &&                                   //Overwriting any loaded license is only allowed
             !primary.isEnabled("customLicense")) {               //with the "customLicense" feature.
                throw new SecurityException("Overwriting the installed "+ primary.getType() +" license is not allowed");
            }
        }

	/*
	 * Builds the host id from the OS name prefix and the MAC address,
	 * falling back to a simple host id if no MAC address is available.
	 */
	private static final String createHostID() {

	    // Takes the first three characters of os.name, so the property must be at least three
	    // characters long.
	    String osName = System.getProperty("os.name").substring(0, 3);

		String macAddress = getMacAddress();
		// Without a MAC address, "*-" marks an id built from the host name instead.
		if (macAddress == null) {
		    // use simple host name if macAddress not available
		    macAddress = "*-" + createSimpleHostID();
		}

		String hid = osName + '-' + macAddress;
		// Upper-casing makes the id independent of how the MAC address or hex text was written.
		hid = hid.toUpperCase();

		Logger.getLogger("com.oblavel.codebeamer").info("Host-id is <" + hid + ">");

		return hid;
	}

	private static final String getMacAddress() {
		String hid = null;
		// use the platform independent way first
		List<String> availableMacAddresses = HardwareAddress.getAvailableAddresses();

		if (!availableMacAddresses.isEmpty()) {
			// The first address of the list is used, so the result depends on the order
			// HardwareAddress returns.
			hid = availableMacAddresses.get(0);
		} else {
			try {
				// Only reached when no address was found; the command output is handed to a
				// platform-specific parser.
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

	/**
	 * Reads the whole standard output before waiting, so the process cannot block on a full output
	 * pipe; standard error is not read.
	 */
	private static final String execProcess(String[] cmd) throws IOException {
		String result = "";
		Process pr = Runtime.getRuntime().exec(cmd);

		try{
			StringWriter out = new StringWriter();
			Common.copyStreamReader(new InputStreamReader(pr.getInputStream()), out, true);

			result = out.toString();

			// Failures while waiting are ignored, since the output has already been read.
			try{ pr.waitFor(); } catch(Throwable e) {}
		}
		finally{
			// destroy() runs even if reading fails, so no child process is left running.
			pr.destroy();
		}

		return result;
	}

	private static final String createSimpleHostID() {
		String hostName = "UnknownHost";
		String osName = "UnknownOS";

		try{

			hostName = InetAddress.getLocalHost().getHostName();
			// Keeps the host name up to the first dot and reverses it, then appends the first word
			// of os.name reversed. Example: "build.local" on "Linux" becomes "dliubxuniL" before
			// hex encoding.
			hostName = StringUtils.substringBefore(hostName, ".");
			hostName = StringUtils.reverse(hostName);

			osName = System.getProperty("os.name");
			osName = StringUtils.substringBefore(osName, " ");
			osName = StringUtils.reverse(osName);

			hostName = hostName + osName;

			// getBytes() uses the platform default charset before hex encoding.
			hostName = HardwareAddress.byteToHexString(hostName.getBytes());
		}catch(IOException e) {}

		return hostName;
	}

	@Override
	public String toString() {
		// Prints the raw fields, not the values overridden by the primary license.
		return "LicenseCode[hostId='"+ hostId +"', companyName='"+ companyName +"', expiring='"+ expiringDate +"']";
	}

	/**
	 * Static view union of maps specific to different products. Use abstract methods to manage data source.
	 * @param <T> type specific to view
	 */
	public static abstract class MultiMapView<T> implements Map<String, T> {

		/**
		 * Own map comes from getMap(null); each license's map from getMap(license). get() stays
		 * abstract and must be supplied by subclasses.
		 */
		protected abstract Collection<ProductLicense> getLicenses();

		protected abstract Map<String, T> getMap(ProductLicense license);

		/**
		 * Empty only if the own map and every license's map are empty.
		 */
		@Override public boolean isEmpty() {
			if (!getMap(null).isEmpty()) {
				return false;
			}
			for (ProductLicense license : getLicenses()) {
				if (!getMap(license).isEmpty()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Size builds the full union of keys on each call, so it costs as much as keySet().
		 */
		@Override public int size() {
			return keySet().size();
		}

		/**
		 * The key is present if it appears in the own map or any license's map.
		 */
		@Override public boolean containsKey(Object key) {
			if (getMap(null).containsKey(key)) {
				return true;
			}
			for (ProductLicense license : getLicenses()) {
				if (getMap(license).containsKey(key)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The value is looked up map by map, so it is found even where get() would answer
		 * differently for that key.
		 */
		@Override public boolean containsValue(Object value) {
			if (getMap(null).containsValue(value)) {
				return true;
			}
			for (ProductLicense license : getLicenses()) {
				if (getMap(license).containsValue(value)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Each call returns a new HashSet with the union of all keys, or an immutable empty set
		 * when there are none.
		 */
		@Override public Set<String> keySet() {
			Set<String> result = Collections.emptySet(), keys = getMap(null).keySet();
			if (keys != null && keys.size() > 0) {
				result = new HashSet<String>(keys);
			}
			for (ProductLicense license : getLicenses()) {
				if ((keys = getMap(license).keySet()) != null && keys.size() > 0) {
					if (result.isEmpty()) {
						result = new HashSet<String>(keys);
					} else {
						result.addAll(keys);
					}
				}
			}
			return result;
		}

		/**
		 * Iterating entries yields nothing even when size() is above zero; callers must go through
		 * keySet() and get().
		 */
		@Override public Set<Map.Entry<String, T>> entrySet() {
			//Entries are not provided by this view
			return Collections.<Map.Entry<String, T>>emptySet();
		}

		@Override public Collection<T> values() {
			//Values are not provided by this view
			return Collections.emptyList();
		}

		/**
		 * The view is read-only; every mutator throws UnsupportedOperationException.
		 */
		@Override public T put(String key, T value) {
			throw new UnsupportedOperationException();
		}

		@Override public void putAll(Map map) {
			throw new UnsupportedOperationException();
		}

		@Override public T remove(Object key) {
			throw new UnsupportedOperationException();
		}

		@Override public void clear() {
			throw new UnsupportedOperationException();
		}
	};
}
