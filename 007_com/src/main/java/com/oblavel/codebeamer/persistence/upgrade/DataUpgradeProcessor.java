/*
 * Runs a fixed list of one-time data upgrades in order and skips those already recorded as done.
 * Spring injects the application context and then calls afterPropertiesSet, which builds the list,
 * so doUpgrade works only after bean setup. For each upgrade, isExecuted decides whether it runs,
 * upgrade does the work, and setExecuted records it.
 */
package com.oblavel.codebeamer.persistence.upgrade;

import com.google.common.collect.ImmutableList;
import com.oblavel.codebeamer.persistence.upgrade.impl.CreateReviewUpgrade;
import com.oblavel.codebeamer.persistence.upgrade.impl.IndependentBranchUpgrade;
import com.oblavel.codebeamer.persistence.upgrade.impl.WikiToDashboardUpgrade;

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DataUpgradeProcessor implements InitializingBean {

	private static final Logger logger = Logger.getLogger(DataUpgradeProcessor.class);
	
	@Autowired
	private ApplicationContext applicationContext;

	private List<JavaDataUpgrade> upgradeClasses;
	
	/**
	 * Executes the data upgrades which have not been executed yet, and marks them as executed.
	 */
	public void doUpgrade(final ServletContext servletContext) throws Exception {
		// An exception from upgrade leaves this loop before setExecuted is reached. That upgrade
		// and every later one stay unrecorded and are tried again on the next call.
		for (JavaDataUpgrade upgradeInstance : upgradeClasses) {
			if (!upgradeInstance.isExecuted(servletContext)) {
				logger.info("Start upgrade: " + upgradeInstance.getClass().getName());
				upgradeInstance.upgrade(servletContext);
				upgradeInstance.setExecuted(servletContext);
				logger.info("Finish upgrade: " + upgradeInstance.getClass().getName());
			} else {
				logger.info("The following upgrade was executed: " + upgradeInstance.getClass().getName());
			}
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The list keeps insertion order, which is the run order: wiki-to-dashboard first, then
		// review, then independent branch.
		upgradeClasses = ImmutableList.<JavaDataUpgrade>builder()
				.add(new WikiToDashboardUpgrade(applicationContext))
				.add(new CreateReviewUpgrade(applicationContext))
				.add(new IndependentBranchUpgrade(applicationContext))
				.build();
	}
}
