package com.oblavel.codebeamer.controller.support.audittrail.handler;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Base class of audit trail event handlers which gives common capabilities
 * like access information from message bundles.
 */
public abstract class AbstractAuditTrailEventHandler {

    /**
     * Field injection; the message source is taken from the tracker item manager rather than
     * injected directly.
     */
    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * Message bundle used by subclasses to localize formatted details.
     */
    protected MessageSource getMessageSource() {
        return trackerItemManager.getMessageSource();
    }

    /**
     * Returns the type of audit trail event.
     *
     * @return {@link AuditTrailEntryDto.AuditTrailEventType} event type.
     */
    public abstract AuditTrailEntryDto.AuditTrailEventType getEventType();

    /**
     * Formats the given audit trail object display.
     *
     * @param request current request
     * @param entry logged event.
     * @return formated event information.
     */
    public abstract String formatDetails(HttpServletRequest request, AuditTrailEntryDto entry);
}
