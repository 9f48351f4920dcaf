package com.oblavel.codebeamer.servlet.build.ant.taskdef;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Base class for CB specific Ant tasks.
 * 
 */
public abstract class AbstractCodeBeamerTask extends Task {

	/**
	 * CB API.
	 */
	private RemoteApi api;

	/**
	 * Security token.
	 */
	private String token;
	
	/**
	 * The fail on error flag.
	 */
	private boolean failonerror = true;
	
	
	/**
	 * @return the api
	 */
	protected RemoteApi getApi() {
		return api;
	}

	/**
	 * @return the accessToken
	 */
	protected String getToken() {
		return token;
	}

	/**
	 * Signs into CB using ANT properties.
	 * The following propeties are used:
	 * 1. CB_REMOTE_API_URL for server URL
	 * 2. CB_REF_PREFIX for user name
	 * 3. CB_PASSIVE_MODE for password
	 * 
	 * @throws BuildException if sign in fails
	 */
	protected void signIn() throws BuildException {
		String serverUrl = getProject().getProperty("CB_REMOTE_API_URL");
		String username = getProject().getProperty("CB_REF_PREFIX");
		String password = getProject().getProperty("CB_PASSIVE_MODE");
		// The echo has the same length as the password, so "secret" is logged as "******"; a
		// missing password logs as empty.
		String passwordEcho = StringUtils.repeat("*", password == null ? 0 : password.length()); // do not log any password
		
		log("Signin to url \"" + serverUrl + "\" username \"" + username + "\" password: " + passwordEcho);
		
		AntClassLoader antLoader = null;
		
		// Only under an AntClassLoader is the thread context loader switched, so the remote API
		// can find classes that only that loader sees.
		ClassLoader classloader = getClass().getClassLoader();
		if(classloader instanceof AntClassLoader) {
			// Use Ant class loader in order to work well in Ant environment
			antLoader = (AntClassLoader)classloader;
			antLoader.setThreadContextLoader();
		}

		// The finally block restores the context loader whether the connection succeeds or fails.
		try {
			api = RemoteApiFactory.getInstance().connect(serverUrl);
			token = api.login(username, password);	
		} catch(Throwable ex) {
			// Every connection or login failure becomes a BuildException, whatever the failonerror
			// setting.
			throw new BuildException("Couldn't connect to '" + serverUrl + "' as '" + username + "': " + ex, ex);
		} finally {
			if(antLoader != null) {
				antLoader.resetThreadContextLoader();
			}
		}
	}
	
	/**
	 * Signs out.
	 */
	protected void signOut() {
		log("Signing out", Project.MSG_VERBOSE);
        // Assumes signIn succeeded; if it failed, api may be null here.
        api.logout(token);
	}

	/**
	 * Returns the owner {@link UserDto}.
	 * 
	 * @return the owner user
	 * @throws IllegalArgumentException if the user not found
	 */
	protected UserDto getOwnerUser() {
		// Throws NumberFormatException if CB_USER_ID is missing or not an integer.
		Integer userId = new Integer(getProject().getProperty("CB_USER_ID"));
		UserDto user = getApi().findUserById(token, userId);
		if (user == null) {
			throw new IllegalArgumentException("Couldn't find user " + userId);
		}
		return user;
	}
	
	/**
	 * Returns the owner {@link ProjectDto}.
	 * 
	 * @return the owner project
	 * @throws IllegalArgumentException if the project not found 
	 */
	protected ProjectDto getOwnerProject() {
		// Throws NumberFormatException if CB_PROJ_ID is missing or not an integer.
		Integer projectId = new Integer(getProject().getProperty("CB_PROJ_ID"));
		ProjectDto cbProject = getApi().findProjectById(token, projectId);
		if (cbProject == null) {
			throw new IllegalArgumentException("Couldn't find project " + projectId);
		}
		return cbProject;
	}

	/**
	 * Log and rethrows the original exception depending on {@link #failonerror}.
	 * @param ex Exception to process
	 * @throws BuildException if {@link #failonerror} is true
	 */
	protected void processException(Exception ex) throws BuildException {
		// The exception is always logged; it is rethrown only when failonerror is true, otherwise
		// the task returns normally.
		log("Exception: " + ex, Project.MSG_ERR);
		if (failonerror) {
			throw new BuildException(ex);
		}
	}

	/**
	 * Sets {@link #failonerror}.
	 * 
	 * @ant.not-required Default is true.
	 *
	 * @param v if true will cause a BuildException if the task fails
	 */
	public void setFailonerror(boolean v) {
		this.failonerror = v;
	}

	/**
	 * Gets {@link #failonerror}.
	 */
	public boolean getFailonerror() {
		return this.failonerror;
	}

}
