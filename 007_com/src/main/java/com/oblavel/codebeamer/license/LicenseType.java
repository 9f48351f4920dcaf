package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A license type definition: a named property set that can extend a base type, carry options and
 * resolve missing keys through inherited defaults once linked into a Cache.
 */
public final class LicenseType {
    private static final Logger logger = Logger.getLogger(LicenseType.class);

    /**
     * SimpleDateFormat is not thread-safe, so every parse of this shared instance is done while
     * holding its monitor in string2Date.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM-dd-yyyy", Locale.ENGLISH);

    public static final String[] BOOLEAN_TRUE = { "true", "yes", "on", "ok", "x", "1", "enabled" };

    /**
     * A property holding this value is filled in by the caller: the typed getters return their
     * "value" argument in its place.
     */
    public static final String VARIABLE = "?";

    /**
     * Marks a limit with no bound; getNumber, string2Date and string2ReleaseId all turn it into
     * null rather than a parse error.
     */
    public static final String UNLIMITED = "~";

    public static final String HOST_ID = "hostId";
    public static final String COMPANY_NAME = "companyName";

    public static final String EXPIRE_DATE = "expiringDate";
    public static final String LICENCES = "numberOfLicenses";
    public static final String CUSTOMERS = "numberOfCustomers";
    public static final String FLOATING = "floating";

    public static final String OPTIONS = "options";

    public static final String SINCE = "since";
    public static final String UNTIL = "until";

    private String type;
    private String base;
    private Properties props;
    private boolean linked = false;

    private Map<String, LicenseType> options;

    private MetaInfo metaInfo;

    public LicenseType() {
        props = new Properties();
    }

    /////////////////////////////////////
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }

    /////////////////////////////////////
    public void setExtends(String base) {
        // Changing the base clears the linked flag so the next linkProps rebuilds the defaults
        // chain from the new parent.
        this.base = StringUtils.trimToNull(base);
        this.linked = false;
    }

    public String getExtends() {
        return base;
    }

    /////////////////////////////////////
    public void setHostId(String hostId) {
        setProperty(HOST_ID, hostId);
    }

    public String getHostId() {
        return getString(HOST_ID);
    }

    public void setCompanyName(String companyName) {
        setProperty(COMPANY_NAME, companyName);
    }

    public String getCompanyName() {
        return getString(COMPANY_NAME);
    }

    public void setExpire(String expiringDate) {
        setProperty(EXPIRE_DATE, expiringDate);
    }

    public String getExpire() {
        return getString(EXPIRE_DATE);
    }

    public void setMax(String licenses) {
        setProperty(LICENCES, licenses);
    }

    public String getMax() {
        return getString(LICENCES);
    }

    public void setCustomers(String customers) {
        setProperty(CUSTOMERS, customers);
    }

    public String getCustomers() {
        return getString(CUSTOMERS);
    }

    public void setFloating(String floating) {
        setProperty(FLOATING, floating);
    }

    public String getFloating() {
        return getString(FLOATING);
    }

    /////////////////////////////////////
    public void setSince(String since) {
        setProperty(SINCE, since);
    }

    public String getSince() {
        return getString(SINCE);
    }

    public void setUntil(String until) {
        setProperty(UNTIL, until);
    }

    public String getUntil() {
        return getString(UNTIL);
    }

    /////////////////////////////////////
    public Set<String> getVariables() {
        // Starts with the shared immutable empty set and only allocates on the first match, so
        // callers must not add to the result.
        Set<String> params = Collections.emptySet();
        for (Enumeration<?> keys = props.propertyNames(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            if (isVariable(key)) {
                if (params.isEmpty()) {
                    params = new HashSet<String>(8);
                }
                params.add(key);
            }
        }
        return params;
    }

    public boolean isVariable(String key) {
        return VARIABLE.equals(getString(key));
    }

    /////////////////////////////////////
    /**
     * Add my custom property.
     *
     * @param key the property's name
     * @param value the property's value
     * @return the replaced old value if applicable, null otherwise
     */
    public Object setProperty(String key, String value) {
        // Blank keys are ignored, and a blank value removes the key rather than storing it, so an
        // explicit empty string cannot override an inherited default.
        if (StringUtils.isNotBlank(key)) {
            if (StringUtils.isBlank(value)) {
                return props.remove(key);
            } else {
                return props.setProperty(key, value.trim());
            }
        } else {
            return null;
        }
    }

    /**
     * Get a custom property defined by key.
     *
     * @param key the key to lookup
     * @return the property value as boolean, number or string
     */
    public Object getProperty(String key) {
        // Without metaInfo (before linkProps), every value comes back as a raw string regardless
        // of its declared kind.
        if (metaInfo != null) {
            if (metaInfo.isBoolean(key)) {
                // A declared boolean that is missing or marked VARIABLE reads as FALSE here.
                return getBoolean(key, Boolean.FALSE);
            }
            if (metaInfo.isNumeric(key)) {
                return getNumber(key, null);
            }
        }
        return getString(key);
    }

    /**
     * Get a custom property defined by key.
     *
     * @param key the key to lookup
     * @return <code>string</code> if existing, otherwise null
     */
    public String getString(String key) {
        // After linking, props has a defaults chain, so getProperty also finds values inherited
        // from the base type and the cache defaults.
        return StringUtils.isNotBlank(key) ? props.getProperty(key) : null;
    }

    /**
     * Get a string custom property and interpret it.
     *
     * @param key the key to lookup
     * @param value the value to interpret the VARIABLE
     * @return string value if existing, otherwise value when VARIABLE, otherwise <code>null</code>
     */
    public String getString(String key, String value) {
        String result = getString(key);
        if (VARIABLE.equals(result)) {
            result = value;
        }
        return result;
    }

    /**
     * Get a numeric custom property and interpret it.
     *
     * @param key the key to lookup
     * @param value the value to interpret the VARIABLE
     * @return number value if existing, otherwise value when VARIABLE, otherwise <code>null</code>
     */
    public Number getNumber(String key, Number value) {
        String strval = getString(key);
        Number result = null;
        // UNLIMITED is checked first and yields null, the same result as a missing key, so callers
        // cannot tell the two apart.
        if (!UNLIMITED.equals(strval)){
            if (VARIABLE.equals(strval)) {
                result = value;
            } else
            if (StringUtils.isNotBlank(strval)) {
                try {
                    // Every number is parsed as a Double, so "5" comes back as 5.0 and getInt
                    // truncates, e.g. "2.9" gives 2.
                    result = new Double(strval);
                } catch (NumberFormatException ex) {
                    // A malformed number is logged and treated as absent, not rethrown.
                    logger.warn(key+"="+strval+" is not a number", ex);
                }
            }
        }
        return result;
    }

    /**
     * Get an integer custom property and interpret it.
     *
     * @param key the key to lookup
     * @param value the value to interpret the VARIABLE
     * @return integer value if existing, otherwise value when VARIABLE, otherwise <code>0</code>
     */
    public int getInt(String key, int value) {
        Number numval = getNumber(key, new Integer(value));
        // Missing and unlimited both map to 0 here, not to a large bound.
        return numval != null ? numval.intValue() : 0;
    }

    /**
     * Get a double custom property and interpret it.
     *
     * @param key the key to lookup
     * @param value the value to interpret the VARIABLE
     * @return double value if existing, otherwise value when VARIABLE, otherwise <code>0.0</code>
     */
    public double getDouble(String key, double value) {
        Number numval = getNumber(key, new Double(value));
        return numval != null ? numval.doubleValue() : 0.0;
    }

    /**
     * Get a boolean custom property and interpret it.
     *
     * @param key the key to lookup
     * @param value the value to interpret the VARIABLE
     * @return boolean value if existing, otherwise value when VARIABLE, otherwise <code>null</code>
     */
    public Boolean getBoolean(String key, Boolean value) {
        String strval = getString(key);
        // Any non-blank string not in BOOLEAN_TRUE reads as false, e.g. "maybe" gives FALSE while
        // "" or null gives null.
        return VARIABLE.equals(strval) ? value : string2Boolean(strval);
    }

    /**
     * Convenience method to get a boolean custom property and interpret it.
     *
     * @param key the key to lookup
     * @param value the default value when VARIABLE
     * @return boolean value if existing, otherwise value when VARIABLE, otherwise <code>false</code>
     */
    public boolean getBoolean(String key, boolean value) {
        Boolean bval = getBoolean(key, Boolean.valueOf(value));
        return bval != null ? bval.booleanValue() : false;
    }

    /**
     * Try to resolve a string as boolean.
     *
     * @param strval some string to interpret
     * @return <code>null</code> when <code>strval</code> was blank or one of
     *    the {@link #BOOLEAN_TRUE} Boolean.TRUE otherwise interpreting
     *    <code>strval</code> as Boolean.FALSE
     */
    public static Boolean string2Boolean(String strval) {
        Boolean result = null;
        if (StringUtils.isNotBlank(strval)){
            result = Boolean.FALSE;
            for (int i = 0; i < BOOLEAN_TRUE.length; i++) {
                // Case-insensitive match, so "YES" and "Enabled" both count as true.
                if (strval.equalsIgnoreCase(BOOLEAN_TRUE[i])) {
                    result = Boolean.TRUE;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get a date custom property when interpret it.
     *
     * @param key the key to lookup
     * @param value the value to interpret the VARIABLE
     * @return date value if existing, otherwise value when VARIABLE, otherwise <code>null</code>
     */
    public Date getDate(String key, Date value) {
        String strval = getString(key);
        return VARIABLE.equals(strval) ? value : string2Date(strval);
    }

    /**
     * Try to resolve a string as date.
     *
     * @param strval some string to interpret
     * @return <code>null</code> when <code>strval</code> was blank or was not in
     *    {@link #DATE_FORMAT} the interpreted <code>strval</code> otherwise
     */
    public static Date string2Date(String strval) {
        Date result = null;
        if (StringUtils.isNotBlank(strval) && !UNLIMITED.equals(strval)) {
            synchronized (DATE_FORMAT) {
                try {
                    result = DATE_FORMAT.parse(strval);
                } catch (Throwable ex) {
                    logger.warn(strval+" is not a well-formatted date", ex);
                }
            }
        }
        return result;
    }

    /**
     * Get a release custom property and interpret it.
     *
     * @param key the key to lookup
     * @return release value if existing, otherwise <code>null</code>
     */
    public ReleaseId getRelease(String key) {
        return string2ReleaseId(getString(key));
    }

    /**
     * Try to resolve a string as release.
     *
     * @param strval some string to interpret
     * @return <code>null</code> when <code>strval</code> was blank or a ReleaseId otherwise
     */
    public static ReleaseId string2ReleaseId(String strval) {
        return (StringUtils.isNotBlank(strval) && !UNLIMITED.equals(strval)) ? new ReleaseId(strval) : null;
    }

    /**
     * Test wether this type is applicable to the given release or not.
     * @param release the release to test or <code>null</code> if every type is applicable
     * @return <code>true</code> if this type is available for the release, otherwise <code>false</code>
     */
    public boolean isApplicableFor(ReleaseId release) {
        if (release == null) {
            return true;
        }
        ReleaseId since = getRelease(SINCE);
        // Both bounds are inclusive: a release equal to since or until is applicable, and a
        // missing bound is open-ended.
        if (since == null || since.compareTo(release) <= 0) {
            ReleaseId until = getRelease(UNTIL);
            if (until == null || until.compareTo(release) >= 0) {
                return true;
            }
        }
        return false;
    }

    /////////////////////////////////////
    public Map<String, String> getProperties() {
        // Copies into a TreeMap so the output order is sorted by key; toString and the Cache
        // checksum depend on this stable order.
        Map<String, String> sorted = new TreeMap<String, String>();
        // propertyNames walks the defaults chain too, so inherited values are included.
        for (Enumeration<?> keys = props.propertyNames(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            sorted.put(key, props.getProperty(key));
        }
        return Collections.unmodifiableMap(sorted);
    }

    /**
     * @param option the option to test
     * @return <code>true</code> if the option has no value other than this type's (since/until ignored)
     */
    protected boolean isVoid(LicenseType option) {
        boolean result = true;
        if (option != null) {
            for (Enumeration<?> keys = option.props.propertyNames(); keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                // Compares the option's own keys against this type's resolved values; keys only in
                // this type are not considered.
                if (SINCE.equals(key) || UNTIL.equals(key)) continue;
                String baseVal = this.getString(key);
                String optVal = option.getString(key);
                if (!StringUtils.equals(baseVal, optVal)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /////////////////////////////////////
    /**
     * Add an option to this type's options
     * @param option the option type to add to the options map
     */
    public void addOption(LicenseType option) {
        // Options without a type name or adding nothing beyond this type are dropped silently.
        if (  option != null
           && option.getType() != null
           && !isVoid(option)
           ) {
            if (options == null) {
                options = new LinkedHashMap<String, LicenseType>(4);
            }
            // A second option with the same type name replaces the first but keeps its original
            // insertion position in the LinkedHashMap.
            options.put(option.getType(), option);
            // The options map's string form is stored as a property so it shows up in
            // getProperties and in the checksum.
            setProperty(OPTIONS, options.toString());
        }
    }

    public LicenseType getOption(String name) {
        return ((name != null && options != null) ? options.get(name) : null);
    }

    /**
     * Get this type's options
     * @return the unmodifiable options registered for this type (empty if no options exist)
     */
    public Map<String, LicenseType> getOptions() {
        return options != null ? Collections.unmodifiableMap(options) : Collections.EMPTY_MAP;
    }

    /**
     * Get this type's options available for <code>release</code>
     * @param release the release for which options should be filtered or <code>null</code> for all options
     * @return the unmodifiable options registered for this type (empty if no options exist)
     */
    public Map<String, LicenseType> getOptions(ReleaseId release) {
        if (release == null || options == null || options.isEmpty()) {
            return getOptions();
        }
        Map<String, LicenseType> result = new LinkedHashMap<String, LicenseType>(options.size());
        for (Map.Entry<String, LicenseType> entry : options.entrySet()) {
            if (entry.getValue().isApplicableFor(release)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result != null ? Collections.unmodifiableMap(result) : Collections.EMPTY_MAP;
    }

    /**
     * Get this type's options
     * @return the options list
     */
    public Collection<LicenseType> getOptionList() {
        return options != null ? Collections.unmodifiableCollection(options.values()) : Collections.EMPTY_LIST;
    }

    /**
     * Get this type's options available for <code>release</code>
     * @param release the release for which options should be filtered or <code>null</code> for all options
     * @return the options list
     */
    public Collection<LicenseType> getOptionList(ReleaseId release) {
        Map<String, LicenseType> result = getOptions(release);
        return (result != null && result.size() > 0) ? Collections.unmodifiableCollection(result.values()) : Collections.EMPTY_LIST;
    }

    /////////////////////////////////////

    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof LicenseType) {
            LicenseType other = (LicenseType)obj;
            // Equality is by type name only, so two definitions with the same name but different
            // properties are equal; hashCode is not overridden to match.
            return (  (this.getType() == other.getType())
                   || ((this.getType() != null) && this.getType().equals(other.getType()))
                   );
        }
        return false;
    }

    /////////////////////////////////////
    /**
     * Serializes the description to string.
     *
     * @return the string representation
     */
    public String toString() {
        return getProperties().toString();
    }

    /////////////////////////////////////
    protected Properties linkProps(Cache others) {
        // Runs on every call, even when already linked, so options added later still receive the
        // metadata.
        metaInfo = others.getMetaInfo();
        if (options != null && !options.isEmpty()) {
            for (LicenseType option : options.values()) {
                option.metaInfo = metaInfo;
            }
        }

        if (!linked) {
            Properties defaults = others.getDefaults();
            if (StringUtils.isNotBlank(base)) {
                LicenseType parent = others.get(base);
                // The self check stops a type extending itself; longer cycles between types are
                // not detected here.
                if (parent != null && parent != this) {
                    // Linking the parent first means its own chain is complete before it becomes
                    // this type's defaults.
                    defaults = parent.linkProps(others);

                    Map<String, LicenseType> parentOptions = parent.getOptions();
                    if (parentOptions.size() > 0) {
                        Map<String, LicenseType> inheritedOptions = new LinkedHashMap<String, LicenseType>(parentOptions.size());
                        for (Map.Entry<String, LicenseType> parentOption : parentOptions.entrySet()) {
                            // An inherited option that adds nothing beyond this type's values is
                            // dropped.
                            if (isVoid(parentOption.getValue())) {
                                logger.debug(getType()+": Ignoring inherited void option: "+parentOption.getKey());
                                continue;
                            }
                            inheritedOptions.put(parentOption.getKey(), parentOption.getValue());
                        }
                        if (inheritedOptions.size() > 0) {
                            if (options == null || options.isEmpty()) {
                                this.options = inheritedOptions;
                            } else {
                                Map<String, LicenseType> mergedOptions = new LinkedHashMap<String, LicenseType>(options.size() + inheritedOptions.size());
                                // Inherited options go in first and own options second, so an own
                                // option with the same name overrides the parent's while keeping
                                // the parent's position.
                                mergedOptions.putAll(inheritedOptions);
                                mergedOptions.putAll(options);
                                this.options = mergedOptions;
                            }
                        }
                    }
                }
            }

            // Own values are copied on top of a Properties backed by the defaults, so lookups fall
            // back to the parent only for keys this type lacks.
            Properties merged = new Properties(defaults);
            merged.putAll(props);
            props = merged;

            // Prevents relinking, which would otherwise nest a further defaults layer on each
            // call.
            linked = true;
        }
        return props;
    }

    /////////////////////////////////////
    public static final class Cache extends LinkedHashMap<String, LicenseType> {
        private MetaInfo metaInfo;
        private Properties defaults;
        private String signature;

        private static Properties defaultsCached = null;
        private static synchronized Properties getLicenseTypeProperties() {
            // The bundled properties are loaded once per class loader and shared; a failed load
            // leaves an empty set cached permanently.
            if (defaultsCached == null) {
                defaultsCached = new Properties();
                try {
                    InputStream input = LicenseType.class.getResourceAsStream("LicenseType.properties");
                    try {
                        defaultsCached.load(input);
                    } finally {
                        if (input != null) input.close();
                    }
                } catch (IOException ex) {
                    logger.warn("Reading LicenseType default properties failed", ex);
                }
            }
            return defaultsCached;
        }

        public Cache() {
            metaInfo = new MetaInfo();
            // Each cache gets its own layer over the shared properties, so changes to it do not
            // reach other caches.
            defaults = new Properties(getLicenseTypeProperties());
        }

        public void setBoolean(String properties) {
            splitNames(properties, metaInfo.booleans);
        }

        public void setNumeric(String properties) {
            splitNames(properties, metaInfo.numerics);
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void addFeature(LicenseType feature) {
            if (  feature != null
               && feature.getType() != null
               ) {
                metaInfo.features.put(feature.getType(), feature);
            }
        }

        public void addLimit(LicenseType limit) {
            if (  limit != null
               && limit.getType() != null
               ) {
                metaInfo.limits.put(limit.getType(), limit);
            }
        }

        public void addProduct(LicenseType product) {
            if (  product != null
               && product.getType() != null
               ) {
                // Linked before being stored, so the base named in extends must already have been
                // added or it is ignored.
                product.linkProps(this);
                this.put(product.getType(), product);
            }
        }

        /**
         * @return the metaInfo
         */
        public MetaInfo getMetaInfo() {
            return metaInfo;
        }

        /**
         * @return the checkSum of this definitions
         */
        protected long getCheckSum() {
            // High 32 bits come from the products' string form; the low part mixes the boolean and
            // numeric name lists, so reordering either list changes the result.
            long checksum = ((long)this.toString().hashCode() << 32)
                + ((metaInfo.booleans.toString().hashCode() << 4) ^ (metaInfo.numerics.toString().hashCode()))
                ;
            return checksum;
        }

        /**
         * @return the current singature of this definitions
         */
        protected String getSignature() {
            // Hex digits in upper case, the form compared against the signature set from the
            // definitions.
            return Long.toHexString(getCheckSum()).toUpperCase();
        }

        /**
         * @return <code>true</code> if the current signature matches the set signature of these definitions, otherwise <code>false</code>
         */
        public boolean checkSignature() {
            // Fails when no signature was set, since getSignature never returns null.
            return getSignature().equals(signature);
        }

        protected void splitNames(String names, List<String> list) {
            // Replaces the previous list; tokens are trimmed and duplicates dropped, but empty
            // names between commas are kept as tokens only when non-blank after split.
            list.clear();
            if (names != null) {
                for (StringTokenizer parser = new StringTokenizer(names,","); parser.hasMoreTokens();) {
                    String name = parser.nextToken().trim();
                    if (!list.contains(name)) {
                        list.add(name);
                    }
                }
            }
        }

        /**
         * @return the Properties as defaults for the license types
         */
        protected Properties getDefaults() {
            return defaults;
        }
    }

    /////////////////////////////////////
    // Meta Information
    /////////////////////////////////////
    public static final class MetaInfo {
        /**
         * Shared by all MetaInfo instances; setHiddenLabels replaces the list object rather than
         * its contents.
         */
        public static List<String> hiddenLabels = new ArrayList<String>();   // labels left out of the boolean properties

        protected List<String>booleans = new ArrayList<String>(16);
        protected List<String>numerics = new ArrayList<String>(4);

        protected Map<String,LicenseType> features = new TreeMap<String, LicenseType>();
        protected Map<String,LicenseType> limits = new TreeMap<String, LicenseType>();

        /**
         * list containing all of the visible properties, filled by getPropertyLabels()
         */
        private List<String> properties=null;

        /**
         * list containing the labels for the properties, filled by getPropertyLabels()
         */
        private List<String> labels=null;

        public List<String> getBooleanProperties() {
            List<String> visibleBooleans = new ArrayList<String>();

            for (String booleanLabel : booleans) {
                if(!hiddenLabels.contains(booleanLabel)) {
                    visibleBooleans.add(booleanLabel);
                }
            }

            return Collections.unmodifiableList(visibleBooleans);
        }

        public List<String> getNumericProperties() {
            return Collections.unmodifiableList(numerics);
        }

        /**
         * Rebuilds both labels and properties on each call, and they stay index-aligned;
         * getProperties returns null until this has been called.
         */
        public List<String> getPropertyLabels() {
            labels = new ArrayList<String>(booleans.size()+numerics.size());
            properties = new ArrayList<String>(booleans.size()+numerics.size());
            for (String label : booleans) {
                // Hidden labels are filtered from booleans only; numeric properties are always
                // listed.
                if(hiddenLabels.contains(label)) {
                    continue;
                }
                labels.add(getLabel(label));
                properties.add(label);
            }
            for (String label : numerics) {
                labels.add(getLabel(label));
                properties.add(label);
            }
            return Collections.unmodifiableList(labels);
        }

        public boolean isBoolean(String property) {
            return booleans.contains(property);
        }

        public boolean isNumeric(String property) {
            return numerics.contains(property);
        }

        public Collection<LicenseType> getFeatures() {
            return ((features.size() > 0) ? Collections.unmodifiableCollection(features.values()) : Collections.EMPTY_SET);
        }

        public Collection<LicenseType> getFeatures(ReleaseId release) {
            if (release == null || features.isEmpty()) {
                return getFeatures();
            }

            List<LicenseType> result = new ArrayList<LicenseType>(features.size());
            for (Map.Entry<String, LicenseType> feature : features.entrySet()) {
                if (feature.getValue().isApplicableFor(release)) {
                    result.add(feature.getValue());
                }
            }
            return result;
        }

        public Collection<LicenseType> getLimits() {
            return ((limits.size() > 0) ? Collections.unmodifiableCollection(limits.values()) : Collections.EMPTY_SET);
        }

        public Collection<LicenseType> getLimits(ReleaseId release) {
            if (release == null || limits.isEmpty()) {
                return getLimits();
            }

            List<LicenseType> result = new ArrayList<LicenseType>(limits.size());
            for (Map.Entry<String, LicenseType> limit : limits.entrySet()) {
                if (limit.getValue().isApplicableFor(release)) {
                    result.add(limit.getValue());
                }
            }
            return result;
        }

        /**
         * @return the properties
         */
        public List<String> getProperties() {
            return properties;
        }

        /**
         * @param property the property to retrieve the label for
         * @return the label for the given property
         */
        public static String getLabel(String property) {
            StringBuffer buf = new StringBuffer(property.length()+4);
            for (int i = 0; i < property.length(); i++) {
                char c = property.charAt(i);
                if (i == 0) {
                    c = Character.toUpperCase(c);
                } else
                if (Character.isUpperCase(c) && !Character.isUpperCase(property.charAt(i-1))) {
                    buf.append('\n');
                }
                buf.append(c);
            }
            return buf.toString();
        }

        /**
         * @param hiddenLabels the hideLabels to set
         */
        public static void setHiddenLabels(List<String> hiddenLabels) {
            MetaInfo.hiddenLabels = hiddenLabels;
        }
    }

    /////////////////////////////////////
    // definitions of license types
    /////////////////////////////////////

    /**
     * Get the license type definitions
     * @return the license type definitions
     */
    public static final Cache getDefinedTypes() {
        // Parses the bundled definitions anew on every call; on any error the partly filled cache
        // is returned and only logged.
        Cache found = new Cache();
        try {
            Digester parser = DigesterLoader.createDigester(LicenseCodeImpl.class.getResource("LicenseTypeRules.xml"));
            parser.push(found);
            parser.parse(LicenseCodeImpl.class.getResourceAsStream("LicenseTypes.xml"));
        } catch (Throwable ex) {
            logger.error("getDefinedTypes() failed", ex);
        }
        return found;
    }

    /**
     * Get the license type definitions available on the given release
     * @param release the release to get the license types for or <code>null</code> for all license types
     * @return the license type definitions
     */
    public static Map<String, LicenseType> getAvailableTypes(ReleaseId release) {
        if (release == null) {
            return getDefinedTypes();
        }

        Map<String, LicenseType> result = new LinkedHashMap<String, LicenseType>();
        for (Map.Entry<String, LicenseType> entry : getDefinedTypes().entrySet()) {
            if (entry.getValue().isApplicableFor(release)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static LicenseType getDefinition(String name) {
        LicenseType product = null;
        if (StringUtils.isNotBlank(name)) {
            LicenseType.Cache products = LicenseType.getDefinedTypes();
            // A definition is returned only when the computed signature matches the one stored in
            // the definitions.
            if (products.checkSignature()) {
                product = products.get(name);
            } else {
                logger.fatal("!!!! Security breach: License types signature is invalid !!!! -- Ignoring <"+name+"> license");
            }
        }
        return product;
    }

    /**
     * Check, print the checksum of, or list the license type definitions compiled into code
     * @param args the commands "check", "checksum" (default) or "list"
     */
    public static void main(String[] args) {
        Cache types = getDefinedTypes();
        String checksum = "checksum";
        // With no arguments, prints the checksum.
        if (args.length == 0) {
            args = new String[] { checksum };
        }
        for (int i = 0; i < args.length; i++) {
            // "check" is case-insensitive while "checksum" and "list" must match exactly.
            if (args[i].equalsIgnoreCase("check")) {
                if (types == null) {
                    types = getDefinedTypes();
                }
                if (types.checkSignature()) {
                    System.out.println("Checksum is valid");
                } else {
                    System.err.println("Checksum is invalid !!!");
                    // Exits with 1 on mismatch, so later arguments are not processed.
                    System.exit(1);
                }
            } else
            if (args[i].equals(checksum)) {
                System.out.println("Checksum: "+types.getSignature());
            } else
            if (args[i].equals("list")) {
                System.out.println(types);
            }
        }
        System.exit(0);
    }
}
