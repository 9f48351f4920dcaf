/*
 * Lazily chooses a ContainerRunTime, Weblogic when weblogic.version loads and Tomcat otherwise,
 * and caches it statically.
 */
package com.oblavel.codebeamer.controller;

public class ContainerRunTimeImpl {

	private static ContainerRunTime instance;

	public static ContainerRunTime getInstance() {
		if( instance == null ) {
			try {
				Class.forName("weblogic.version");
				instance = new Weblogic();	//weblogic class detected
			}
			catch ( ClassNotFoundException e ) {
				instance = new Tomcat();								//defaults to Tomcat
			}
		}

		return instance;
	}
}
