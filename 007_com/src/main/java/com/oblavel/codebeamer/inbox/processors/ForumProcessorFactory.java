/*
 * Spring-configured factory that creates a ForumProcessor aimed at the parent of the given inbox,
 * passing on the Spring context and this factory's configuration.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.IIncomingEmailProcessorFactory;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ForumProcessorFactory implements IIncomingEmailProcessorFactory, ApplicationContextAware {

    /**
     * Shared by every processor created; the setter affects only processors created after it is
     * called.
     */
    private Configuration configuration = new Configuration();
    private ApplicationContext applicationContext;

    public ForumProcessorFactory() {
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public IIncomingEmailProcessor createEmailProcessor(InboxDto inbox) {
        ForumProcessor proc = null;
        // A null inbox, or an inbox without a parent, makes the factory return null instead of a
        // processor.
        ReferableDto target = (inbox != null) ? inbox.getParent() : null;
        if (target != null) {
            proc = new ForumProcessor(target, applicationContext);
            proc.setConfiguration(configuration);
        }
        return proc;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
