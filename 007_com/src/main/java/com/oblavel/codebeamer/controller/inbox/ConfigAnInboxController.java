/*
 * Handles the form that adds, edits, deletes and connection-tests a mail inbox, using Spring's
 * cancellable form workflow with an InboxForm command. onBind turns the presence of button
 * parameters into flags. referenceData loads the stored inbox into the form when the requested
 * inboxId differs from the loaded DTO's ID. onBindAndValidate calls the hidden-password handler
 * and runs InboxFormValidator unless binding failed or a delete suppresses validation. onSubmit
 * then deletes, creates or updates through InboxDao. Both submit and cancel redirect to the
 * referrer captured from the request header in formBackingObject, if that URL passes the referrer
 * check.
 */
package com.oblavel.codebeamer.controller.inbox;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.EmailIntegrationManager;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.taglib.PasswordTag;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller to configure an inbox.
 */
public class ConfigAnInboxController extends CancellableFormController {

    /**
     * DAO used to load, create, update and delete inboxes; it is injected through setInboxDao.
     */
    private InboxDao inboxDao;

    private EmailIntegrationManager emailIntegrationManager;

    /** {@inheritDoc} */
    protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
        super.initBinder(request, binder);
        // The action flags are set from raw parameters in onBind, so binding them as form fields
        // is blocked here.
        binder.setDisallowedFields(new String[] {"addOrSaveAction", "deleteAction", "testConnectionAction"});
    }

    /** {@inheritDoc} */
    protected void onBind(HttpServletRequest request, Object command) throws Exception {
        super.onBind(request, command);

        InboxForm inboxForm = (InboxForm) command;
        // A flag is true when its parameter is present and non-empty, whatever its value. For
        // example, a request with only deleteAction=Delete sets only the delete flag.
        inboxForm.setAddOrSaveAction(!StringUtils.isEmpty(request.getParameter("addOrSaveAction")));
        inboxForm.setDeleteAction(!StringUtils.isEmpty(request.getParameter("deleteAction")));
        inboxForm.setTestConnectionAction(!StringUtils.isEmpty(request.getParameter("testConnectionAction")));

    }

    @Override
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors)
    		throws Exception {
        super.onBindAndValidate(request, command, errors);

        // This is called on every bind, before validation, and also when validation is suppressed.
        getHiddenPasswordHandler(request, (InboxForm) command).saveHiddenPasswordOnBind();

        // Form-level validation only runs when binding produced no errors and validation is not suppressed.
        if(!errors.hasErrors() && !suppressValidation(request, command)) {
            InboxFormValidator validator = new InboxFormValidator(ControllerUtils.getCurrentUser(request));
            validator.validate(command, errors);
        }
    }

    /**
     * Adapts the form DTO's password to PasswordTag.HiddenPasswordHandler. getDefaultPassword
     * reads the stored password of an existing inbox through the DAO and returns null for an inbox
     * without an ID.
     */
    private PasswordTag.HiddenPasswordHandler getHiddenPasswordHandler(HttpServletRequest request, final InboxForm form) {
        return new PasswordTag.HiddenPasswordHandler(request) {

			@Override
			public String getPassword() {
				return form.getInboxDto().getPasswd();
			}

			@Override
			public void setPassword(String pass) {
				form.getInboxDto().setPasswd(pass);
			}

			@Override
			protected String getDefaultPassword() {
				InboxDto inboxDto = form.getInboxDto();
				if (inboxDto != null && inboxDto.getId() != null) {
					inboxDto = inboxDao.findById(inboxDto.getId());
					return inboxDto.getPasswd();
				}
				return null;
			}
		};
	}


    /**
     * A delete takes priority over add or save. When neither flag is set, nothing is persisted and
     * only the redirect logic runs.
     */
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        UserDto user = ControllerUtils.getCurrentUser(request);
        InboxForm inboxForm = (InboxForm) command;
        InboxDto inboxDto = inboxForm.getInboxDto();

        if (inboxForm.isDeleteAction()) {
            if (inboxDto != null) {
                inboxDao.delete(user, inboxDto.getId());
            }
        } else {
            if (inboxForm.isAddOrSaveAction()) {
            	// The hidden password is resolved into the DTO before create or update writes it.
            	getHiddenPasswordHandler(request, inboxForm).resolveHiddenPassword();
                if (inboxForm.isNewInbox()) {
                    inboxDto.setOwner(user);
                    if (inboxForm.getAssignToForum() != null) {
                        // For new inboxes only, assignToForum is an ID that is looked up as a
                        // tracker through EntityCache and set as the inbox's parent.
                        inboxDto.setParent(EntityCache.getInstance(user).getTracker(inboxForm.getAssignToForum()));
                    }
                    inboxDao.create(inboxDto);
                } else {
                    inboxDto.setLastModifiedBy(user);
                    inboxDto.setLastModifiedAt(new Date());
                    inboxDao.update(inboxDto);
                }
            }
        }

        // A usable referrer always takes precedence over the superclass's success view.
        ModelAndView backToReferrer = backToReferrer(command, request);
        if (backToReferrer != null) {
            return backToReferrer;
        } else {
            return super.onSubmit(request, response, command, errors);
        }
    }

    /**
     * @return if the referrer url is set in the form, then redirect there
     */
    public ModelAndView backToReferrer(Object command, HttpServletRequest request) {
        InboxForm inboxForm = (InboxForm) command;
        // The stored referrer passes through ControllerUtils.safeReferrerURL. A blank result
        // returns null, so callers fall back to the superclass view.
        String safeReferrerURL = ControllerUtils.safeReferrerURL(inboxForm.getReferrerUrl(), request);

        if (!StringUtils.isBlank(safeReferrerURL)) {
            return new ModelAndView("redirect:" + safeReferrerURL);
        }

        return null;
    }

    /**
     * Cancel follows the same referrer-first rule as submit.
     */
    protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
        ModelAndView backToReferrer = backToReferrer(command, request);
        if (backToReferrer != null) {
            return backToReferrer;
        } else {
            return super.onCancel(request, response, command);
        }
    }

    @Override
    protected boolean suppressValidation(HttpServletRequest request, Object command) {
        InboxForm inboxForm = (InboxForm) command;
        // Deletes skip validation in addition to the superclass rules, so a delete goes through
        // even when the inbox fields are incomplete.
        boolean suppressed = super.suppressValidation(request, command) || inboxForm.isDeleteAction();
        return suppressed;
    }

    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        InboxForm inboxForm = (InboxForm) super.formBackingObject(request);
        // The referrer is read from the "referer" header when the form object is created, so it
        // points at the page that opened the form.
        inboxForm.setReferrerUrl(request.getHeader("referer"));
        return inboxForm;
    }

    protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
        InboxForm inboxForm = (InboxForm) command;
        // Uses the same test as loadInboxDtoIfNecessary. For example, inboxId 5 with a fresh DTO
        // whose ID is null counts as a form change, while a null inboxId never does.
        return (inboxForm.getInboxId() != null && !inboxForm.getInboxId().equals(inboxForm.getInboxDto().getId()));
    }

    /**
     * Replaces the form's DTO with a clone of the stored inbox with its comment cleared, or with a
     * new InboxDto if none is found. Form edits therefore go to a copy, not the instance the DAO
     * returned. It then sets defaultUser to the reference ID of the inbox's default user.
     */
    private void loadInboxDtoIfNecessary(InboxForm inboxForm, HttpServletRequest request) {
        boolean notLoaded = (inboxForm.getInboxId() != null && !inboxForm.getInboxId().equals(inboxForm.getInboxDto().getId()));
        if(notLoaded) {
            InboxDto inboxDto;
            if(inboxForm.getInboxId() != null) {
                inboxDto = inboxDao.findById(inboxForm.getInboxId());
                if(inboxDto != null) {
                    inboxDto = inboxDto.clone();
                    inboxDto.setComment(null);
                } else {
                	inboxDto = new InboxDto();
                }
            } else {
            	inboxDto = new InboxDto();
            }
            inboxForm.setInboxDto(inboxDto);

            UserDto defaultUser = Acl.findUser(inboxDto.getDefaultUserId());
            inboxForm.setDefaultUser(ReferenceHandlerSupport.getReferenceId(defaultUser));
        }
    }

    @Override
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
        InboxForm inboxForm = (InboxForm) command;
        // The DTO is loaded before the superclass builds the reference data, so the view renders
        // the requested inbox.
        loadInboxDtoIfNecessary(inboxForm, request);
        return super.referenceData(request, command, errors);
    }

    public void setInboxDao(InboxDao inboxDao) {
        this.inboxDao = inboxDao;
    }

    public void setEmailIntegrationManager(EmailIntegrationManager emailIntegrationManager) {
        this.emailIntegrationManager = emailIntegrationManager;
    }

    public EmailIntegrationManager getEmailIntegrationManager() {
        return emailIntegrationManager;
    }
}
