package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.config.installer.StaticInstallation;
import com.oblavel.codebeamer.servlet.CBPaths;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.StringUtils;

/**
 * The cb.installation section of cb.xml
 */
public class Installation {
	
	/**
	 * The home directory of installation.
	 */
	private String codebeamerHome;
	
	/**
	 * The URL pointing to the remotely hosted CB instance.
	 */
	private String remoteURL;
	
	/**
	 * The customer tracker id.
	 */
	private Integer customerTrackerId;

	/**
	 * The bug tracker id.
	 */
	private Integer bugTrackerId;

	/**
	 * The feature request tracker id.
	 */
	private Integer featureRequestTrackerId;
	
	/**
	 * The question tracker id.
	 */
	private Integer questionTrackerId;

	/**
	 * The submitter user id.
	 */
	private Integer submitterId;
	
	/**
	 * The Host ID field name of the bug tracker where the registration record stored.
	 */
	private String hostIdFieldName = "Host ID";
	
	
	/**
	 * The field name of Company where the registration record stored
	 */
	private String companyFieldName = "Company";
	
	
	/**
	 * The field name is License where the registration record stored
	 */
	private String licenseFieldName = "License";
	
	
	/**
	 * The field name is Registerd Users where the registration record stored
	 */
	private String registeredUsersFieldName = "Registered Users";
	
	
	/**
	 * The field name is First name where the registration record stored
	 */
	private String firstNameFieldName = "First name";
	
	
	/**
	 * The field name is Last name where the registration record stored
	 */
	private String lastNameFieldName = "Last name";
	
	
	/**
	 * The field name is Company Address name where the registration record stored
	 */
	private String compAddressFieldName = "Company Address";
	
	
	/**
	 *  The field name is Company Zip Code where the registration record stored
	 */
	private String postCodeFieldName = "Company Zip Code";
	
	
	/**
	 * The field name is Phone number where the registration record stored
	 */
	private String phoneFieldName = "Phone";
	
	
	/**
	 * The field name is Country where the registration record stored
	 */
	private String countryFieldName = "Country";
	
	
	/**
	 * The field name is Company town field name where the registration record stored
	 */
	private String companyTownFieldName = "Company Town";
	
	
	/**
	 * The field name is Email where the registration record stored
	 */
	private String emailFieldName = "Email";
	
	/**
	 * The field name is Location where the registration record stored
	 */
	private String locationFieldName = "Location";
	
	/**
	 * The field name is License Type where the registration record stored.
	 * The default value "License Type".
	 */
	private String licenseTypeFieldName = "License Type";
	
	/**
	 * The field name is Version where the registration record stored
	 */
	private String versionFieldName = "Version";
	
	/**
	 * The URL to generate a license for this CB server.
	 */
	private String licenseGenerationUrl = "https://license.example/portal";
	
	/**
	 * Whether the remote issue report URL is disabled.
	 */
	private boolean disableRemoteIssueReportUrl;
	
	
	/**
	 * If set to TRUE, remote issue reporting is disabled.
	 */
	private boolean disableRemoteIssueReporting;
	
	
	/**
	 * The footer settings of remote issue reporting, changed at runtime.
	 */
	private final RemoteIssueReportConfig remoteIssueReportConfig = new RemoteIssueReportConfig();
	
	/**
	 * Flag to indicate that CB is correctly running and initiated
	 */
	private boolean running = false;

	/**
	 * Whether to send a notification email to the license contacts on expiration.
	 */
	private boolean notifyOnExpiration = false;

	/**
	 * Builds an instance that holds only the running flag; every other field keeps its default.
	 */
	public Installation(boolean isRunning) {
		setRunning(isRunning);
	}
	
	
	/**
	 * Create configuration from a static xml (similar to cb.xml) file.
	 * @param staticInstallation
	 */
	public Installation(StaticInstallation staticInstallation) {
		// Copies only the home directory and the remote URL; all other fields keep their defaults.
		this.setCodebeamerHome(staticInstallation.getCodebeamerHome());
		this.setRemoteURL(staticInstallation.getRemoteURL());
	}
	
	/**
	 * Reads the installation section of cb.xml. It has global side effects: it sets the CBPaths
	 * install directory and the CB_REMOTE_API_URL system property.
	 */
	public Installation(Configuration config) {
		codebeamerHome = config.getString("installation[@cbhome]");
		setRemoteURL(config.getString("installation[@remoteURL]"));
		// The install directory is changed only when cbhome is present, so a missing attribute
		// keeps the earlier CBPaths value.
		if (codebeamerHome != null) {
			CBPaths.getInstance().setCbInstallDir(codebeamerHome);
		}
		
		// The system property is set but never cleared, so a URL left from an earlier load remains
		// when remoteURL is absent.
		if (getRemoteURL() != null) {
			System.setProperty("CB_REMOTE_API_URL", getRemoteURL());
		}

		// A missing tracker or submitter id becomes -1 rather than null. Ids set through this
		// constructor are therefore never null.
		customerTrackerId = config.getInt("installation[@customerTrackerId]", -1);
		bugTrackerId = config.getInt("installation[@bugTrackerId]", -1);
		featureRequestTrackerId = config.getInt("installation[@featureRequestTrackerId]", -1);
		setQuestionTrackerId(config.getInt("installation[@questionTrackerId]", -1));
		submitterId = config.getInt("installation[@submitterId]", -1);

		
		// Each field name keeps its built-in default unless the attribute is present.
		hostIdFieldName = config.getString("installation[@hostIdFieldName]", hostIdFieldName);		
		companyFieldName = config.getString("installation[@companyFieldName]", companyFieldName);		
		licenseFieldName = config.getString("installation[@licenseFieldName]", licenseFieldName);		
		registeredUsersFieldName = config.getString("installation[@registeredUsersFieldName]", registeredUsersFieldName);
		firstNameFieldName = config.getString("installation[@firstNameFieldName]", firstNameFieldName);
		lastNameFieldName = config.getString("installation[@lastNameFieldName]", lastNameFieldName);
		locationFieldName = config.getString("installation[@locationFieldName]", locationFieldName);
		compAddressFieldName = config.getString("installation[@compAddressFieldName]", compAddressFieldName);
		postCodeFieldName = config.getString("installation[@postCodeFieldName]", postCodeFieldName);
		phoneFieldName = config.getString("installation[@phoneFieldName]", phoneFieldName);
		countryFieldName = config.getString("installation[@countryFieldName]", countryFieldName);
		companyTownFieldName = config.getString("installation[@companyTownFieldName]", companyTownFieldName);
		emailFieldName = config.getString("installation[@emailFieldName]", emailFieldName);
		licenseTypeFieldName = config.getString("installation[@licenseTypeFieldName]", licenseTypeFieldName);
		versionFieldName = config.getString("installation[@versionFieldName]", versionFieldName);
		licenseGenerationUrl = config.getString("installation[@licenseGenerationUrl]", licenseGenerationUrl);
		licenseGenerationUrl = StringUtils.removeEnd(licenseGenerationUrl, "/");
		notifyOnExpiration = config.getBoolean("installation[@notifyOnExpiration]", notifyOnExpiration);
		
		disableRemoteIssueReportUrl = config.getBoolean("installation[@disableRemoteIssueReportUrl]", disableRemoteIssueReportUrl);
		disableRemoteIssueReporting = config.getBoolean("installation[@disableRemoteIssueReporting]", disableRemoteIssueReporting);
	}
	
	/**
	 * Only the remote URL is written back. All other fields set at runtime are lost unless cb.xml
	 * is edited.
	 */
	public void saveConfig(Configuration config) {
		//only the remote URL is saved
	    config.setProperty("installation[@remoteURL]", getRemoteURL());
	}

	/**
	 * @return The customer tracker id.
	 */
	public final Integer getCustomerTrackerId() {
		return customerTrackerId;
	}

	/**
	 * @return The submitter user id.
	 */
	public final Integer getSubmitterId() {
		return submitterId;
	}

	public final void setCustomerTrackerId(Integer customerTrackerId) {
		this.customerTrackerId = customerTrackerId;
	}

	public final void setSubmitterId(Integer submitterId) {
		this.submitterId = submitterId;
	}

	public final String getHostIdFieldName() {
		return hostIdFieldName;
	}

	public final String getCompanyFieldName() {
		return companyFieldName;
	}

	public final String getLicenseFieldName() {
		return licenseFieldName;
	}

	public final String getRegisteredUsersFieldName() {
		return registeredUsersFieldName;
	}

	public final void setHostIdFieldName(String hostIdFieldName) {
		this.hostIdFieldName = hostIdFieldName;
	}

	public final void setCompanyFieldName(String companyFieldName) {
		this.companyFieldName = companyFieldName;
	}

	public final void setLicenseFieldName(String licenseFieldName) {
		this.licenseFieldName = licenseFieldName;
	}

	public final void setRegisteredUsersFieldName(
			String registeredUsersFieldName) {
		this.registeredUsersFieldName = registeredUsersFieldName;
	}

	public final String getFirstNameFieldName() {
		return firstNameFieldName;
	}

	public final String getLastNameFieldName() {
		return lastNameFieldName;
	}

	public final void setFirstNameFieldName(String firstNameFieldName) {
		this.firstNameFieldName = firstNameFieldName;
	}

	public final void setLastNameFieldName(String lastNameFieldName) {
		this.lastNameFieldName = lastNameFieldName;
	}

	public final String getCompAddressFieldName() {
		return compAddressFieldName;
	}

	public final String getPostCodeFieldName() {
		return postCodeFieldName;
	}

	public final String getPhoneFieldName() {
		return phoneFieldName;
	}

	public final String getCountryFieldName() {
		return countryFieldName;
	}

	public final void setCompAddressFieldName(String compAddressFieldName) {
		this.compAddressFieldName = compAddressFieldName;
	}

	public final void setPostCodeFieldName(String postCodeFieldName) {
		this.postCodeFieldName = postCodeFieldName;
	}

	public final void setPhoneFieldName(String phoneFieldName) {
		this.phoneFieldName = phoneFieldName;
	}

	public final void setCountryFieldName(String countryFieldName) {
		this.countryFieldName = countryFieldName;
	}

	public final String getCompanyTownFieldName() {
		return companyTownFieldName;
	}

	public final void setCompanyTownFieldName(String companyTownFieldName) {
		this.companyTownFieldName = companyTownFieldName;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public final String getEmailFieldName() {
		return emailFieldName;
	}

	public final void setEmailFieldName(String emailFieldName) {
		this.emailFieldName = emailFieldName;
	}

	public final String getLocationFieldName() {
		return locationFieldName;
	}

	public final void setLocationFieldName(String locationFieldName) {
		this.locationFieldName = locationFieldName;
	}

	public final boolean isNotifyOnExpiration() {
		return notifyOnExpiration;
	}

	public final void setNotifyOnExpiration(boolean notifyOnExpiration) {
		this.notifyOnExpiration = notifyOnExpiration;
	}

	public final String getLicenseTypeFieldName() {
		return licenseTypeFieldName;
	}

	public final void setLicenseTypeFieldName(String licenseTypeFieldName) {
		this.licenseTypeFieldName = licenseTypeFieldName;
	}

	public final String getVersionFieldName() {
		return versionFieldName;
	}

	public final void setVersionFieldName(String versionFieldName) {
		this.versionFieldName = versionFieldName;
	}

	public Integer getBugTrackerId() {
		return bugTrackerId;
	}

	public void setBugTrackerId(Integer bugTrackerId) {
		this.bugTrackerId = bugTrackerId;
	}

	public final Integer getFeatureRequestTrackerId() {
		return featureRequestTrackerId;
	}

	public final void setFeatureRequestTrackerId(Integer featureRequestTrackerId) {
		this.featureRequestTrackerId = featureRequestTrackerId;
	}

	/**
	 * @return The question tracker id.
	 */
	public Integer getQuestionTrackerId() {
		return questionTrackerId;
	}

	public void setQuestionTrackerId(Integer questionTrackerId) {
		this.questionTrackerId = questionTrackerId;
	}

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(String remoteURL) {
		this.remoteURL = remoteURL;
	}

	/**
	 * @return the disableRemoteIssueReportUrl
	 */
	public final boolean isDisableRemoteIssueReportUrl() {
		return disableRemoteIssueReportUrl;
	}

	/**
	 * @return the disableRemoteIssueReporting
	 */
	public final boolean isDisableRemoteIssueReporting() {
		return disableRemoteIssueReporting;
	}

	/**
	 * @param disableRemoteIssueReportUrl the disableRemoteIssueReportUrl to set
	 */
	public final void setDisableRemoteIssueReportUrl(boolean disableRemoteIssueReportUrl) {
		this.disableRemoteIssueReportUrl = disableRemoteIssueReportUrl;
	}

	/**
	 * @param disableRemoteIssueReporting the disableRemoteIssueReporting to set
	 */
	public final void setDisableRemoteIssueReporting(boolean disableRemoteIssueReporting) {
		this.disableRemoteIssueReporting = disableRemoteIssueReporting;
	}

	/**
	 * @return the cbHome
	 */
	public String getCodebeamerHome() {
		return codebeamerHome;
	}

	/**
	 * @param cbHome the cbHome to set
	 */
	public void setCodebeamerHome(String cbHome) {
		this.codebeamerHome = cbHome;
	}

	public RemoteIssueReportConfig getRemoteIssueReportConfig() {
		return remoteIssueReportConfig;
	}

	/**
	 * Whether a footer is shown and its label (text or HTML).
	 */
	public static class RemoteIssueReportConfig {
		private boolean showInFooter;
		private String footerLabel;

		public boolean isShowInFooter() {
			return showInFooter;
		}

		public void setShowInFooter(boolean showInFooter) {
			this.showInFooter = showInFooter;
		}

		public String getFooterLabel() {
			return footerLabel;
		}

		public void setFooterLabel(String footerLabel) {
			this.footerLabel = footerLabel;
		}
	}

	public String getLicenseGenerationUrl() {
		return licenseGenerationUrl;
	}

	/**
	 * Unlike the constructor, this setter does not strip a trailing slash.
	 */
	public void setLicenseGenerationUrl(String licenseGenerationUrl) {
		this.licenseGenerationUrl = licenseGenerationUrl;
	}
	
}
