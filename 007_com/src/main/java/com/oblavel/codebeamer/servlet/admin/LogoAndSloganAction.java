package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.logo.ApplicationLogoServlet;
import com.oblavel.codebeamer.utils.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Saves the logo, slogan and related display settings.
 *          
 */
public class LogoAndSloganAction extends Action {

	private static final Logger logger = Logger.getLogger(LogoAndSloganAction.class);

	private static final String PNG_FORMAT = "png";
	private static final String CUSTOM_LOGO_FILE_NAME = "custom-logo";

	/**
	 *  The path of the image for custom cb logo
	 */
	public static final String LEGACY_CUSTOM_CB_LOGO_IMAGE_URL = "/images/newskin/header/custom-logo.png";

	/**
	 * The path of the image of cb logo
	 */
	public static final String DEFAULT_CB_LOGO_IMAGE_URL = "/images/newskin/header/cblogo-xl.png";

    /**
     * 
     *  Controller Action.
     * @param mapping The ActionMapping used to select this instance
     * @param form    The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating 
     * @return Returns the next page by mapping.
     */
    public ActionForward execute(ActionMapping mapping,
    	ActionForm form, HttpServletRequest request, HttpServletResponse response) {

    	ActionForward forw = mapping.findForward("success");

        // Without a form or when cancelled, nothing is saved and the success page is shown.
        if (form != null && !isCancelled(request)) {
            ActionMessages errors = new ActionMessages();
            try {
            	process((LogoAndSloganForm)form, errors, request, response);
            }
            catch (IOException | ConfigurationException ex) {
                logger.error("Error", ex);
                errors.add(ActionMessages.GLOBAL_MESSAGE,
                    new ActionMessage("error.io", ex.getMessage()));
            }
            // Any error returns to the input page instead of the success page.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                forw = mapping.getInputForward();
            }
        }

        logger.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");
        return forw;
    }

    protected void process(LogoAndSloganForm form, ActionMessages errors, HttpServletRequest request, HttpServletResponse response) throws IOException, ConfigurationException {
    	final LicenseCode license = LicenseCodeImpl.getInstance();

    	// set system settings
    	Config.setMaxHistoryItems(form.getRecentHistoryItems());
    	Config.setItemsPerPage(form.getItemsPerPage());

    	Bundle bundle = (Bundle)ResourceBundle.getBundle(Bundle.class.getName());

    	// Set only when a new logo replaces an old one, so the old file is deleted only after the
    	// new URL has been stored.
    	String oldCustomLogoName = null;
		BufferedImage logoImage = form.getLogoImage();
		if ( logoImage != null ) {
			String logoName = saveLogo(logoImage);
    		bundle.setString(LogoAndSloganForm.SELECTED_LOGO_KEY, LogoAndSloganForm.CUSTOM_LOGO);
    		bundle.setString(LogoAndSloganForm.CUSTOM_LOGO_AVAILABLE_KEY, Boolean.TRUE.toString());
			// The old name must be read before custom.logo.url is overwritten with the new path.
			oldCustomLogoName = getLogoName(bundle.getString("custom.logo.url"));

			bundle.setString("custom.logo.url", ApplicationLogoServlet.buildPath(logoName));
		} else if ( StringUtils.isNotBlank(form.getSelectedLogo())){
			if ( isCustomLogoSelected(form) ){
	    		bundle.setString(LogoAndSloganForm.SELECTED_LOGO_KEY, LogoAndSloganForm.CUSTOM_LOGO);
			} else {
				bundle.setString(LogoAndSloganForm.SELECTED_LOGO_KEY, LogoAndSloganForm.DEFAULT_LOGO);
			}
		}

		bundle.setString(LogoAndSloganForm.SLOGAN_KEY, form.getSlogan().trim());
		// The default logo URL always follows the license value and is rewritten on every save.
		bundle.setString("logo.url", getDefaultLogo(license));
		bundle.setString("logo.link.target.url", form.getLogoLinkTargetUrl().trim());

		// Must run before cookie.policy is overwritten, because it compares the stored text
		// against the new one.
		removeCookieBarCookie(bundle, form, request, response);

		bundle.setString("cookie.policy", form.getCookiePolicy());
		bundle.setString("cookie.policy.enabled", String.valueOf(form.isCookiePolicyEnabled()));
		bundle.setString("cookie.policy.format", form.getCookiePolicyFormat());
		try {
			bundle.store(ControllerUtils.getCurrentUser(request));
		}
		finally {
			// remove the old custom logo image
			if( StringUtils.isNotBlank(oldCustomLogoName) ){
				if ( ! getLogoFile(oldCustomLogoName).delete() ){
					// oops, something happened while removing the old custom logo image...
					logger.warn("Old custom logo cannot be removed, path:" + getLogoFile(oldCustomLogoName).getPath());
				}
			}
		}
	}

	/**
	 * Returns the last path segment of the URL, e.g. ".../logo/custom-logo123.png" gives
	 * "custom-logo123.png"; a blank URL gives null.
	 */
	private String getLogoName(String logoUrl) {
		if ( StringUtils.isBlank(logoUrl)) {
			return null;
		}

		UriComponents uriComponents = UriComponentsBuilder.fromUriString(logoUrl).build();
		List<String> pathSegments = uriComponents.getPathSegments();
		return pathSegments.get(pathSegments.size() - 1);
	}

	private String getDefaultLogo(LicenseCode license) {
		// The leading slash is dropped from the fallback, giving
		// "images/newskin/header/cblogo-xl.png".
		return StringUtils.defaultIfEmpty(license.getString("logo.url"), DEFAULT_CB_LOGO_IMAGE_URL.replaceFirst("\\/", ""));
	}

	private boolean isCustomLogoSelected(LogoAndSloganForm form) {
		return LogoAndSloganForm.CUSTOM_LOGO.equalsIgnoreCase(form.getSelectedLogo());
	}

	private String saveLogo(BufferedImage logoImage) throws IOException {
		// writing image
		File logoTargetFile = getAvailableLogo();
		try {
			// the logo folder of a fresh install is made on the first upload (ImageIO does not make folders)
			FileUtils.forceMkdirParent(logoTargetFile);
			ImageIO.write(logoImage, PNG_FORMAT, logoTargetFile);
			logger.debug("New logo was uploaded, path: " + logoTargetFile.getPath());
			return logoTargetFile.getName();
		} catch (IOException e) {
			//remove rather created logo
			FileUtils.deleteQuietly(logoTargetFile);
			// rethrow the exception for usual processing
			throw e;
		}
	}

	/**
	 * Starts from nanoTime and counts upward until a file name is free; the exists check and the
	 * later write are not atomic.
	 */
	private File getAvailableLogo() {
		long idx = System.nanoTime();
		File logoTargetFile = null;
		while (true) {
			logoTargetFile = getLogoFile(CUSTOM_LOGO_FILE_NAME + idx + "." + PNG_FORMAT);
			if ( ! logoTargetFile.exists() ) {
				break;
			}
			//try an other file name
			idx = idx + 1;
		}
		return logoTargetFile;
	}

	private File getLogoFile(String logoName) {
		return new File(CBPaths.getInstance().getLogoDir(), logoName);
	}

	private void removeCookieBarCookie(Bundle bundle, LogoAndSloganForm form, HttpServletRequest request, HttpServletResponse response) {
		String oldCookiePolicy = "";
		try {
			oldCookiePolicy = bundle.getString(LogoAndSloganForm.COOKIE_POLICY);
		}
		catch(MissingResourceException e) {
			// do nothing
		}
        //check if cookie text is really changed, if the changer user does not aware of the change we cannot expect
        //that every user had seen the cookie consent message, they might agree with the old cookie text, but they
        //can not really agree the new text
        if ( !StringUtils.equalsIgnoreCase(oldCookiePolicy, form.getCookiePolicy()) ) {
        	Cookie cookie = new Cookie("cookiebar", "");
        	// Max age 0 with the same path tells the browser to delete the consent cookie, so
        	// users see the new policy again.
        	cookie.setMaxAge(0);
        	cookie.setPath(request.getContextPath());
        	// Marked secure only when the configured location URL uses https.
        	cookie.setSecure(StringUtils.equalsIgnoreCase("https", Config.getLocationURL().getScheme()));
        	response.addCookie(cookie);
        }
	}
}
