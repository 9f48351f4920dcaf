/*
 * Contract for producing the audit trail entries to be recorded.
 */
package com.oblavel.codebeamer.controller.support.audittrail;

import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;

import java.util.List;

public interface AuditTrailLogger {

    List<AuditTrailEntryDto> createEntries();
}
