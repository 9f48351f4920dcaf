/*
 * Writes the alias name of one user into a JSP page, HTML-escaped, after looking that user up by
 * id on behalf of the user viewing the page. setUserId supplies the id. doStartTagInternal gets
 * the viewer from the request, resolves the target user and passes it to doWrite, which subclasses
 * can override to change the output. When the lookup returns null, a localized placeholder is
 * written instead. Any exception along the way is swallowed, so the tag then emits nothing and the
 * page keeps rendering.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class UserAlias extends RequestContextAwareTag {

    private static final UserManager userManager = UserManager.getInstance();

    private Integer userId;

    @Override
    public int doStartTagInternal() {
        try {

            UserDto currentUser = getCurrentUser();
            UserDto user = userManager.findById(currentUser, userId);
            if (user != null) {

                JspWriter out = this.pageContext.getOut();
                doWrite(user, out);

            } else {
                // unknown user: write the localized placeholder text
                this.pageContext.getOut()
                        .write(getMessageSource().getMessage("user.unknown", null, currentUser.getLocale()));
            }
        } catch (Exception e) {
            // on failure write nothing
        }

        return SKIP_BODY;
    }

    private MessageSource getMessageSource() {
        // The message source is looked up on every call from the Spring context tied to the
        // current request, under the bean name messageSource.
        return (MessageSource) ControllerUtils.getSpringBean(getHttpServletRequest(), "messageSource");
    }

    private UserDto getCurrentUser() {
        return ControllerUtils.getCurrentUser(this.getHttpServletRequest());
    }    

    protected void doWrite(UserDto user, Writer out) throws IOException {
        out.write(StringEscapeUtils.escapeHtml(userManager.getAliasName(user)));
    }    

    /**
     * Accepts a UserDto (its id is taken), null (which clears the id), or any value whose string
     * form NumberUtils can parse, so 42 or "42" both give 42. Any other value leaves the previous
     * id in place.
     */
    public void setUserId(Object user) {
        if (user == null) {
            userId = null;
        } else {
            if (user instanceof UserDto) {
                userId = ((UserDto)user).getId();
            } else {
                if (NumberUtils.isCreatable(user.toString())){
                    this.userId = NumberUtils.createInteger(user.toString());
                }
            }
        }                
    }
    
    private HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) this.pageContext.getRequest();
    }
}
