package com.oblavel.codebeamer.excelimport.controller;

import com.oblavel.codebeamer.excelimport.utils.ImportIdHolder;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs before StopWatchFilter (order 5), so the import id is available when the timing is logged.
 */
@Order(1)
@Component
public class ImportIdFilter extends OncePerRequestFilter {
    
    private static final Logger log = LogManager.getLogger(ImportIdFilter.class);

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
             setImportId(request);
             
             filterChain.doFilter(request, response);
        } finally {
            // The holder is cleared in finally so the id does not leak into the next request on a
            // pooled thread.
            ImportIdHolder.remove();
        }
    }

    private void setImportId(HttpServletRequest request) {
        String importId = request.getHeader("importId");
        // A blank or missing header leaves no id set; the request still proceeds.
        if (StringUtils.isNotBlank(importId)) {
            ImportIdHolder.setImportId(importId);
        } else {
            log.warn("ImportId is missing");
        }
    }
}
