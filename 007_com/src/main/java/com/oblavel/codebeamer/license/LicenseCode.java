package com.oblavel.codebeamer.license;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface representing a decoded license code.
 */
public interface LicenseCode extends ProductLicense, LicenseView {

	/**
	 * Host id value used by evaluation licenses instead of a hardware-bound id.
	 */
	public static final String EVAL_HOSTID = "EVAL";
	
	public static final String CUSTOM_LICENSE = "customLicense";
	
	/**
	 * Keys of the feature and limit maps and of license attributes; changing a value breaks
	 * lookups of licenses already stored under the old key.
	 */
	public static final String USER_GROUPS = "userGroups";
	public static final String MAX_NO_OF_ROLES = "maxNumberOfRoles";
	public static final String WIKISPACE = "wikispace";
	public static final String DOCUMENTS = "documents";
	public static final String BASELINES = "baselines";
	public static final String TRACKERS = "trackers";
	public static final String CMDB = "CMDB";
	public static final String REPORTS = "reports";
	public static final String SCM = "scm";
	public static final String LABELS = "labels";
	public static final String WATERMARK = "watermark";
	public static final String EDIT_IN_WORD = "editInWord";
	public static final String DOCUMENT_APPROVAL = "documentApproval";
	public static final String ESCALATION = "escalation";
	public static final String TRACKER_DOCUMENT_VIEW = "trackerDocumentView";
	public static final String TRACKER_WORD_IMPORT = "trackerWordImport";
	public static final String TRACEABILITY_MATRIX = "traceabilityMatrix";
	public static final String TIME_TRACKING = "timeTracking";
	public static final String EVALUATION = "evaluation";
	public static final String PROJECTS = "projects";
	public static final String PROJECT_LICENSES = "projectLicenses";
	
	public static final String DOCUMENT_REVIEW = "documentReview";
	public static final String SERVICE_DESK = "serviceDesk";
	public static final String CPUs = "CPUs";

	public static final String REVIEWS = "reviews";
	public static final String BRANCHING = "branching";
	public static final String DOORS_BRIDGE = "doorsBridge";
	public static final String JIRA_INTEGRATION = "jiraIntegration";
	
	// ### constants of PRODUCT_TYPES
	
	/** Product identifier of Requirements modeling **/ 
	public static final String RM = "RM";
	/** Alias of {@link #RM} **/
	public static final String TM = RM;
	
	/** Project and concept management edition **/
	public static final String AGILE = "Agile";
	/** Alias of {@link #AGILE} **/
	public static final String AG = AGILE;

	/** Unique id of installation*/
	public static final String HOST_ID = "hostId"; 

	/** Name of the company who bought the license*/
	public static final String COMPANY_NAME = "companyName";

	/** Date of expire for installation*/
	public static final String EXPIRING_DATE = "expiringDate";

	/** The "product" attribute of a user service license*/
	public static final String PRODUCT_LICENSE = "productLicense";

	/** List of <code>{@link ProductLicense}</code>s */
	public static final String PRODUCT_LICENSES = "productLicenses";

	/**
	 * Property name used when the whole license code changes; limits are exposed under LIMITS.
	 */
	public static final String LICENSE_CODE = "licenseCode";

	public static final String FEATURES = "features";

	public static final String LIMITS = "limits";
	
	/**
	 * Gets the physical host id
	 * @return the physical host id
	 */
	public String getPhysicalHostId();
	
	/**
	 * Gets the unique id of installation
	 * @return the unique id of installation
	 */
	public String getHostId();

	/**
	 * Sets the unique id of installation
	 * @param hostId the unique id of installation
	 */
	public void setHostId(String hostId);

	/**
	 * Gets the name of the company who bought the license
	 * @return the name of the company who bought the license
	 */
	public String getCompanyName();

	/**
	 * Sets the name of the company who bought the license
	 * @param companyName the name of the company who bought the license
	 */
	public void setCompanyName(String companyName);

	/**
	 * Gets the date of expire for installation
	 * @return the date of expire for installation
	 */
	public Date getExpiringDate();

	/**
	 * Sets the Date of expire for installation
	 * @param expiringDate the Date of expire for installation
	 */
	public void setExpiringDate(Date expiringDate);

	/**
	 * Remaining days until the expiring date, as computed by the implementation.
	 */
	public int getExpireDateInDays();

	public String getGeneratorRelease();

	public void setGeneratorRelease(String generatorRelease);

	public String getGeneratedForRelease();

	public void setGeneratedForRelease(String generatedForRelease);

	public String getGenerationTime();

	public void setGenerationTime(String generationTime);

	public String getGeneratorUser();

	public void setGeneratorUser(String generatorUser);

	/**
	 *
	 * @return true if this license is an evaluation license
	 */
	boolean isEval();

	/**
	 *
	 * @return true if this license is expired
	 */
	boolean isExpired();

	/**
	 * Calculate the checksum of the license code.
	 * this checksum must be the same for equal license codes, and must be different
	 * in other case.
	 *
	 * @return the binary checksum of the license
	 */
	long getCheckSum();
	
	/**
	 * Check if the license is valid.
	 * 
	 * @param code to check
	 * @return true if the license is valid
	 */
	boolean isValid(long code);
	
	/**
	 * Returns the features of this License
	 * 
	 * @return all features of the license
	 */
	Map<String,Boolean> getFeatures();

	/**
	 * Returns the constraints of this License
	 * 
	 * @return all constraints of the license
	 */
	Map<String,Number> getLimits();
	
	/**
	 * @return a distinct set of product types
	 */
	Set<String> getLicensedProducts();
	
	/**
	 * @return list of product licenses
	 */
	Collection<ProductLicense> getProductLicenses();

	/**
	 * Gets the product license.
	 * @param productType The product identifier
	 * @return the product license or null
	 */
	ProductLicense getProductLicense(String productType);
	
	/**
	 * Returns product licenses for the given product identifiers.
	 */
	List<ProductLicense> getProductLicenses(Collection<String> products);
	
	/**
	 * gets the product license as from the legacy 'product' attribute.
	 * See also {@link #getProductLicenses()}
	 * 
	 * @return legacy 'product' attribute.
	 */
	ProductLicense getProductLicense();
	
	boolean projectsNeedLicense();
	
	/**
	 * Listeners are told about property changes, keyed by the property name constants above.
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
