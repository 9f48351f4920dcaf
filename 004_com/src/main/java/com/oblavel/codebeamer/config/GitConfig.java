/*
 * Reads the Git source-control settings under "scc.git" in the constructor, and saveConfig()
 * writes the same keys back. A nested GitDaemonConfig holds the daemon start, stop and port values
 * read from "scc.git.daemon". Merge-request push and pull URLs are kept as lists split from
 * comma-separated attributes. The daemon accessors fall back to the daemon defaults when no daemon
 * object exists.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.scm.provider.git.GitScmProviderRepository;
import com.oblavel.codebeamer.utils.Common;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.tuckey.noclash.gzipfilter.org.apache.commons.lang.StringUtils;

/**
 * Configuration for Git
 */
public class GitConfig extends AbstractScmConfig {
	private static final Logger logger = Logger.getLogger(GitConfig.class);

	public class GitDaemonConfig {
		/**
		 * Daemon start defaults to false on Windows and true elsewhere. The port defaults to
		 * GitScmProviderRepository.DEFAULT_PORT.
		 */
		private boolean start = !Common.isWinPlatform();

		private boolean stop = true;

		private int port = GitScmProviderRepository.DEFAULT_PORT;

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

	private boolean sshSupportOnWindows = true;

	private List<String> mrPushUrls = null;

	private List<String> mrPullUrls = null;

	private GitDaemonConfig daemonConfig;

	private boolean useGitHttpAuthScript = true;

	public GitConfig(Configuration config) {
		try {
			// The injector instance is created only for its effect on this object and is not kept.
			new PropertyInjectorConfig(config, "scc.git", this);

			daemonConfig = new GitDaemonConfig();
			new PropertyInjectorConfig(config, "scc.git.daemon", daemonConfig);

			// mrPushUrls is still null here, so the join gives null and the default collapses to
			// "". A missing attribute then splits into [""], a one-element list, and parts are not
			// trimmed, so "a, b" gives "a" and " b".
			String mrPushUrlsCsv = StringUtils
					.trimToEmpty(config.getString("scc.git[@mr-push-url]", StringUtils.join(mrPushUrls, ",")));
			String mrPullUrlsCsv = StringUtils
					.trimToEmpty(config.getString("scc.git[@mr-pull-url]", StringUtils.join(mrPullUrls, ",")));

			mrPushUrls = Arrays.asList(mrPushUrlsCsv.split(","));
			mrPullUrls = Arrays.asList(mrPullUrlsCsv.split(","));

			useGitHttpAuthScript = config.getBoolean("scc.git[@use-git-auth-script]", useGitHttpAuthScript);
			// Reuses the inherited encoding as the fallback, so a value set before this point
			// survives when the attribute is absent.
			setEncoding(config.getString("scc.git[@character-encoding]", getEncoding()));
		} catch (Exception e) {
			// Any failure while reading makes construction fail with an unchecked exception
			// wrapping the cause.
			throw new RuntimeException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("GitConfig is initialized:" + this);
		}
	}

	/**
	 * Utility method to set all the GIT configuration
	 * 
	 * @param config
	 */
	public void saveConfig(Configuration config) {
		// Lists are joined back with commas, the reverse of the split done in the constructor.
		config.setProperty("scc.git[@mr-push-url]", StringUtils.join(getMrPushUrl(), ","));
		config.setProperty("scc.git[@mr-pull-url]", StringUtils.join(getMrPullUrl(), ","));
		config.setProperty("scc.git.daemon[@port]", String.valueOf(getDaemonPort()));
		config.setProperty("scc.git.daemon[@start]", String.valueOf(isDaemonStart()));
		config.setProperty("scc.git.daemon[@stop]", String.valueOf(isDaemonStop()));
		config.setProperty("scc.git[@character-encoding]", getEncoding());
		config.setProperty("scc.git[@use-git-auth-script]", String.valueOf(isUseGitHttpAuthScript()));
	}

	public boolean isSshSupportOnWindows() {
		return sshSupportOnWindows;
	}

	public boolean isDaemonStart() {
		// Always false on Windows, whatever the daemon "start" setting says.
		boolean isStart = (!Common.isWinPlatform()) && ((daemonConfig != null) && daemonConfig.isStart());
		return isStart;
	}

	public boolean isDaemonStop() {
		// The fallbacks, stop true and the default port, match GitDaemonConfig's own field
		// defaults.
		return daemonConfig != null ? daemonConfig.isStop() : true;
	}

	public int getDaemonPort() {
		return daemonConfig != null ? daemonConfig.getPort() : GitScmProviderRepository.DEFAULT_PORT;
	}

	public List<String> getMrPushUrl() {
		return mrPushUrls;
	}

	public void setMrPushUrl(List<String> mrPushUrl) {
		this.mrPushUrls = mrPushUrl;
	}

	public List<String> getMrPullUrl() {
		return mrPullUrls;
	}

	public void setMrPullUrl(List<String> mrPullUrl) {
		this.mrPullUrls = mrPullUrl;
	}

	public boolean isUseGitHttpAuthScript() {
		return useGitHttpAuthScript;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
