/*
 * Spring-configured factory that hands out a GeneralEmailProcessor for any inbox, wired with the
 * Spring context and this factory's configuration.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.IIncomingEmailProcessorFactory;
import com.oblavel.codebeamer.persistence.dto.InboxDto;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Creates email processors which processes every email as a reply.
 */
public class DefaultReplyEmailProcessorFactory implements IIncomingEmailProcessorFactory, ApplicationContextAware {

    /**
     * A default instance until it is replaced; the same object is given to every processor
     * created.
     */
    private Configuration configuration = new Configuration();
    private ApplicationContext applicationContext;

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public IIncomingEmailProcessor createEmailProcessor(InboxDto inbox) {
        // The inbox is not consulted. Each call builds a new processor with whatever context
        // Spring has injected so far.
        GeneralEmailProcessor proc = new GeneralEmailProcessor(applicationContext);
        proc.setConfiguration(configuration);
        return proc;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
