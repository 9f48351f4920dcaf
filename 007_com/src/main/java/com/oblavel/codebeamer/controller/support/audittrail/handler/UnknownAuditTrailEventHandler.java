/*
 * Fallback handler for the UNKNOWN event type that shows an entry's stored details as they are,
 * without parsing or localizing them.
 */
package com.oblavel.codebeamer.controller.support.audittrail.handler;

import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/**
 * Audit trail event handler which returns the details of the entry entirely.
 */
@Component
public class UnknownAuditTrailEventHandler extends AbstractAuditTrailEventHandler {

    @Override
    public AuditTrailEntryDto.AuditTrailEventType getEventType() {
        return AuditTrailEntryDto.AuditTrailEventType.UNKNOWN;
    }

    @Override
    public String formatDetails(HttpServletRequest request, AuditTrailEntryDto entry) {
        // The request and its locale are not used.
        return entry.getDetails();
    }
}
