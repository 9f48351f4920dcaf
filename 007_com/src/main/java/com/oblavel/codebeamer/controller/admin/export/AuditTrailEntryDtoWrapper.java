/*
 * Pairs an audit trail entry with an optional item of type T; the exporters check for a null item
 * and then fall back to the entry's details.
 */
package com.oblavel.codebeamer.controller.admin.export;

import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;

public class AuditTrailEntryDtoWrapper<T> {
    
    private AuditTrailEntryDto auditTrailEntryDto;
    private T item;
    
    public AuditTrailEntryDtoWrapper(AuditTrailEntryDto auditTrailEntryDto, T item) {
        this.auditTrailEntryDto = auditTrailEntryDto;
        this.item = item;
    }

    public AuditTrailEntryDto getAuditTrailEntryDto() {
        return auditTrailEntryDto;
    }
    
    public T getItem() {
        return item;
    }
}
