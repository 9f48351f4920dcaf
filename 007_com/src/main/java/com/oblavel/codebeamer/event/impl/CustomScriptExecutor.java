/*
 * Workflow action that runs a script, JavaScript by default, before and after an event. The script
 * is loaded from a classpath path, given as an action parameter or a configured attribute. A
 * JSR-223 engine from the scripting cache evaluates it with the event, user, subject and Spring
 * context bound as variables. Before an event, a failure can veto it when vetoOnException is set;
 * after an event, failures surface only as an ActionWarning and vetoes are dropped.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.ActionParam;
import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.scripting.ScriptingCache;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component("customScriptExecutor")
@WorkflowAction(value = "customScriptExecutor", iconUrl = "/images/javascript.png", helpUrl = "https://docs.example/wiki/649989")
public class CustomScriptExecutor extends AbstractWorkflowActionPlugin {

	/**
	 * Shared by all instances and also exposed to scripts as "logger".
	 */
	private static final Logger logger = Logger.getLogger(CustomScriptExecutor.class);

	public static final String SCRIPT_TYPE = "scriptType";

	public static final String SCRIPT_PATH = "scriptPath";

	public static final String SCRIPT = "script";

	/**
	 * Attribute key and action parameter that turn script failures into a veto before the event.
	 */
	public static final String EXCEPTION_VETO = "exceptionVeto";

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Initialize default values
	 */
	public CustomScriptExecutor() {
		// The engine is looked up by this name through the scripting cache, so it must match a
		// registered engine name.
		setScriptType("JavaScript");
		setVetoOnException(false);
	}

	public String getScriptType() {
		return getString(SCRIPT_TYPE);
	}

	public void setScriptType(final String scriptType) {
		setString(SCRIPT_TYPE, scriptType);
	}

	public String getScript() {
		return getString(SCRIPT);
	}

	public void setScript(final String script) {
		setString(SCRIPT, script);
	}

	public String getScriptPath() {
		return getString(SCRIPT_PATH);
	}

	public void setScriptPath(final String scriptPath) {
		setString(SCRIPT_PATH, scriptPath);
	}

	/**
	 * A missing attribute reads as false.
	 */
	public boolean isVetoOnException() {
		return Boolean.TRUE.equals(getBoolean(EXCEPTION_VETO));
	}

	public void setVetoOnException(final boolean vetoOnException) {
		setBoolean(EXCEPTION_VETO, vetoOnException);
	}

	@ActionCall(WorkflowPhase.Before)
	public void preExecute(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final UserDto user, final TrackerItemDto about,
			@ActionParam(SCRIPT_TYPE) final String scriptType,
			@ActionParam(SCRIPT_PATH) final String scriptPath,
			@ActionParam(EXCEPTION_VETO) final boolean vetoOnException) throws VetoException, ActionWarning {

		// Passes null as the inline script, so the script always comes from a path: the parameter
		// if not empty, else the configured path, forced onto the classpath.
		execute(event, user, about,
				StringUtils.defaultIfEmpty(scriptType, getScriptType()),
				resolveScript(null, StringUtils.defaultIfEmpty(scriptPath, getScriptPath()), true),
				vetoOnException, true);
	}

	@ActionCall(WorkflowPhase.After)
	public void postExecute(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final UserDto user, final TrackerItemDto about,
			@ActionParam(SCRIPT_TYPE) final String scriptType,
			@ActionParam(SCRIPT_PATH) final String scriptPath) throws ActionWarning {
		// Runs with vetoOnException false, so script failures become an ActionWarning, and a
		// VetoException thrown by the script itself is caught and discarded.
		try {
			execute(event, user, about,
					StringUtils.defaultIfEmpty(scriptType, getScriptType()),
					resolveScript(null, StringUtils.defaultIfEmpty(scriptPath, getScriptPath()), true),
					false, false);
		} catch (VetoException exception) {
			// an after-event cannot be vetoed
		}
	}

	protected void execute(final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final UserDto user, final TrackerItemDto about,
			final String scriptType, final String script, final boolean vetoOnException, final boolean beforeEvent) throws VetoException, ActionWarning {

		// A blank script, including one from a missing or blank path, is only logged and the event
		// goes on.
		if (StringUtils.isNotBlank(script)) {
			// Checked before the try block, so a missing engine always gives an ActionWarning and
			// never a veto.
			final ScriptEngine engine = ScriptingCache.get().getEngineByName(scriptType);
			if (engine == null) {
				throw new ActionWarning("Script engine not found: " + scriptType);
			}

			try {
				// Variables go into the engine-scope bindings of the engine from the cache, and
				// eval runs against that same Bindings object.
				final Bindings bindings = initBindings(engine.getBindings(ScriptContext.ENGINE_SCOPE), event, beforeEvent);

				// The guard avoids building the message, which includes the whole script text,
				// unless debug logging is on.
				if (logger.isDebugEnabled()) {
					logger.debug("Executing script <" + script + "> " + (beforeEvent ? "before" : "after") + " event: <" + event + ">, subject:" + about);
				}

				engine.eval(script, bindings);
			} catch (final Throwable th) {
				// The catch covers Errors too; a VetoException raised by the script passes through
				// unchanged so its own message reaches the caller.
				if (th instanceof VetoException) {
					throw (VetoException) th;
				}

				// Other failures become a veto, keeping the cause, only when requested; otherwise
				// they are wrapped in an ActionWarning.
				if (vetoOnException) {
					throw new VetoException("Script execution failed:" + th.getMessage(), th);
				} else {
					throw new ActionWarning(th);
				}
			}
		} else {
			// The reflective toString lists this executor's fields in the warning.
			logger.warn("Skipping empty script " + this);
		}
	}

	/**
	 * Initialize script variables in the engine scope
	 */
	protected Bindings initBindings(final Bindings bindings, final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event, final boolean beforeEvent) {

		// Scripts get the whole application context, this executor as "scriptWorkflowListener",
		// the event itself, and the tracker item (secondary source) as "subject".
		bindings.put("applicationContext", applicationContext);
		bindings.put("scriptWorkflowListener", this);
		bindings.put("logger", logger);
		bindings.put("event", event);
		bindings.put("user", event.getUser());
		bindings.put("source", event.getSource());
		bindings.put("subject", event.getSecondarySource());
		bindings.put("beforeEvent", beforeEvent);

		// "transition" is only bound for transition events.
		if (event.getSource() instanceof WorkflowTransitionDto) {
			bindings.put("transition", event.getSource());
		}
		return bindings;
	}

	/**
	 * Resolve the given script:
	 * - returns the script if it is not blank
	 * - loads the resource via {@link ApplicationContext#getResource(String)}
	 *
	 * @param classpathOnly
	 *            force to resolve path as a classpath resource (i.e. prefix with 'classpath:' if needed)
	 */
	protected String resolveScript(String script, String scriptPath, final boolean classpathOnly) throws ActionWarning {
		// A non-blank inline script wins and the path is ignored; a blank or whitespace-only path
		// returns the script as given, which execute then skips.
		if (StringUtils.isBlank(script)) {
			scriptPath = StringUtils.trimToNull(scriptPath);
			if (scriptPath != null) {
				// With classpathOnly, "scripts/check.js" becomes "classpath:scripts/check.js"; a
				// path already starting with "classpath:" in any case is kept, while other
				// prefixes such as "file:" still get the classpath prefix.
				if (classpathOnly && !StringUtils.startsWithIgnoreCase(scriptPath, "classpath:")) {
					scriptPath = "classpath:" + scriptPath;
				}
				try {
					final Resource resource = applicationContext.getResource(scriptPath);
					// Read as UTF-8; any failure, such as a missing resource, becomes an
					// ActionWarning before execute runs, so it never vetoes.
					script = Common.readFileToString(resource.getInputStream(), "UTF-8");
				} catch (Throwable ex) {
					throw new ActionWarning(ex);
				}
			}
		}
		return script;
	}

	@Override
	public synchronized String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
