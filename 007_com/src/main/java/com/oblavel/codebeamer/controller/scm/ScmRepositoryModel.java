/*
 * Wraps a repository DTO for display. At construction it works out a shown access URL with any
 * password hidden, push and pull URL lists that fall back to the provider's defaults, and whether
 * the SCM is distributed and supports forking. Callers build the fork tree through setForks, and
 * getAllForks flattens it. Size and pull-request count are asked of the manager on every call
 * rather than cached.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.scm.provider.cvs.CvsScmProviderRepository;
import com.oblavel.codebeamer.utils.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScmRepositoryModel {

	private static Logger logger = Logger.getLogger(ScmRepositoryModel.class);

	private ScmRepositoryManager scmRepositoryManager;
	private ScmRepositoryDto dto;
	private ScmRepositoryDto parentDto;
	/**
	 * Starts as an empty mutable list so that getNumForks and getAllForks work before setForks is
	 * called.
	 */
	private List<ScmRepositoryModel> forks = new ArrayList<ScmRepositoryModel>();
	private Date lastPushDate;
	private Date lastChangeSetDate;
	private String externalAccessUrl;
	private List<String> pushDestinations = Collections.emptyList();
	private List<String> pullSources = Collections.emptyList();
	private boolean distributedScm;
	private boolean forkSupported;
	private Locale locale;
	
	public ScmRepositoryModel(ScmRepositoryDto dto, ScmRepositoryManager scmRepositoryManager, Locale locale) {
		this.dto = dto;
		this.scmRepositoryManager = scmRepositoryManager;
		this.locale = locale;
		// Runs after dto and scmRepositoryManager are assigned, because initializeUrls reads both
		// fields.
		initializeUrls();
		
		distributedScm = scmRepositoryManager.isDistributed(dto);
		forkSupported = scmRepositoryManager.isForkingSupported(dto);
	}
	
	private void initializeUrls() {
		// The cast assumes the manager returns a ScmRepositoryControllerImpl; any other controller
		// type throws ClassCastException here.
		ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) scmRepositoryManager.getController(dto); 
		ScmProvider provider = ctrl.getProvider();

		// Locally managed repositories skip this block, so externalAccessUrl stays null for them.
		if (!dto.isLocalManagedRepository()) {			
			if (ScmRepositoryType.cvs.name().equals(dto.getType())) {
				try {
					ScmRepository scmRepo = ctrl.getScmRepository(dto, true);
					externalAccessUrl = ((CvsScmProviderRepository) scmRepo.getProviderRepository()).getCvsRootWithUserAndPassword(false);
				}	catch (ScmException e) {
					logger.warn("Error while retrieving external cvs url", e);
				}
			} else {
				externalAccessUrl = StringUtils.trimToEmpty(dto.getRepositoryURL());
				
				String sourcePackage = StringUtils.trimToEmpty(dto.getSourcePackage());
				if (!StringUtils.isEmpty(sourcePackage)) {
					if (!sourcePackage.startsWith("/")) {
						externalAccessUrl += "/";
					}
					externalAccessUrl += sourcePackage;
				}
			}
			externalAccessUrl = AbstractScmProvider.hidePassword(externalAccessUrl);
		}
		
		//Initialize the push and pull destinations
		List<String> pushUrls = dto.getPushDestinations();
		List<String> pullUrls = dto.getPullSources();
		// A stored list that is null or empty falls back to the provider's computed URLs, while a
		// non-empty stored list is kept as is.
		if (pushUrls == null || pushUrls.size()==0) {
			pushUrls = provider.getPushUrl(dto);
		}
		if (pullUrls == null || pullUrls.size()==0) {
			pullUrls = provider.getPullUrl(dto);
		}
		pushDestinations = pushUrls;
		pullSources = pullUrls;
	}

	public ScmRepositoryDto getDto() {
		return dto;
	}
	public ScmRepositoryDto getParentDto() {
		return parentDto;
	}
	public void setParentDto(ScmRepositoryDto parentDto) {
		this.parentDto = parentDto;
	}
	
	public List<ScmRepositoryModel> getForks() {
		return forks;
	}
	public void setForks(List<ScmRepositoryModel> forks) {
		this.forks = forks;
	}
	
	public List<ScmRepositoryDto> getAllForks() {
		// Collects in pre-order: if this repository has forks B (which has fork C) and D, the
		// result is B, C, D. The capacity of 20 is only a sizing hint.
		List<ScmRepositoryDto> allforks = new ArrayList<ScmRepositoryDto>(20);
		for (ScmRepositoryModel fork : getForks()) {
			allforks.add(fork.getDto());
			allforks.addAll(fork.getAllForks());
		}
		return allforks;
	}

	public int getNumForks() {
		// Counts direct forks only; descendants are reached through getAllForks.
		return forks.size();
	}
	
	@Override
	public String toString() {
		return "ScmRespositoryModel[dto=" + dto + ", #forks:" + getNumForks() + "]";
	}
	
	/**
	 * @param lastPushDate the lastPushDate to set
	 */
	public void setLastPushDate(Date lastPushDate) {
		this.lastPushDate = lastPushDate;
	}

	/**
	 * @return the lastPushDate
	 */
	public Date getLastPushDate() {
		return lastPushDate;
	}
	
	public void setLastChangeSetDate(Date date) {
		this.lastChangeSetDate = date;
	}
	
	public Date getLastChangeSetDate() {
		return this.lastChangeSetDate;
	}

	public String getRepositorySize() {
		long repoSize = scmRepositoryManager.getRepositorySize(dto);
		// A size of zero or less, for example an unknown size, shows as "--"; otherwise it is
		// formatted for the model's locale.
		return repoSize <= 0 ? "--" : Common.byteCountToDisplaySize(repoSize, locale);
	}

	public int getNumPullRequests() {
		return scmRepositoryManager.getNumPullRequests(dto);
	}
	
	public void setPushDestinations(List<String> pushDestinations) {
		this.pushDestinations = pushDestinations;
	}
	
	public List<String> getPushDestinations() {
		return pushDestinations;
	}
	
	public void setPullSources(List<String> pullSources) {
		this.pullSources = pullSources;
	}
	
	public List<String> getPullSources() {
		return pullSources;
	}
	
	public String getFirstPullSource() {
		// Returns null when there are no pull sources instead of throwing.
		return !pullSources.isEmpty() ? pullSources.get(0) : null;
	}

	public boolean isDistributedScm() {
		return distributedScm;
	}

	public boolean isForkSupported() {
		return forkSupported;
	}
	
	public String getExternalAccessUrl() {
		return externalAccessUrl;
	}
	
}
