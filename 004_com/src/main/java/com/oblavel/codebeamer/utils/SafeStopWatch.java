/*
 * Wraps Spring's StopWatch so misuse does not throw: a start while a task runs closes that task
 * first, a stop with nothing running is ignored, and last-task queries fall back to placeholders.
 * Each absorbed IllegalStateException is logged only in development mode. printTasksGrouped sums
 * the recorded tasks by name.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StopWatch;

/**
 * {@link StopWatch} that does not throw an exception when used in the wrong state. Instead, creates a
 * new {@link TaskInfo}. 
 */
public class SafeStopWatch extends StopWatch {

    private static final Logger logger = Logger.getLogger(SafeStopWatch.class);

    public SafeStopWatch() {
    }

    public SafeStopWatch(String id) {
        super(id);
    }

    @Override
    public void start() {
        try {
            super.start();
        } catch (IllegalStateException ex) {
            // The running task is stopped so the retry succeeds; that earlier task is recorded
            // with its time so far.
            stop();
            start();
            handleIllegalState(ex);
        }
    }

    @Override
    public void start(String taskName) {
        try {
            super.start(taskName);
        } catch (IllegalStateException ex) {
            stop();
            start(taskName);
            handleIllegalState(ex);
        }
    }

    @Override
    public void stop() {
        try {
            super.stop();
        } catch (IllegalStateException ex) {
            // Stopping with no task running changes nothing.
            handleIllegalState(ex);
        }
    }

    @Override
    public long getLastTaskTimeMillis() {
        try {
            return super.getLastTaskTimeMillis();
        } catch (IllegalStateException ex) {
            handleIllegalState(ex);
            // -1 and '--' stand for no finished task.
            return -1;
        }
    }

    @Override
    public String getLastTaskName() {
        try {
            return super.getLastTaskName();
        } catch (IllegalStateException ex) {
            handleIllegalState(ex);
            return "--";
        }
    }

    @Override
    public TaskInfo getLastTaskInfo() throws IllegalStateException {
        try {
            return super.getLastTaskInfo();
        } catch (IllegalStateException ex) {
            handleIllegalState(ex);
            // With no finished task, start and stop record an empty task so the retry has one to
            // return.
            start(); stop();
            return getLastTaskInfo();
        }
    }

    private void handleIllegalState(IllegalStateException ex) {
        if (Config.isDevelopmentMode()) {
            logger.info("Invalid stopwatch state:", ex);
        }
    }

    public String printTasksGrouped() {
        return printTasksGrouped(this);
    }

    /**
     * Sums task times per name in first-seen order: tasks a=10, b=5, a=7 give {a=17, b=5}.
     */
    public static String printTasksGrouped(StopWatch sw) {
        Map<String, Long> grouped = new LinkedHashMap<String, Long>();
        for (TaskInfo ti : sw.getTaskInfo()) {
            Long total = grouped.get(ti.getTaskName());
            if (total == null) {
                total = 0L;
            }
            total += ti.getTimeMillis();
            grouped.put(ti.getTaskName(), total);
        }
        return grouped.toString();
    }

}
