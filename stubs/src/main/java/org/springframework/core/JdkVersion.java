/*
 * Stand-in for org.springframework.core.JdkVersion, which Spring removed in 4.0 (the web application runs on
 * Spring 5.3). Written for its caller only: spring-modules-validation 0.8's valang parser (DefaultVisitor) asks
 * for the major Java version, in Spring 3's codes (JAVA_13 = 0 ... JAVA_18 = 5), to know that dates can be
 * parsed; any Java this application runs on is at least the newest code Spring 3 knew.
 */
package org.springframework.core;

public abstract class JdkVersion {

	public static final int JAVA_13 = 0;

	public static final int JAVA_14 = 1;

	public static final int JAVA_15 = 2;

	public static final int JAVA_16 = 3;

	public static final int JAVA_17 = 4;

	public static final int JAVA_18 = 5;

	public static int getMajorJavaVersion() {
		// This value is fixed, unlike Spring 3, which reads java.version.
		return JAVA_18;
	}
}
