/*
 * Picks the Spring bean that serves the currently enabled chatOps platform for each kind of
 * chatOps service: request validation, notification creation, channel management and work item
 * details. Every lookup follows the same path: it collects all beans of the wanted type from the
 * injected application context, asks the platform config for the enabled platform, and returns the
 * first bean whose isResponsibleForChatOpsPlatform accepts that platform. The enabled platform is
 * read again on each call, so a config change takes effect on the next lookup. Only the request
 * validator has a fallback; the other lookups return null when no platform is enabled or no bean
 * matches.
 */
package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.notifications.ChatOpsNotificationCreator;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.DefaultChatOpsRequestHandler;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;

/**
 * The instance must be created by Spring, because every method reads beans through the autowired
 * context field.
 */
public class ChatOpsPlatformImplHelper {

    private static final Logger logger = Logger.getLogger(ChatOpsPlatformImplHelper.class);

    /**
     * Injected application context used as the registry of all platform-specific implementations.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * Returns null for requests that are not chatOps REST calls, so callers can treat null as "not
     * a chatOps request" and skip chatOps verification.
     */
    public ChatOpsRequestValidator getRequestValidator(HttpServletRequest request) {
        if (logger.isDebugEnabled()) {
            logger.debug("Asked a ChatOpsRequestValidator");
        }
        if (request == null) {
            return null;
        }

        // Strips the servlet context path before matching, e.g. context path "/cb" and URI
        // "/cb/rest/chatops/x" give "/rest/chatops/x", which matches the chatOps controller path.
        final String requestURIWithoutContextPath = request.getRequestURI().substring(request.getContextPath().length());
        if (!requestURIWithoutContextPath.startsWith(ChatOpsRequestValidator.CHATOPS_CONTROLLER_PATH)) { //not a chatOps REST request
            if (logger.isDebugEnabled()) {
                logger.debug("The rest request is not a chatOps request!");
            }
            return null;
        }

        // Beans are collected before the platform check, so this lookup runs even when the default
        // handler is returned afterwards.
        final Collection<ChatOpsRequestValidator> requetsValidators = context.getBeansOfType(ChatOpsRequestValidator.class).values();
        final ChatOpsPlatform platform = Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform();
        // Unlike the other lookups, a chatOps request always gets a validator here, so it is never
        // left without verification.
        if (platform == null) {//no enabled platform, fall back to the default handler
            if (logger.isDebugEnabled()) {
                logger.debug("Using DefaultChatOpsRequestHandler as ChatOpsRequestValidator implementation!");
            }
            return new DefaultChatOpsRequestHandler();
        }
        // The first responsible validator in the iteration order of the bean map wins; any others
        // for the same platform are ignored.
        for (ChatOpsRequestValidator validator: requetsValidators) {
            if (validator.isResponsibleForChatOpsPlatform(platform)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using <" + validator.getClass().getName() + "> as ChatOpsRequestValidator implementation!");
                }
                return validator;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No suitable chatOps request validator found! Using DefaultChatOpsRequestHandler as ChatOpsRequestValidator implementation!");
        }

        // Reached when a platform is enabled but no validator bean declares itself responsible for
        // it.
        return new DefaultChatOpsRequestHandler();
    }

    /**
     * Returns null when no platform is enabled or no creator bean claims it, so callers must
     * handle null.
     */
    public ChatOpsNotificationCreator getNotificationCreator() {
        if (logger.isDebugEnabled()) {
            logger.debug("Asked a NotificationCreator");
        }

        final Collection<ChatOpsNotificationCreator> notificationCreators = context.getBeansOfType(ChatOpsNotificationCreator.class).values();
        final ChatOpsPlatform platform = Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform();
        if (platform == null) {//no enabled platform
            if (logger.isDebugEnabled()) {
                logger.debug("There is no enabled chatOps platform!");
            }
            return null;
        }
        for (ChatOpsNotificationCreator notificationCreator: notificationCreators) {
            if (notificationCreator.isResponsibleForChatOpsPlatform(platform)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using <" + notificationCreator.getClass().getName() + "> as ChatOpsNotificationCreator implementation!");
                }
                return notificationCreator;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No suitable chatOps notification creator found!");
        }
        return null;
    }

    /**
     * Same lookup as the notification creator, for channel management; null means no support is
     * available.
     */
    public ChatOpsChannelManagementSupport getChatOpsChannelManagementSupport() {
        if (logger.isDebugEnabled()) {
            logger.debug("Asked a ChatOpsChannelManagementSupport");
        }

        final Collection<ChatOpsChannelManagementSupport> channelManagementSupports = context.getBeansOfType(ChatOpsChannelManagementSupport.class).values();
        final ChatOpsPlatform platform = Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform();
        if (platform == null) {//no enabled platform
            if (logger.isDebugEnabled()) {
                logger.debug("There is no enabled chatOps platform!");
            }
            return null;
        }
        for (ChatOpsChannelManagementSupport channelManagementSupport: channelManagementSupports) {
            if (channelManagementSupport.isResponsibleForChatOpsPlatform(platform)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using <" + channelManagementSupport.getClass().getName() + "> as ChatOpsChannelManagementSupport implementation!");
                }
                return channelManagementSupport;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No suitable chatOps channel management support found!");
        }
        return null;
    }

    /**
     * Builds a work item details message for one item through the executor of the enabled
     * platform, or returns null when no executor claims that platform.
     */
    public ResponseEntity getWorkItemDetails(final HttpServletRequest request, final UserDto user, final Integer workItemId) {
        final Collection<WorkItemDetailsCommandExecutor> workItemDetailsCommandExecutors = context.getBeansOfType(WorkItemDetailsCommandExecutor.class).values();
        if (logger.isDebugEnabled()) {
            logger.debug("The following work item details command executors are available: " + workItemDetailsCommandExecutors);
        }
        // The platform may be null here; it is passed to each executor's responsibility check as
        // it is.
        final ChatOpsPlatform platform = Config.getChatOpsPlatformConfig().getEnabledChatOpsPlatform();
        if (logger.isDebugEnabled()) {
            logger.debug("The currently enabled chatOps platform is: <" + platform + ">");
        }

        WorkItemDetailsCommandExecutor executor = null;
        for (WorkItemDetailsCommandExecutor workItemDetailsCommandExecutor: workItemDetailsCommandExecutors) {
            if (workItemDetailsCommandExecutor.isResponsibleForChatOpsPlatform(platform)) {
                executor = workItemDetailsCommandExecutor;
                if (logger.isDebugEnabled()) {
                    logger.debug("Found work item command executor for platform: " + executor.getClass().getName());
                }
                break;
            }
        }
        // Logged as a warning, not as debug, because the caller then gets no response entity at
        // all.
        if (executor == null) {
            logger.warn("No suitable work item details command executor found!");
            return null;
        }

        // The details are requested visible and with actions disabled, so the message shows the
        // item without interactive actions.
        final WorkItemDetailsCommandParams commandParams = new WorkItemDetailsCommandParams();
        commandParams.setActionsDisabled(true);
        commandParams.setVisible(true);
        commandParams.setWorkItemId(workItemId);


        // Data collection and message rendering are separate executor steps; the collected data
        // feeds straight into the message.
        final WorkItemDetailsMessageData messageData = executor.collectCommandData(request, user, commandParams);
        return executor.createResultMessage(request, user, messageData);
    }

}
