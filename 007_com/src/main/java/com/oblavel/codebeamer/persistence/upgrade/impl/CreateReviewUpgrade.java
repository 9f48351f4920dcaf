package com.oblavel.codebeamer.persistence.upgrade.impl;

import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.TrackerManager;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;

public class CreateReviewUpgrade extends AbstractJavaDataUpgrade {

	public CreateReviewUpgrade(ApplicationContext applicationContext) {
		super(applicationContext);
	}
	
	@Override
	public void upgrade(final ServletContext servletContext) throws Exception {
		// The ReviewSupport bean is looked up when the upgrade runs, not when it is constructed.
		ReviewSupport reviewSupport = applicationContext.getBean(ReviewSupport.class);
		reviewSupport.initializeReviewProject();
	}

	/**
	 * The review project's trackers are made with the trackers module: a start whose licence lacks it leaves the
	 * upgrade to a later start that has it.
	 */
	@Override
	public boolean isExecuted(final ServletContext servletContext) {
		LicenseCode licenseCode = applicationContext.getBean(TrackerManager.class).getLicenseCode();
		return (licenseCode != null && !licenseCode.isEnabled("trackers")) || super.isExecuted(servletContext);
	}

	@Override
	public String getStatementId() {
		return "8.1.0-Create-Review-Project";
	}
}
