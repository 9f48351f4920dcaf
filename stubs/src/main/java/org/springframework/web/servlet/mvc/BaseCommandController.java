/*
 * Stand-in for org.springframework.web.servlet.mvc.BaseCommandController of Spring Framework 3.2
 * (removed in Spring 4): the command object, its binding from the request and its validation,
 * shared by AbstractCommandController and SimpleFormController. Only the members that the
 * project's controllers call or override; the binding is done by Spring 5.3's ServletRequestDataBinder.
 */
package org.springframework.web.servlet.mvc;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;

public abstract class BaseCommandController extends AbstractController {

	private String commandName = "command";

	private Class<?> commandClass;

	private Validator validator;

	public final void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public final String getCommandName() {
		return this.commandName;
	}

	public final void setCommandClass(Class<?> commandClass) {
		this.commandClass = commandClass;
	}

	/** The validator run after each binding (bean property of the controller's definition). */
	public final void setValidator(Validator validator) {
		// Holds one validator, never checked against the command class; Spring 3.2's class also
		// took a list and rejected at startup a validator not supporting the command class.
		this.validator = validator;
	}

	/** A new instance of the command class. */
	protected final Object createCommand() throws Exception {
		if (this.commandClass == null) {
			throw new IllegalStateException("Cannot create command without commandClass being set - " +
					"either set commandClass or (in a form controller) override formBackingObject");
		}
		return BeanUtils.instantiateClass(this.commandClass);
	}

	/**
	 * Binds the request parameters to the command, then calls onBind, the validator (unless
	 * suppressValidation says no) and onBindAndValidate, all on the same errors.
	 */
	final BindException bindAndValidate(HttpServletRequest request, Object command) throws Exception {
		ServletRequestDataBinder binder = createBinder(request, command);
		BindException errors = new BindException(binder.getBindingResult());
		binder.bind(request);
		onBind(request, command, errors);
		if (this.validator != null && !suppressValidation(request, command)) {
			ValidationUtils.invokeValidator(this.validator, command, errors);
		}
		onBindAndValidate(request, command, errors);
		return errors;
	}

	protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
		ServletRequestDataBinder binder = new ServletRequestDataBinder(command, getCommandName());
		initBinder(request, binder);
		return binder;
	}

	/** Registers custom editors etc.; does nothing by default. */
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
	}

	protected void onBind(HttpServletRequest request, Object command, BindException errors) throws Exception {
		onBind(request, command);
	}

	protected void onBind(HttpServletRequest request, Object command) throws Exception {
	}

	protected boolean suppressValidation(HttpServletRequest request, Object command) {
		return false;
	}

	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
	}
}
