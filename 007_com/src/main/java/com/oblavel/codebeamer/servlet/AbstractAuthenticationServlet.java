package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.security.realm.RealmProxy;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet base class to extend if you need a login for your servlet.
 * It provides authentication utility methods.
 *
 */
public class AbstractAuthenticationServlet extends AutowiringServlet {

    private static final Logger logger = Logger.getLogger(AbstractAuthenticationServlet.class);

    protected static final String AUTHORIZATION_HEADER = "authorization";

    @Autowired
    private RealmProxy realmProxy;

    protected boolean isBasicAuthorization(final HttpServletRequest request) {
        final String authorization = request.getHeader(AUTHORIZATION_HEADER);
        final boolean isBasic = StringUtils.startsWithIgnoreCase(authorization, "Basic");
        if (logger.isDebugEnabled()) {
            logger.debug("Authorization basic: " + isBasic);
        }
        return isBasic;
    }

    private String[] getUserCredentials(HttpServletRequest request) {
        String auth = request.getHeader(AUTHORIZATION_HEADER);
        // Only the exact, case-sensitive prefix "Basic " with its space yields credentials. A
        // header that isBasicAuthorization accepts can still give null here.
        if (auth != null && auth.startsWith("Basic ")) {
            String[] decodedText = EnDecrypt.decodeCredentials(auth);
            return decodedText;
        }

        return null;
    }

    /**
     * Tries the browser login, then the single sign-on session, then the Basic header. On failure
     * it sets WWW-Authenticate, sends 401 and returns null, so a caller must stop writing to the
     * response when it gets null.
     */
    protected UserDto authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // first check if someone logged in with a browser before, if so, we can use that
        UserDto user = ControllerUtils.getCurrentUser(request);
        if (user == null) {
            // second: check the session, if someone logged in with sso
            user = ControllerUtils.getSingleSigninUser(request);
        }

        if (user == null) {
            // last resort: check basic auth
            String[] userCredentials = getUserCredentials(request);
            // The header must decode to exactly two parts, user and password, both non-blank;
            // anything else never reaches the realm.
            if (userCredentials != null && userCredentials.length == 2
                    && StringUtils.isNotBlank(userCredentials[0])
                    && StringUtils.isNotBlank(userCredentials[1])) {
                try {
                    user = realmProxy.authenticate(userCredentials[0], userCredentials[1], false);
                } catch (Exception e) {
                    // no action
                }
            }
        }

        // the authentication failed, so we send an authentication request
        if (user == null) {
            // Return authentication request
            response.setHeader("WWW-Authenticate", "Basic realm=\"CodeBeamer\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }

        return user;
    }
}
