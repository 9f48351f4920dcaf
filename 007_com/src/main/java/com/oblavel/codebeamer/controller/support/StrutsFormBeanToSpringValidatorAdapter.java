package com.oblavel.codebeamer.controller.support;

import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionServlet;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * A Spring Validator adapter class which converts Struts FormBeans to Spring Validators.
 * This helps us reusing the Struts FormBean attached Validators.
 */
public class StrutsFormBeanToSpringValidatorAdapter implements Validator {

	private static final Logger logger = Logger.getLogger(StrutsFormBeanToSpringValidatorAdapter.class);

	private ActionForm formBean;
	private HttpServletRequest request;

	/**
	 * Constructor.
	 * 
	 * @param formBean should be a FormBean java class but an instance, not just a reference.
	 * @param request the current HTTP request, used for Struts FromBean attached re-validation.
	 */
	public StrutsFormBeanToSpringValidatorAdapter(ActionForm formBean, HttpServletRequest request) {
		this.formBean = formBean;
		this.request = request;
	}

	public ActionForm getFormBean() {
		return this.formBean;
	}
	
	@Override
	public boolean supports(Class<?> clazz) {
		// Only classes that the form bean's own class is assignable from are supported, so
		// subclasses of the target type are refused while the exact bean class or its supertypes
		// are accepted.
		return this.formBean.getClass().isAssignableFrom(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {

		// we have to instantiate a dummy ActionMapping,
		// because we don't want to change the whole Controller interface and send request specific parameters in the arguments list. 
		ActionMapping mapping = new ActionMapping();
		
		// some of the FormBeans needs an ActionServlet (with ServletContext) to call the super's validate() method
		// we instantiate it on the fly here (to avoid changing the whole Controller interface)
		ActionServlet actionServlet = new ActionServlet() {
			
			@Override
			public ServletContext getServletContext() {
				// The servlet context is taken from the request's session, so calling this creates
				// an HTTP session if the request has none yet.
				return request.getSession().getServletContext();
			}
		};
		// The form bean must have a servlet set before validate(), because some beans read the
		// servlet context from it during validation.
		this.formBean.setServlet(actionServlet);
		
		// The validator runs against the stored form bean and request, not against the target
		// argument, so the target is only used for reporting errors.
		ActionErrors strutsErrors = this.formBean.validate(mapping, request);
		convertStrutsErrorsToSpringErrors(strutsErrors, target, errors);
	}

	/**
	 * Converts Struts ActionMessages-s to Spring Errors-s.
	 * Global messages, and messages whose property is not a field of the target, become global errors.
	 * 
	 * @param strutsErrors if null, then nothing will happen.
	 * @param target the validated object (not used by the conversion).
	 * @param springErrors
	 * 			if null, then nothing will happen.
	 */
	public static void convertStrutsErrorsToSpringErrors(ActionMessages strutsErrors, Object target, Errors springErrors) {
		
		if (strutsErrors != null && springErrors != null) {
			
			for (Iterator iProperties = strutsErrors.properties(); iProperties.hasNext();) {
				Object property = iProperties.next();
				// Struts keys messages by property; any key that is not a String cannot be mapped
				// to a Spring field name, so it is logged and dropped.
				if (property instanceof String) {
					String field = (String) property;
					
					for (Iterator iErrors = strutsErrors.get(field); iErrors.hasNext();) {
						ActionMessage strutsError = (ActionMessage) iErrors.next();
						String errorCode = strutsError.getKey();
						Object[] errorArgs = strutsError.getValues();
						
						if (logger.isDebugEnabled()) {
							logger.debug("Converting Struts error: property='"+field+"', code='"+errorCode+"', args:" + errorArgs);
						}
						
						// GLOBAL_MESSAGE entries have no field, so they become object-level errors
						// with the message key doubling as the default message.
						if (ActionMessages.GLOBAL_MESSAGE.equals(property)) {
							springErrors.reject(errorCode, errorArgs, errorCode);
						} else {
							// rejectValue throws when the target has no property of that name;
							// catching Throwable turns any such failure into a global error, so no
							// message is lost.
							try {
								springErrors.rejectValue(field, errorCode, errorArgs, errorCode);
							} catch (Throwable err) {
								if (logger.isDebugEnabled()) {
									logger.debug("No such field error, just converting to global error message: field="+field, err);
								}
								springErrors.reject(errorCode, errorArgs, errorCode);
							}
						}
					}
				} else {
					logger.info("Skipping property errors for non-string property:" + property);
				}
			}
		}
	}
	

}
