package com.oblavel.codebeamer.applet.document.client;

import java.applet.Applet;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

/**
 * Abstract Browser Controller 
 */
public abstract class AbstractBrowserController extends Applet {
	
	private static Logger logger = Logger.getLogger(AbstractBrowserController.class.getName());
	private JSObject window;
	protected ProgressWindow progressWindow;

	@Override
	public void init() {
		// The JavaScript window handle is taken before anything else, so call and getJSObject work
		// only after init has run.
		// getWindow(Applet) is served by the browser's Java plug-in, not by the JDK's jdk.jsobject
		try {
			window = (JSObject) JSObject.class.getMethod("getWindow", Applet.class).invoke(null, this);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}

		logProperties();

		progressWindow = new ProgressWindow();
	}
	
	/**
	 * Each property is read on its own, so one that cannot be read is left out and the rest are
	 * still logged.
	 */
	protected void logProperties() {
		String[] names = {"java.vm.vendor", "java.vm.version", "user.home", "user.dir"};
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			try {
				String value = System.getProperty(name);
				buf.append(" property: " + name + " <" + value + ">");
			} catch (Throwable ex) {
				// ignore
			}
		}

		logger.info("System" + buf);
	}
	
	protected void showError(String msg, String title) {
		progressWindow.hideWindow();
		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
	}
	
	protected Object call(String function, Object[] args) {
		return window.call(function, args);
	}
	
	protected JSObject getJSObject(String name){
		return (JSObject) window.eval(name);
	}

}
