package com.oblavel.codebeamer.persistence.upgrade.impl;

import com.oblavel.codebeamer.controller.support.review.ReviewSupport;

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

	@Override
	public String getStatementId() {
		return "8.1.0-Create-Review-Project";
	}
}
