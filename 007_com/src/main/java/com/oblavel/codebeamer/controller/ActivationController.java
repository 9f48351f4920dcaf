/*
 * Shows a license activation key form and applies a valid key to the running license. The form is
 * shown only for an evaluation license of one specific type; any other license redirects to /user.
 * On submit the key is normalized and parsed as hexadecimal, then checked on a copy of the license
 * bound to this machine's physical host id. The live license and Config are changed only after
 * that check passes. Every failure ends as a field error on activationKey, and cancelling ends the
 * process.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.ActivationForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class ActivationController extends CancellableFormController {

	private static Logger logger = Logger.getLogger(ActivationController.class);

	private LicenseCode licenseCode;
	/**
	 * Every handler dereferences licenseCode, so it must be injected before any request.
	 */
	public void setLicenseCode(final LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	@Override
	protected void initBinder(final HttpServletRequest request, final ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// Trims all bound strings. With false, a blank value stays an empty string rather than
		// becoming null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	@Override
	protected ModelAndView showForm(final HttpServletRequest request, final HttpServletResponse response, final BindException bindErrors) throws Exception {
		if (licenseCode.isEval() && "codeBeamer Managed Repository".equals(licenseCode.getType())) {
			return super.showForm(request, response, bindErrors);
		} else {
			return new ModelAndView("redirect:/user");
		}
	}

	@Override
	protected Map<String, Object> referenceData(final HttpServletRequest request, final Object command, final Errors errors) throws Exception {
		// Product type and physical host id are the only reference data for the form view.
		Map<String, Object> referenceData = new HashMap<String, Object>(4);
		referenceData.put("product", licenseCode.getType());
		referenceData.put("hostId", licenseCode.getPhysicalHostId());
		return referenceData;
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response,
							Object command, final BindException errors) throws Exception {

		ActivationForm activationForm = (ActivationForm)command;
		// A null or blank key goes straight to the rejection below.
		String activationKey = StringUtils.trimToNull(activationForm.getActivationKey());
		if (activationKey!=null) {
			try {
				// Hex has no O or L, so these are read as zero and one. For example "0a1o" becomes
				// "0A10", which parses as 0x0A10 = 2576.
				activationKey = activationKey.toUpperCase();
				activationKey = activationKey.replace('O', '0');
				activationKey = activationKey.replace('L', '1');
				// Non-hex text or values beyond the long range throw NumberFormatException, which
				// the outer catch swallows.
				long code = Long.parseLong(activationKey, 16);
				// Checks a copy so the live license is untouched unless the key is valid.
				LicenseCodeImpl check = new LicenseCodeImpl(licenseCode);
				check.setHostId(licenseCode.getPhysicalHostId());
				if (check.isValid(code)) {
					try {
						licenseCode.setHostId(licenseCode.getPhysicalHostId());
						Config.save(ControllerUtils.getCurrentUser(request));
						return new ModelAndView("redirect:/user");
					}
					catch (Throwable ex) {
						// A failed save is logged and falls through to the invalid-key error.
						logger.fatal("Could not store activation key", ex);
					}
				}
			}
			catch (Throwable e) {
				// all exceptions are fine here
			}
		}

		// Every unsuccessful path ends here, including a missing, unparsable or wrong key.
		errors.rejectValue("activationKey", "errors.invalid.license.code", "The entered activation key is invalid");
		return showForm(request, errors, getFormView());
	}

	@Override
	protected ModelAndView onCancel(final HttpServletRequest request, final HttpServletResponse response, final Object command) throws Exception {
		// Terminates the JVM with status 1, so the return is never reached.
		System.exit(1);
		return null;
	}

}
