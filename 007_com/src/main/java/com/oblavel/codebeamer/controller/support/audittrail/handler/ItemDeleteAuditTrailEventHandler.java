/*
 * Turns the stored details of a tracker item deletion, a JSON array of item ids, into a localized
 * message for display.
 */
package com.oblavel.codebeamer.controller.support.audittrail.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Formats the details of item delete audit trail entries.
 */
@Component
public class ItemDeleteAuditTrailEventHandler extends AbstractAuditTrailEventHandler {

    private static final ObjectMapper jsonMapper = new ObjectMapper();

    private static final Logger log = Logger.getLogger(ItemDeleteAuditTrailEventHandler.class);

    @Override
    public AuditTrailEntryDto.AuditTrailEventType getEventType() {
        return AuditTrailEntryDto.AuditTrailEventType.TRACKER_ITEM_DELETE;
    }

    @Override
    public String formatDetails(HttpServletRequest request, AuditTrailEntryDto logEntry) {
        String result = logEntry.getDetails();

        try {
            // The details are parsed as a JSON list. If parsing fails with an IOException, a
            // warning is logged and the raw details string is returned unchanged.
            List<Integer> itemIdList = jsonMapper.readValue(logEntry.getDetails(), List.class);
            // Above 500 ids only the count is shown. Otherwise the ids are joined with commas, so
            // details "[3,7]" become the message argument "3,7".
            if(itemIdList.size() > 500) {
                result = getMessageSource().getMessage("audit.trail.event.delete.items.tooMany", new Object[] {itemIdList.size()} , request.getLocale());
            } else {
                result = getMessageSource().getMessage("audit.trail.event.delete.items", new Object[] {StringUtils.join(itemIdList, ",")} , request.getLocale());
            }
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
        }

        return result;
    }
}
