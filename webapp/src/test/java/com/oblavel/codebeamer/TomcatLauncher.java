package com.oblavel.codebeamer;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the web application (this module's src/main/webapp and its classpath) in an embedded
 * Tomcat 9 at http://localhost:8080/cb/ (port: -Dcb.port). Its working folders stand under the
 * module's target/: Tomcat's base directory target/tomcat and the install directory that CBPaths
 * reads (codebeamer.home) target/cb-home.
 */
public class TomcatLauncher {

	public static void main(String[] args) throws Exception {
		File target = getTargetDir();
		File home = new File(target, "cb-home");
		// An existing folder is fine; the result of mkdirs is not checked.
		home.mkdirs();

		// await blocks until the server is shut down.
		start(Integer.getInteger("cb.port", 8080), home, new File(target, "tomcat")).getServer().await();
	}

	/**
	 * Deploys the module at /cb on localhost.
	 *
	 * @param port the HTTP port, 0 for any free one
	 * @param home the install directory (codebeamer.home)
	 * @param baseDir Tomcat's base directory
	 */
	public static Tomcat start(int port, File home, File baseDir) throws LifecycleException {
		// This is a JVM-wide property, set before the web application starts.
		System.setProperty("codebeamer.home", home.getPath());
		// JSPs use Tomcat's EL (the classpath's javax.el-api would look for GlassFish's)
		System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");

		// the Word export program as built beside this module (010_export), run in Tomcat's logs folder
		System.getProperties().putIfAbsent("cb.msoffice.export.jar", new File(getTargetDir().getParentFile().getParentFile(),
				"010_export/target/word-export-1.0-SNAPSHOT.jar").getPath());
		// The export program runs in this folder, so it must exist before a run.
		new File(baseDir, "logs").mkdirs();
		// WEB-INF's classes and libraries (CBPaths: the builds' Ant takes them with -lib) as the build leaves them
		System.getProperties().putIfAbsent("cb.classes.dir", new File(getTargetDir(), "classes").getPath());
		System.getProperties().putIfAbsent("cb.lib.dir", new File(getTargetDir(), "lib").getPath());

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.getPath());
		tomcat.setHostname("localhost");
		tomcat.setPort(port);
		// Binds the connector to the loopback interface only, so the server cannot be reached from
		// other hosts.
		tomcat.getConnector().setProperty("address", "localhost");

		// The module's folder is target's parent, so this is the module's own src/main/webapp.
		Context context = tomcat.addWebapp("/cb", new File(getTargetDir().getParentFile(), "src/main/webapp").getPath());
		// The web application loads classes through the test classpath, so it sees the module's
		// classes and libraries without a WEB-INF/lib.
		context.setParentClassLoader(TomcatLauncher.class.getClassLoader());
		// the document editor's jar, which the build makes, where its JNLP's codebase points
		WebResourceRoot resources = new StandardRoot(context);
		// Post resources are looked up after the web root's own files, so a cbapplet.jar under
		// src/main/webapp would be served instead of this one.
		resources.addPostResources(new FileResourceSet(resources, "/docs/jnlp/cbapplet.jar", new File(getTargetDir(), "jnlp/cbapplet.jar").getPath(), "/"));
		addWebJars(resources);
		context.setResources(resources);
		// the classpath's jars are scanned for tag libraries only (web.xml is metadata-complete)
		StandardJarScanner jarScanner = (StandardJarScanner) context.getJarScanner();
		// Skips the jars' manifest Class-Path entries and, with the filter below, every jar's
		// pluggability scan. No web fragment or container initializer from the classpath runs, but
		// tag libraries are still found.
		jarScanner.setScanManifest(false);
		((StandardJarScanFilter) jarScanner.getJarScanFilter()).setPluggabilitySkip("*.jar");

		tomcat.start();
		return tomcat;
	}

	/**
	 * Serves the files of the classpath's web jars (their META-INF/resources, e.g. /webjars/highcharts/10.3.3/highcharts.js)
	 * as Tomcat serves those of the jars in a deployed WEB-INF/lib.
	 */
	public static void addWebJars(WebResourceRoot resources) {
		try {
			// There is one URL for each classpath entry holding this folder. Each must be inside a
			// jar: a plain directory gives no JarURLConnection, and startup stops with an
			// IllegalStateException.
			for (URL webjars : Collections.list(TomcatLauncher.class.getClassLoader().getResources("META-INF/resources/webjars"))) {
				URL jar = ((JarURLConnection) webjars.openConnection()).getJarFileURL();
				// Mounts the jar's META-INF/resources at the web root, so
				// META-INF/resources/webjars/x/y.js is served at /cb/webjars/x/y.js.
				resources.addJarResources(new JarResourceSet(resources, "/", new File(jar.toURI()).getPath(), "/META-INF/resources"));
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @return the module's target/ (this class stands in target/test-classes)
	 */
	private static File getTargetDir() {
		try {
			// The code source is target/test-classes, and its parent is target.
			return new File(TomcatLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
