package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.web.util.HtmlUtils;

/**
 * This is Serializable because it is stored as a session attribute, and session attributes may be
 * serialized with the session.
 */
public class InfoMessages implements Serializable
{
    private static final Logger logger = Logger.getLogger(InfoMessages.class);

    public enum Level
    {
        INFO,
        WARNING,
        ERROR,
        NOTIFICATION
    }

    /**
     * Contains resolved messages
     */
    public Map<Level, List<String>> messages = new HashMap<>();
    private String autoDownloadURL = null;

    public String getAutoDownloadURL()
    {
        return autoDownloadURL;
    }

    public InfoMessages setAutoDownloadURL(String autoDownloadURL)
    {
        this.autoDownloadURL = autoDownloadURL;
        return this;
    }

    public List<String> getErrors()
    {
        return getMessages(Level.ERROR);
    }

    public List<String> getWarnings()
    {
        return getMessages(Level.WARNING);
    }

    public List<String> getInfos()
    {
        return getMessages(Level.INFO);
    }

    public List<String> getNotifications()
    {
        return getMessages(Level.NOTIFICATION);
    }

    public boolean isEmpty()
    {
        return getErrors().isEmpty() && getWarnings().isEmpty() && getInfos().isEmpty() && getNotifications().isEmpty();
    }

    public void clear()
    {
        this.autoDownloadURL = null;
        this.messages.clear();
    }

    public List<String> getMessages(Level level)
    {
        // The lock covers get-then-put, so two threads cannot each create a list for the same
        // level and lose one of them. The list that is returned is used without the lock.
        synchronized (messages)
        { //because the lazy list adding

            List<String> result = messages.get(level);

            if (result == null)
            {
                result = new ArrayList<String>();
                messages.put(level, result);
            }

            return result;
        }
    }

    void addResolvedMessage(Level level, String resolvedMsg)
    {
        // Null or whitespace-only messages are dropped without being stored.
        if (StringUtils.isBlank(resolvedMsg))
        {
            return;
        }

        List<String> msgs = this.getMessages(level);
        // A message already stored at this level is not added again, but the same text may still
        // appear under other levels.
        if (!msgs.contains(resolvedMsg))
        {
            msgs.add(resolvedMsg);
        }

    }

    /**
     * Adds the messages directly under the index without resolution.
     * This call checks each individual messages for duplication (that's the difference with a standard List.addAll() call).
     *
     * @param other
     */
    public void addMessages(InfoMessages other)
    {
        if (other == null)
        {
            return;
        }

        // Only levels the other instance has already created are walked, so its untouched levels
        // are not created.
        for (Level level : other.messages.keySet())
        {
            for (String otherMessage : other.getMessages(level))
            {
                addResolvedMessage(level, otherMessage);
            }
        }
    }

    public String toString()
    {
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Resolves the message code with html escaped or sanitized arguments, falls back to the default message
     * or to the code itself, adds the result under the given level and returns it.
     *
     * @param messageResolver
     * @param level
     * @param code
     * @param defaultMessage
     * @param escapeHtml
     * @param args
     * @return
     */

    public String addMessage(SimpleMessageResolver messageResolver, Level level, String code, String defaultMessage, boolean escapeHtml, Object... args) {
            String resolvedMsg;
            // With no resolver, the raw code is stored and its arguments are ignored.
            if (messageResolver != null) {
                Object[] htmlEscapedArgs;
                if (escapeHtml)
                    htmlEscapedArgs = htmlEscapeArgs(args, messageResolver);
                else
                    htmlEscapedArgs = sanitizeArgs(args);

                try {
                    // A missing key falls back to the code itself. Resolvers that return the code
                    // instead of throwing are handled by the comparison below.
                    resolvedMsg = messageResolver.getMessage(code, htmlEscapedArgs);
                } catch (NoSuchMessageException ex) {
                    resolvedMsg = code;
                }

                // The default message is used only when resolution gave back the code unchanged.
                // For example, code "x.y" resolving to "x.y" becomes the default message.
                if (StringUtils.equals(resolvedMsg, code) && defaultMessage != null) {
                    resolvedMsg = defaultMessage;
                }
            } else {
                logger.warn("SimpleMessageResolver is null for code <" + code + ">");
                resolvedMsg = code;
            }

            addResolvedMessage(level, resolvedMsg);
            return resolvedMsg;
    }

    public static Object[] htmlEscapeArgs(Object[] args, SimpleMessageResolver messageResolver)
    {
        if (args == null || args.length == 0)
        {
            // A null or empty array is returned as it is, so no copy is made.
            return args;
        }

        Object[] htmlEscaped = new Object[args.length];

        for (int i=0; i<args.length; i++)
        {
            Object arg = args[i];

            String asString = null;
            // A resolvable argument is resolved to text first and that text is escaped. Its own
            // arguments are not escaped here.
            if (arg instanceof MessageSourceResolvable)
            {
                //NOTE: with great power comes great responsibility, so for moderately complex MessageSourceResolvables (non-String type of arguments) it's up to the caller side to be aware of html encoding options
                //so this is just convenience for the common arguments which will be String only
                asString = messageResolver.getMessage((MessageSourceResolvable) arg);
            }
            else
            {
                asString = arg == null ? null : String.valueOf(arg);
            }

            // Null arguments stay null. Everything else becomes an escaped String, so number
            // arguments lose their numeric formatting.
            String escaped = asString == null ? null : HtmlUtils.htmlEscape(asString);

            htmlEscaped[i] = escaped;
        }

        return htmlEscaped;
    }

    public static Object[] sanitizeArgs(Object[] args)
    {
        Object[] result = args;

        if (args != null)
        {
            result = new Object[args.length];

            for (int i = 0; i < args.length; i++)
            {
                //sanitize
                if (args[i] instanceof String)
                {
                    result[i] = XSSPreventionTools.sanitizeHtml((String) args[i]);
                }
                else
                {
                    result[i] = args[i];
                }

            }
        }

        return result;
    }

    /**
     * Adds each error by its code and arguments, using its html escaped default message when the code can not be resolved.
     *
     * @param messageResolver
     * @param level
     * @param errors
     */
    public void addSpringErrors(SimpleMessageResolver messageResolver, Level level, Errors errors)
    {
        if (errors != null && errors.getAllErrors() != null)
        {
            for (ObjectError error : errors.getAllErrors())
            {
                // The default message is escaped here because the fallback in addMessage stores it
                // without escaping.
                String defaultMessage = HtmlUtils.htmlEscape(error.getDefaultMessage());

                addMessage(messageResolver, level, error.getCode(), defaultMessage, true, error.getArguments());
            }
        }
    }

    public void addStrutsGlobalErrors(SimpleMessageResolver messageResolver, Level level, JspContext jspContext)
    {
        // This is the request attribute name under which Struts stores its ActionMessages errors.
        ActionMessages strutsErrors = (ActionMessages) jspContext.findAttribute("org.apache.struts.action.ERROR");

        if (strutsErrors != null)
        {
            Iterator iStrutsErorrs = strutsErrors.get();

            while (iStrutsErorrs.hasNext())
            {
                ActionMessage strutsError = (ActionMessage) iStrutsErorrs.next();
                addMessage(messageResolver, level, strutsError.getKey(), null, true, strutsError.getValues()); //try to translate msgKey, if not works then fallbackto the original key
            }
        }
    }

    public void logToLog4j(Logger log)
    {
        for (Level level : Level.values())
        {
            List<String> msgs = getMessages(level);
            if (msgs != null)
            {
                for (String msg : msgs)
                {
                    // Both branches pick INFO, so every level is logged at INFO.
                    org.apache.log4j.Level log4jlevel = level == Level.INFO ? org.apache.log4j.Level.INFO : org.apache.log4j.Level.INFO;
                    log.log(log4jlevel, msg);
                }
            }
        }
    }
}
