/*
 * Wraps a repository DTO for display, together with values derived from it: an external access
 * URL, push and pull URLs, size, pull-request count, and whether the SCM is distributed and
 * supports forks. The constructor computes the URLs and the two flags once. Size and pull-request
 * count are asked of the manager on every call. Parent and fork models are attached afterwards
 * through setters, and getAllForks walks the resulting tree.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryControllerImpl;
import com.oblavel.codebeamer.scm.provider.cvs.CvsScmProviderRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Model object that keeps information about a {@link ScmRepositoryDto} and fork network
 * connected to it.
 */
public class ScmRepositoryModel {
    private static Logger logger = Logger.getLogger(ScmRepositoryModel.class);
    private ScmRepositoryManager scmRepositoryManager;
    private ScmRepositoryDto dto;
    private ScmRepositoryDto parentDto;
    /**
     * Direct forks only; each entry holds its own forks, which forms a tree.
     */
    private List<ScmRepositoryModel> forks = new ArrayList<ScmRepositoryModel>();
    private Date lastPushDate;
    private Date lastChangeSetDate;
    private String externalAccessUrl;
    /**
     * These empty defaults stand until initializeUrls in the constructor replaces them with the
     * DTO's lists or the provider's lists.
     */
    private List<String> pushDestinations = Collections.emptyList();
    private List<String> pullSources = Collections.emptyList();
    private boolean distributedScm;
    private boolean forkSupported;

    public ScmRepositoryModel(ScmRepositoryDto dto, ScmRepositoryManager scmRepositoryManager) {
        this.dto = dto;
        this.scmRepositoryManager = scmRepositoryManager;

        // Runs before the flags are set; both steps only need the DTO and the manager assigned
        // just above.
        initializeUrls();

        distributedScm = scmRepositoryManager.isDistributed(dto);
        forkSupported = scmRepositoryManager.isForkingSupported(dto);
    }

    private void initializeUrls() {
        // The cast requires the manager to return a ScmRepositoryControllerImpl for this DTO; any
        // other controller type throws ClassCastException here.
        final ScmRepositoryControllerImpl ctrl = (ScmRepositoryControllerImpl) scmRepositoryManager.getController(dto);
        final ScmProvider provider = ctrl.getProvider();

        // Locally managed repositories get no external URL, so externalAccessUrl stays null for
        // them.
        if (!dto.isLocalManagedRepository()) {
            if (ScmRepositoryType.cvs.name().equals(dto.getType())) {
                try {
                    ScmRepository scmRepo = ctrl.getScmRepository(dto, true);

                    // The CVS root is built from the provider repository, which must be a
                    // CvsScmProviderRepository. If the lookup fails, the URL stays null and only a
                    // warning is logged.
                    externalAccessUrl = ((CvsScmProviderRepository) scmRepo.getProviderRepository())
                            .getCvsRootWithUserAndPassword(false);
                } catch (ScmException e) {
                    logger.warn("Error while retrieving external cvs url", e);
                }
            } else {
                externalAccessUrl = StringUtils.trimToEmpty(dto.getRepositoryURL());
                String sourcePackage = StringUtils.trimToEmpty(dto.getSourcePackage());

                // With URL "base" and source package "trunk" the result is "base/trunk". With
                // "/trunk" no extra slash is added, which gives the same result.
                if (!StringUtils.isEmpty(sourcePackage)) {
                    // separate the source package from the url with a slash
                    if (!sourcePackage.startsWith("/"))
                        externalAccessUrl += "/";

                    externalAccessUrl += sourcePackage;
                }
            }
        }

        List<String> pushUrls = dto.getPushDestinations();
        List<String> pullUrls = dto.getPullSources();

        // URLs stored on the DTO take precedence; a null or empty list falls back to what the
        // provider computes for the DTO.
        if (pushUrls == null || pushUrls.size() == 0) {
            pushUrls = provider.getPushUrl(dto);
        }

        if (pullUrls == null || pullUrls.size() == 0) {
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

    /**
     * @return all the forks of this repository
     */
    public List<ScmRepositoryDto> getAllForks() {
        List<ScmRepositoryDto> allforks = new ArrayList<ScmRepositoryDto>(20);
        // Depth-first pre-order: if this repository has forks B and D, and B has fork C, the
        // result is B, C, D.
        for (ScmRepositoryModel fork : getForks()) {
            allforks.add(fork.getDto());
            allforks.addAll(fork.getAllForks());
        }

        return allforks;
    }

    /**
     * @return number of direct forks
     */
    public int getNumForks() {
        return forks.size();
    }

    @Override
    public String toString() {
        return "ScmRespositoryModel[dto=" + dto + ", #forks:" + getNumForks() + "]";
    }

    public void setLastPushDate(Date lastPushDate) {
        this.lastPushDate = lastPushDate;
    }

    public Date getLastPushDate() {
        return lastPushDate;
    }

    public void setLastChangeSetDate(Date date) {
        this.lastChangeSetDate = date;
    }

    public Date getLastChangeSetDate() {
        return lastChangeSetDate;
    }

    public String getRepositorySize() {
        long repoSize = scmRepositoryManager.getRepositorySize(dto);
        // Zero or negative sizes show as "--". Otherwise Commons IO rounds down to a whole unit,
        // e.g. 2048 bytes gives "2 KB".
        return repoSize <= 0L ? "--" : FileUtils.byteCountToDisplaySize(repoSize);
    }

    public int getNumPullRequests() {
        int numPullRequests = scmRepositoryManager.getNumPullRequests(dto);
        return numPullRequests;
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

    /**
     * @return provide first pull source if multiple present or null
     */
    public String getFirstPullSource() {
        // Returns null instead of throwing when the list is empty.
        return !pullSources.isEmpty() ? pullSources.get(0) : null;
    }

    /**
     * @return the distributedScm
     */
    public boolean isDistributedScm() {
        return distributedScm;
    }
    
    /**
     * @return the forkSupported
     */
    public boolean isForkSupported() {
        return forkSupported;
    }

    public String getExternalAccessUrl() {
        return externalAccessUrl;
    }
}
