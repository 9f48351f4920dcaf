/*
 * Workflow action, run in the Before phase, that checks a password entered in an item field
 * against the realm for a user. It vetoes the transition when the password does not match. The
 * user name comes from a signer field when one is configured and has a value, otherwise from the
 * current user. On success the signature field is overwritten with a localized OK text, so the
 * entered password is not kept on the item. getUsername reduces a signer value of several shapes
 * to one name.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.security.realm.Realm;

import java.text.ParseException;
import java.util.Collection;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The signature checker action validates a username password pair on a
 * workflow transition.
 * 
 * 
 */
@Component(value = "itemSignatureValidator")
@WorkflowAction(value = "itemSignatureValidator", iconUrl = "/images/shield.png", helpUrl = "https://help.example/cb/wiki/824998")
public final class ItemSignatureValidator {

    private static final Logger logger = Logger.getLogger(ItemSignatureValidator.class);

    @Autowired
    @Qualifier(value = "cbRealm")
    private Realm cbRealm;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @ActionCall(WorkflowPhase.Before)
    public void checkSignature(HttpServletRequest request, WorkflowTransitionDto transition, TrackerItemDto item,
            @ActionParam(value = "signer", field = @ActionParam.Field({ ActionParam.Type.text, ActionParam.Type.user })) TrackerLayoutLabelDto signerField,
            @ActionParam(value = "signature", field = @ActionParam.Field(ActionParam.Type.text), required = true) TrackerLayoutLabelDto signatureField)
            throws ActionWarning, VetoException {
        // Without a signature field the method throws ActionWarning rather than VetoException.
        if (signatureField != null) {
            UserDto requestor = ControllerUtils.getCurrentUser(request);

            String username = (requestor != null ? requestor.getName() : null);

            UserDto signature = null;
            if (signerField != null) {
                // A signer value takes precedence over the current user. If it yields no name, the
                // current user is used, unless the signer field is required, in which case the
                // transition is vetoed.
                username = getUsername(signerField.getValue(item));
                if (username == null) {
                    username = (requestor != null ? requestor.getName() : null);
                    if (Boolean.TRUE.equals(signerField.getRequired())) {
                        throw new VetoException(trackerItemManager.getText(request, "errors.required", "{0} is required.",
                                trackerItemManager.getText(request, "tracker.field."+signerField.getLabel()+".label", signerField.getLabel())));
                    }
                }
            }

            Object password = signatureField.getValue(item);
            if (password != null) {
                try {
                    // A failed login leaves signature null, which leads to the invalid-value veto
                    // below.
                    signature = cbRealm.authenticate(username, password.toString(), false);
                } catch (LoginException ex) {
                    signature = null;
                }
            } else if (Boolean.TRUE.equals(signatureField.getRequired())) {
                throw new VetoException(trackerItemManager.getText(request, "errors.required", "{0} is required.",
                        trackerItemManager.getText(request, "tracker.field."+signatureField.getLabel()+".label", signatureField.getLabel())));
            }

            if (signature != null && signature.isAuthenticated()) {
                try {
                    // Replaces the entered password with the OK text. A ParseException here is
                    // only logged, and the transition still proceeds.
                    signatureField.setValue(item, trackerItemManager.getText(request, "button.ok", "OK"));
                } catch (ParseException ex) {
                    logger.error("Could not set "+signatureField+" of "+item+" to OK", ex);
                }
            } else if (password != null) {
                throw new VetoException(trackerItemManager.getText(request, "errors.invalid", "{0} is invalid.",
                        trackerItemManager.getText(request, "tracker.field."+signatureField.getLabel()+".label", signatureField.getLabel())));
            }
        } else {
            throw new ActionWarning("Cannot validate signature upon "+transition+" on "+item+" without a signature field");
        }
    }

    /**
     * Resolves one name, recursing into collections. In a collection the first element that yields
     * a name wins; a UserDto gives its name, and anything else gives its toString. Example: a list
     * of null, user jdoe and "x" gives "jdoe". Null or an empty collection gives null.
     */
    protected String getUsername(Object signer) {
        String result = null;
        if (signer != null) {
            if (signer instanceof Collection) {
                for (Object item : (Collection<?>) signer) {
                    if ((result = getUsername(item)) != null) {
                        break;
                    }
                }
            } else if (signer instanceof UserDto) {
                result = ((UserDto) signer).getName();
            } else {
                result = signer.toString();
            }
        }
        return result;
    }

}
