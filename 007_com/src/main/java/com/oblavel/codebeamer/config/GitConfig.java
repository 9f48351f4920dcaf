package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.provider.git.GitScmProviderRepository;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Git configuration.
 */
public class GitConfig extends AbstractScmConfig {

	private static final Logger logger = Logger.getLogger(GitConfig.class);
	private static GitConfig defaultConfig;

	/**
	 * @return the defaultConfig
	 */
	public static GitConfig getDefaultConfig() {
		return defaultConfig;
	}

	/**
	 * @param defaultConfig the defaultConfig to set
	 */
	public static void setDefaultConfig(GitConfig defaultConfig) {
		GitConfig.defaultConfig = defaultConfig;
	}

	/**
	 * Daemon config
	 *
	 */
	public class GitDaemonConfig {
		
		private boolean start = true; // start daemon by default
		private boolean stop = true;
		private int port = GitScmProviderRepository.DEFAULT_PORT;
		
		/**
		 * Start the git daemon automatically when Code beamer is started.
		 */
		public boolean isStart() {
			return start;
		}
		public void setStart(boolean start) {
			this.start = start;
		}
		/**
		 * Stop the git daemon when Code beamer is stopped.
		 */
		public boolean isStop() {
			return stop;
		}
		public void setStop(boolean stop) {
			this.stop = stop;
		}
		/**
		 * The port on which the git daemon will listen
		 */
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
	
	private boolean sshSupportOnWindows = false;
	private List<String> mrPushUrls = null;
	private List<String> mrPullUrls = null;
	private GitDaemonConfig daemonConfig;
	private boolean useGitHttpAuthScript = true;
	private File httpBackend = new File("/usr/lib/git-core/git-http-backend");

	/**
	 * Constructor for a <tt>Git</tt> instance.
	 *
	 * @param config the Apache Configuration transformed into a Java object.
	 */
	public GitConfig(Configuration config) {
		try {
			new PropertyInjectorConfig(config, "scc.git", this);
			this.daemonConfig = new GitDaemonConfig();
			// The daemon config must exist before the pull URLs are built, because isDaemonStart
			// and getDaemonPort read it.
			new PropertyInjectorConfig(config, "scc.git.daemon", this.daemonConfig);
			// The default push URLs are the HTTP base URL plus an ssh URL for the system user on
			// the same host.
			String GIT_URL_SUFFIX = "/git/";
			String defaultUrl = Config.getLocationURL().getCodeBeamerBaseUrl(true) + GIT_URL_SUFFIX;
			// mr-push-url
			String mrPushUrlsCsv = StringUtils.trimToNull(config.getString("scc.git[@mr-push-url]"));
			if (mrPushUrlsCsv == null) {
				this.mrPushUrls = new ArrayList<>();
				this.mrPushUrls.add(defaultUrl);
				StringBuilder url = new StringBuilder("ssh://");
				url.append(getSystemUserName());
				url.append("@");
				url.append(Config.getLocationURL().getHostName());
				url.append("/git/");
				this.mrPushUrls.add(url.toString());
			} else {
				// A configured list is split on commas without trimming, and Arrays.asList yields
				// a fixed-size list.
				this.mrPushUrls = Arrays.asList(mrPushUrlsCsv.split(","));
			}
			// mr-pull-url
			String mrPullUrlsCsv = StringUtils.trimToNull(config.getString("scc.git[@mr-pull-url]"));
			if (mrPullUrlsCsv == null) {
				this.mrPullUrls = new ArrayList<>(mrPushUrls);
				if (isDaemonStart()) {
					StringBuilder url = new StringBuilder("git://");
					url.append(Config.getLocationURL().getHostName());
					if (GitScmProviderRepository.DEFAULT_PORT != getDaemonPort()) {
						url.append(":");
						url.append(getDaemonPort());
					}
					url.append("/");
					this.mrPullUrls.add(url.toString());
				}
			} else {
				this.mrPullUrls = Arrays.asList(mrPullUrlsCsv.split(","));
			}
			this.useGitHttpAuthScript = config.getBoolean("scc.git[@use-git-auth-script]", this.useGitHttpAuthScript);
			setEncoding(config.getString("scc.git[@character-encoding]", getEncoding()));

			// http-backend
			this.httpBackend = findHttpBackend(StringUtils.trimToEmpty(config.getString("scc.git[@http-backend]", this.httpBackend.getAbsolutePath())));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("GitConfig is initialized:" + this);
		}
	}

	private File findHttpBackend(final String fileName) {
		File file = null;
		boolean canExecute = false;
		// The configured path is tried first, then common install locations; the first executable
		// one is used.
		for (String path : new String[] {
				fileName,
				"/usr/lib/git-core/git-http-backend",
				"/usr/libexec/git-core/git-http-backend",
				"/usr/local/libexec/git-core/git-http-backend",
				"/usr/lib/git/git-http-backend",
				"/usr/lib64/git/git-http-backend",
				"/Library/Developer/CommandLineTools/usr/libexec/git-core/git-http-backend",
			}) {

 			file = new File(path);
 			canExecute = Common.canExecute(file);
 			if (logger.isDebugEnabled()) {
 				logger.debug(file.getAbsoluteFile() + " can-execute: " + canExecute);
 			}
 			if (canExecute) {
				break;
			}
		}

		if (!canExecute) {
			// Searched by relative name only when no listed path is executable.
			file = new File(ExePaths.search("git-core/git-http-backend"));
			canExecute = Common.canExecute(file);
		}

		if (!canExecute) {
			logger.warn(file.getAbsolutePath() + " is not executable");
			// With nothing executable, only the bare file name is kept, leaving lookup to the
			// process environment at run time.
			file = new File(file.getName());
		}
		else {
			logger.info("git-http-backend <" + file.getAbsolutePath() + ">");
		}

		return file;
	}

	public void saveConfig(Configuration config) {
		config.setProperty("scc.git[@mr-push-url]", StringUtils.join(getMrPushUrl(), ","));
		config.setProperty("scc.git[@mr-pull-url]", StringUtils.join(getMrPullUrl(), ","));
		// daemonConfig
		config.setProperty("scc.git.daemon[@port]", String.valueOf(getDaemonPort()));
		config.setProperty("scc.git.daemon[@start]", String.valueOf(isDaemonStart()));
		config.setProperty("scc.git.daemon[@stop]", String.valueOf(isDaemonStop()));
		config.setProperty("scc.git[@character-encoding]", getEncoding());
		config.setProperty("scc.git[@use-git-auth-script]", String.valueOf(isUseGitHttpAuthScript()));
		config.setProperty("scc.git[@http-backend]", this.httpBackend);
	}

	/**
	 * If true, SSH support will be enabled even on Windows
	 */
	public boolean isSshSupportOnWindows() {
		return this.sshSupportOnWindows;
	}

	/**
	 * Start the git daemon automatically when Code beamer is started.
	 */
	public boolean isDaemonStart() {
		// Without a daemon config the daemon is not started, but isDaemonStop still defaults to
		// true.
		boolean isStart = this.daemonConfig != null && this.daemonConfig.isStart();
		return isStart;
	}

	/**
	 * Stop the git daemon when Code beamer is stopped.
	 */
	public boolean isDaemonStop() {
		return this.daemonConfig != null ? this.daemonConfig.isStop() : true;
	}

	/**
	 * The port on which the git daemon will listen
	 */
	public int getDaemonPort() {
		return this.daemonConfig != null ? this.daemonConfig.getPort() : GitScmProviderRepository.DEFAULT_PORT;
	}

	/**
	 * The list of <tt>Git Push Url</tt>
	 *
	 * @return The list of <tt>Git Push Url</tt>
	 */
	public List<String> getMrPushUrl() {
		return this.mrPushUrls;
	}

	/**
	 * Sets the list of Git Push URLs
	 *
	 * @param mrPushUrl the list of Git Push URLs to set
	 */
	public void setMrPushUrl(final List<String> mrPushUrl) {
		this.mrPushUrls = mrPushUrl;
	}

	/**
	 * The list of <tt>Git Pull Url</tt>
	 *
	 * @return The list of <tt>Git Pull Url</tt>
	 */
	public List<String> getMrPullUrl() {
		return this.mrPullUrls;
	}

	/**
	 * The list of <tt>Git Pull URLs</tt> to set
	 *
	 * @param mrPullUrl the list of <tt>Git Pull Urls</tt> to set
	 */
	public void setMrPullUrl(final List<String> mrPullUrl) {
		this.mrPullUrls = mrPullUrl;
	}

	/**
	 * If true, then Git HTTP authentication script will be used
	 *
	 * @return true or false
	 */
	public boolean isUseGitHttpAuthScript() {
		return this.useGitHttpAuthScript;
	}

	public File getHttpBackend() {
		return httpBackend;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
