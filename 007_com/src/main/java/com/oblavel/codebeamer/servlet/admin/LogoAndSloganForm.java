package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.utils.Bundle;
import com.oblavel.codebeamer.utils.URLUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Dialog form for logo, slogan(welcome message on the start page), items per page and link target url
 */
@SuppressWarnings("serial")
public class LogoAndSloganForm extends UploadFileForm {

	private static final Logger log = Logger.getLogger(LogoAndSloganForm.class);

	/**
	 * Message key to looking for the slogan of cb on the top of start page in the resource bundle
	 */
	protected static final String SLOGAN_KEY = "slogan.text";

	/**
	 * Message key to looking up the state of the availability of an custom logo for a certain cb installation
	 */
	protected static final String CUSTOM_LOGO_AVAILABLE_KEY = "custom.logo.available";
	/**
	 * Message key to identify which logo must be displayed 
	 */
	protected static final String SELECTED_LOGO_KEY = "logo.selected";

	protected static final String COOKIE_POLICY = "cookie.policy";
    protected static final String COOKIE_POLICY_ENABLED = "cookie.policy.enabled";
    protected static final String COOKIE_POLICY_FORMAT = "cookie.policy.format";

	/**
	 * A message key in the resource bundle which implies the default logo option is selected
	 */
	protected static final String DEFAULT_LOGO = "default";
	/**
	 * A message key in the resource bundle which implies the custom logo option is selected
	 */
	protected static final String CUSTOM_LOGO = "custom";

	/**
	 * Slogan
	 */
	private String slogan = "";

	/**
	 * Url for the link target
	 */
	private String logoLinkTargetUrl;

	/**
	 * The max recent items the user its browsing history can contain
	 */
	private int recentHistoryItems;
	/**
	 * The max displayed items
	 */
	private int itemsPerPage;

	/**
	 * The name of the selected option logo type (default/custom)
	 */
	private String selectedLogo;
	/**
	 * Contains if on this cb installation an custom logo has been uploaded
	 */
	private Boolean isCustomLogoAvailable;
	/**
	 * The image of the uploaded logo
	 */
	private transient BufferedImage logoImage;

	private String cookiePolicy = "";

    private boolean cookiePolicyEnabled = false;

	/**
	 * The default format is used when no stored format is available.
	 */
	private String cookiePolicyFormat = "W";

	/**
	 * Get the url of custom logo defined in the resource bundle
	 */
	private String customLogoUrl;

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest req) {
		super.reset(mapping, req);

		// Every request reloads the stored settings, so fields the request leaves unset keep their
		// saved values.
		Bundle bundle = (Bundle)ResourceBundle.getBundle(Bundle.class.getName());
		setSlogan(bundle.getString(SLOGAN_KEY));
		customLogoUrl = bundle.getString("custom.logo.url");
		logoLinkTargetUrl = getTargetUlr(bundle);
		recentHistoryItems = Config.getMaxHistoryItems();
		itemsPerPage = Config.getItemsPerPage();
		// Cleared so that an image from an earlier request is never saved again.
		logoImage = null;

		isCustomLogoAvailable= isCustomLogoAvailable(bundle);
		selectedLogo = getLogoType(bundle);
		// Cookie settings are loaded only for GET; on a POST the submitted values must not be
		// overwritten by the stored ones.
		if ("GET".equalsIgnoreCase(req.getMethod())) {
			try {
				cookiePolicy = bundle.getString(COOKIE_POLICY);
				cookiePolicyFormat = bundle.getString(COOKIE_POLICY_FORMAT);
				cookiePolicyEnabled = BooleanUtils.toBoolean(bundle.getString(COOKIE_POLICY_ENABLED));
			} catch(MissingResourceException ex) {
				// if the property is missing, then disable the cookiebar
				cookiePolicyEnabled = false;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.struts.UploadFileForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
		// The parent may return null, so an empty error set is created in that case.
		ActionErrors _errors = super.validate(mapping, req);
		if (_errors==null) {
			_errors=new ActionErrors();
		}
		
		final ActionErrors errors = _errors;
		String logoUrl = getLogoLinkTargetUrl();
		// An empty link target is allowed; only a non-blank value must be a valid URL.
		if ( !StringUtils.isBlank(logoUrl) && ! URLUtils.isValidURL(logoUrl, true) ) {
			errors.add("logoLinkTargetUrl", new ActionMessage("errors.malformed.url", logoUrl));
		}

		final UserDto user = ControllerUtils.getCurrentUser(req);

		try {
			// Validate if the uploaded file is a supported image
	        handleUploadedFiles(user, new UploadFileForm.IUploadFileHandler() {
	            // upload file handler
	            @Override
	            public void processUploadedFile(String fileName, File uploadedFile) throws Exception {
					try {
						// try to read the logo file as it was an image
						logoImage = ImageIO.read(uploadedFile);
						if (logoImage != null) {
							log.info("Image: '" + fileName + "', width: " + logoImage.getWidth() + ", height: " + logoImage.getHeight());
						}
					}
					catch (Exception e) {
						log.error(e);
						errors.add("logoFile", new ActionMessage("errors.message", e.getMessage()));
					}
					catch (UnsatisfiedLinkError e) {
						log.error("UnsatisfiedLinkError", e);
					}
					
					// The type error is added only if no earlier error was recorded, so one upload
					// does not report twice.
					if ( errors.isEmpty()&& logoImage == null ) {
			    		errors.add("logoFile", new ActionMessage("error.file.type"));
					}
	            }
	
	            // upload complete notifier
	            @Override
	            public void complete(boolean hasUploads) throws Exception {
	            }
	        }, req);
		}
		catch (Exception ex) {
			// Upload handling failures are wrapped as unchecked because validate cannot throw
			// checked exceptions.
			throw new CodebeamerRuntimeException(ex);
		}
		
		// An enabled cookie bar requires policy text.
		if (cookiePolicyEnabled && StringUtils.isBlank(cookiePolicy)) {
			errors.add("cookiePolicy", new ActionMessage("cookie.policy.missing.label"));
		}
				
		return errors;
	}

	///////////////////////////////////////////////////////////

	public void setSlogan(String s) {
		slogan = StringUtils.trimToEmpty(s);
	}

	public String getSlogan() {
		return slogan;
	}

	public BufferedImage getLogoImage() {
		return logoImage;
	}

	/**
	 * @return the logoLinkTargetUrl
	 */
	public String getLogoLinkTargetUrl() {
		return logoLinkTargetUrl;
	}

	/**
	 * @param logoLinkTargetUrl the logoLinkTargetUrl to set
	 */
	public void setLogoLinkTargetUrl(String logoLinkTargetUrl) {
		this.logoLinkTargetUrl = StringUtils.trimToEmpty(logoLinkTargetUrl);
	}

	/**
	 * @return the recentHistoryItems
	 */
	public int getRecentHistoryItems() {
		return recentHistoryItems;
	}

	/**
	 * @param recentHistoryItems the recentHistoryItems to set
	 */
	public void setRecentHistoryItems(int recentHistoryItems) {
		this.recentHistoryItems = recentHistoryItems;
	}

	/**
	 * @return the itemsPerPage
	 */
	public int getItemsPerPage() {
		return itemsPerPage;
	}

	/**
	 * @param itemsPerPage the itemsPerPage to set
	 */
	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	/**
	 * Gets the selected Logo
	 * @return <i>default</i> or  <i>custom</i>
	 */
	public String getSelectedLogo() {
		return selectedLogo;
	}

	/**
	 * Sets the selected logo
	 * @param selectedLogo, <i>default</i> or  <i>custom</i>
	 */
	public void setSelectedLogo(String selectedLogo) {
		this.selectedLogo = selectedLogo;
	}

	/**
	 * Gets the state of availability of en custom logo
	 * @return <i>true</i> if an custom logo is available, otherwise <i>false</i>
	 */
	public Boolean getIsCustomLogoAvailable() {
		return isCustomLogoAvailable;
	}

	/**
	 * Gets the default cb logo url
	 * @return the path of the cb logo's image which are relative to the context's path, /images/newskin/header/cblogo-xl.png
	 * 
	 */
	public String getDefaultLogoUrl() {
		final LicenseCode license = LicenseCodeImpl.getInstance();
		return StringUtils.defaultIfEmpty(license.getString("logo.url"), LogoAndSloganAction.DEFAULT_CB_LOGO_IMAGE_URL);
	}

	/**
	 * Get the url of custom logo defined in the resource bundle
	 * @return the custom logo url
	 */
	public String getCustomLogoUrl() {
		return this.customLogoUrl;
	}

	/**
	 * Gets the state if it is an eval license code or not
	 * @return Return <b>true</b> if it is an eval license code, otherwise <b>false</b>
	 */
	public boolean isEvalLicense(){
		LicenseCode license = LicenseCodeImpl.getInstance();
		return license.isEval();
	}

	public String getCookiePolicy() {
		return cookiePolicy;
	}

	public void setCookiePolicy(String cookiePolicy) {
		this.cookiePolicy = cookiePolicy;
	}

	public boolean isCookiePolicyEnabled() {
		return cookiePolicyEnabled;
	}

	public void setCookiePolicyEnabled(boolean cookiePolicyEnabled) {
		this.cookiePolicyEnabled = cookiePolicyEnabled;
	}

	public String getCookiePolicyFormat() {
		return cookiePolicyFormat;
	}

	public void setCookiePolicyFormat(String cookiePolicyFormat) {
		this.cookiePolicyFormat = cookiePolicyFormat;
	}

	private String getLogoType(Bundle bundle){
		// When no custom logo is available, the stored selection is ignored and the default logo
		// is used.
		if ( isCustomLogoAvailable(bundle) ){
			return bundle.getString(SELECTED_LOGO_KEY);
		} else {
			return DEFAULT_LOGO;
		}
	}

	private Boolean isCustomLogoAvailable(Bundle bundle){
		// An eval license never offers a custom logo, whatever the bundle says.
		if ( StringUtils.isNotBlank(bundle.getString(CUSTOM_LOGO_AVAILABLE_KEY)) && ! isEvalLicense() ){
			return Boolean.valueOf(bundle.getString(CUSTOM_LOGO_AVAILABLE_KEY));
		} else {
			return Boolean.FALSE;
		}
	}

	private String getTargetUlr(Bundle bundle) {
		try {
			return StringUtils.trimToEmpty(bundle.getString("logo.link.target.url"));
		} catch (MissingResourceException e) {
			return "";
		}
	}
}
