/*
 * Runs targets of an Ant build file kept in the repository root. createProjectTask builds an Ant
 * Project with task definitions, a log4j listener and a CODEBEAMER property; the caller then adds
 * its own properties and passes the project to executeTarget, which parses the build file into it
 * and runs one target. The repositoryDir value is only stored and returned by this class.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.scm.ant.ProjectWrapper;
import com.oblavel.codebeamer.scm.ant.Svn;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.listener.Log4jListener;

public class ManagedRepositoryAntExecutor {
    private static final Logger logger = Logger.getLogger(ManagedRepositoryAntExecutor.class);
    /**
     * File name resolved against the CBPaths repository folder by getAntBuildFileAsFile; the
     * no-argument constructor uses "managedscc.xml" and "svn".
     */
    private String antBuildFile;
    private String repositoryDir;
    
    public ManagedRepositoryAntExecutor(String antBuildFile, String repositoryDir) {
        this.antBuildFile = antBuildFile;
        this.repositoryDir = repositoryDir;
    }

    public ManagedRepositoryAntExecutor() {
        this.antBuildFile = "managedscc.xml";
        this.repositoryDir = "svn";
    }

    
    /**
     * @return the antBuildFile
     */
    public String getAntBuildFile() {
        return antBuildFile;
    }

    
    /**
     * @param antBuildFileName the antBuildFile to set
     */
    public void setAntBuildFile(String antBuildFileName) {
        this.antBuildFile = antBuildFileName;
    }

    
    /**
     * @return the repositoryDir
     */
    public String getRepositoryDir() {
        return repositoryDir;
    }

    
    /**
     * @param repositoryDir the repositoryDir to set
     */
    public void setRepositoryDir(String repositoryDir) {
        this.repositoryDir = repositoryDir;
    }

    protected File getAntBuildFileAsFile() {
        return new File(CBPaths.getInstance().getRepositoryDir(), getAntBuildFile());
    }
    
    /**
     * Creates an ant project with the default svn task
     * @return configured project task
     */
    @SuppressWarnings("unchecked")
    public Project createProjectTask() {
        // The default set registers only the "svn" task, implemented by Svn.
        Map TaskDefinitions;
        TaskDefinitions = new TreeMap();
        TaskDefinitions.put("svn", Svn.class);
        
        return createProjectTask(TaskDefinitions);
    }
    
    
    /**
     * Creates an ant project  with tasks
     * @param TaskDefinitions taks to set
     * @return configured project task
     */
    public Project createProjectTask(Map<String, Class> TaskDefinitions) {
        Project project = new ProjectWrapper();
        project.init();

        // When this class logs at debug, Ant's own logger gets this logger's level; log4j returns
        // null for a level not set directly on a logger, and setting null makes Ant's logger
        // inherit from its parent.
        if (logger.isDebugEnabled()) {
            Logger logger = Logger.getLogger("org.apache.tools.ant");
            logger.setLevel(ManagedRepositoryAntExecutor.logger.getLevel()); 
        }
                
        if (TaskDefinitions != null) {
            for (Object key : TaskDefinitions.keySet()) {
                // Entries with a blank key or a null class are skipped; keys are cast to String.
                if (StringUtils.trimToNull((String) key) != null && TaskDefinitions.get(key) != null) {
                    project.addTaskDefinition((String) key, (Class) TaskDefinitions.get(key));
                }
            }
        }        
        project.addBuildListener(new Log4jListener());
        // Backslashes become forward slashes so build file paths built from this property use one
        // separator style.
        project.setProperty("CODEBEAMER", CBPaths.getInstance().getCbInstallDir().replace('\\', '/'));
        return project;
    }
    
    /**
     * Exeutes a build file target.
     * @param project the project to execute it from.
     * @param target the ant build file target name to execute
     * @return the ant properties (including the set)
     */
    @SuppressWarnings("unchecked")
    public Map executeTarget(Project project, String target) {
        File antBuildFileAsFile = getAntBuildFileAsFile();
        
        logger.info("Executing: <" + antBuildFileAsFile.getAbsolutePath() + "> target: <"  + target + ">");

        try {        
            ProjectHelper helper = ProjectHelper.getProjectHelper();
            // Parsing loads the build file's targets into the given project, so it must happen
            // before executeTarget below.
            helper.parse(project, antBuildFileAsFile);
            File errorFile = null;
            try {
                // The temp file is created only to get a unique path and deleted at once; the path
                // goes into the "error" property for the build to write to. A file creation
                // failure leaves the property unset.
                errorFile = File.createTempFile("cberr", ".txt");
                errorFile.delete();
                project.setProperty("error", errorFile.getAbsolutePath());
            } catch (IOException e) {
                
            } 
            
            project.executeTarget(target);
            if (errorFile != null) {
                logger.info("Error file: " + errorFile.getAbsolutePath() + " size: " + errorFile.length());
                // The error file is kept only when it holds more than one byte; a file never
                // written has length 0 and is removed.
                if (errorFile.length() <= 1) {
                    errorFile.delete();
                }
            }
            // Holds every project property, both those set by the caller and those set by the
            // build.
            return project.getProperties();
        } catch (BuildException e) {
            logger.error("Executing: <" + antBuildFileAsFile.getAbsolutePath() + "> target: <"  + target + "> failed", e);
            // On a BuildException the failure is logged and an immutable empty map is returned, so
            // callers must not modify the result.
            return Collections.EMPTY_MAP;
        }
    }
}
