package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Interface for chatOps request verification implementations. Multiple implementations can be present in
 * a codebeamer. All implementations must implement the ChatOpsPlatformDependent interface and the implementation
 * to be used will be picked based on the responsibility.
 */
public interface ChatOpsRequestValidator extends ChatOpsPlatformDependent {

    // Path for the chatOps REST API of codebeamer
    String CHATOPS_CONTROLLER_PATH = "/rest/chatops/";

    /**
     * Verifies the chatOps request. The method is returning null in case the invocation should not be processed.
     * If it was verified and it needs to be processed then it should return a SecurityRequestWrapper object which
     * wraps the original request.
     * @param request - the original HTTP request
     * @param response - the HTTP response, it is used if a security exception needs to be processed.
     * @param userManager - the user manager which will be used to find the codebeamer user of the chatOps request.
     * @param messageSource - the message source
     * @return - returns null if the request was a malformed/fake chatOps invocation request, a SecurityRequestWrapper
     * object if the request from chatOps and it is verified.
     */
    SecurityRequestWrapper processRequest(HttpServletRequest request, HttpServletResponse response, UserManager userManager, MessageSource messageSource);

}
