/*
 * Admin form for the SMTP connection and the server's own location URL. Binding fills the command,
 * and onBindAndValidate checks it: it may test the connection and send a test email, and it
 * validates host names and the sender address. Pressing the test-email button counts as a form
 * change, so that post is validated and shown again but never saved. A normal submit sets the real
 * password on the command, writes the mail and location settings to Config, and saves them, or
 * shows the form again if saving fails.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.MailConnectionSupport;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.PasswordTag;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller to configure codeBeamer's mail connection.
 *
 *
 */
public class ConfigMailConnectionController extends CancellableFormController {

    @Autowired
    private MailConnectionSupport mailConnectionSupport;

    private static final Logger log = Logger.getLogger(ConfigMailConnectionController.class);

    public ConfigMailConnectionController() {
        setCommandClass(ConfigMailCommand.class);
    }

    @Override
    protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
        ConfigMailCommand myCommand = new ConfigMailCommand();
        LocationURL locationUrl = myCommand.getLocationURL();

        /* Fill in the default port from the request */
        if (request!=null) {

            if (locationUrl.getPort() == 8080) {
                locationUrl.setPort(request.getServerPort());
            }
        }
        return super.showForm(request, response, errors);
    }

    /**
     * Ties the hidden-password support to the password in the command's mail settings, with the
     * stored password as the default. It is used on bind and again before saving.
     */
    private PasswordTag.HiddenPasswordHandler getHiddenPasswordHandler(HttpServletRequest request, final ConfigMailCommand myCommand) {
        return new PasswordTag.HiddenPasswordHandler(request) {

            @Override
            public void setPassword(String pass) {
                myCommand.getMailServerConfig().setPassword(pass);
            }

            @Override
            public String getPassword() {
                return myCommand.getMailServerConfig().getPassword();
            }

        }.setDefaultPassword(Config.getMailServerConfig().getPassword());
    }


    @Override
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
        // Runs the inherited binding and validation first; the checks below run only if that left
        // no errors.
        super.onBindAndValidate(request, command, errors);

        final ConfigMailCommand myCommand = (ConfigMailCommand)command;
        getHiddenPasswordHandler(request, myCommand).saveHiddenPasswordOnBind();

        final UserDto user = ControllerUtils.getCurrentUser(request);
        if (!errors.hasErrors()) {
            final boolean sendTestEmail = isSendTestEmailSubmit(request);
            // A host of "#" means email is turned off, so no connection check is made.
            final boolean emailDisabled = "#".equals(myCommand.getMailServerConfig().getHost());

            if (user != null) {
                if (StringUtils.isBlank(myCommand.getTestEmailAddress())) {
                    // Defaults the test recipient to the admin's own address; this is skipped when
                    // no user is logged in.
                    myCommand.setTestEmailAddress(user.getEmail());
                }
            }

            if (!emailDisabled) {
                if (myCommand.isCheckConnection() || sendTestEmail) {
                    checkConnection(request, user, StringUtils.trimToNull(myCommand.getTestEmailAddress()), myCommand.getMailServerConfig(), myCommand.getLocationURL(), errors, sendTestEmail, GlobalMessages.getInstance(request));
                }
            }

            // Asking for a test email while mail is off is reported as a host error, as is a blank
            // host.
            if ((sendTestEmail && emailDisabled) || StringUtils.isBlank(myCommand.getMailServerConfig().getHost())) {
                errors.rejectValue("mailServerConfig.host", "sysadmin.mail.enter.valid.hostname");
            }

            String mailMessageFrom = myCommand.getMailServerConfig().getFrom();
            // The sender address is optional: it is checked only when filled in.
            if(StringUtils.isNotEmpty(mailMessageFrom) && !MailMessage.isValidAddress(mailMessageFrom)) {
                errors.rejectValue("mailServerConfig.fromAddress", "sysadmin.mail.invalid.email.address", new Object[]{mailMessageFrom}, "Invalid email address");
            }

            String hostName = myCommand.getLocationURL().getHostName();
            // A blank or script-like host name is cleared as well as rejected, so the bad value is
            // not shown again in the form.
            if(StringUtils.isBlank(hostName) || XSSPreventionTools.isXSSInjectionAttempt(hostName)) {
                myCommand.getLocationURL().setHostName("");
                errors.rejectValue("locationURL.hostName", "sysadmin.mail.enter.valid.hostname");
            }
        }
    }

    protected boolean isFormChangeRequest(HttpServletRequest request, Object command) {
        // Makes the test-email post redisplay the form instead of saving it.
        return isSendTestEmailSubmit(request);
    }

    @Override
    protected boolean suppressValidation(HttpServletRequest request, Object command) {
        // Even if the base class would skip validation, a test-email post is always validated,
        // because the test itself runs in onBindAndValidate.
        return super.suppressValidation(request, command) && !isSendTestEmailSubmit(request);
    }

    private boolean isSendTestEmailSubmit(HttpServletRequest request) {
        return request.getParameter("sendTestEmail") != null;
    }

    private void checkConnection(HttpServletRequest request, UserDto user, String to, MailServerConfig mailServerConfig, LocationURL locationURL, BindException errors, boolean sendTestEmail, GlobalMessages globalMessages) {
        final String server = mailServerConfig.getHost();

        try {
            log.debug("Trying to connect to SMTP server <" + server + ">");
            // The test email is sent only after this connection test succeeds, so an unreachable
            // server stops the attempt before any email is sent.
            mailConnectionSupport.testConnection(mailServerConfig.getHost(), mailServerConfig.getSmtp_port());
            log.info("Connection was successful.");

            if(sendTestEmail) {
            	// A blank recipient, for example a logged-in admin with no email address, gives an
            	// error instead of a send.
            	if (StringUtils.isEmpty(to)) {
            		errors.rejectValue("checkConnection", "error.smtp.test.failed.user.has.no.email");
            	} else {
            		String from = null;
            		if ( StringUtils.isNotEmpty(mailServerConfig.getFrom())) {
            			from = mailServerConfig.getFrom();
            		} else {
            			// Without a configured sender, the default from-address for the current
            			// user is used.
            			from = EmailNotifications.getFromAddressWithDefault(user);
            		}

            		mailConnectionSupport.sendTestEmail(request, from, to, mailServerConfig, locationURL);
            		globalMessages.info("sysadmin.mail.test.email.check.mailbox.msg", to);
            	}
            }
        } catch (UnknownHostException ex) {
            log.info("Connection is failed:", ex);
            errors.reject("error.net.unknown.host", new Object[]{server}, "Unknown host");
        } catch (IOException ex) {
            log.info("Connection is failed:", ex);
            errors.reject("error.io.error", new Object[]{ex.getMessage()}, ex.getMessage());
        } catch (Exception ex) {
            log.info("Connection is failed:", ex);
            errors.reject("sysadmin.mail.error.sending.failed", new Object[]{ex.getMessage()}, ex.getMessage());
        }
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        final ConfigMailCommand myCommand = (ConfigMailCommand)command;
        // Sets the real password on the command before it is copied into the configuration.
        getHiddenPasswordHandler(request, myCommand).resolveHiddenPassword();

        log.info("Saving mail configuration: " + myCommand);

        Config.setMailServerConfig(myCommand.getMailServerConfig());
        Config.setLocationURL(myCommand.getLocationURL());

        // A failed save keeps the admin on the form with an error message; nothing else is undone.
        try {
			Config.save(ControllerUtils.getCurrentUser(request));
		} catch (ConfigurationException ex) {
			logger.warn("Could not save configuration " + myCommand, ex);
			GlobalMessages.getInstance(request).error("error.configuration.error", GlobalMessages.getMessage(ex, false));

			return showForm(request, response, errors);
		}

        // Goes straight to the success view instead of calling the inherited onSubmit.
        return new ModelAndView(getSuccessView());
    }
}
