/*
 * Builds the Mercurial settings from a Commons Configuration when constructed. Generic properties
 * are injected under the scc.hg and scc.hg.hgserve prefixes, then the Python executable is
 * resolved. The merge-request push and pull URL lists are taken from comma-separated values if
 * present, and derived otherwise. The serve start, stop and port values live in an inner
 * HgServeConfig and are reached through delegating accessors. saveConfig writes the URL lists, web
 * config path, serve settings and encoding back under the same keys, and a static field holds one
 * shared instance.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class HgConfig extends AbstractScmConfig {
	private static final Logger logger = Logger.getLogger(HgConfig.class);

	/**
	 * Single shared instance, read and replaced only through the static accessors; nothing in this
	 * class assigns it.
	 */
	private static HgConfig defaultConfig;
	public static final int DEFAULT_PORT = 8000;

	public static HgConfig getDefaultConfig() {
		return defaultConfig;
	}

	public static void setDefaultConfig(HgConfig mercurialConfig) {
		defaultConfig = mercurialConfig;
	}

	/**
	 * Holds the hg serve settings: start and stop begin true and port begins at DEFAULT_PORT, and
	 * injected scc.hg.hgserve values can replace them. As a non-static inner class it needs an
	 * enclosing HgConfig.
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

	/**
	 * Both lists are null until the constructor fills them. When built from a CSV value they are
	 * fixed-size Arrays.asList views, so add or remove on them throws
	 * UnsupportedOperationException.
	 */
	private List<String> mrPushUrls = null;
	private List<String> mrPullUrls = null;
	private HgServeConfig serveConfig;
	private String webConf = "scmweb/hgweb.config";
	private boolean sshSupportOnWindows = true;

	private File pythonExec = new File("/usr/bin/python3");

	public HgConfig(Configuration config) {
		try {
			new PropertyInjectorConfig(config, "scc.hg", this);
			serveConfig = new HgServeConfig();
			new PropertyInjectorConfig(config, "scc.hg.hgserve", serveConfig);

			pythonExec = findPythonExec(config.getString("scc.hg[@python-exec]", pythonExec.getAbsolutePath()));

			String HG_URL_SUFFIX = "/hg/";
			String defaultUrl = Config.getLocationURL().getCodeBeamerBaseUrl(true) + HG_URL_SUFFIX;

			String mrPushUrlsCsv = StringUtils.trimToNull(config.getString("scc.hg[@mr-push-url]"));
			if (mrPushUrlsCsv == null) {
				mrPushUrls = new ArrayList<String>();
				if (Common.canExecute(pythonExec)) {
					mrPushUrls.add(defaultUrl);
				}
				StringBuilder url = new StringBuilder("ssh://");
				url .append(getSystemUserName())
					.append("@")
					.append(Config.getLocationURL().getHostName())
					.append(HG_URL_SUFFIX);
				mrPushUrls.add(url.toString());
			} else {
				// Entries are split on commas as written, without trimming: "a, b" gives "a" and "
				// b".
				mrPushUrls = Arrays.asList(mrPushUrlsCsv.split(","));
			}

			String mrPullUrlsCsv = StringUtils.trimToNull(config.getString("scc.hg[@mr-pull-url]"));
			if (mrPullUrlsCsv == null) {
				mrPullUrls = new ArrayList<String>(mrPushUrls);
				if (isServeStart()) {
					StringBuilder url = new StringBuilder("http://");
					url .append(Config.getLocationURL().getHostName())
						.append(":")
						.append(getServePort())
						.append("/");
					String cu = url.toString();
					if (!defaultUrl.equals(cu)) {
						mrPullUrls.add(cu);
					}
				}
			} else {
				mrPullUrls = Arrays.asList(mrPullUrlsCsv.split(","));
			}

			webConf = config.getString("scc.hg[@webconf]", webConf);

			setEncoding(config.getString("scc.hg[@character-encoding]", getEncoding()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("HgConfig is initialized:" + this);
		}
	}

	/**
	 * Tries the configured path first, then a name-based lookup through ExePaths. On Windows, if
	 * the file still cannot run, it takes the first directory under ProgramFiles(x86), then
	 * ProgramFiles, that holds a runnable python.exe. If nothing runs it logs a warning and still
	 * returns a File from the name lookup, so the result may not be executable.
	 */
	private File findPythonExec(String fileName) {
		File file = new File(fileName);
		boolean canExecute = Common.canExecute(file);
		if (!canExecute) {
			file = new File(ExePaths.search(file.getName()));
			if (!Common.canExecute(file) && Common.isWinPlatform()) {
				FileFilter pt = new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						File exe = new File(pathname, "python.exe");
						return Common.canExecute(exe);
					}
				};
				String[] envPaths = { "ProgramFiles(x86)", "ProgramFiles" };
				for (String path : envPaths) {
					String ep = System.getenv(path);
					if (ep != null) {
						File dir = new File(ep);
						File[] fls = dir.listFiles(pt);
						if (fls != null && !(fls.length == 0)) {
							file = new File(fls[0], "python.exe");
							break;
						}
					}
				}
			}
			canExecute = Common.canExecute(file);
		}

		if (!canExecute) {
			logger.warn(file.getAbsolutePath() + " is not executable");
			String path = ExePaths.search(file.getName());
			file = new File(path);
		} else {
			logger.info("pythonExec <" + file.getAbsolutePath() + ">");
		}

		return file;
	}

	public void saveConfig(Configuration config) {
		config.setProperty("scc.hg[@mr-push-url]", StringUtils.join(getMrPushUrl(), ","));
		config.setProperty("scc.hg[@mr-pull-url]", StringUtils.join(getMrPullUrl(), ","));

		config.setProperty("scc.hg[@webconf]", getWebConf());

		config.setProperty("scc.hg.hgserve[@port]", String.valueOf(getServePort()));
		config.setProperty("scc.hg.hgserve[@start]", String.valueOf(isServeStart()));
		config.setProperty("scc.hg.hgserve[@stop]", String.valueOf(isServeStop()));

		config.setProperty("scc.hg[@character-encoding]", getEncoding());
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

	protected HgServeConfig getServeConfig() {
		return serveConfig;
	}

	public boolean isServeStart() {
		return getServeConfig().isStart();
	}

	public void setServeStart(boolean start) {
		getServeConfig().setStart(start);
	}

	public boolean isServeStop() {
		return getServeConfig().isStop();
	}

	public void setServeStop(boolean stop) {
		getServeConfig().setStop(stop);
	}

	public int getServePort() {
		return getServeConfig().getPort();
	}

	public void setServePort(int port) {
		getServeConfig().setPort(port);
	}

	public String getWebConf() {
		return webConf;
	}

	public void setWebConf(String webConf) {
		this.webConf = webConf;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
	public boolean isSshSupportOnWindows() {
		return this.sshSupportOnWindows;
	}

	public File getPythonExec() {
		return pythonExec;
	}
}
