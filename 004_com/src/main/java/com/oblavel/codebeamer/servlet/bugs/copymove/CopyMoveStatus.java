package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;

import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Contains the status of copy operation to indicate whether
 * we need to go back for more user input (call assignFields)
 * or the operation was successful, or if there was a failure.
 */
public class CopyMoveStatus implements Serializable {
	private static final Logger logger = Logger.getLogger(CopyMoveStatus.class);
	
	/**
	 * HAS_MAPPING_PROBLEMS means the user must assign fields before this tracker can be pasted
	 * into.
	 */
	public enum Status {
		HAS_MAPPING_PROBLEMS, 
		SUCCESSFUL,
		FAILED
	}
	
	private Status status = null;
	private PasteAssignFieldsForm assignForm = null;
	
	/**
	 * Message code to be resolved by the request
	 */
	private String messageCode = null;
	
	/**
	 * Cause of the failure, passed as argument {0} of the message
	 */
	private Throwable exception;
	/**
	 * used to resolve messageCode.
	 */
	private transient MessageSource messageSource;

	protected CopyMoveStatus() {}
	
	public static CopyMoveStatus fail(String messageCode, Throwable ex) {
		CopyMoveStatus status = new CopyMoveStatus();
		status.status = Status.FAILED;
		status.messageCode = messageCode;
		status.exception = ex;
		
		logger.info("Copy/move operation is failing, because:"+messageCode, ex);
		return status;
	}

	public static CopyMoveStatus success() {
		CopyMoveStatus status = new CopyMoveStatus();
		status.status = Status.SUCCESSFUL;
		return status;
	}

	public static CopyMoveStatus mapping_problems(PasteAssignFieldsForm assignForm) {
		CopyMoveStatus status = new CopyMoveStatus();
		status.status = Status.HAS_MAPPING_PROBLEMS;
		status.assignForm = assignForm;
		return status;
	}

	public Status getStatus() {
		return status;
	}

	public boolean isSuccessful() {
		return status == Status.SUCCESSFUL;
	}

	public boolean isFailed() {
		return status == Status.FAILED;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public boolean isMappingProblems() {
		return status == Status.HAS_MAPPING_PROBLEMS;
	}

	/**
	 * @return Assign Form which (might) be needed for presenting the field assignment
	 */
	public PasteAssignFieldsForm getAssignForm() {
		return assignForm;
	}
	
	/**
	 * Shows this status instance as global message (in case of error)
	 */
	public void showAsGlobalMessage(HttpServletRequest request) {
		if (isFailed()) {
			GlobalMessages globalMessages = GlobalMessages.getInstance(request);
			// Non-failed statuses show no message.
			globalMessages.error(messageCode, exception != null ? exception.toString() : "");
		}
	}
	
	/**
	 * Unrecognised exceptions fall back to the generic "errors.message" code.
	 */
	public static CopyMoveStatus convertExceptionToStatus(Throwable th) {
		if(th instanceof IncompatibleTargetTrackerException){
			return CopyMoveStatus.fail("tracker.copymove.error.can.not.paste.incompatible.tracker.types", th);
		}else if(th instanceof MoveToDescendantException){
			return CopyMoveStatus.fail("tracker.copymove.error.can.not.move.to.descendant", th);
		}else if(th instanceof AccessRightsException){
			return CopyMoveStatus.fail("tracker.copymove.error.can.not.paste.no.permission", th);
		}else{
			return CopyMoveStatus.fail("errors.message", th);
		}
	}
	
	public String resolveMessage(HttpServletRequest request) {
		// messageSource is transient, so it is null after session deserialisation and has to be
		// re-wired from the request.
		if(null == messageSource){
			ControllerUtils.autoWire(this, request);
		}
		// A null exception renders as the text "null" in argument {0}.
		String exMessage = String.valueOf(exception);
		// Resolved with the server default locale, not the request's locale.
		String message = messageSource.getMessage(messageCode, new Object[] {exMessage}, Locale.getDefault());
		
		return message;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
