/*
 * Provides one process-wide instance through getInstance, whose getApplicationContext returns
 * whatever value the @Autowired applicationContext field holds.
 */
package com.oblavel.codebeamer.controller;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Holds Spring application context.
 */
public class ApplicationContextHolder {

	@Autowired
	private ApplicationContext applicationContext;
	
	private static final ApplicationContextHolder instance = new ApplicationContextHolder();
	
	public static ApplicationContextHolder getInstance() {
		return instance;
	}
	
	public ApplicationContext getApplicationContext() {
		return this.applicationContext;
	}

}
