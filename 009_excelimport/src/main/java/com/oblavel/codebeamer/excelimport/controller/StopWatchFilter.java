package com.oblavel.codebeamer.excelimport.controller;

import com.oblavel.codebeamer.excelimport.utils.ImportIdHolder;
import com.oblavel.codebeamer.excelimport.utils.SafeStopWatch;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Order(5)
@Component
public class StopWatchFilter extends OncePerRequestFilter {

	private static final Logger log = LogManager.getLogger(StopWatchFilter.class);

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) {
		// Times the whole remaining filter chain. The id is read inside the callback, while
		// ImportIdFilter (order 1) still holds it.
		SafeStopWatch.measure(
			() -> filterChain.doFilter(request, response),
			(taskTimeMillis, usedMemory) -> 
				log.info("Import ({}) took {}ms, used memory: {}", ImportIdHolder.getImportId(), taskTimeMillis, usedMemory)
		);
	}
	
}
