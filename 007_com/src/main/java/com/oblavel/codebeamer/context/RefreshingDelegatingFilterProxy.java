/*
 * Keeps a servlet filter proxy pointing at a delegate rebuilt after every Spring context refresh.
 * On first initialisation the superclass builds the delegate, and this proxy then registers itself
 * as a listener on that context. Each ContextRefreshedEvent builds a new delegate from the event's
 * context and stores it in a volatile field. invokeDelegate prefers that field over the delegate
 * handed in by the superclass, so the original delegate serves requests only until the first
 * refresh event arrives.
 */
package com.oblavel.codebeamer.context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.GenericApplicationListenerAdapter;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

/**
 * Reinit java filters after spring context refresh.
 * This filter extends DelegatingFilterProxy with additional refresh capabilities.
 *
 */
public class RefreshingDelegatingFilterProxy extends DelegatingFilterProxy implements ApplicationListener<ContextRefreshedEvent> {
    /**
     * Written on the event thread and read on request threads; volatile makes a new delegate
     * visible to requests without locking. It stays null until the first refresh event.
     */
    private volatile Filter refreshedDelegate;

    @Override
    protected void invokeDelegate(Filter delegate, ServletRequest request, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // Read once into a local, so the null check and the call use the same delegate even if a
        // refresh replaces it at that moment.
        Filter current = this.refreshedDelegate;
        super.invokeDelegate(current != null ? current : delegate, request, response, filterChain);
    }
    /**
     * Initialize the delegate and register this proxy as a listener for context refreshes.
     */
    @Override
    protected Filter initDelegate(WebApplicationContext wac) throws ServletException {
        // The cast requires the context to be an AbstractApplicationContext, otherwise a
        // ClassCastException ends initialisation. The adapter passes on only events that match
        // this listener's ContextRefreshedEvent type.
        Filter result = super.initDelegate(wac);
        ((AbstractApplicationContext) wac).getApplicationListeners().add(new GenericApplicationListenerAdapter(this));
        return result;
    }

    /**
     * Reinit the delegate based on new spring application context.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        try {
            // onApplicationEvent cannot throw checked exceptions, so a ServletException is
            // wrapped; in that case the field keeps the previous delegate.
            this.refreshedDelegate = super.initDelegate((WebApplicationContext) event.getApplicationContext());
        } catch (ServletException e) {
            throw new RuntimeException(e);
        }
    }
}
