package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The codeBeamer license. Handles checksum and license expiring date.
 *
 * A license contains one or more product licenses ({@link ProductLicense}).
 */
public interface LicenseCode extends ProductLicense {
	/**
	 * Host id that marks an evaluation license: isEval() compares against it ignoring case, and it
	 * is the default host id. While it is in effect, the installed license may be overwritten.
	 */
	String EVAL_HOSTID = "EVAL";

	// licensed features
	String CUSTOM_LOGO 								= "customLogo";			// customizable logo on every page
	String CUSTOM_WELCOME 							= "customWelcome";		// customizable welcome message
	String CUSTOM_DATABASE 							= "customDatabase";		// customizable database password
	/**
	 * A non-evaluation license without this option cannot be replaced;
	 * LicenseCodeImpl.checkOverwrite() throws SecurityException.
	 */
	String CUSTOM_LICENSE 							= "customLicense";		// ability to overwrite the existing License

	String ANONYMOUS_LOGIN 							= "anonymousLogin";		// anonymous login button on the login screen
	String DISABLE_USER								= "disableUser";		// ability to enable/disable users

	String USER_GROUPS 								= "userGroups";
	String PROJECT_ROLES 							= "projectRoles";

	// project scale
	String MAX_NO_OF_PROJECTS 						= "maxNumberOfProjects";        // maximum number of projects
	String MAX_NO_OF_ROLES 							= "maxNumberOfRoles";           // maximum number of roles

	// WIKI
	String WIKISPACE 								= "wikispace";			// enable wikispace (wiki center)
	String MAX_NO_OF_PERSONAL_WIKI_PAGES_PER_USER   = "maxNumberOfPersonalWikiPagesPerUser";	// maximum number of personal wiki pages per user
	String MAX_NO_OF_WIKI_PAGES_PER_PROJECTS		= "maxNumberOfWikiPagesPerProject";		// maximum number of wiki pages per project

	//  document
	String DOCUMENTS 								= "documents";			// document archive
	String DOCUMENT_RELOCATION 						= "documentRelocation";	// enable relocating documents between projects
	String DOCUMENT_APPROVAL						= "documentApproval";   // enable approval of documents
	String MAX_NO_OF_FILES 							= "maxNumberOfFiles";	// maximum number of files per project

	// tracker
	String TRACKERS 								= "trackers";			// issue tracking
	String CUSTOM_TRACKERS 							= "customTrackers";		// creating/editing/deleting custom trackers
	String MAX_NO_OF_TRACKERS 						= "maxNumberOfTrackers";	// maximum number of trackers per project
	String MAX_NO_OF_TRACKER_ITEMS_PER_WEEK 		= "maxNumberOfTrackerItemsPerWeek";	// maximum number of tracker items per week
	String FILE_VERSIONING							= "fileVersioning";		// file versioning for tracker items

	String BUILDS 									= "builds";				// build management
	String FORUMS 									= "forums";				// discussion forums
	String CMDB 									= "CMDB"; 				// configuration management DB
	String MAX_NO_OF_CATEGORIES 					= "maxNumberOfCategories";	// configuration categories
	String CHATS 									= "chats";				// chats


	// tracker item escalation / service levels
	String TRACKER_ESCALATION 						= "trackerEscalation";	// tracker escalation

	// workflow
	String WORKFLOW 								= "workflow";			// process management
	String CUSTOM_WORKFLOW 							= "customWorkflow";		// creating/editing workflow states and transitions

	// report
	String REPORTS 									= "reports";			// standard reports

	// SCM
	String SCM 										= "scm";				// SCM tracking
	String SCM_METRICS								= "scmMetrics";			// SCM metrics

	// others
	String LDAP 									= "LDAP";				// LDAP modes
	String LABELS 									= "labels";				// labels

	String REMOTE_API 								= "remoteAPI";			// remote API
	String WATERMARK 								= "watermark";
	String JASPER_REPORT							= "jasperReport";				// jasper report

	// specials
	String HOST_ID 									= "hostId";
	/**
	 * HOST_ID and EXPIRING_DATE are both lookup keys into the product license and property names
	 * in change events.
	 */
	String EXPIRING_DATE 							= "expiringDate";


	/**
	 * Property names fired when one product license, or the whole set of product licenses,
	 * changes.
	 */
	String PRODUCT_LICENSE 							= "productLicense";
	String PRODUCT_LICENSES 						= "productLicenses";
	/**
	 * Id derived from this machine, as opposed to the id the license is bound to (getHostId()).
	 */
	String getPhysicalHostId();
	String getHostId();

	void setHostId(String licensedHostId);
	Date getExpiringDate();
	void setExpiringDate(Date expiringDate);
	/**
	 * Whole days from today to the expiring date; -1 when there is no date. isExpired() treats 0
	 * or less as expired.
	 */
	int getExpireDateInDays();

	boolean isEval();
	boolean isExpired();
	long getCheckSum();
	/**
	 * True only if the given value equals getCheckSum() of the current content.
	 */
	boolean isValid(long checksum);

	public Set<String> getLicensedProducts();
	Collection<ProductLicense> getProductLicenses();
	ProductLicense getProductLicense(String type);
	ProductLicense getProductLicense();
	ProductLicense getProductLicense(UserDto user);
	UserLicense getUserLicense(UserDto user);
	UserLicense getUserLicense();


	Map<String, LicenseUsers> getLicensedUsers();
	LicenseUsers getLicensedUsers(String productType);

	boolean isNewUsersAvailable(int newAcccounts, String productType, UserLicenseType userType);

	void addPropertyChangeListener(PropertyChangeListener listener);
	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

}
