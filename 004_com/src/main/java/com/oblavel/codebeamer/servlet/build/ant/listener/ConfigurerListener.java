package com.oblavel.codebeamer.servlet.build.ant.listener;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

public class ConfigurerListener implements BuildListener {
	
	/**
	 * Build started event.
	 * Add custom tasks to the build from here.
	 * @param event Event passed by the system
	 */
	public void buildStarted(BuildEvent event) {
		Project project = event.getProject();
		project.log(ConfigurerListener.class.getName() + ": Adding custom taskdefs...", Project.MSG_VERBOSE);
		
		try {
			// Add the CB specific tasks
			project.addTaskDefinition("CBExportReport", Class.forName("com.oblavel.codebeamer.servlet.build.ant.taskdef.CbExportReportTask"));
			// These three use Class.forName directly, so if one fails to load, the catch below
			// skips every later definition, including the optional ones.
			project.addTaskDefinition("CBPost", Class.forName("com.oblavel.codebeamer.servlet.build.ant.taskdef.CbPostTask"));
			project.addTaskDefinition("CBRelease", Class.forName("com.oblavel.codebeamer.servlet.build.ant.taskdef.CbReleaseTask"));
			
			// Add optional tasks if the corresponding jars are in the classpath.
			addTaskDefinition(event, "checkstyle", "com.puppycrawl.tools.checkstyle.CheckStyleTask");
			// Each optional task goes through addTaskDefinition, so a missing jar only logs and
			// the remaining tasks are still tried.
			addTaskDefinition(event, "cpd", "net.sourceforge.pmd.cpd.CPDTask");
			addTaskDefinition(event, "pmd", "net.sourceforge.pmd.ant.PMDTask");
			
		} catch(Throwable ex) {
			// Errors are logged rather than rethrown, so the build continues without the tasks
			// that failed to register.
			project.log(ex.toString(), Project.MSG_ERR);
		}
		
		project.log(ConfigurerListener.class.getName() + ": Done.", Project.MSG_VERBOSE);	
	}
	
	/**
	 * Registers one task by class name, and never throws: a class built for a newer Java logs a
	 * warning, and any other failure logs an error.
	 */
	protected void addTaskDefinition(BuildEvent event, final String name, final String className) {
		Project project = event.getProject();
		
		try {
			Class clazz = Class.forName(className);
			project.addTaskDefinition(name, clazz);
		} catch(UnsupportedClassVersionError ex) {
			// Give a warning if the Class can not be loaded due to wrong Java version
			project.log(ex.toString(), Project.MSG_WARN);
		} catch(Throwable ex) {
			// Log other errors
			project.log(ex.toString(), Project.MSG_ERR);
		}
	}

	public void buildFinished(BuildEvent event) {
		// Empty
	}

	public void targetStarted(BuildEvent event) {
		// Empty
	}

	public void targetFinished(BuildEvent event) {
		// Empty
	}

	public void taskStarted(BuildEvent event) {
		// Empty
	}

	public void taskFinished(BuildEvent event) {
		// Empty
	}

	public void messageLogged(BuildEvent event) {
		// Empty
	}

}
