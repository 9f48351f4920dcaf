/*
 * Runs a configured script against an incoming email through a ScriptEngine looked up by script
 * type. The two-argument processEmail records the user email resolving strategy and then delegates
 * to the superclass. The one-argument processEmail fills the engine's own ENGINE_SCOPE bindings
 * with the email, the resolved context, the inbox and its default user, then evaluates the script.
 * The result and bindings of the last successful run are kept in package-visible fields; any
 * failure is logged and yields null.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.emailresolver.ResolvedEmailContext;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.utils.Scripts;
import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Email processor that runs a script with the incoming email. 
 */
public class ScriptEmailProcessor extends DefaultEmailProcessor<Object> implements
        IIncomingEmailProcessor<Object>
{
    private final static Logger logger = Logger.getLogger(ScriptEmailProcessor.class);

    /**
     * Injected by Spring; exposed to scripts as "applicationContext".
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private UserDao userDao;
    
    private InboxDto inbox;

    private String script;
    /**
     * Default taken at construction; getScriptType also falls back to the default if this is later
     * set blank.
     */
    private String scriptType = Scripts.getDefaultScriptType();

    private IUserEmailResolvingStrategy userEmailResolvingStrategy;

    public String getScript()
    {
        return script;
    }

    public ScriptEmailProcessor setScript(String inboxProcessorScript)
    {
        script = inboxProcessorScript;
        return this;
    }

    @Override
    public Object processEmail(ReceivedMailBean mailBean,
            IUserEmailResolvingStrategy _userEmailResolvingStrategy)
            throws EmailProcessingFailedException
    {
        // Stored before delegating so scripts can reach it through the "scriptEmailProcessor"
        // binding while they run.
        this.userEmailResolvingStrategy = _userEmailResolvingStrategy;
        return super.processEmail(mailBean, _userEmailResolvingStrategy);
    }

    @Override
    protected ResolvedEmailContext resolveEmailContext(ReceivedMailBean mailBean,
            IUserEmailResolvingStrategy _userEmailResolvingStrategy)
            throws EmailProcessingFailedException
    {
        // a context that can not be resolved is not an error here, the script runs without it
        try
        {
            return super.resolveEmailContext(mailBean, _userEmailResolvingStrategy);
        }
        catch (Throwable th)
        {
            // Catches any Throwable, including Errors, and logs it only at debug level; resolution
            // failures never reach the caller.
            logger.debug("Subject or sender is not resolved", th);
            return null;
        }
    }

    /**
     * Last successful script result; reset to null when a run fails.
     */
    Object lastResult;

    /**
     * Bindings of the last successful run; unlike lastResult, not cleared on failure.
     */
    Bindings lastBindings;

    @Override
    public Object processEmail(ReceivedMailBean mailBean) throws EmailProcessingFailedException
    {
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Processing email <" + mailBean + "> using script <" + script + ">");
            }

            // Uses getScriptType(), so a blank type is replaced by the default here.
            ScriptEngine engine = ScriptingCache.get().getEngineByName(getScriptType());
            // The engine's own ENGINE_SCOPE bindings are filled rather than a fresh map, so values
            // from an earlier run can persist if the engine instance is reused. That is why
            // initBindings overwrites or removes every per-email key.
            Bindings bindings = initBindings(engine.getBindings(ScriptContext.ENGINE_SCOPE),
                    mailBean);
            Object result = engine.eval(script, bindings);

            if (logger.isDebugEnabled())
            {
                logger.debug("Script result:< " + result + ">");
            }

            lastBindings = bindings;
            lastResult = result;
        }
        catch (Throwable th)
        {
            // Any Throwable from the engine or the script is logged and swallowed, so this method
            // never actually throws EmailProcessingFailedException.
            logger.error("Failed to process email " + mailBean + ", using script <" + script + ">",
                    th);
            lastResult = null;
        }

        return lastResult;
    }

    /**
     * Fills the script bindings.
     */
    protected Bindings initBindings(Bindings bindings, ReceivedMailBean mailBean)
    {
        bindings.put("applicationContext", applicationContext);
        // Both "scriptWorkflowListener" and "scriptEmailProcessor" name this same processor
        // instance.
        bindings.put("scriptWorkflowListener", this);
        bindings.put("logger", logger);
        bindings.put("email", mailBean);
        bindings.put("scriptEmailProcessor", this);
        
        ResolvedEmailContext emailContext = getEmailContext();
        bindings.put("emailContext", emailContext);

        bindings.put("inbox", inbox);
        
        // Without a resolved context, "sender", "identifiable" and "entity" are removed from the
        // reused bindings.
        if (emailContext != null)
        {
            bindings.put("sender", emailContext.getSender());

            IdentifiableDto entity = emailContext.getIdentifiableDto();
            bindings.put("identifiable", entity);
            bindings.put("entity", entity);
        }
        else
        {
            bindings.remove("sender");
            bindings.remove("identifiable");
            bindings.remove("entity");
        }

        // The bindings map is put into itself so a script can read or add entries by name.
        bindings.put("bindings", bindings);

        UserDto user = null;
        // A null user is still bound when there is no inbox or no default user id, replacing any
        // user left from a previous run.
        if (inbox != null && inbox.getDefaultUserId() != null)
        {
            user = userDao.findById(inbox.getDefaultUserId());
        }
        bindings.put("user", user);

        return bindings;
    }

    public IUserEmailResolvingStrategy getUserEmailResolvingStrategy()
    {
        return userEmailResolvingStrategy;
    }

    public String getScriptType()
    {
        // Example: with scriptType set to null or "  ", the value from
        // Scripts.getDefaultScriptType() is returned.
        return StringUtils.defaultIfBlank(scriptType, Scripts.getDefaultScriptType());
    }

    public ScriptEmailProcessor setScriptType(String scriptType)
    {
        // Returns this for chaining; a blank value is accepted here and resolved to the default
        // when read.
        this.scriptType = scriptType;
        return this;
    }

    @Override
    public String toString()
    {
        // Includes the full script text, so the string can get long.
        return "ScriptEmailProcessor[type=" + getScriptType() + ", script<" + script + ">]";
    }

    public InboxDto getInbox()
    {
        return inbox;
    }

    public ScriptEmailProcessor setInbox(InboxDto inbox)
    {
        this.inbox = inbox;
        return this;
    }
}
