/*
 * Quartz job that, when RPE is enabled, finds the tracker items flagged as in progress in every
 * report-type tracker of all projects. For each item it builds a remote DGaaS job handle from the
 * job id, job URL and encrypted secret stored in the item's fields, then asks for the job status
 * up to three times. It passes the item, the status and a parameter map holding the job,
 * credential and secret to every registered status listener that accepts them. Errors are logged
 * per attempt, per listener and per item, so one failing item or listener does not stop the rest
 * of the run. As a StatefulJob, Quartz does not run instances of it concurrently.
 */
package com.oblavel.codebeamer.controller.support.rpe.job;

import com.ibm.rational.rpe.api.docgen.IRemoteJobHandler;
import com.ibm.rational.rpe.api.docgen.RemoteJobFactory;
import com.ibm.rational.rpe.api.docgen.job.DGaaSRemoteJob;
import com.ibm.rational.rpe.common.utils.Credential;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.rpe.impl.RPEStatusChangeListener;
import com.oblavel.codebeamer.manager.rpe.impl.RPEUtil;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class RPEReportCheckerJob implements StatefulJob {
    private static final Logger logger = Logger.getLogger(RPEReportCheckerJob.class);

    /**
     * How many times the status request is tried for each item; each failed try is logged, and
     * once all fail the status stays UNKNOWN.
     */
    private static final int MAX_NUMBER_OF_ATTEMPTS = 3;

    /**
     * Keys of the map handed to each listener; every run puts all three keys before any listener
     * is called.
     */
    public enum ListenerParam {
        JOB,
        CREDENTIAL,
        SECRET
    }

    @SuppressWarnings("unchecked")
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // With RPE disabled the job returns before touching the Spring context or the database.
        if (!RpeConfig.isEnabled()) {
            return;
        }

        WebApplicationContext webContext = ContextLoader.getCurrentWebApplicationContext();

        // The listener list comes from the Spring bean named "rpeStatusChangeListeners"; the raw
        // List.class lookup is why the unchecked warning is suppressed.
        List<RPEStatusChangeListener> listeners = webContext.getBean("rpeStatusChangeListeners", List.class);

        // Stays an empty list when no tracker of the RPE report type exists.
        List<Integer> reportTrackerIds = Collections.emptyList();

        List<ProjectDto> projects = webContext.getBean(ProjectDao.class).findAll();

        List<TrackerDto> reportTrackers = webContext.getBean(TrackerDao.class).findByProjectsAndTypes(
                null, projects, Collections.singletonList(TrackerTypeDto.RPEREPORT.getId()));

        if (CollectionUtils.isNotEmpty(reportTrackers)) {
            reportTrackerIds = PersistenceUtils.grabIds(reportTrackers);
        }

        String dgaasUrl = RpeConfig.getDgaasUrl();
        String username = RpeConfig.getDgaasUsername();
        String password = RpeConfig.getDgaasPassword();
        String authenticationMethod = RpeConfig.getDgaasAuthenticationMethod();

        TrackerItemManager trackerItemManager = webContext.getBean(TrackerItemManager.class);

        // Only items whose InProgress flag is set are selected, so items without that flag are not
        // polled.
        Criterion criterion = TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.InProgress, true);

        Criteria criteria = new Criteria();
        criteria.add(criterion);

        List<TrackerItemDto> items = trackerItemManager.findByTracker(null, reportTrackerIds, null, criteria);

        // A single credential is built from the configured DGaaS settings and shared by every
        // item, status request and listener in this run.
        Credential credential = new Credential();
        credential.setUsername(username);
        credential.setPassword(password);
        credential.setAuthenticationMethod(authenticationMethod);

        for (TrackerItemDto item : items) {
            try {
                // A new handler is made for each item inside the outer try, so a failure here
                // skips only this item; a handler that is not a DGaaSRemoteJob is skipped
                // silently.
                IRemoteJobHandler jobHandler = RemoteJobFactory.getRemoteJobHandler(dgaasUrl, credential, null);
                if (!(jobHandler instanceof DGaaSRemoteJob)) {
                    continue;
                }
                DGaaSRemoteJob job = (DGaaSRemoteJob)jobHandler;

                // The layout of the item's own tracker is used to find the job id, URL and secret
                // fields by name.
                ReadOnlyLayoutDto currentLayout = TrackerItemFieldHandler.getInstance().getTrackerLayout(item.getTracker().getId());

                job.setJobId((String) currentLayout.getFieldByName(RPEUtil.RPEField.JOB_ID_FIELD_NAME.getName())
                        .getValue(item));

                String url = (String) currentLayout.getFieldByName(RPEUtil.RPEField.JOB_URL_FIELD_NAME.getName())
                        .getValue(item);
                // Sets the handler's "jobUrl" field by reflection, overriding access checks; if
                // the field is missing, the exception skips this item through the outer catch.
                FieldUtils.writeField(job, "jobUrl", url, true);

                String secretHash = (String) currentLayout.getFieldByName(RPEUtil.RPEField.SECRET_FIELD_NAME.getName())
                        .getValue(item);

                // An empty secret is used when the item stores none; otherwise the stored value is
                // decrypted with the configured cryptography key.
                String secret = "";
                if (StringUtils.isNotEmpty(secretHash)) {
                    secret = Crypter.getInstance().decrypt(secretHash, Config.getCryptographyKey());
                }

                // Stays UNKNOWN if every attempt throws, and the listeners are still called with
                // UNKNOWN.
                RPEJobStatus status = RPEJobStatus.UNKNOWN;

                // Example: the first call throws and is logged, the second returns "running", so
                // the status is RUNNING and no third call is made.
                for (int i = 0; i < MAX_NUMBER_OF_ATTEMPTS; ++i) {
                    try {
                        status = RPEJobStatus.getInstance(job.getJobStatus(url, secret, credential));
                        break;
                    } catch (Exception ex) {
                        logger.error(String.format("Error occurred when tried to obtain status of report generation, url: %s", url), ex);
                    }
                }

                Map<ListenerParam, Object> params = new EnumMap<ListenerParam, Object>(ListenerParam.class);
                params.put(ListenerParam.CREDENTIAL, credential);
                params.put(ListenerParam.JOB, job);
                params.put(ListenerParam.SECRET, secret);

                // Each listener decides through support whether to act on this status; an
                // exception from one listener is logged and the next one still runs.
                for (RPEStatusChangeListener listener : listeners) {
                    try {
                        if (listener.support(status, params)) {
                            listener.send(item, status, params);
                        }
                    } catch (Exception ex) {
                        logger.error(String.format("Error occurred when tried to run RPE job listener, listener name: %s, job status: %s",
                                listener.getClass().getName(), status), ex);
                    }
                }
            } catch (Exception ex) {
                // Catches any failure while reading fields, decrypting or building the job, so the
                // loop goes on with the next item.
                logger.error(String.format("Error occurred when tried to snychronize report item"), ex);
            }
        }
    }
}
