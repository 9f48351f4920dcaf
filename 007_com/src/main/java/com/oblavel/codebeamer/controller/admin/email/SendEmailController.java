/*
 * Admin page for emailing either all users or only the users currently logged in, built on the
 * shared logic in AbstractSendEmailController. A GET shows the form with initial values
 * "#loggedin#" and "W", and cancel returns to the admin start page. A submit validates the
 * command, resolves recipients from UserDao through getEmailForUserId, sends, and reports how many
 * distinct addresses were used.
 */
package com.oblavel.codebeamer.controller.admin.email;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.GlobalMessagesFactory;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SendEmailController extends AbstractSendEmailController {

    private static final Logger logger = Logger.getLogger(SendEmailController.class);

    private static final String FORM_JSP = "/admin/email/sendEmail.jsp";

    @Autowired
    private UserDao userDao;

    @Autowired
    private GlobalMessagesFactory globalMessagesFactory;

    @RequestMapping(value = "/sysadmin/sendEmail.spr", method = RequestMethod.GET)
    public ModelAndView viewEmailOnProject(HttpServletRequest request) {
        return new ModelAndView(FORM_JSP, "emailCommand", new SendEmailCommand("#loggedin#", "W"));
    }

    @RequestMapping(value = "/sysadmin/sendEmail.spr", method = RequestMethod.POST, params = "_cancel")
    protected ModelAndView onCancel() {
        return new ModelAndView("redirect:/sysadmin.do");
    }

    @RequestMapping(value = "/sysadmin/sendEmail.spr", method = RequestMethod.POST, params = "!_cancel")
    protected ModelAndView onSubmit(HttpServletRequest request, @Valid SendEmailCommand sendEmailCommand, BindingResult bindingResult) throws Exception {
        GlobalMessages gm = globalMessagesFactory.createGlobal(request);

        // On validation failure, a warning is added for each empty field and the form is
        // re-rendered with the binding errors, without redirecting, so the input is kept.
        if (bindingResult.hasErrors()) {
            if (StringUtils.isEmpty(sendEmailCommand.getSubject())) {
                gm.warn("email.subject.validation.required");
            }

            if (StringUtils.isEmpty(sendEmailCommand.getMessage())) {
                gm.warn("email.body.validation.required");
            }

            return new ModelAndView(FORM_JSP, "emailCommand", sendEmailCommand).addAllObjects(bindingResult.getModel());
        }

        UserDto user = ControllerUtils.getCurrentUser(request);

        List<UserDto> to = getEmailForUserId(sendEmailCommand.getType());

        // No eligible recipients still counts as a success message, with a count of 0.
        if (CollectionUtils.isEmpty(to)) {
            logger.warn("No recipient, doing nothing");
            gm.info("email.sent.success", 0);

            return new ModelAndView("redirect:/sysadmin.do");
        }

        // No page HTML is passed. The reported count is the number of distinct addresses, which
        // can differ from the number of users when users share or hold several addresses.
        Set<String> sentEmails = sendEmail(user, null, sendEmailCommand.getSubject(), sendEmailCommand.getTextFormat(), sendEmailCommand.getMessage(), to);

        gm.info("email.sent.success", sentEmails.size());

        return new ModelAndView("redirect:/sysadmin.do");
    }

    /**
     * Only the markers "#all#" and "#loggedin#" select recipients; any other or blank value gives
     * an empty list. For example, "#all#" yields every activated user with a valid address,
     * "#loggedin#" restricts that set to logged-in users, and "42" yields nothing.
     */
    private List<UserDto> getEmailForUserId(String toUserId) {
        if (StringUtils.isBlank(toUserId)) {
            return Collections.emptyList();
        }

        if (!"#all#".equals(toUserId) && !"#loggedin#".equals(toUserId)) {
            return Collections.emptyList();
        }

        return filterEmailAddresses(userDao.findAll(), "#loggedin#".equals(toUserId));
    }
}
