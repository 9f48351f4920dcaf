/*
 * Collects user-facing messages by level, handing resolution and storage to InfoMessages through a
 * SimpleMessageResolver taken from the request. getInstance caches one instance per request and
 * wires it to an InfoMessages object kept in the HTTP session, so messages added during one
 * request are still there in later requests of that session until clear is called.
 * getLocalMessages caches a second, separate instance per request whose InfoMessages comes from
 * the field initializer and is never put in the session. Both factories call init before caching,
 * so the resolver is set before any add call reaches InfoMessages.
 */
package com.oblavel.codebeamer.controller.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.springframework.web.util.HtmlUtils;

import com.oblavel.codebeamer.controller.support.InfoMessages.Level;

/**
 * Collects resolved messages; the global instance keeps its messages in the session,
 * the local instance only in the current request.
 */
public class GlobalMessages
{
    private SimpleMessageResolver simpleMessageResolver;
    private InfoMessages infoMessages = new InfoMessages();

    private static final String INSTANCE_REQUEST_ATTR = GlobalMessages.class.getName() + "_instance";
    private static final String DATA_SESSION_ATTR = GlobalMessages.class.getName() + "_data";

    /**
     * Returns the request's instance, backed by the messages stored in the session.
     * @param request
     * @return
     */
    public static GlobalMessages getInstance(HttpServletRequest request)
    {
        // A second call in the same request returns the cached object and skips the session lookup
        // and lock.
        GlobalMessages globalMessages = (GlobalMessages)request.getAttribute(INSTANCE_REQUEST_ATTR);

        if (globalMessages != null)
        {
            return globalMessages;
        }

        globalMessages = new GlobalMessages();

        HttpSession session = request.getSession();

            // Locking the session makes the check-then-create atomic for callers that lock the
            // same session object, so two concurrent requests cannot each store their own
            // InfoMessages and lose messages written into the one that gets overwritten.
            synchronized (session)
            {
                InfoMessages sessionData = (InfoMessages) session.getAttribute(DATA_SESSION_ATTR);
                if (sessionData == null)
                {
                    sessionData = new InfoMessages();
                    session.setAttribute(DATA_SESSION_ATTR, sessionData);
                }
                // The session's InfoMessages object itself is assigned, so every add through this
                // instance writes straight into session state.
                globalMessages.infoMessages = sessionData;
            }

        globalMessages.init(request);

        request.setAttribute(INSTANCE_REQUEST_ATTR, globalMessages);

        return globalMessages;

    }

    /**
     * This method returns an instance which do not collect ALL massages but the local one.
     */
    private static final String LOCALMESSAGES_ATTR = GlobalMessages.class.getName() + "_localMessages";
    /**
     * The local instance is cached under a different attribute, so in one request the global and
     * local instances never share messages.
     */
    public static GlobalMessages getLocalMessages(HttpServletRequest request) {
        GlobalMessages localMessages = (GlobalMessages)request.getAttribute(LOCALMESSAGES_ATTR);
        if (localMessages == null) {
            localMessages = new GlobalMessages();
            localMessages.init(request);
            request.setAttribute(LOCALMESSAGES_ATTR, localMessages);

        }

        return localMessages;
    }

    private void init(HttpServletRequest request)
    {
        this.simpleMessageResolver = SimpleMessageResolver.getInstance(request);
    }


    //general
    public String addMessage(Level level, String msgKey, boolean escapeHtml, Object... args)
    {
        // A null default message means an unresolved key is stored and returned as the key text
        // itself; blank results are dropped by InfoMessages.
        return this.infoMessages.addMessage(simpleMessageResolver, level, msgKey, null, escapeHtml, args);
    }

    //info

    public String info(String msgKey, Object... args)
    {
        return addMessage(Level.INFO, msgKey, true, args);
    }

    //WARN
    public String warn(String msgKey, Object... args)
    {
        return addMessage(Level.WARNING, msgKey, true, args);
    }

    //ERROR
    public String error(String msgKey, Object... args)
    {
        return addMessage(Level.ERROR, msgKey, true, args);
    }

    //NOTIFICATION
    public String notification(String msgKey, Object... args)
    {
        return addMessage(Level.NOTIFICATION, msgKey, true, args);
    }

    public String error(Throwable ex)
    {
        // The exception text is html-escaped here and then used as a message key, so it is stored
        // verbatim unless it happens to match a resolvable code.
        String msg = getMessage(ex, true);

        return error(msg);
    }

    public static String getMessage(Throwable ex, boolean escape)
    {
        if (ex == null)
        {
            return "unknown";
        }

        // A null or empty message falls back to toString, e.g. a bare NullPointerException yields
        // "java.lang.NullPointerException".
        String msg = StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage();
        if (msg != null && escape)
        {
            msg = HtmlUtils.htmlEscape(msg);
        }
        return msg;
    }

    public InfoMessages getInfoMessages()
    {
        return infoMessages;
    }

    /**
     * For the global instance this empties the session-held store and also resets the
     * auto-download URL.
     */
    public void clear()
    {
        getInfoMessages().clear();
    }

    public boolean isEmpty()
    {
        return getInfoMessages().isEmpty();
    }

    public SimpleMessageResolver getSimpleMessageResolver()
    {
        return simpleMessageResolver;
    }


    public String toString()
    {
        return ReflectionToStringBuilder.toString(this);
    }

    public static void setDisabledForRequest(HttpServletRequest request, boolean disabled)
    {
        // A null request is ignored instead of failing.
        if (request == null)
        {
            return;
        }

        final String DISABLE_ATTRIBUTE = "globalMessagesAlreadyIncluded";
        if (disabled)
        {
            //we can use real attribute for the flag here as this will be local to this same request
            request.setAttribute(DISABLE_ATTRIBUTE, Boolean.TRUE);
        }
        else
        {
            //clear the flag
            request.removeAttribute(DISABLE_ATTRIBUTE);
        }

    }

    public String getAutoDownloadURL()
    {
        return getInfoMessages().getAutoDownloadURL();
    }

    /**
     * Returns this for chaining; the URL lives in InfoMessages, so for the global instance it is
     * session-held and reset by clear.
     */
    public GlobalMessages setAutoDownloadURL(String autoDownloadURL)
    {
        getInfoMessages().setAutoDownloadURL(autoDownloadURL);
        return this;
    }
}
