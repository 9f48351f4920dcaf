/*
 * Keeps recurring jobs that are defined in an artifact's "jobs" attribute, stores each as a
 * scheduled-job record, and runs them on a single-thread scheduled pool. After the DAO and
 * resolver setters have been called, startup creates the pool. It then queues a one-off
 * system-user login and a JobLoader that repeatedly reads records due soon and queues one
 * JobTrigger per record. A trigger stamps its record, loads the artifact, merges its parameters,
 * calls the handler registered for the artifact type and job name, and, when an interval remains,
 * writes the next due time and hands the record back to the loader. Shared state is the
 * runningJobs map, locked on itself, the loader's map of pending futures, locked on the loader,
 * and the handler registry.
 */
package com.oblavel.codebeamer.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletRequest;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.ScheduledJobDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

/**
 * Used as an eager singleton through getInstance. Persistence goes through the inherited update,
 * create, delete, findObject, findList, findListById and batch calls, each with a named statement.
 */
public class ScheduledJobManager extends AbstractEntityManagerImpl {

    private static final Logger log = Logger.getLogger(ScheduledJobManager.class);

    /**
     * Attribute key whose value maps each job name to that job's parameter map.
     */
    public final static String JOBS = "jobs";
    
    /**
     * Parameter key for the repeat interval, kept as whole seconds once normalized by
     * getJobInterval.
     */
    public final static String INTERVAL = "interval";

    private static final ScheduledJobManager instance = new ScheduledJobManager();

    private UserDao userDao;
    
    private ArtifactDao artifactDao;

    /**
     * The loader's period in seconds; the default is 300. It also sets the loader's look-ahead
     * window of period + 30 s, and the half-period limit that JobLoader.schedule(ScheduledJobDto)
     * applies.
     */
    private int periodInSeconds = 60*5;

    /**
     * Holds one worker thread, created by startup. It stays null until then, so submit, schedule
     * and scheduleAtFixedRate return null before startup.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Extensions are started after job execution is set up, and stopped on shutdown. A duplicate,
     * judged by equals, is not added twice.
     */
    private List<Extension> extensions = new ArrayList<Extension>(4);
    
    /**
     * Set only by setupJobExecution and cleared by shutdown. Every use checks it for null, so
     * without it, changes reach the database but no pending futures are queued or cancelled.
     */
    private JobLoader jobLoader;
    /**
     * A non-null value keeps setupJobExecution from queuing the loader a second time; shutdown
     * clears it so that a later startup can set up again.
     */
    private ScheduledFuture<?> loaderJob;
    /**
     * Maps artifact id plus job name to the trigger executing it, so the same job can't run twice
     * at once. All access synchronizes on this map.
     */
    private Map<ReadOnlyNamedDto,JobTrigger> runningJobs = new HashMap<ReadOnlyNamedDto,JobTrigger>();
    
    /**
     * Maps artifact type id to job name to handler. It is filled by registerHandler and read
     * without a lock by getHandler on the worker thread.
     */
    private Map<Integer,Map<String,JobHandler>> handlers = new HashMap<Integer,Map<String,JobHandler>>(8);
    
    /**
     * Can be injected here or set through setSystemUserResolverManager.
     */
    @Autowired
    private SystemUserResolverManager systemUserResolverManager;
    
    protected ScheduledJobManager() {
    }
    
    public static ScheduledJobManager getInstance() {
        return instance;
    }
    
    /**
     * Gets startup and shutdown callbacks from the manager. An exception thrown by one extension
     * is logged and does not stop the others.
     */
    public interface Extension {
        void startup();
        void shutdown();
    }
    
    public void addExtension(Extension extension) {
        if (extension != null && !extensions.contains(extension)) {
            this.extensions.add(extension);
        }
    }
    
    /**
     * getArtifactType picks the type key the handler is registered under. The object that execute
     * returns becomes the JobResult's result.
     */
    public interface JobHandler<T extends ArtifactDto> {
        int getArtifactType();
        Object execute(HttpServletRequest request, 
                       UserDto executor, 
                       T subject,
                       String jobName,
                       Map<String,Object> jobParams) 
        throws Exception;
    }

    /**
     * Registers one handler under every non-empty job name, for the type the handler reports. For
     * example, a handler for type 5 registered with "sync" and "" gets only handlers[5]["sync"].
     * Registering again for the same type and name replaces the earlier handler. A null handler or
     * no names does nothing.
     */
    public void registerHandler(JobHandler<? extends ArtifactDto> handler, String... jobs) {
        if (handler != null && jobs != null && jobs.length > 0) {
            Integer targetType = handler.getArtifactType();
            Map<String,JobHandler> jobHandlers = handlers.get(targetType);
            if (jobHandlers == null) {
                handlers.put(targetType, jobHandlers = new HashMap<String,JobHandler>(8));
            }
            for (String job : jobs) {
                if (job != null && job.length() > 0) {
                    jobHandlers.put(job, handler);
                }
            }
        }
    }
    
    /**
     * Returns null when either key is null or nothing is registered. A trigger then runs no
     * handler but still reschedules the job.
     */
    private JobHandler<? extends ArtifactDto> getHandler(Integer targetType, String job) {
        JobHandler<? extends ArtifactDto> handler = null;
        if (targetType != null && job != null) {
            Map<String,JobHandler> jobHandlers = handlers.get(targetType);
            if (jobHandlers != null) {
                handler = jobHandlers.get(job);
            }
        }
        return handler;
    }
    
    /**
     * Does anything only when no pool exists or the pool is shut down. A second call while the
     * pool is running neither sets up jobs nor starts the extensions again.
     */
    public void startup() {
        log.info("startup");
        
        // creating thread pool for the worker threads
        if (executor == null || executor.isShutdown()) {
            // There is only one thread in the pool, so some job might get delayed when the load is high.
            executor = new ScheduledThreadPoolExecutor(1, 
                    new ThreadFactory() {
                            // Each startup makes a new factory, so thread names count from
                            // ScheduledJobManager-1 again.
                            private final AtomicLong threadNo = new AtomicLong(0);
                            public Thread newThread(Runnable r) {
                                return new Thread(r, "ScheduledJobManager-" + threadNo.incrementAndGet());
                            }
                    }
            );

            // Start polling queue to have a working server
            setupJobExecution();
            // Runs after setupJobExecution, so an extension can already use schedule and submit.
            for (Extension extension : extensions) {
                try {
                    extension.startup();
                } catch (Throwable ex) {
                    log.error("Exception during Extension.startup()", ex);
                }
            }
        }
    }


    /**
     * Queues the system-user login one second after startup and the repeating JobLoader. It needs
     * a live pool, and it does nothing while loaderJob is set.
     */
    private void setupJobExecution() {
        try {
            if (loaderJob == null && executor != null && !executor.isShutdown()) {
                // This task sets up the system-user, and must be performed once.
                //
                executor.schedule(new Callable<UserDto>() {
                    // Marks the system user as logged in and records the login, only when the user
                    // exists and is not logged in yet. The returned user is never read.
                    public UserDto call() {
                        UserDto user = systemUserResolverManager.getSystemUser();
                        if (user != null && !user.isLoggedIn()) {
                            user.setLoggedIn(true);
                            userDao.updateLastLogin(user);
                        }
                        return user;
                    }
                }, 1, TimeUnit.SECONDS);

                // Load jobs into the thread pool scheduler
                loaderJob = executor.scheduleAtFixedRate(
                		jobLoader = new JobLoader(), 
                		// JobLoader will trigger jobs as soon as possible if scheduled till next periodInSeconds
                		30, 
                		periodInSeconds, 
                		TimeUnit.SECONDS 
                );
            }
        } catch (Throwable ex) {
            // The failure is only logged, so startup still goes on to start the extensions.
            log.error("setupJobExecution() failed", ex);
        }
    }

    /**
     * Under the pool's default shutdown policies, the periodic loader stops while already delayed
     * one-shot triggers still run. Those triggers find jobLoader null, so they update their
     * records but queue nothing new.
     */
    public void shutdown() {
        if (executor != null) {
            log.info("Shutting down job manager");
            executor.shutdown();
            shutdownExtensions();
        }
        jobLoader = null;
        loaderJob = null;
    }
    
    private void shutdownExtensions() {
        for (Extension extension : extensions) {
            try {
                extension.shutdown();
            } catch (Throwable ex) {
                log.error("Exception during Extension.shutdown()", ex);
            }
        }
    }
    
    /**
     * Returns false if startup never ran.
     */
    public boolean isShutdown() {
        return (executor != null && executor.isShutdown());
    }
    
    /**
     * True only when the attribute is a non-empty map.
     */
    public boolean hasJobs(AttributedDto object) {
        if (object != null) {
            Object jobs = object.getAttribute(JOBS);
            if (jobs instanceof Map) {
                return (!((Map<?,?>)jobs).isEmpty());
            }
        }
        return false;
    }
    
    /**
     * Uses containsKey, so a job whose parameter value is null still counts.
     */
    public static boolean hasJob(AttributedDto object, String name) {
        if (object != null && name != null) {
            Object jobs = object.getAttribute(JOBS);
            if (jobs instanceof Map) {
                return ((Map<?,?>)jobs).containsKey(name);
            }
        }
        return false;
    }
    
    /**
     * Returns the stored parameter map itself, not a copy, or null when the job's value is not a
     * map. JobTrigger copies it before merging call parameters into it.
     */
    private Map<String,Object> getJobParams(AttributedDto object, String name) {
        Map<String,Object> result = null;
        if (object != null && name != null) {
            Object jobs = object.getAttribute(JOBS);
            if (jobs instanceof Map) {
                Object job = ((Map<?,?>)jobs).get(name);
                if (job instanceof Map<?,?>) {
                    result = (Map<String,Object>)job;
                }
            }
        }
        return result;
    }
    
    /**
     * Builds a copy for display in which each interval is replaced by localized duration text. For
     * example, interval 3600 is formatted from 3,600,000 ms. Entries with no usable interval keep
     * their values unchanged, and the stored maps are never changed. When there are no jobs, an
     * immutable empty map is returned.
     */
    public Map<String,Object> describeJobs(Locale locale, AttributedDto object) {
        Map<String,Object> result = Collections.emptyMap();
        if (object != null) {
            Object jobs = object.getAttribute(JOBS);
            if (jobs instanceof Map) {
                Map<String,Object> jobMap = (Map<String,Object>)jobs;
                if (jobMap.size() > 0) {
                    DurationFormat duration = new DurationFormat(locale);
                    result = new LinkedHashMap<String,Object>(jobMap.size());
                    for (Map.Entry<String,Object> job : jobMap.entrySet()) {
                        Object params = job.getValue();
                        Integer interval = getJobInterval(params);
                        // A job whose value is not a map but yields an interval, such as a bare
                        // number, becomes a one-entry map holding only the formatted interval.
                        if (interval != null) { 
                            if (params instanceof Map) {
                                Map<String,Object> paramMap = new LinkedHashMap<String,Object>((Map<String,Object>)params);
                                paramMap.put(INTERVAL, duration.format((long)interval * 1000));
                                params = paramMap;
                            } else {
                                params = Collections.singletonMap(INTERVAL, duration.format((long)interval * 1000));
                            }
                        }
                        result.put(job.getKey(), params);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Turns any stored or JSON form into whole seconds, or null. An Integer is kept as is and
     * other Numbers are truncated (90.7 gives 90). Strings are parsed as durations in milliseconds
     * with the US locale, so "2500 ms" style text gives 2. A Map or a JSON object is read through
     * its "interval" entry.
     */
    public static Integer getJobInterval(Object interval) {
        Integer result = null;
        if (interval != null) {
            if (interval instanceof Integer) {
                result = (Integer)interval;
            } else if (interval instanceof Number) {
                result = ((Number)interval).intValue();
            } else if (interval instanceof String) {
                try {
                    Number millis = new DurationFormat(Locale.US).parse((String)interval);
                    // A parsed duration under 1000 ms gives null rather than 0, and any parse
                    // failure also gives null.
                    if (millis != null && millis.longValue() >= 1000) {
                        result = (int)(millis.longValue() / 1000);
                    }
                } catch (Throwable e) { /* ignored */ }
            } else if (interval instanceof Map) {
            	result = getJobInterval(((Map<?,?>)interval).get(INTERVAL));
            } else if (interval instanceof JsonNode) {
            	JsonNode node = (JsonNode)interval;
                // path never returns null, so an absent field becomes a missing node that matches
                // none of the branches below, and the result is null. A non-integral JSON number
                // such as 1.5 also gives null.
                if (node.isObject()) { 
                	node = node.path(INTERVAL);
                }
                if (node.isIntegralNumber()) {
                    result = node.asInt();
                } else if (node.isTextual()) {
                    result = getJobInterval(node.asText());
                } else if (node.isObject()) {
                	// Reached only when the "interval" field is itself an object, which is then
                	// searched for its own "interval".
                	result = getJobInterval(node.get(INTERVAL));
                }
            }
        }
        return result;
    }
    
    /**
     * Replaces the whole jobs attribute. JSON that is null, not an object, or empty sets it to
     * null, which clears every job. Parameter values stay JsonNodes, except "interval", which
     * becomes Integer seconds or is dropped when it can't be normalized. A job whose parameters
     * are not a non-empty object gets an immutable empty map.
     */
    public void setJobs(AttributedDto object, JsonNode jobsJson) {
        if (object != null) {
            Map<String,Object> jobMap = null;
            if (jobsJson != null && jobsJson.isObject() && jobsJson.size() > 0) {
                jobMap = new LinkedHashMap<String,Object>(jobsJson.size());
                Iterator<Map.Entry<String,JsonNode>> it = jobsJson.fields();
                while(it.hasNext()) {
                    Map.Entry<String,JsonNode> job = it.next();
                    Map<String,Object> params = Collections.emptyMap();
                    JsonNode paramsJson = job.getValue();
                    if (paramsJson != null && paramsJson.isObject() && paramsJson.size() > 0) {
                        params = new LinkedHashMap<String,Object>(paramsJson.size());
                        Iterator<Map.Entry<String,JsonNode>> pit = paramsJson.fields();
                        while (pit.hasNext()) {
                            Map.Entry<String,JsonNode> param = pit.next();
                            Object value = param.getValue();
                            if (INTERVAL.equals(param.getKey())) {
                                value = getJobInterval(value);
                            }
                            if (value != null) {
                                params.put(param.getKey(), value);
                            }
                        }
                    }
                    jobMap.put(job.getKey(), params);
                }
            }
            object.setAttribute(JOBS, jobMap);
        }
    }
    
    /**
     * Creates the jobs map when the attribute is missing or not a map, replacing any non-map
     * value. The given params are stored by reference. Returns the job's previous params when they
     * were a map, and null otherwise.
     */
    public static Map<String,Object> addJob(AttributedDto object, String name, Map<String,Object> params) {
        Map<String,Object> result = null;
        if (object != null && name != null && params != null) {
            Object jobs = object.getAttribute(JOBS);
            if (!(jobs instanceof Map)) {
                object.setAttribute(JOBS, jobs = new LinkedHashMap<String,Object>(4));
            }
            Object job = ((Map<String,Object>)jobs).put(name, (Object)params);
            if (job instanceof Map<?,?>) {
                result = (Map<String,Object>)job;
            }
        }
        return result;
    }
    
    /**
     * Makes the stored records match the artifact's job definitions. On update, every pending job
     * of the artifact is cancelled first. Records for jobs that are still defined are cloned,
     * given a new next time, and batch-updated. Jobs with no record get new records that are
     * batch-created. A null transaction or an artifact without id does nothing.
     */
    public void schedule(TransactionStatus transaction, ArtifactDto object, boolean update) {
        if (transaction != null && object != null && object.getId() != null) {

            List<ScheduledJobDto> missing = Collections.emptyList(); // create
            List<ScheduledJobDto> existing = Collections.emptyList(); // update
            Map<String,ScheduledJobDto> scheduled = Collections.emptyMap(); // saved jobs

			if (update && (existing = getScheduledJobs(object.getId())) != null && existing.size() > 0) {
                // Cancels both the stored records and the loader's pending futures, so every
                // still-defined job is queued again below with its new time.
                unschedule(transaction, object);
                // saved jobs by name, the still defined ones are updated below
                scheduled = NamedDto.createLookupMap(existing);
                // The list is emptied and reused to collect the records to update. Names left in
                // the lookup map after the loop belong to jobs that are no longer defined.
                existing.clear();
            }

            Object jobs = object.getAttribute(JOBS);
            if (jobs instanceof Map<?,?>) {
                Map<?,?> defs = (Map<?,?>)jobs;
                if (defs.size() > 0) {
                    Calendar cal = Calendar.getInstance();
                    Date now = cal.getTime();
                    for (Map.Entry<?,?> job : defs.entrySet()) {
                        if (job.getKey() instanceof String && job.getValue() instanceof Map) {
                            String name = (String)job.getKey();
                            Map<String,Object> params = (Map<String,Object>)job.getValue();
                            Integer interval = getJobInterval(params);
                            ScheduledJobDto schedule = scheduled.remove(name);
                            // A job that is running right now picks up the new interval, or none,
                            // in the finally block of its call.
                            modified(new ReadOnlyNamedDto(object.getId(), name), interval); // modify the already running job, if any
                            if (schedule != null) {
                                existing.add( schedule = schedule.clone() );
                            } else {
                                if (missing.isEmpty()) {
                                    missing = new ArrayList<ScheduledJobDto>(defs.size());
                                }
                                missing.add( schedule = new ScheduledJobDto(object, name, now, null) );
                            }
                            // The next time is the last run, or now, plus the interval. For
                            // example, last run 10:00:00 with interval 3600 gives 11:00:00. A time
                            // already in the past makes the loader queue the job with a negative
                            // delay, so it runs at once.
                            if (interval != null && interval > 0) {
                                cal.setTime(schedule.getLastAt() != null ? schedule.getLastAt() : now);
                                cal.add(Calendar.SECOND, interval);
                                schedule.setNextAt(cal.getTime());
                                if (jobLoader != null) {
                                    jobLoader.schedule(schedule);
                                }
                            } else {
                                // Without a positive interval the record keeps no next time, and
                                // the loader never queues it.
                                schedule.setNextAt(null);
                            }
                        }
                    }
                }
            }
            batch(transaction, 2, existing.size(), "updateScheduledJob", existing);
            batch(transaction, 1, missing.size(), "createScheduledJob", missing);
        }
    }
    
    /**
     * Cancels every job of the artifact, both in the database and as pending futures. A trigger
     * that is already running is not interrupted.
     */
    public void unschedule(TransactionStatus transaction, ArtifactDto object) {
        if (object != null && object.getId() != null) {
            update("cancelScheduledJobs", object.getId());
            if (jobLoader != null) {
                jobLoader.cancelAll(Collections.singletonList(object.getId()));
            }
        }
    }

    /**
     * Saves a record by updating it and, when no row changed, creating it, but only if it has a
     * last or next time. Then it queues the job in the loader, or cancels it when there is no next
     * time.
     */
    private void schedule(ScheduledJobDto job) {
        if (job != null && job.getId() != null && job.getName() != null) {
            if (update("updateScheduledJob", job) == 0) {
                if (job.getLastAt() != null || job.getNextAt() != null) {
                    create("createScheduledJob", job);
                }
            }
            if (jobLoader != null) {
                if (job.getNextAt() != null) {
                    jobLoader.schedule(job);
                } else {
                    jobLoader.cancel(new ReadOnlyNamedDto(job));
                }
            }
        }
    }
    
    /**
     * Queues a one-off run behind whatever the single worker thread is doing. Returns null when an
     * argument is incomplete or startup has not created the pool.
     */
    public Future<JobResult> runInBackground(HttpServletRequest request,
                                             UserDto user, 
                                             NamedDto job, 
                                             Map<String,Object> params) 
    {
        Future<JobResult> result = null;
        if (user != null && user.getId() != null && job != null && job.getId() != null && job.getName() != null) {
            result = submit(new JobTrigger(request, 
                                           user, 
                                           new ScheduledJobDto(job, null, null), 
                                           params)
            );
        }
        return result;
    }
    
    /**
     * Runs on the calling thread and passes on the handler's exceptions. It throws
     * ConcurrentModificationException when the same job is already running.
     */
    public JobResult runImmediately(HttpServletRequest request,
                                    UserDto user, 
                                    NamedDto job, 
                                    Map<String,Object> params) 
    throws Exception  
    {
        JobResult result = null;
        if (user != null && user.getId() != null && job != null && job.getId() != null && job.getName() != null) {
            result = new JobTrigger(request, 
                                    user, 
                                    new ScheduledJobDto(job, null, null), 
                                    params
            ).call();
        }
        return result;
    }

    /**
     * Changes the interval that a running trigger will use to reschedule itself. A job that is not
     * running is left alone.
     */
    private void modified(ReadOnlyNamedDto job, Integer interval) {
        synchronized(runningJobs) {
            JobTrigger running = runningJobs.get(job);
            if (running != null) {
                running.setInterval(interval);
            }
        }
    }
    
    /**
     * Deletes the record and cancels its pending future. A run already in progress finishes.
     */
    public void deleteScheduledJob(NamedDto job) {
        if (job != null && job.getId() != null && job.getName() != null) {
            delete("deleteScheduledJob", job);
            if (jobLoader != null) {
                jobLoader.cancel(new ReadOnlyNamedDto(job));
            }
        }
    }

    public ScheduledJobDto getScheduledJob(NamedDto job) {
        ScheduledJobDto result = null;
        if (job != null && job.getId() != null && job.getName() != null) {
            result = (ScheduledJobDto)findObject("getScheduledJob", job);
        }
        return result;
    }

    /**
     * A null id gives the raw shared empty list without a query.
     */
    public List<ScheduledJobDto> getScheduledJobs(Integer objectId) {
        return (objectId != null) ? this.<ScheduledJobDto>findListById("getScheduledJobs", objectId) : Collections.EMPTY_LIST;
    }
    
    /**
     * With no upper bound nothing is queried. dueAfter is optional, and the loader leaves it out
     * so that overdue jobs are found as well.
     */
    private List<ScheduledJobDto> getScheduledJobs(Date dueAfter, Date dueBefore) {
        List<ScheduledJobDto> found = Collections.emptyList();
        if (dueBefore != null) {
            Map<String,Object> params = new HashMap<String,Object>(4);
            if (dueAfter != null) {
                params.put("dueAfter", dueAfter);
            }
            params.put("dueBefore", dueBefore);
            found = findList("getNextScheduledJobs", params);
        }
        return found;
    }
    
    /**
     * Performs one execution of a named job on one artifact. Its ReadOnlyNamedDto identity is the
     * key in both runningJobs and the loader's map.
     */
    private class JobTrigger implements Callable<JobResult> {
        
        private HttpServletRequest request;
        private UserDto user;
        private ReadOnlyNamedDto job;
        private Map<String,Object> params;

        private Date start;
        /**
         * Decides whether and when the job runs again. It is synchronized because modified() sets
         * it from other threads while call() runs.
         */
        private Integer interval;
        
        protected JobTrigger(HttpServletRequest request,
                             UserDto user, ScheduledJobDto job, 
                             Map<String,Object> params) {
            // Handlers always get a request; with none given, a set-up mock request is used.
            this.request = (request != null) ? request : ControllerUtils.setupMockHttpServletRequest(new CBMockHttpServletRequest());
            this.user = user;
            this.job = new ReadOnlyNamedDto(job);
            this.params = params;
        }
        
        protected ReadOnlyNamedDto getJob() {
            return job;
        }
        
        public Date getStart() {
            return start;
        }
        
        public synchronized Integer getInterval() {
            return interval;
        }

        public synchronized void setInterval(Integer interval) {
            this.interval = interval;
        }

        @Override
        public JobResult call() throws Exception {
            ArtifactDto subject = null;
            JobResult result = null;
            if (jobLoader != null) {
                // the job is not pending in the loader any more
                jobLoader.done(job);
            }
            // Runs before the try block, so when it throws for a job already running, finished()
            // is not called and the first run's entry stays.
            started();
            SessionCache session = SessionCache.getInstance();
            // A thread with no SessionCache gets one for the system user, and the finally block
            // removes it again. A cache that already exists is left in place.
            if (session == null) {
                SessionCache.setInstance(new SessionCache(systemUserResolverManager.getSystemUser()));
            }
            try {
                // Stamps the record with this start time and no next time. Only when exactly one
                // row changes does the job go on. A job without a record, for example one run ad
                // hoc, runs no handler and returns a JobResult with no result.
                if (update("updateScheduledJob", 
                           result = new JobResult(job, start)
                ) == 1) {
                    if (jobLoader != null) {
                        // Drops any future queued for this job meanwhile. The finally block below
                        // queues the next one.
                        jobLoader.cancel(job); // will be rescheduled at the end of call()
                    }
                    if ((subject = artifactDao.findById(job.getId())) != null) {
                        // Stored params are copied and the call params override them. For example,
                        // stored {interval:3600, x:1} with call {x:2} gives {interval:3600, x:2}.
                        // With no stored params, the call params are used as they are, possibly
                        // null.
                        Map<String,Object> jobParams = getJobParams(subject, job.getName());
                        if (jobParams != null && jobParams.size() > 0) {
                            jobParams = new HashMap<String,Object>(jobParams);
                            if (params != null && params.size() > 0) {
                                jobParams.putAll(params);
                            }
                        } else {
                            jobParams = params;
                        }
                        // The merged params decide the new interval, so a call param can change it
                        // or, when absent and not stored, stop the repeats.
                        setInterval( getJobInterval(jobParams) );
                        try {
                            JobHandler handler = getHandler(subject.getTypeId(), job.getName());
                            // A deleted artifact, or a type and name with no handler, runs
                            // nothing, but the job is still rescheduled below.
                            if (handler != null && !subject.isDeleted()) { 
                                // work only on the not deleted objects
                                result.setResult( handler.execute(request, user, subject, job.getName(), jobParams) );
                            }
                        } catch (RestClientException e) {
                        	// no rescheduling after a 401 response
                        	Throwable clientError = (e instanceof HttpClientErrorException) ? e : e.getCause();
                        	// A 401 response, thrown directly or as the cause, clears the interval
                        	// so the job is not rescheduled. The exception is still thrown on.
                        	if (((clientError instanceof HttpClientErrorException))) {
                        		HttpStatus statusCode = ((HttpClientErrorException)clientError).getStatusCode();
                        		if (statusCode != null && HttpStatus.UNAUTHORIZED.equals(statusCode)) {
                        			setInterval(null);
                        		}
                        	}
                        	throw e;
                        } finally {
                            // Runs on success and on failure. The next time is counted from
                            // completion, not from start. For example, interval 600 with a finish
                            // at 12:00:05 gives 12:10:05. Without an interval the record keeps the
                            // empty next time written above.
                            Integer nextAtInSecs = getInterval();
                            if (nextAtInSecs != null && nextAtInSecs > 0) { 
                                Calendar cal = Calendar.getInstance();
                                cal.add(Calendar.SECOND, nextAtInSecs);
                                result.setNextAt(cal.getTime());
                                schedule(result); // update this in the database and schedule to the thread-pool
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Logs only when this call installed the session cache itself, which is the case
                // on pool threads.
                if (session == null) {
                    log.warn("JobTrigger.execute(" + job.getName() + ") on " + subject + " failed", ex);
                }
                throw ex;
            } finally {
                if (session == null) {
                    SessionCache.setInstance(null);
                }
                finished();
            }
            return result;
        }

        /**
         * Puts this trigger in the map first, then puts back the one it displaced, so the earlier
         * run keeps its entry. For example, a job started at 10:00 and triggered again at 10:02
         * makes the second call fail with a message naming 10:00.
         */
        private void started() throws ConcurrentModificationException {
            start = new Date();
            synchronized(runningJobs) {
                JobTrigger running = runningJobs.put(job, this);
                if (running != null) {
                    // keep the original running job. it still works
                    runningJobs.put(running.getJob(), running);
                    throw new ConcurrentModificationException("Job " + job + " is already running since " + running.getStart() + ", and may not be run in parallel again");
                }
            }
        }
        
        private void finished() {
            synchronized(runningJobs) {
                runningJobs.remove(job);
            }
        }
    }
    
    /**
     * A scheduled-job record that also carries the handler's return value. It is saved again
     * through schedule() when the job repeats.
     */
    public class JobResult extends ScheduledJobDto {
        
        private Object result;

        public JobResult(NamedDto job, Date lastAt) {
            super(job, lastAt, null);
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
    }

    /**
     * Runs periodically on the worker thread. Its synchronized methods protect the map of pending
     * futures, which holds at most one future per artifact and job name.
     */
    public class JobLoader implements Runnable {

        private Map<ReadOnlyNamedDto,ScheduledFuture<JobResult>> scheduled = new HashMap<ReadOnlyNamedDto,ScheduledFuture<JobResult>>(128);
     
        /**
         * Queues every job due before now + period + 30 s. For example, with 300 s it looks 330 s
         * ahead, so a job due just after the next run is already waiting. Overdue jobs are
         * included too. A job found twice replaces its earlier future.
         */
        public synchronized void run() {
            if (executor != null && !executor.isShutdown()) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, periodInSeconds + 30);
                try {
                    List<ScheduledJobDto> schedule = getScheduledJobs(null, cal.getTime());
                    if (schedule != null && schedule.size() > 0) {
                        UserDto system = systemUserResolverManager.getSystemUser(); 
                        for (ScheduledJobDto job : schedule) {
                            // Checked between jobs so that a shutdown during a long list stops
                            // queuing at once.
                            if (executor.isShutdown()) {
                                return; // shutdown requested
                            }
                            schedule(system, job);
                        }
                    }
                } catch (RejectedExecutionException e) {
                    // executor is shutdown or the queue is full
                    // JobLoader will recover from this exception
                } catch (Throwable ex) {
                    // A failing logger falls back to standard error, and anything further is
                    // swallowed, so one bad run never stops the repeating task.
                    try {
                        log.warn("JobLoader.run() failed", ex);
                    } catch (Exception ex2) {
                        try {
                            System.err.println(
                               "JobLoader.run log failed: " + ex.toString() + 
                               "\n----------------\n logging exception: " + ex2.toString()
                            );
                        } catch (Exception e) {
                            // no logging possible, give up
                        }
                    }
                }
            }
        }
        
        /**
         * Called only from run and the public schedule, which both hold the loader's lock. A
         * negative delay makes the trigger run as soon as the thread is free. A replaced future is
         * cancelled without interrupting it.
         */
        private ScheduledFuture<JobResult> schedule(UserDto user, ScheduledJobDto job) throws RejectedExecutionException {
            ScheduledFuture<JobResult> result = null;
            if (job != null && job.getNextAt() != null) { // skip orphan job
                JobTrigger trigger = new JobTrigger(null, user, job, null);
                long delayMs = job.getNextAt().getTime() - System.currentTimeMillis();
                if ( (result = 
                      ScheduledJobManager.this.schedule(trigger, 
                               delayMs,
                               TimeUnit.MILLISECONDS
                               )) != null 
                ) {
                    ScheduledFuture<JobResult> oldEntry = scheduled.put(trigger.getJob(), result);
                    if (oldEntry != null) {
                        try {
                            oldEntry.cancel(false);
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }
            }
            return result;
        }
        
        /**
         * Queues a job at once only when it is due within 500 × period ms, which is half the
         * period. With 300 s that is 150 s; later jobs return null and are found by a later loader
         * run. Rejections are swallowed for the same reason.
         */
        public synchronized ScheduledFuture<JobResult> schedule(ScheduledJobDto job) {
            ScheduledFuture<JobResult> result = null;
            if ( job != null && job.getNextAt() != null &&
                 executor != null && !executor.isShutdown()) 
            {
                long delayMs = job.getNextAt().getTime() - System.currentTimeMillis();
                if (delayMs < (500L * periodInSeconds)) {
                    try {
                        result = schedule(systemUserResolverManager.getSystemUser(), job);
                    } catch (RejectedExecutionException ignored) {
                        // Something went wrong when scheduling it now, the next run of the loader will try again,
                        // so better to stop exception propagation here.  
                    }
                }
            }
            return result;
        }
        
        public synchronized void done(ReadOnlyNamedDto job) {
            scheduled.remove(job);
        }
        
        public synchronized void cancel(ReadOnlyNamedDto job) {
            ScheduledFuture<JobResult> entry = scheduled.remove(job);
            if (entry != null) {
                try {
                    entry.cancel(false);
                } catch (Throwable e) {
                    // ignore
                }
            }
        }

        /**
         * Cancels without interrupting and removes, through the iterator, every pending future
         * whose artifact id is in the given ids. A null or empty collection does nothing.
         */
        public synchronized void cancelAll(Collection<Integer> objectIds) {
            Iterator<Map.Entry<ReadOnlyNamedDto, ScheduledFuture<JobResult>>> it;
            if (objectIds != null && objectIds.size() > 0) {
                for (it = scheduled.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<ReadOnlyNamedDto, ScheduledFuture<JobResult>> entry = it.next();
                    if (objectIds.contains(entry.getKey().getId())) {
                        try {
                            entry.getValue().cancel(false);
                        } catch (Throwable e) {
                            // ignore
                        }
                        it.remove();
                    }
                }
            }
        }
    }
    
    private <T> Future<T> submit(Callable<T> task) {
        return executor != null ? executor.submit(task) : null;
    }

    /**
     * Blocks for at most the timeout. On a timeout it cancels the task with an interrupt and
     * returns null. Unlike submit, it needs startup to have created the pool. Because the pool has
     * one thread, calling it from a task already on that thread waits the whole timeout.
     */
    public <T> T execute(Callable<T> call, long timeout, TimeUnit unit) 
    throws InterruptedException, ExecutionException {
        Future<T> result = executor.submit(call);
        try {
            return result.get(timeout, unit);
        } catch (TimeoutException ex) {
            log.error("Executing " + call + " not finished within " + timeout + " " + unit, ex);
            result.cancel(true);
            return null;
        }
    }

    /**
     * Returns null before startup; JobLoader treats that as nothing queued.
     */
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) { 
        return (executor != null) ? executor.schedule(callable, delay, unit) 
                                  : null;
    }
    
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return (executor != null) ? executor.scheduleAtFixedRate(command, initialDelay, period, unit)
                                  : null;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }
    
    public void setSystemUserResolverManager(SystemUserResolverManager systemUserResolverManager) {
        this.systemUserResolverManager = systemUserResolverManager;
    }
    
    /**
     * Read when the loader is first queued and on every loader run. Changing it after startup
     * changes the look-ahead and immediate-queue windows, but not the loader's rate.
     */
    public void setPeriodInSeconds(int periodInSeconds) {
        this.periodInSeconds = periodInSeconds;
    }
    
}
