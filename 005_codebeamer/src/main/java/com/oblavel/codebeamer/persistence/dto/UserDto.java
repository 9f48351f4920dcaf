/*
 * Holds one user account's profile, login state and display preferences, and serves as both a
 * Principal and a referable entity with link, icon and ordering rules. Most string setters trim
 * their input and store blank values as null, so callers can test for null alone. Locale, time
 * zone and the date formatters are derived lazily from the stored language, country and pattern
 * fields and kept in transient caches. The locale, country, language and time-zone setters clear
 * or rebuild these caches so later reads see the new values. Helpers cover case-insensitive search
 * matching, splitting the combined email field, and diffing two records.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.manager.user.UserNameCustomizer;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.naming.Name;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.lang3.StringUtils;

/**
 * User DTO class.
 */
public class UserDto extends NamedDto implements ReferableDto, Principal {

    /** Key of the internal link [USER:<n>]. */
    public static final String INTERWIKI_LINK_TYPE = "USER";

    /**
     * Default date format.
     */
    public static final String DEFAULT_DATE_FORMAT = "MMM dd yyyy";

    /**
     * Default date+time format.
     */
    public static final String DEFAULT_DATE_TIME_FORMAT = "MMM dd yyyy HH:mm";

    /**
     * Prefix that getMapUrl puts in front of the comma-joined address parts.
     */
    private static final String GOOGLE_MAPS_URL = "http://maps.google.com/?q=";

    /**
     * Separator inside the single stored email value; splitEmails cuts on it, so "p;q" is read as
     * two addresses.
     */
    public static final String MULTIPLE_EMAIL_DELIMITER = ";";

    /**
     * Status values: setActivated writes ACTIVATED or DISABLED, and the is* checks read them back;
     * INACTIVATION is only ever read here.
     */
    public static final String ACTIVATED = "activated";
    public static final String DISABLED = "disabled";
    public static final String INACTIVATION = "inactivation";

    /** Cached date format. */
    private transient FastDateFormat dateFormat;

    /** Cached date+time format. */
    private transient FastDateFormat dateTimeFormat;

    /**
     * Kinds of change reported by diff: TimeZoneAndDateFormat when the time zone or date pattern
     * differs, Other for any of the compared profile fields.
     */
    public enum UserDiff {
        TimeZoneAndDateFormat, Other
    }

    /**
     * The session flags and eauth id are transient, like the cached formats, locale and time zone,
     * so Java serialization drops them; the caches are rebuilt lazily from the stored patterns on
     * first use.
     */
    private transient boolean loggedIn = false;

    private transient boolean authenticated = false;

    private transient String eauthid = null;

    /** If the user consented marketing. */
    private boolean marketingConsentAccepted;

    /** If the user consented sales. */
    private boolean salesConsentAccepted;

    /** Login password. */
    private transient String password;

    /** Record status. */
    private String status;

    /** Host name. */
    private String hostName;

    /** First name. */
    private String firstName;

    /** Last name. */
    private String lastName;

    /** Title. */
    private String title;

    /** Address. */
    private String address;

    /** Zip. */
    private String zip;

    /** City. */
    private String city;

    /** State. */
    private String state;

    /** Source of interest. */
    private transient String sourceOfInterest;

    /** Reserved SCC field. */
    private transient String scc;

    /** Team size. */
    private transient String teamSize;

    /** Division size. */
    private transient String divisionSize;

    /** Company name. */
    private String company;

    /** Registration source */
    private String registrationSource;

    /** Country. */
    private String country;

    /** Language code. */
    private String language;

    /** E-Mail. */
    private String email;

    /** client specific mail. mailto -tag */
    private transient String emailClient;

    /** Phone. */
    private String phone;

    /** Mobile. */
    private String mobile;

    /** Pattern of the date format. */
    private String dateFormatPattern;

    /** Pattern of the date+time format. */
    private String dateTimeFormatPattern;

    /** Pattern of the time zone. */
    private String timeZonePattern;

    /** Limits nr of downloads. */
    private transient int downloadLimit = -1;

    /** Browser info. */
    private transient String browser;

    /** Optional skills info. */
    private String skills;

    /** Wiki home page id. */
    private Integer wikiHomepageId;

    /** Registration date. */
    private Date registryDate;

    /** Referring URL. */
    private String referrerUrl;

    /** Date/time of the last login session. */
    private Date lastLogin;

    private String unused0;

    private String unused1;

    /**
     * Holds any Number; the copy constructor passes it through unchanged and diff never compares
     * it.
     */
    private Number currentWorkSpaceId = null;

    @Deprecated
    private String type;

    @Deprecated
    private UserLicenseType kind;

    
    /** Geo location data. */
    private transient GeoLocationDto geoLocation; 

	/**
	 * Unlike most string setters, setIndustry stores its argument as given, without trimming or
	 * turning blank into null.
	 */
	private String industry = null;

    /** LDAP account name. */
    private transient Name ldapName;

    public UserDto() {
    }

    /**
     * Passes a null name to the NamedDto constructor, so only the id is known.
     */
    public UserDto(Integer userId) {
        super(userId, null);
    }

    public UserDto(Integer userId, String name) {
        super(userId, name);
    }

    public UserDto(NamedDto user) {
        super(user);
    }

    /**
     * Copy constructor: after NamedDto copies its own part, copies the profile, session state, and
     * the cached date formats and time zone, so the copy formats dates the same way without
     * rebuilding them. With a null argument only the super constructor runs. Fields not assigned
     * here, such as the consent flags, industry, registration source, LDAP name, type and kind,
     * keep their defaults. The locale cache is not copied; getLocale rebuilds it from the copied
     * language and country.
     */
    public UserDto(UserDto user) {
        super(user);
        if (user != null) {
            this.address = user.getAddress();
            this.authenticated = user.isAuthenticated();
            this.browser = user.getBrowser();
            this.city = user.getCity();
            this.company = user.getCompany();
            this.country = user.getCountry();
            this.currentWorkSpaceId = user.getCurrentWorkSpaceId();
            // Shares the source's FastDateFormat instances, which are immutable, instead of
            // re-deriving them from the patterns.
            this.dateFormat = user.dateFormat;
            this.dateFormatPattern = user.dateFormatPattern;
            this.dateTimeFormat = user.dateTimeFormat;
            this.dateTimeFormatPattern = user.dateTimeFormatPattern;
            this.divisionSize = user.getDivisionSize();
            this.downloadLimit = user.getDownloadLimit();
            this.eauthid = user.getEauthid();
            this.email = user.getEmail();
            this.emailClient = user.getEmailClient();
            this.firstName = user.getFirstName();
            this.geoLocation = user.getGeoLocation();
            this.hostName = user.getHostName();
            this.language = user.getLanguage();
            this.lastLogin = user.getLastLogin();
            this.lastName = user.getLastName();
            this.loggedIn = user.isLoggedIn();
            this.mobile = user.getMobile();
            this.password = user.getPassword();
            this.phone = user.getPhone();
            this.referrerUrl = user.getReferrerUrl();
            this.registryDate = user.getRegistryDate();
            this.scc = user.getScc();
            this.skills = user.getSkills();
            this.sourceOfInterest = user.getSourceOfInterest();
            this.state = user.getState();
            this.status = user.getStatus();
            this.teamSize = user.getTeamSize();
            // Copies the resolved time zone as well as its pattern, so getTimeZone on the copy
            // returns the same object without resolving it again.
            this.timeZone = user.getTimeZone();
            this.timeZonePattern = user.getTimeZonePattern();
            this.title = user.getTitle();
            this.unused0 = user.getUnused0();
            this.unused1 = user.getUnused1();
            this.wikiHomepageId = user.getWikiHomepageId();
            this.zip = user.getZip();
        }
    }

    /**
     * Joins first and last name with one space, skipping a missing part: ("Ann", "Lee") gives "Ann
     * Lee", (null, "Lee") gives "Lee", and both null gives null rather than an empty string.
     */
    public String getRealName() {
        if (firstName == null && lastName == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder(150);
        if (firstName != null) {
            buf.append(firstName);
        }
        if (lastName != null) {
            if (buf.length() > 0) {
                buf.append(" ");
            }
            buf.append(lastName);
        }
        return buf.toString();
    }

    /**
     * Starts from the login name and replaces it with the customizer's result only when
     * customization is switched on.
     */
    public String getCustomizedName() {
        String result = getName();
        UserNameCustomizer userNameCustomizer = UserNameCustomizer.getInstance();
        if(UserNameCustomizer.isCustomized()) {
            result = userNameCustomizer.getCustomizedName(this);
        }

        return result;
    }

    /**
     * Orders by short description (the login name) ignoring case, then by id when both sides are
     * UserDto. Every UserDto is a ReferableDto, so the Principal branch is reached only for other
     * Principal types, which are compared by name; anything else falls back to NamedDto ordering.
     */
    @Override
    public int compareTo(Object obj) {
        int result = -1;
        if (obj == this) {
            result = 0;
        } else if (obj instanceof ReferableDto) {
            ReferableDto other = (ReferableDto)obj;
            result = compareStringIgnoreCase(    getShortDescription(),
                                                 other.getShortDescription());
            // Breaks ties between names that differ only in case, e.g. "Admin" and "admin", by
            // comparing ids.
            if (result == 0 && other instanceof UserDto) {
                result = compareInteger(this.getId(), ((UserDto)other).getId());
            }
        } else if(obj instanceof Principal) {
            final Principal other = (Principal) obj;
            result = compareStringIgnoreCase(getName(), other.getName());
        } else {
            result = super.compareTo(obj);
        }
        return result;
    }

    /**
     * Sets the EauthID (used in EAuth environment).
     * The stored value is trimmed, empty strings will be substituted to NULL.
     * @param value EauthID value, trimmed, empty values are substituted to NULL
     */
    public void setEauthid(String value) {
        this.eauthid = trimToNull(value);
    }

    public String getEauthid() {
        return eauthid;
    }

    /**
     * Converts epoch milliseconds to a Date and stores it through setLastLogin.
     */
    public void setLastLoginTime(long time) {
        setLastLogin(new Date(time));
    }

    public Number getCurrentWorkSpaceId() {
        return currentWorkSpaceId;
    }

    public void setCurrentWorkSpaceId(Number id) {
        this.currentWorkSpaceId = id;
    }

    /**
     * Tries the patterns in order and returns a formatter in the user's time zone for the first
     * non-null one that FastDateFormat accepts; any Throwable from a bad pattern is swallowed and
     * the next pattern tried. Returns null only if every pattern is null or rejected. E.g. (null,
     * DEFAULT_DATE_FORMAT) yields the default formatter.
     */
    private FastDateFormat createFastDateFormat(String... formats) {
        for (String format : formats) {
            try {
                if (format == null) {
                    continue;
                }
                return FastDateFormat.getInstance(format, getTimeZone());
            } catch (Throwable th) {
                /* NOP */
            }
        }
        return null;
    }

    /**
     * Built lazily because the cache is transient and may be null after deserialization or before
     * any pattern was set; a stored pattern wins, otherwise DEFAULT_DATE_FORMAT is used.
     */
    public FastDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = createFastDateFormat(dateFormatPattern, DEFAULT_DATE_FORMAT);
        }
        return dateFormat;
    }

    /**
     * Reads the pattern back from the effective formatter, so it shows the default when the stored
     * pattern is null.
     */
    public String getDatePattern() {
        return getDateFormat().getPattern();
    }

    /**
     * Same lazy scheme as getDateFormat, using the date+time pattern and its default.
     */
    public FastDateFormat getDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = createFastDateFormat(dateTimeFormatPattern, DEFAULT_DATE_TIME_FORMAT);
        }
        return dateTimeFormat;
    }

    public String getDateTimePattern() {
        return getDateTimeFormat().getPattern();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Setting true also marks the user logged in and stamps last login with the current time;
     * setting false clears only the authenticated flag and leaves loggedIn and lastLogin as they
     * were.
     */
    public void setAuthentication(boolean value) {
        this.authenticated = value;
        if (this.authenticated) {
            setLoggedIn(true);
            setLastLoginTime(System.currentTimeMillis());
        }
    }

    /**
     * <p>matches.</p>
     *
     * @param flt a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean matches(String flt) {
        // A null, empty or "*" filter matches every user.
        if (flt == null || flt.length() == 0 || flt.equals("*")) {
            return true;
        }
        // Lower-cases the filter once (default locale), then looks for it as a substring in the
        // login name, real name and contact fields, skipping null fields. E.g. "lin" matches a
        // user whose city is "Berlin".
        flt = flt.toLowerCase();
        String fullName = getRealName();
        return (getName().toLowerCase().indexOf(flt) != -1
                || (fullName != null && fullName.toLowerCase().indexOf(flt) != -1)
                || (getEmail() != null && getEmail().toLowerCase().indexOf(flt) != -1)
                || (getCompany() != null && getCompany().toLowerCase().indexOf(flt) != -1)
                || (getAddress() != null && getAddress().toLowerCase().indexOf(flt) != -1)
                || (getPhone() != null && getPhone().toLowerCase().indexOf(flt) != -1)
                || (getMobile() != null && getMobile().toLowerCase().indexOf(flt) != -1)
                || (getCountry() != null && getCountry().toLowerCase().indexOf(flt) != -1)
                || (getCity() != null && getCity().toLowerCase().indexOf(flt) != -1)
                || (getZip() != null && getZip().toLowerCase().indexOf(flt) != -1)
                || (getSkills() != null && getSkills().toLowerCase().indexOf(flt) != -1));
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Leading and trailing spaces are removed from the password, and a blank one is stored as
     * null.
     */
    public void setPassword(String password) {
        this.password = trimToNull(password);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = trimToNull(status);
    }

    /**
     * Passing false writes DISABLED, so isDisabled becomes true and isActivated false.
     */
    public void setActivated(boolean activated) {
        setStatus(activated ? ACTIVATED : DISABLED);
    }

    public boolean isActivated() {
        // Case-sensitive test of the first character only: any status starting with 'a', such as
        // "activated", counts, while "Activated" does not. isDisabled and isInActivation instead
        // compare the whole value ignoring case.
        return (status != null && status.length() != 0 && status.charAt(0) == 'a');
    }

    public boolean isDisabled() {
        return (status != null && status.length() != 0 && DISABLED.equalsIgnoreCase(status));
    }

    public boolean isInActivation() {
        return (status != null && status.length() != 0 && INACTIVATION.equalsIgnoreCase(status));
    }

    @Deprecated
    public String getType() {
        return type;
    }

    @Deprecated
    public void setType(String type) {
        this.type = trimToNull(type);
    }

    @Deprecated
    public UserLicenseType getKind() {
        return kind;
    }

    @Deprecated
    public void setKind(UserLicenseType kind) {
        this.kind = kind;
    }

    @Deprecated
    public boolean kindOf(Enum<?> check) {
        // False when no kind is set; otherwise defers to the kind's own check.
        return this.kind != null && kind.kindOf(check);
    }

    /**
     * <p>getHostName.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * <p>setHostName.</p>
     *
     * @param hostName a {@link java.lang.String} object.
     */
    public void setHostName(String hostName) {
        this.hostName = trimToNull(hostName);
    }

    /**
     * <p>Getter for the field <code>firstName</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * <p>Setter for the field <code>firstName</code>.</p>
     *
     * @param firstName a {@link java.lang.String} object.
     */
    public void setFirstName(String firstName) {
        this.firstName = trimToNull(firstName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = trimToNull(lastName);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = trimToNull(title);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = trimToNull(address);
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = trimToNull(zip);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = trimToNull(city);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = trimToNull(state);
    }

    public String getSourceOfInterest() {
        return sourceOfInterest;
    }

    public void setSourceOfInterest(String sourceOfInterest) {
        this.sourceOfInterest = trimToNull(sourceOfInterest);
    }

    public String getScc() {
        return scc;
    }

    public void setScc(String scc) {
        this.scc = trimToNull(scc);
    }

    public String getTeamSize() {
        return teamSize;
    }

    public void setTeamSize(String teamSize) {
        this.teamSize = trimToNull(teamSize);
    }

    public String getDivisionSize() {
        return divisionSize;
    }

    public void setDivisionSize(String divisionSize) {
        this.divisionSize = trimToNull(divisionSize);
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = trimToNull(company);
    }

    public String getCountry() {
        return country;
    }

    /** Returns the ISO 3166 country display name in English. */
    public String getCountryName() {
        if (country == null) {
            return null;
        }
        // Uses the stored code as the country of an English locale and asks for its display name
        // in US English, e.g. "DE" gives "Germany".
        return new Locale(Locale.ENGLISH.getLanguage(), country)
                    .getDisplayCountry(Locale.US);
    }

    public void setCountry(String country) {
        // Clears the cached locale so the next getLocale rebuilds it with the new country.
        this.country = trimToNull(country);
        this.locale = null;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = trimToNull(language);
        this.locale = null;
    }

    private transient Locale locale;
    /** @return user's locale, never null */
    public Locale getLocale() {
        // Built lazily from language and country, defaulting to English and an empty country:
        // language null with country "DE" gives en_DE. setLanguage and setCountry reset this
        // cache.
        if (locale == null) {
            locale = new Locale(language != null ? language : Locale.ENGLISH.getLanguage(),
                                country != null ? country : "");
        }
        return locale;
    }

    /**
     * Returns the user email, which may contain multiple addresses separated by MULTIPLE_EMAIL_DELIMITER
     * @return the stored email value
     */
    public String getEmail() {
        return email;
    }

    /**
     * Returns the list of the user multiple individual email addresses
     * @return the list of individual email addresses
     */
    public List<String> getEmails() {
        // Returns a list even when no email is stored; it is then empty.
        return splitEmails(getEmail());
    }

    public void setEmail(String email) {
        this.email = trimToNull(email);
    }

    public String getEmailClient() {
        return emailClient;
    }

    public void setEmailClient(String emailClient) {
        this.emailClient = trimToNull(emailClient);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = trimToNull(phone);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = trimToNull(mobile);
    }

    public String getDateFormatPattern() {
        return dateFormatPattern;
    }

    public void setDateFormatPattern(String pattern) {
        // Blank input means DEFAULT_DATE_FORMAT, and the formatter is rebuilt at once in the
        // current time zone. If FastDateFormat rejects the pattern, the formatter falls back to
        // the default while dateFormatPattern keeps the rejected text.
        try {
            dateFormatPattern = trimToNull(pattern);
            if (dateFormatPattern == null) {
                dateFormatPattern = DEFAULT_DATE_FORMAT;
            }
            dateFormat = FastDateFormat.getInstance(dateFormatPattern, getTimeZone());
        } catch (RuntimeException ex) {
            dateFormat = FastDateFormat.getInstance(DEFAULT_DATE_FORMAT, getTimeZone());
        }
    }

    public String getDateTimeFormatPattern() {
        return dateTimeFormatPattern;
    }

    public void setDateTimeFormatPattern(String pattern) {
        // Trimmed before the try block, unlike setDateFormatPattern; otherwise the same rules
        // apply: blank becomes the default pattern, and a rejected pattern stays stored while the
        // formatter uses the default.
        dateTimeFormatPattern = trimToNull(pattern);

        try {
            if (dateTimeFormatPattern == null) {
                dateTimeFormatPattern = DEFAULT_DATE_TIME_FORMAT;
            }
            dateTimeFormat = FastDateFormat.getInstance(dateTimeFormatPattern, getTimeZone());
        } catch (RuntimeException ex) {
            dateTimeFormat = FastDateFormat.getInstance(DEFAULT_DATE_TIME_FORMAT, getTimeZone());
        }
    }

    /** Cached time zone. */
    private transient TimeZone timeZone;

    /**
     * <p>Getter for the time zone.</p>
     *
     * @return a TimeZone object, never null.
     */
    public TimeZone getTimeZone() {
        // Resolved lazily and cached; no pattern means the JVM default zone. TimeZone.getTimeZone
        // returns GMT for an ID it does not know rather than throwing, so the catch falls back to
        // the default only on other failures.
        if (timeZone == null) {
            if (timeZonePattern == null) {
                timeZone = TimeZone.getDefault();
            } else {
                try {
                    timeZone = TimeZone.getTimeZone(timeZonePattern);
                } catch (Exception ex) {
                    timeZone = TimeZone.getDefault();
                }
            }
        }
        return timeZone;
    }

    public String getTimeZonePattern() {
        return timeZonePattern;
    }

    public void setTimeZonePattern(String pattern) {
        // Clears the cache first, so the two setters below resolve the time zone from the new
        // pattern.
        timeZone = null;
        timeZonePattern = trimToNull(pattern);

        //make setDateTime*Format* properly update user *Date*Format* fields
        setDateTimeFormatPattern(getDateTimeFormatPattern());
        // Re-running both setters also turns a null date or date+time pattern into its default, so
        // after this call both stored patterns are non-null.
        setDateFormatPattern (getDateFormatPattern());
    }

    public int getDownloadLimit() {
        return downloadLimit;
    }

    public void setDownloadLimit(int downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = trimToNull(browser);
    }

    public String getSkills() {
        return skills;
    }

    public void setSkills(String skills) {
        this.skills = trimToNull(skills);
    }

    public Integer getWikiHomepageId() {
        return wikiHomepageId;
    }

    public void setWikiHomepageId(Integer wikiHomepageId) {
        this.wikiHomepageId = wikiHomepageId;
    }

    public Date getRegistryDate() {
        return registryDate;
    }

    public void setRegistryDate(Date registryDate) {
        this.registryDate = registryDate;
    }

    /**
     * <p>Getter for the field <code>referrerUrl</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getReferrerUrl() {
        return referrerUrl;
    }

    /**
     * <p>Setter for the field <code>referrerUrl</code>.</p>
     *
     * @param referrerUrl a {@link java.lang.String} object.
     */
    public void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = trimToNull(referrerUrl);
    }

    /**
     * <p>Getter for the field <code>lastLogin</code>.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    public Date getLastLogin() {
        return lastLogin;
    }

    /**
     * <p>Setter for the field <code>lastLogin</code>.</p>
     *
     * @param lastLogin a {@link java.util.Date} object.
     */
    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getUnused0() {
        return unused0;
    }

    public void setUnused0(String unused0) {
        this.unused0 = trimToNull(unused0);
    }

    public String getUnused1() {
        return unused1;
    }

    public void setUnused1(String unused1) {
        this.unused1 = trimToNull(unused1);
    }

    /**
     * Returns the user name.
     *
     * @see ReferableDto#getShortDescription()
     */
    @Override
    public String getShortDescription() {
        return getName();
    }

    /** @see ReferableDto#getUrlLink() */
    @Override
    public String getUrlLink() {
        // Id-based path, e.g. id 42 gives "/userdata/42"; with a null id string concatenation
        // gives "/userdata/null".
        return "/userdata/" + getId();
    }

    /** @see ReferableDto#getInterwikiLink() */
    @Override
    public String getInterwikiLink() {
        // E.g. id 42 gives "[USER:42]".
        return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
    }

    /** {@link ReferableDto#getIconUrl()} */
    @Override
    public String getIconUrl() {
        return "/images/entity/user.gif";
    }

    /**
     * @return URL to open up GoogleMaps with
     */
    public String getMapUrl() {
        // Builds "address,city,zip,country", replacing commas inside each part with spaces so the
        // three separators stay unambiguous; a missing part leaves an empty slot.
        StringBuilder addr = new StringBuilder();
        if (getAddress() != null) {
            addr.append(getAddress().replace(',', ' ').trim());
        }
        addr.append(',');
        if (getCity() != null) {
            addr.append(getCity().replace(',', ' ').trim());
        }
        addr.append(',');
        if (getZip() != null) {
            addr.append(getZip().replace(',', ' ').trim());
        }
        addr.append(',');
        if (getCountryName() != null) {
            addr.append(getCountryName().replace(',', ' ').trim());
        }
        // The three separators alone give length 3, so a URL is produced only when the parts add
        // more than 2 characters: zip "1234" alone gives ",,1234," (length 7) and a URL, while
        // city "X" alone gives ",X,," (length 4) and "".
        return addr.length() <= 5? "": GOOGLE_MAPS_URL + addr.toString();
    }
    
    /**
     * @return geolocation data container
     */
    public GeoLocationDto getGeoLocation() {
        return geoLocation;
    }

    /**
     * @param geoLocation
     *            set geolocation data to be saved on UserDto.geoLocation
     */
    public void setGeoLocation(GeoLocationDto geoLocation) {
        this.geoLocation = geoLocation;
    }

    /**
     * @return industry name for user Account details
     */
    public String getIndustry() {
        return industry;
    }

    /**
     * @param industry
     *            set industry name for accounts detail
     */
    public void setIndustry(final String industry) {
        this.industry = industry;
    }

    /**
     * @return if marketing consent check showed acceptance
     */
	public boolean isMarketingConsentAccepted() {
		return marketingConsentAccepted;
	}

	
	/**
	 * change consent
	 * @param marketingConsentAccepted
	 */
	public void setMarketingConsentAccepted(boolean marketingConsentAccepted) {
		this.marketingConsentAccepted = marketingConsentAccepted;
	}

	/**
	 * @return if selling consent check showed acceptance
	 */
	public boolean isSalesConsentAccepted() {
		return salesConsentAccepted;
	}

	
	/**
	 * change consent
	 * @param salesConsentAccepted
	 */
	public void setSalesConsentAccepted(boolean salesConsentAccepted) {
		this.salesConsentAccepted = salesConsentAccepted;
	}

	/**
	 * @return the registration source of the user
	 */
	public String getRegistrationSource() {
		return registrationSource;
	}

	
	/**
	 * @param registrationSource
	 */
	public void setRegistrationSource(String registrationSource) {
		this.registrationSource = registrationSource;
	}

	/** @return null if str was null or empty after trimming; otherwise the trimmed string */
    private static String trimToNull(String str) {
        // E.g. "  " becomes null and " ab " becomes "ab"; shared by the trimming setters and by
        // splitEmails.
        if (str != null) {
            str = str.trim();
            if (str.length() == 0) {
                str = null;
            }
        }
        return str;
    }

    /**
     * Equal to another UserDto, or to a Principal with the same name.
     */
    @Override
    public boolean equals(Object obj) {
        // Another UserDto is compared through the inherited two-argument equals; any other
        // Principal is equal when compareString finds the names equal.
        if (obj == this) {
            return true;
        }
        if(obj instanceof UserDto) {
            return equals(this, (UserDto) obj);
        } else if(obj instanceof Principal) {
            return compareString(getName(), ((Principal)obj).getName())==0;
        }
        return false;
    }

    /** {@link Object#hashCode()} */
    @Override
    public int hashCode() {
        // Uses the id alone, or 0 when it is null.
        return getId() != null ? getId().intValue() : 0;
    }

    /** {@link Object#toString()} */
    @Override
    public String toString() {
        // E.g. name "admin" with id 1 gives "admin [1]"; a null name gives " [1]".
        String nm = this.getName();
        return (nm==null? "": nm) + " [" + getId() + ']';
    }

    /**
     * Utility method to split multiple emails ({@link #MULTIPLE_EMAIL_DELIMITER}) into a list
     * @param multipleEmails combined multiple emails string to be parsed
     * @return the list of parsed distinct individual emails
     */
    public static List<String> splitEmails(String multipleEmails) {
        List<String> parsedEmails = new ArrayList<String>();

        // Null or blank input returns an empty list, never null.
        multipleEmails = trimToNull(multipleEmails);
        if (multipleEmails != null) {
            StringTokenizer parser = new StringTokenizer(multipleEmails, MULTIPLE_EMAIL_DELIMITER);
            while (parser.hasMoreTokens()) {
                // Each token is trimmed and empty ones dropped; exact duplicates are kept once, in
                // first-seen order, so "p ; ;p;q" gives [p, q]. The duplicate check is
                // case-sensitive.
                String senderAddress = trimToNull(parser.nextToken());
                if(senderAddress != null && !parsedEmails.contains(senderAddress)) {
                    parsedEmails.add(senderAddress);
                }
            }
        }

        return parsedEmails;
    }

    /**
	 * @return LDAP account name,
	 *         can be null or contains valid Name
	 */
    public Name getLdapName() {
        return this.ldapName;
    }
	
    public void setLdapName(Name ldapName) {
        this.ldapName = ldapName;
    }

    /**
     * Reports which kinds of fields differ from the other record: Other for any mismatch among the
     * profile fields compared below, TimeZoneAndDateFormat when the time zone or date pattern
     * differs. The set may hold both, one or neither kind. The argument must not be null. Fields
     * left out of both checks, such as mobile, hostName and the date+time pattern, are not
     * compared.
     */
    public Collection<UserDiff> diff(UserDto anotherUserDto) {
        Collection<UserDiff> ret = new HashSet<UserDiff>();

        boolean otherResult = true;
        // StringUtils.equals treats two nulls as equal; the && chain skips the remaining
        // comparisons after the first mismatch, since one is enough for Other.
        otherResult  = otherResult && StringUtils.equals(this.address, anotherUserDto.getAddress());
        otherResult  = otherResult && StringUtils.equals(this.city, anotherUserDto.getCity());
        otherResult  = otherResult && StringUtils.equals(this.company, anotherUserDto.getCompany());
        otherResult  = otherResult && StringUtils.equals(this.country, anotherUserDto.getCountry());
        otherResult  = otherResult && StringUtils.equals(this.divisionSize, anotherUserDto.getDivisionSize());
        otherResult  = otherResult && (this.downloadLimit == anotherUserDto.getDownloadLimit());
        otherResult  = otherResult && StringUtils.equals(this.eauthid, anotherUserDto.getEauthid());
        otherResult  = otherResult && StringUtils.equals(this.email, anotherUserDto.getEmail());
        otherResult  = otherResult && StringUtils.equals(this.firstName, anotherUserDto.getFirstName());
        otherResult  = otherResult && StringUtils.equals(this.language, anotherUserDto.getLanguage());
        otherResult  = otherResult && StringUtils.equals(this.lastName, anotherUserDto.getLastName());
        otherResult  = otherResult && StringUtils.equals(this.password, anotherUserDto.getPassword());
        otherResult  = otherResult && StringUtils.equals(this.phone, anotherUserDto.getPhone());
        otherResult  = otherResult && StringUtils.equals(this.scc, anotherUserDto.getScc());
        otherResult  = otherResult && StringUtils.equals(this.skills, anotherUserDto.getSkills());
        otherResult  = otherResult && StringUtils.equals(this.sourceOfInterest, anotherUserDto.getSourceOfInterest());
        otherResult  = otherResult && StringUtils.equals(this.state, anotherUserDto.getState());
        otherResult  = otherResult && StringUtils.equals(this.status, anotherUserDto.getStatus());
        otherResult  = otherResult && StringUtils.equals(this.teamSize, anotherUserDto.getTeamSize());
        otherResult  = otherResult && StringUtils.equals(this.title, anotherUserDto.getTitle());
        otherResult  = otherResult && StringUtils.equals(this.unused0, anotherUserDto.getUnused0());
        otherResult  = otherResult && StringUtils.equals(this.unused1, anotherUserDto.getUnused1());
        otherResult  = otherResult && StringUtils.equals(this.zip, anotherUserDto.getZip());
        if (!otherResult) {
            ret.add(UserDiff.Other);
        }

        // Checked independently of the chain above, so both kinds can be reported together.
        if (!StringUtils.equals(this.timeZonePattern, anotherUserDto.getTimeZonePattern())
                || !StringUtils.equals(this.dateFormatPattern, anotherUserDto.getDateFormatPattern())) {
            ret.add(UserDiff.TimeZoneAndDateFormat);
        }

        return ret;
    }

    /**
     * The initials are the first characters of the first and last name, upper-cased.
     * For example (first name: Sam, last name: wise) the result is "SW"
     *
     * @return the user's initials or "N/A"
     */
    public String getInitials() {
        String result = "N/A";
        // Both names must be non-blank; if either is missing the result stays "N/A". Upper-casing
        // uses the default locale.
        if(StringUtils.isNotBlank(this.firstName) && StringUtils.isNotBlank(this.lastName)) {
            StringBuilder builder = new StringBuilder();
            builder.append(this.firstName.charAt(0));
            builder.append(this.lastName.charAt(0));
            result = builder.toString().toUpperCase();
        }
        return result;
    }
}
