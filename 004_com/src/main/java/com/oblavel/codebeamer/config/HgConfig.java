/*
 * Loads Mercurial settings from a Commons Configuration tree when constructed, then lets callers
 * read, change and write them back with saveConfig. The constructor passes the scc.hg subtree to
 * PropertyInjectorConfig for this object and the scc.hg.hgserve subtree for a nested
 * HgServeConfig. It then reads the merge-request push and pull URL lists, webconf and character
 * encoding as attributes. The serve accessors delegate to that nested object, which is created
 * only in the constructor.
 */
package com.oblavel.codebeamer.config;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.tuckey.noclash.gzipfilter.org.apache.commons.lang.StringUtils;

/**
 * To configure Mercurial.
 */
public class HgConfig extends AbstractScmConfig {
	
	private static final Logger logger = Logger.getLogger(HgConfig.class);

	/**
	 * Non-static inner class, so an instance needs an enclosing HgConfig. It defaults to start and
	 * stop true and port DEFAULT_PORT.
	 */
	public class HgServeConfig {
		private boolean start = true;
		private boolean stop = true;
		private int port = DEFAULT_PORT;

		public boolean isStart() {
			return start;
		}

		public void setStart(boolean start) {
			this.start = start;
		}

		public boolean isStop() {
			return stop;
		}

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	public static final int DEFAULT_PORT = 8000;

	/**
	 * List of urlPatterns to display the push and pull repositories for Merge Request.
	 */
	private List<String> mrPushUrls = null;
	private List<String> mrPullUrls = null;

	private HgServeConfig serveConfig;

	/**
	 * Name and path of the hgwebdir configuration file. Can be absolute Path or relative to {tomcat}/scmweb directory.
	 */
	private String webConf = "scmweb/hgweb.config";
	
	private boolean sshSupportOnWindows = true;

	public HgConfig(Configuration config) {
		try {
			// loads the scc.hg configuration into the properties of this class by
			// reflection
			new PropertyInjectorConfig(config, "scc.hg", this);
			// loads the scc.hg.hgserve sub tree
			this.serveConfig = new HgServeConfig();
			new PropertyInjectorConfig(config, "scc.hg.hgserve", this.serveConfig);
			
			// The fallback is the list as injected, joined by commas. With neither attribute nor
			// injected list the CSV is empty, and the split yields one empty-string element, not
			// an empty list.
			final String mrPushUrlsCsv = StringUtils.trimToEmpty(config.getString("scc.hg[@mr-push-url]", StringUtils.join(mrPushUrls, ",")));
			final String mrPullUrlsCsv = StringUtils.trimToEmpty(config.getString("scc.hg[@mr-pull-url]", StringUtils.join(mrPullUrls, ",")));
			// Arrays.asList gives a fixed-size list, so add or remove on it throws
			// UnsupportedOperationException. The split does not trim, so "a, b" becomes "a" and "
			// b".
			mrPushUrls = Arrays.asList(mrPushUrlsCsv.split(","));
			mrPullUrls = Arrays.asList(mrPullUrlsCsv.split(","));

			this.webConf = config.getString("scc.hg[@webconf]", this.webConf);

			// The encoding getter and setter come from AbstractScmConfig, so the current encoding
			// is kept when the attribute is absent.
			setEncoding(config.getString("scc.hg[@character-encoding]", getEncoding()));
		} catch (Exception e) {
			// Any failure while loading aborts construction, and no partly loaded HgConfig is
			// returned.
			throw new RuntimeException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("HgConfig is initialized:" + this);
		}
	}

	public void saveConfig(Configuration config) {
		// The lists are joined with commas, which the constructor splits again on the next load.
		// sshSupportOnWindows is not written.
		config.setProperty("scc.hg[@mr-push-url]", StringUtils.join(getMrPushUrl(), ","));
		config.setProperty("scc.hg[@mr-pull-url]", StringUtils.join(getMrPullUrl(), ","));
		config.setProperty("scc.hg[@webconf]", getWebConf());
		// Numbers and booleans are stored as strings.
		config.setProperty("scc.hg.hgserve[@port]", String.valueOf(getServePort()));
		config.setProperty("scc.hg.hgserve[@start]", String.valueOf(isServeStart()));
		config.setProperty("scc.hg.hgserve[@stop]", String.valueOf(isServeStop()));
		config.setProperty("scc.hg[@character-encoding]", getEncoding());
	}

	public List<String> getMrPushUrl() {
		return mrPushUrls;
	}

	public void setMrPushUrl(final List<String> mrPushUrl) {
		this.mrPushUrls = mrPushUrl;
	}

	public List<String> getMrPullUrl() {
		return mrPullUrls;
	}

	public void setMrPullUrl(final List<String> mrPullUrl) {
		this.mrPullUrls = mrPullUrl;
	}

	protected HgServeConfig getServeConfig() {
		return this.serveConfig;
	}

	public boolean isServeStart() {
		return getServeConfig().isStart();
	}

	public void setServeStart(final boolean start) {
		this.getServeConfig().setStart(start);
	}

	public boolean isServeStop() {
		return getServeConfig().isStop();
	}

	public void setServeStop(final boolean stop) {
		this.getServeConfig().setStop(stop);
	}

	public int getServePort() {
		return getServeConfig().getPort();
	}

	public void setServePort(final int port) {
		this.getServeConfig().setPort(port);
	}

	public String getWebConf() {
		return this.webConf;
	}

	public void setWebConf(final String webConf) {
		this.webConf = webConf;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public boolean isSshSupportOnWindows() {
		return sshSupportOnWindows;
	}
}
