/*
 * Groups the progress of one repository synchronization job: a start time fixed at construction, a
 * user set afterwards, and four ProgressMonitors, one per stage, each labeled with its field name.
 * Callers reach a monitor through its getter and update it in place, while getSubTasks returns a
 * subset for walking the stages in order.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Holds all synchronization states as ProgressMonitors
 *
 */
public class RepositorySynchState {

    private UserDto user;
    /**
     * Set once when the object is built and has no setter, so it cannot be changed later.
     */
    private Date startDate = new Date(); // tells when the JOB bound to this state started

    // ** sub-tasks:

    private ProgressMonitor CreateRepositoryAndImportDump = new ProgressMonitor("CreateRepositoryAndImportDump");
    private ProgressMonitor SCMCheckout = new ProgressMonitor("SCMCheckout");
    private ProgressMonitor ReadingSCMHistory = new ProgressMonitor("ReadingSCMHistory"); // TODO rename to ScanChangeLog
    private ProgressMonitor ImportAndParse = new ProgressMonitor("ImportAndParse");
    
    public ProgressMonitor getCreateRepositoryAndImportDump() {
        return CreateRepositoryAndImportDump;
    }
    
    public ProgressMonitor getSCMCheckout() {
        return SCMCheckout;
    }
    
    public ProgressMonitor getReadingSCMHistory() {
        return ReadingSCMHistory;
    }
    
    public ProgressMonitor getImportAndParse() {
        return ImportAndParse;
    }
    
    public List<ProgressMonitor> getSubTasks() {
        // Arrays.asList returns a fixed-size list, so add or remove throws
        // UnsupportedOperationException; the order is dump import, checkout, then history scan.
        List<ProgressMonitor> tasks = Arrays.asList(this.CreateRepositoryAndImportDump, this.SCMCheckout, this.ReadingSCMHistory); // ImportAndParse is not used currently.
        return tasks;
    }
    
    public UserDto getUser() {
        return user;
    }

    public void setUser(UserDto user) {
        this.user = user;
    }

    public Date getStartDate() {
        return startDate;
    }

    @Override
    public String toString() {
        // Reflection prints every field, including the user and all four monitors.
        return ReflectionToStringBuilder.toString(this);
    }
}
