/*
 * Walks an administrator through replacing the product license in three stages kept in the
 * command: showing the current license, editing the new license text, and confirming. Each post is
 * checked in onBindAndValidate, which sets the next stage. isFormChangeRequest redisplays the form
 * on every post except a confirm-button press in the confirm stage, so onSubmit runs only then.
 * onSubmit parses the text again, keeps the old license as XML in the HTTP session, and swaps in
 * the new license. A later form reads that XML back so the admin can revert to it.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.admin.ConfigLicenseCommand.Stages;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseSetter;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.license.LicenseStorage.InvalidLicenseException;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.security.acl.Ellenorzo;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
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
 * Controller to configure codeBeamer license information.
 *
 */
public class ConfigLicenseController extends CancellableFormController {

	private static final Logger logger	= Logger.getLogger(ConfigLicenseController.class);

	@Autowired
	private LicenseCode licenseCode;

    @Autowired
    private UserManager userManager;

	/**
	 * Session key for the XML of the license that was active before the last replacement.
	 */
	private final static String PREVIOUS_LICENSE = ConfigLicenseController.class.getName() + ".PREVIOUS_LICENSE";

	protected final static String EDIT_LICENSE_BUTTON = "editLicense";

	public ConfigLicenseController() {
		setCommandClass(ConfigLicenseCommand.class);
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// Loads the previous license from the session into each new command, so the revert button
		// can offer it; it is null if no license has been replaced in this session.
		final ConfigLicenseCommand myCommand =  (ConfigLicenseCommand) super.formBackingObject(request);
		myCommand.setPreviousLicense((String)request.getSession().getAttribute(PREVIOUS_LICENSE));
		return myCommand;
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		final ConfigLicenseCommand myCommand = (ConfigLicenseCommand) command;
		final Map<String, Object> referenceData = new HashMap<String, Object>(8);

		referenceData.put("showChecksum", Boolean.TRUE);
		// Checksum shown as uppercase hex, for example a checksum of 255 becomes "FF".
		referenceData.put("code", Long.toHexString(licenseCode.getCheckSum()).toUpperCase());
		referenceData.put("license", licenseCode);
		referenceData.put("licenseXML", LicenseStorage.toXML(licenseCode, null));

		// the usage is only listed while showing the current license
		if (myCommand.getStage()==Stages.showingCurrentLicense) {
			// Usage data is built from a user query, so it is skipped in the editing and
			// confirming stages.
			final Map<ProductLicense, Map<UserLicenseType, String>> licenseUsage = getLicenseUsage(licenseCode);
			referenceData.put("licenseUsage", licenseUsage);
		}

		if (licenseCode.isExpired()) {
			// The expired-license error is added on every display of the page, in every stage.
			GlobalMessages.getLocalMessages(request).error("errors.eval.expired");
		}

		return referenceData;
	}

	/**
	 * Returns the license related statistics.
	 * For each product license, the number of used licenses per user license type as display text.
	 * @param license
	 * @return
	 */
    private Map<ProductLicense, Map<UserLicenseType, String>> getLicenseUsage(LicenseCode license) {
        // Builds one inner map per product license. Each inner map has one entry per
        // UserLicenseType value, and every entry is text, not a number.
        final Map<ProductLicense, Map<UserLicenseType, String>> usage = new HashMap<ProductLicense, Map<UserLicenseType, String>>();
        // Users are fetched once and grouped by product license type; the null argument is passed
        // straight to the user manager.
        final Map<String, LicenseUsers> users = userManager.getUsersPerProductLicense(null);

        final Collection<ProductLicense> productLicenses = license.getProductLicenses();
        for(ProductLicense productLicense :  productLicenses) {
            // A product license type with no users gives null here, so every count for that
            // product falls back to 0 below.
            final LicenseUsers inUse = users.get(productLicense.getType());
            final Map<UserLicenseType, String> userLicensesStat = new HashMap<UserLicenseType, String>();
            usage.put(productLicense, userLicensesStat);
            for(UserLicenseType licenseType : UserLicenseType.values()) {
                int used = inUse == null ? 0 : inUse.getUsedLicenses(licenseType);

                String displayText ="";
                // For example, 3 users of a NAMED type show as "Used: 3", while other kinds show
                // the same count as "Pool: 3".
                if (licenseType.getLicense()==LicenseKind.NAMED) {
                    displayText = "Used: " + used;
                } else {
                    displayText = "Pool: " + used;
                }
                userLicensesStat.put(licenseType, displayText);
            }
        }

        return usage;
    }

	protected static String CONFIRM_LICENSE_BUTTON = "confirmLicense";

	protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
		final ConfigLicenseCommand myCommand = (ConfigLicenseCommand)command;
		// Returns false only when the stage is confirmLicense and the confirm button was pressed;
		// every other post redisplays the form instead of saving.
		return 	!(myCommand.getStage()==Stages.confirmLicense)   || !isConfirmLicenseButtonPressed(request);
	}

	private boolean isEditLicenseButtonPressed(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, EDIT_LICENSE_BUTTON);
	}

	private boolean isConfirmLicenseButtonPressed(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, CONFIRM_LICENSE_BUTTON);
	}

	private boolean isRevertToPreviousButtonPressed(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, "revertToPrevious");
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		final ConfigLicenseCommand myCommand = (ConfigLicenseCommand) command;

		LicenseCode newLicense = null;

		// Revert copies the previous license text into the new-license field and sets the editing
		// stage. Unless the edit button was also pressed, the else branch below then validates
		// that text right away, so a clean revert goes straight to the confirm stage.
		if (isRevertToPreviousButtonPressed(request)) {
			logger.debug("Reverting to previous license:" + myCommand);
			myCommand.setNewLicense(myCommand.getPreviousLicense());
			myCommand.setStage(Stages.editingLicense);
		}
		// The edit button only switches to editing and skips validation, so an empty or bad field
		// is not flagged until the next post.
		if (isEditLicenseButtonPressed(request)) {
			myCommand.setStage(Stages.editingLicense);
		} else {
			if (myCommand.getStage()==Stages.editingLicense) {
				newLicense = validateNewLicense(errors, myCommand);
			}

			// Errors from binding or validation keep the admin in editing; a clean post moves to
			// confirm, even from the confirm stage itself.
			if (errors.hasErrors()) {
				myCommand.setStage(Stages.editingLicense);
			} else {
				//no errors so far, simply confirming the procedure
				myCommand.setStage(Stages.confirmLicense);
			}

		}
		// The parsed license, or null when nothing was validated, goes into a request attribute so
		// the confirm page can show it.
		request.setAttribute("newLicense", newLicense);
	}

	/**
	 * Returns the physical host-id of the local server.
	 * @return the physical host-id of the local server
	 */
	protected String getLocalHostId() {
		return licenseCode.getPhysicalHostId();
	}


	/**
	 * Validates the new-license typed in by the admin-user.
	 * @param errors where throws the new error/s
	 * @param myCommand the new license typed in by the admin-user
	 * @return the new-license typed in by the admin-user
	 */
	private LicenseCode validateNewLicense(BindException errors, final ConfigLicenseCommand myCommand) {
		// Every check below adds a field error on newLicense and none of them stops the rest, so
		// one post can report several problems. The parsed license is returned even when errors
		// were added.
		logger.info("Validating a new license submitted:" + myCommand);
		LicenseCode newLicense = null;
		if (StringUtils.isEmpty(myCommand.getNewLicense())) {
			errors.addError(new FieldError(getCommandName(), "newLicense", null, false,
					new String[]{"sysadmin.license.edit.missing"}, null, "Please provide new license below!"));
		} else {
			try {
				newLicense = createNewLicense(myCommand);
			} catch (InvalidLicenseException invalid) {
				logger.info(invalid.getMessage(), invalid);
				errors.addError(new FieldError(getCommandName(), "newLicense", null, false,
						new String[]{"sysadmin.license.edit.invalid"}, null, "The provided license is invalid, can not use it!"));
			} catch (Throwable th) {
				// Any other parse failure is reported with its message passed as a message
				// argument, so the admin sees the cause.
				logger.debug("Can not parse license information", th);
				errors.addError(new FieldError(getCommandName(), "newLicense", null, false,
						new String[]{"sysadmin.license.edit.exception"}, new Object[] {th.getMessage()}, "Can not parse and validate license provided. Please verify it. Cause:" + th.getMessage()));
			}

			if (newLicense!=null) {
				final String localHostId = getLocalHostId();
				// A host ID of "EVAL" is accepted on any server; any other host ID must equal this
				// server's physical host ID.
				if (!("EVAL".equals(newLicense.getHostId())) && (!localHostId.equals(newLicense.getHostId()))) {
					errors.addError(new FieldError(getCommandName(), "newLicense", null, false,
							new String[]{"errors.invalid.hostid"}, new Object[] {localHostId}, "Invalid host-ID"));
				}

				Number maxCPUs = newLicense.getNumber("CPUs");
				// A missing CPU limit, or one of 0 or less, means no check. For example, a limit
				// of 4 on an 8-core server fails with the arguments {4, 8}.
				if ((maxCPUs!=null) && maxCPUs.intValue()>0) {
					final int currentCPUs = Runtime.getRuntime().availableProcessors();
					if ( currentCPUs > maxCPUs.intValue()) {
						errors.addError(new FieldError(getCommandName(), "newLicense", null, false,
								new String[]{"sysadmin.license.limit.CPUs.exceeded"},
								new Object[] {maxCPUs, currentCPUs}, "This license only allows up to {0} processors/cores, but your server has {1} !"));
					}
				}
				if (StringUtils.isBlank(newLicense.getCompanyName())) {
					logger.info("Invalid license in the new license action.");
					errors.addError(new FieldError(getCommandName(), "newLicense", null, false,
							new String[]{"errors.invalid.companyName"}, new Object[] {}, "The license doesn't contain company name."));
				}
			}
		}
		return newLicense;
	}

	/**
	 * Creates a new LicenseCode from the one typed in at the command.
	 * @param myCommand
	 * @return a new LicenseCode from the one typed in at the command.
	 * @throws InvalidLicenseException
	 */
	private LicenseCode createNewLicense(final ConfigLicenseCommand myCommand) throws InvalidLicenseException {
		// Builds a fresh LicenseStorage on each call and reads the text against the running
		// release ID; bad text ends in InvalidLicenseException or another exception.
		final LicenseStorage storage = new LicenseStorage();
		final ReleaseId release = getReleaseId();

		final String licenseText = myCommand.getNewLicense();
		final LicenseCode newlicense = storage.readLicenseAuto(release, licenseText);
		return newlicense;
	}

	/**
	 * Protected so a subclass can supply another release ID than the build's own.
	 */
	protected ReleaseId getReleaseId() {
		return BuildInformation.getReleaseId();
	}


	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response,
			Object command, BindException errors) throws Exception {
		final ConfigLicenseCommand myCommand = (ConfigLicenseCommand)command;

		// Parses the submitted text again instead of reusing the request attribute from
		// validation; a parse failure here throws before anything is changed.
		final LicenseCode newLicense = createNewLicense(myCommand);

		/* keeping the previous license, so that it can be reverted to */
		String previousLicenseXML = null;
		try {
			// Must run before updateNewLicense, which replaces the license inside licenseCode. If
			// this fails, the session gets null and no revert is offered.
			previousLicenseXML = LicenseStorage.toXML(licenseCode, null);
		} catch (Throwable th) {
			logger.debug("Can not save previous license", th);
		}

		updateNewLicense(request, newLicense);

		final GlobalMessages globalMessages = GlobalMessages.getInstance(request);
		// Clears earlier page-wide messages, such as the expiry error, before reporting success.
		globalMessages.clear();
		GlobalMessages.getLocalMessages(request).info("Your license has been replaced!");

		request.getSession().setAttribute(PREVIOUS_LICENSE, previousLicenseXML);
		// Empties the text field so the next form does not show the license that was just applied.
		myCommand.setNewLicense("");
		return super.onSubmit(request, response, command, errors);
	}

	/**
	 * Performs the replacement on the actual license with the passed new one.
	 * @param request
	 *
	 * @param newLicense
	 * @throws IOException
	 * @throws ConfigurationException
	 */
	protected void updateNewLicense(HttpServletRequest request, LicenseCode newLicense) throws IOException, ConfigurationException {
		// Only a licenseCode that implements LicenseSetter is replaced; otherwise nothing is
		// changed or saved. After the swap the configuration is saved and
		// Ellenorzo.allocateLicense is called with the current user.
		if (licenseCode instanceof LicenseSetter) {
			((LicenseSetter)licenseCode).setLicenseCode(newLicense);
			Config.save(ControllerUtils.getCurrentUser(request));
			Ellenorzo.allocateLicense(request, ControllerUtils.getCurrentUser(request));
		}
	}

}
