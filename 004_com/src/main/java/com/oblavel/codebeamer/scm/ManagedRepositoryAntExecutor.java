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

/**
 * Execute one or more targets of an ant script.
 *
 * Represents the job when calling the associated ANT-script via CodeBeamer.
 */
public class ManagedRepositoryAntExecutor {

	private static final Logger logger = Logger.getLogger(ManagedRepositoryAntExecutor.class);

	private String antBuildFile;

	private String repositoryDir;

	/**
	 * Constructor with the given build file and repository directory
	 */
	public ManagedRepositoryAntExecutor(String antBuildFile, String repositoryDir) {
		this.antBuildFile = antBuildFile;
		this.repositoryDir = repositoryDir;
	}

	/**
	 * Default constructor with default values
	 */
	public ManagedRepositoryAntExecutor() {
		antBuildFile = "managedscc.xml";
		repositoryDir = "svn";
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

	/**
	 * Get the ANT build file for the source repository manager
	 */
	protected File getAntBuildFileAsFile() {
		// The build file is resolved against the CodeBeamer repository directory, not the current
		// working directory; repositoryDir is not used here.
		return new File(CBPaths.getInstance().getRepositoryDir(), getAntBuildFile());
	}

	/**
	 * Create a new <code>Project</code> ANT task implementation with the svn task definition.
	 *
	 * @return a <code>Project</code> instance
	 * @see org.apache.tools.ant.Project
	 */
	@SuppressWarnings("rawtypes")
	public Project createProjectTask() {
		// The task name "svn" is what the build file uses to call the Svn task class.
		Map<String, Class> TaskDefinitions = new TreeMap<String, Class>();
		TaskDefinitions.put("svn", Svn.class);
		return createProjectTask(TaskDefinitions);
	}

	/**
	 * Execute a <code>Project</code> ANT task.
	 *
	 * @param project a <code>Project</code> instance
	 * @param target the name of the target to execute.
	 * @return output a map of resulted properties
	 * @see org.apache.tools.ant.Project
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Map executeTarget(Project project, String target) {
		File antBuildFileAsFile = getAntBuildFileAsFile();

		logger.info("Executing: <" + antBuildFileAsFile.getAbsolutePath() + "> target: <" + target + ">");

		try {
			ProjectHelper helper = ProjectHelper.getProjectHelper();
			// Parsing must happen before setting "error", otherwise a property defined in the
			// build file could take precedence over it.
			helper.parse(project, antBuildFileAsFile);

			File errorFile = null;
			try
			{
				// Only a unique path is wanted: the file is deleted at once so the script can
				// create it afresh. If creation fails, "error" stays unset and the target still
				// runs.
				errorFile = File.createTempFile("cberr", ".txt");
				errorFile.delete();
				project.setProperty("error", errorFile.getAbsolutePath());
			}
			catch (IOException exc)
			{
				// do nothing
			}

			project.executeTarget(target);

			if (errorFile != null) {

				logger.info("Error file: " + errorFile.getAbsolutePath() + " size: " + errorFile.length());

				// A file of zero or one byte is treated as holding no error text and removed; a
				// larger file is kept for later reading.
				if(errorFile.length() <= 1)
				{
					errorFile.delete();
				}
			}

			// Returns every project property, including those the target set, not only new
			// outputs.
			return project.getProperties();
		} catch (BuildException ex) {
			// A build failure is logged and swallowed; callers cannot tell a failed target from
			// one that set no properties.
			logger.error("Executing: <" + antBuildFileAsFile.getAbsolutePath() + "> target: <" + target + "> failed", ex);
		}

		// Shared immutable empty map; callers must not add to it.
		return Collections.EMPTY_MAP;
	}

	/**
	 * Create a new <code>Project</code> ANT task implementation with the given task definitions.
	 *
	 * @param TaskDefinitions task names mapped to their task classes
	 * @return a <code>Project</code> instance
	 * @see org.apache.tools.ant.Project
	 */
	@SuppressWarnings("rawtypes")
	public Project createProjectTask(Map<String, Class> TaskDefinitions) {
		Project project = new ProjectWrapper();
		project.init();

		// Ant's own logger follows this class's level only while debug is enabled; otherwise its
		// level is left unchanged.
		if (logger.isDebugEnabled()) {
			Logger antLog = Logger.getLogger("org.apache.tools.ant");
			antLog.setLevel(logger.getLevel());
		}

		if (TaskDefinitions != null) {
			for (String key: TaskDefinitions.keySet()) {
				// Blank names and null classes are skipped silently instead of failing
				// registration.
				if (StringUtils.trimToNull(key) != null  &&  TaskDefinitions.get(key) != null) {
					project.addTaskDefinition(key, TaskDefinitions.get(key));
				}
			}
		}

		project.addBuildListener(new Log4jListener());

		// Every project gets "repoDir" set to the managed SCM repository root, which build scripts
		// may reference.
		project.setProperty("repoDir", CBPaths.getInstance().getManagedScmRepositoryTopDir().getAbsolutePath());
		return project;
	}

}
