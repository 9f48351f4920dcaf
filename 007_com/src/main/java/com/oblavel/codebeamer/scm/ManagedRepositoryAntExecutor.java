package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.scm.ant.ProjectWrapper;
import com.oblavel.codebeamer.scm.ant.Svn;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

	/** The name of the build file */
	private String antBuildFile;
	private String repositoryDir;


	/**
	 * Create a new executor for an alternative build file
	 */
	public ManagedRepositoryAntExecutor(final String antBuildFile, final String repositoryDir) {
		this.antBuildFile = antBuildFile;
		this.repositoryDir = repositoryDir;
	}

	/**
	 * This constructor leaves repositoryDir null.
	 */
	public ManagedRepositoryAntExecutor() {
		antBuildFile = "managedscc.xml";
	}

	/**
	 * Get the build file name
	 */
	public String getAntBuildFile() {
		return antBuildFile;
	}

	/**
	 * Set the build file name
	 */
	public void setAntBuildFile(String antBuildFileName) {
		antBuildFile = antBuildFileName;
	}

	/**
	 * Get the repository directory
	 */
	public String getRepositoryDir() {
		return repositoryDir;
	}

	/**
	 * Set the repository directory
	 */
	public void setRepositoryDir(String repositoryDir) {
    	this.repositoryDir = repositoryDir;
    }

	/**
	 * Returns the Ant build file as a File.
	 */
	protected File getAntBuildFileAsFile() {
		return new File(CBPaths.getInstance().getRepositoryDir(), getAntBuildFile());
	}

	/**
	 * Create a project task, which we can use to run our buildfile
	 */
	public Project createProjectTask() {
		final Map<String, Class> TaskDefinitions = new TreeMap<String, Class>();
		TaskDefinitions.put("svn", Svn.class);
		return createProjectTask(TaskDefinitions);
	}

	/**
	 * Create a project task, which we can use to run our buildfile
	 * @param TaskDefinitions the definitions to use when creating the project
	 * @return the project
	 */
	public Project createProjectTask(final Map<String, Class> TaskDefinitions) {
		final Project project = new ProjectWrapper();
		project.init();

		if (logger.isDebugEnabled()) {
			// log Ant at the same level as this class
			final Logger antLog = Logger.getLogger("org.apache.tools.ant");
			antLog.setLevel(logger.getLevel());
		}

		if (TaskDefinitions != null) {
			for (final String key : TaskDefinitions.keySet()) {
				// Blank names and null classes are skipped instead of registered.
				if (StringUtils.trimToNull(key) != null && TaskDefinitions.get(key) != null) {
					project.addTaskDefinition(key, TaskDefinitions.get(key));
				}
			}
		}

		project.addBuildListener(new Log4jListener());

		// Build files can refer to the managed repository root as ${repoDir}.
		project.setProperty("repoDir", CBPaths.getInstance().getManagedScmRepositoryTopDir().getAbsolutePath());
		return project;
	}

	/**
	 * Executes the given build file and returns the new properties (if the execution was successful)
	 * @param project the project task
	 * @param target the name of the buildfile target to execute
	 */
	@SuppressWarnings("unchecked")
	public Map executeTarget(final Project project, final String target) {
		final File antBuildFileAsFile = getAntBuildFileAsFile();
		installMissingBuildFile(antBuildFileAsFile);

		logger.info("Executing: <" + antBuildFileAsFile.getAbsolutePath() + "> target: <" + target + ">");

		try {
			final ProjectHelper helper = ProjectHelper.getProjectHelper();
			helper.parse(project, antBuildFileAsFile);

			File errorFile = null;
			try {
				errorFile = File.createTempFile("cberr", ".txt");
				// Only a unique path is reserved; the file is removed so the build creates it only
				// if it writes errors.
				errorFile.delete();
				project.setProperty("error", errorFile.getAbsolutePath());
			} catch (IOException ex) {
				// ignore silently
			}

			project.executeTarget(target);

			if (errorFile!=null) {
				logger.info("Error file: " + errorFile.getAbsolutePath() + " size: " + errorFile.length());
				// An error file of at most one byte is treated as holding no error and removed;
				// larger ones are kept for inspection.
				if (errorFile.length() <= 1) {
					errorFile.delete();
				}
			}

			return project.getProperties();

		} catch (BuildException ex) {
			logger.error("Executing: <" + antBuildFileAsFile.getAbsolutePath() + "> target: <" + target + "> failed", ex);
			// A failed build returns an empty map, not null; callers cannot tell it from a build
			// that set nothing.
			return Collections.EMPTY_MAP;
		}
	}

	/**
	 * Install the missing build file
	 * @param antBuildFileAsFile e.g. repositoryDir + '/managedscc.xml'
	 */
	private void installMissingBuildFile(File antBuildFileAsFile) {
	    // An existing build file is never overwritten by the classpath copy.
	    if (antBuildFileAsFile.exists()) {
			return;
		}

		BufferedOutputStream out = null;
		try {
			logger.info("Build file is missing: <" + antBuildFileAsFile.getAbsolutePath() + ">, trying to install that from classpath.");
			final InputStream resource = getClass().getResourceAsStream("./ant/" + antBuildFile);
			out = new BufferedOutputStream(new FileOutputStream(antBuildFileAsFile));
			Common.copyStream(resource, out);
		} catch (Throwable th) {
			logger.info("Failed to install build file <" + antBuildFile + ">", th);
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					// ignore silently
				}
			}
			antBuildFileAsFile.delete();
		}
	}
}
