/*
 * Base Tomcat resource root that is started inside its own constructor and then pinned to the
 * STARTED state. State changes are ignored, and jar scanning of WEB-INF/lib is skipped. Subclasses
 * supply the main resource set.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

import com.oblavel.codebeamer.controller.ControllerUtils;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class AbstractCBWebResourceRoot extends StandardRoot {

	@Autowired
	protected ApplicationContext applicationContext;

	public AbstractCBWebResourceRoot(ApplicationContext ctx) throws LifecycleException {
		super();
		this.applicationContext = ctx;
		// Autowiring happens before startInternal so injected beans are ready. startInternal runs
		// in this constructor, so any subclass override it reaches runs before that subclass's own
		// field initializers and constructor body.
		ControllerUtils.autoWire(this, ctx);
		startInternal();
	}

	@Override
	public LifecycleState getState() {
		return LifecycleState.STARTED;
	}

	@Override
	protected synchronized void setState(LifecycleState state) throws LifecycleException {
	}

	@Override
	protected abstract WebResourceSet createMainResourceSet();

	@Override
	protected void processWebInfLib() throws LifecycleException {
	}
}
