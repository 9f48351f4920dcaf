/*
 * Deletes each repository listed under "repositories" in the merged job data map, using the
 * controller the manager picks for that repository. A failure on one repository is caught as a
 * Throwable, logged, and the loop goes on with the next, so one failing entry does not stop the
 * rest.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz job for deleting a collection of repositories asynchronously in a background thread
 */
public class DeleteRepositoryJob implements Job {
    private static final Logger logger = Logger.getLogger(DeleteRepositoryJob.class);

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;

    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The merged map combines the job detail's data with the trigger's, so the list may come
        // from either.
        Collection<ScmRepositoryDto> repositories = (Collection<ScmRepositoryDto>)context.getMergedJobDataMap().get("repositories");

        for (ScmRepositoryDto repository : repositories) {
            logger.info("Deleting repository:" + repository);
            try {
                ScmRepositoryController controller = this.scmRepositoryManager.getController(repository);
                controller.delete(repository);
            } catch (Throwable th) {
                logger.warn("Could not delete repository, because ", th);
            }
        }
    }
}
