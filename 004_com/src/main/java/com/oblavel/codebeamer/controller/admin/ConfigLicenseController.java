/*
 * Drives a three-stage license replacement wizard whose stage travels in the command: showing the
 * current license, editing new license text, and confirming it. Each submit first runs
 * onBindAndValidate, which moves the stage and parses the text when it comes from the editing
 * stage. isFormChangeRequest then redisplays the form for every submit except the confirm button
 * at the confirm stage, and only that submit reaches onSubmit. onSubmit parses the text again,
 * puts it into the LicenseCodeImpl singleton and saves the configuration. It also keeps the
 * replaced license's XML in the session, and formBackingObject copies that XML into later forms
 * for reverting.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;
import org.springframework.web.util.WebUtils;

/**
 * @see LicenseCodeImpl
 */
public class ConfigLicenseController extends CancellableFormController {
	
	private static final Logger logger = Logger.getLogger(ConfigLicenseController.class);

	/**
	 * Supplies the expiry warning and the local host id; the displayed license and the replacement
	 * go through LicenseCodeImpl.getInstance() instead.
	 */
	@Autowired
	private LicenseCode licenseCode;

	/**
	 * Session key for the XML of the license that the last successful submit replaced, so the
	 * revert text lasts across forms within one session.
	 */
	private static final String PREVIOUS_LICENSE = ConfigLicenseController.class.getName()+".PREVIOUS_LICENSE"; 
	
	public ConfigLicenseController() {
		setCommandClass(ConfigLicenseCommand.class);
	}
	
	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		ConfigLicenseCommand myCommand = (ConfigLicenseCommand) super.formBackingObject(request);
		// Seeds every new command with the saved previous license so the revert button has text to
		// restore; the value is null until a license has been replaced in this session.
		myCommand.setPreviousLicense((String) request.getSession().getAttribute(PREVIOUS_LICENSE));
		return myCommand;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Map referenceData(HttpServletRequest request, Object command,
			Errors errors) throws Exception {
		ConfigLicenseCommand myCommand = (ConfigLicenseCommand) command;
		Map referenceData = new HashMap();
		LicenseCode license = LicenseCodeImpl.getInstance();
		if (license != null) {
			// The checksum is shown as upper-case hexadecimal; for example, a checksum of 255
			// becomes "FF".
			String code = Long.toHexString(license.getCheckSum()).toUpperCase();
			referenceData.put("showChecksum", Boolean.TRUE);
			referenceData.put("code", code);
			referenceData.put("license", license);
			String licenseXML = LicenseStorage.toXML(license, null);
			referenceData.put("licenseXML", licenseXML);
			// Usage counts are built only for the first stage, the one that displays them.
			if (myCommand.getStage() == ConfigLicenseCommand.Stages.showingCurrentLicense) {
				Map<ProductLicense, Map<UserLicenseType, String>> licenseUsage = getLicenseUsage(license);
				referenceData.put("licenseUsage", licenseUsage);
			}
			// While the injected license reports expiry, every render of the form adds a global
			// error message.
			if (licenseCode.isExpired()) {
				GlobalMessages.getInstance(request).error("errors.eval.expired");
			}		}
		return referenceData;
	}

	/**
	 * Builds the usage texts per product license and user license type, shown on the views.
	 * 
	 * @param license
	 * @return
	 */
	private Map<ProductLicense, Map<UserLicenseType, String>> getLicenseUsage(LicenseCode license) {
		// Each product license maps to one entry per UserLicenseType value, with counts taken from
		// the licensed-users map looked up by the product license's type.
		Map<ProductLicense, Map<UserLicenseType, String>> usage = new HashMap<ProductLicense, Map<UserLicenseType,String>>();
		Map<String, LicenseUsers> users = license.getLicensedUsers();
		Collection<ProductLicense> productLicenses = license.getProductLicenses();
		for (ProductLicense productLicense : productLicenses) {
			LicenseUsers inUse = users.get(productLicense.getType());
			
			Map<UserLicenseType, String> userLicensesStat = new HashMap<UserLicenseType, String>();
			usage.put(productLicense, userLicensesStat);
			
			for (UserLicenseType licenseType : UserLicenseType.values()) {
				
				int used = inUse.getUsedLicenses(licenseType);
				
				String displayText = "";
				
				// Named license kinds are labelled as used seats and all others as pool usage; for
				// example, 3 in use gives "Used: 3" or "Pool: 3".
				if (licenseType.getLicense() == LicenseKind.NAMED) {
					displayText = "Used: "+used;
				}
				else {
					displayText = "Pool: "+used;
				}
				
				userLicensesStat.put(licenseType, displayText);
				
			}
		}
		return usage;
	}
	
	/**
	 * Request parameter of the commit button; WebUtils.hasSubmitParameter also accepts it with an
	 * image-button ".x" or ".y" suffix.
	 */
	protected static String CONFIRM_LICENSE_BUTTON = "confirmLicense";

	
	@Override
	protected boolean isFormChangeRequest(HttpServletRequest request,
			Object command) {
		ConfigLicenseCommand myCommand = (ConfigLicenseCommand) command;
		// Returning true makes the superclass redisplay the form instead of calling onSubmit. This
		// method sees the stage that onBindAndValidate has just set, so only the confirm button
		// pressed at the confirm stage saves anything.
		return myCommand.getStage()!=ConfigLicenseCommand.Stages.confirmLicense || !isConfirmLicenseButtonPressed(request);
	}

	private boolean isEditLicenseButtonPressed(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, EDIT_LICENSE_BUTTON);
	}

	private boolean isConfirmLicenseButtonPressed(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, CONFIRM_LICENSE_BUTTON);
	}

	protected static final String EDIT_LICENSE_BUTTON = "editLicense";

	private boolean isRevertToPreviousButtonPressed(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, "revertToPrevious");
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request,
			Object command, BindException errors) throws Exception {
		ConfigLicenseCommand myCommand = (ConfigLicenseCommand) command;
		
		LicenseCode newLicense = null;
		// Reverting copies the stored previous license into the text and enters editing. Unless
		// the edit button is also pressed, the else branch below validates that text at once, so a
		// valid previous license goes straight to confirmation.
		if (isRevertToPreviousButtonPressed(request)) {
			logger.debug("Reverting to previous license:"+myCommand);
			myCommand.setNewLicense(myCommand.getPreviousLicense());
			myCommand.setStage(ConfigLicenseCommand.Stages.editingLicense);
		}
		// The edit button only switches to editing and skips validation, so half-typed text is
		// never parsed here.
		if (isEditLicenseButtonPressed(request)) {
			myCommand.setStage(ConfigLicenseCommand.Stages.editingLicense);
		}
		else {

			// Text is parsed only when it comes from the editing stage; at any other stage with no
			// errors, the stage simply advances to confirmLicense.
			if (myCommand.getStage()==ConfigLicenseCommand.Stages.editingLicense) {
				newLicense = validateNewLicense(errors, myCommand);
			}
			
			// Any error, from binding or from validation, keeps the user in the editing stage so
			// the text can be corrected.
			if (errors.hasErrors()) {
				myCommand.setStage(ConfigLicenseCommand.Stages.editingLicense);
			}
			else {
				myCommand.setStage(ConfigLicenseCommand.Stages.confirmLicense);
			}
		}
		// The parsed license, or null when no parsing ran, reaches the view only as a request
		// attribute; the command does not keep it.
		request.setAttribute("newLicense", newLicense);
	}

	/**
	 * Returns the physical host id of the local machine.
	 * @return
	 */
	protected String getLocalHostId() {
		return licenseCode.getPhysicalHostId();
	}

	/**
	 * Parses the provided new license. If there are errors, it fills them into the errors parameter.
	 * @param errors 
	 * @param myCommand
	 * @return
	 */
	private LicenseCode validateNewLicense(BindException errors,
			ConfigLicenseCommand myCommand) {
		logger.debug("Validating a new license submitted:"+myCommand);
		LicenseCode newLicense = null;
		// Empty or null text becomes a missing-license field error, and no parsing is attempted.
		if (StringUtils.isEmpty(myCommand.getNewLicense())) {
			errors.addError(new FieldError(getCommandName(), "newLicense", null, false, new String[]{"sysadmin.license.edit.missing"}, null, "Please provide new license below!"));
		}
		else {
			try {
				newLicense = createNewLicense(myCommand);
			}
			catch (LicenseStorage.InvalidLicenseException invalid) {
				// Parse failures are split into a recognised invalid license and any other
				// throwable, whose message is passed as an argument into the error text.
				errors.addError(new FieldError(getCommandName(), "newLicense", null, false, new String[]{"sysadmin.license.edit.invalid"}, null, "The provided license is invalid, can not use it!"));
			}
			catch (Throwable th) {
				logger.debug("Can not parse license information", th);
				errors.addError(new FieldError(getCommandName(), "newLicense", null, false, new String[]{"sysadmin.license.edit.exception"}, new Object[] { th.getMessage()}, "Can not parse and validate license provided. Please verify it. Cause:"+th.getMessage()));
			}
			// A parsed license must name this machine's host id. On a mismatch the error is
			// recorded, but the license is still returned.
			if (newLicense != null) {
				String localHostId = getLocalHostId();
				if (!localHostId.equals(newLicense.getHostId())) {
					errors.addError(new FieldError(getCommandName(), "newLicense", null, false, new String[]{"errors.invalid.hostid"}, new Object[] { localHostId }, "Invalid host-ID"));
				}
			}
		}
		return newLicense;
	}

	/**
	 * Parses new license from the text.
	 * @param myCommand
	 * @return
	 * @throws LicenseStorage.InvalidLicenseException 
	 */
	private LicenseCode createNewLicense(ConfigLicenseCommand myCommand) throws LicenseStorage.InvalidLicenseException {
		LicenseStorage storage = new LicenseStorage();
		// The text is parsed against the running product version read from the configuration.
		ReleaseId release = new ReleaseId(Config.getVersion(null));
		String licenseText = myCommand.getNewLicense();
		LicenseCode newlicense = storage.readLicenseAuto(release , licenseText);
		return newlicense;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		
		ConfigLicenseCommand myCommand = (ConfigLicenseCommand) command;
		// The license is parsed again from the submitted text, because the object parsed during
		// validation existed only in an earlier request.
		LicenseCode newLicense = createNewLicense(myCommand);
		String previousLicenseXML = null;
		// Serialising the current license is best effort: if it fails, the previous XML stays null
		// and the replacement still goes ahead.
		try {
			previousLicenseXML = LicenseStorage.toXML(LicenseCodeImpl.getInstance(), null);
		}
		catch (Throwable th) {
			logger.debug("Can not save previous license", th);
		}
		updateNewLicense(newLicense);
		GlobalMessages.getInstance(request).info("Your license has been replaced!");
		// The replaced license is stored only after the update returns, so an update that throws
		// keeps the earlier revert text in the session.
		request.getSession().setAttribute(PREVIOUS_LICENSE, previousLicenseXML);
		// Clearing the text makes the next edit start empty.
		myCommand.setNewLicense("");
		return super.onSubmit(request, response, command, errors);
	}

	/**
	 * Sets the new license on the license instance and saves the configuration.
	 * 
	 * @param newLicense
	 * @throws IOException
	 */
	protected void updateNewLicense(LicenseCode newLicense) throws IOException {
		((LicenseCodeImpl) LicenseCodeImpl.getInstance()).setLicenseCode(newLicense);
		// The in-memory license has already been swapped at this point; Config.save then writes
		// the configuration and can pass an IOException to the caller.
		Config.save();
	}
}
