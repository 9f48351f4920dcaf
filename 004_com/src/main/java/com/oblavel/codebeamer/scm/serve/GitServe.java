/*
 * Launches git daemon serving every repository under the Git repository directory, unless the Git
 * config turns the daemon off or its port already answers locally. The directory is created if
 * missing, and the command, built on the base command from AbstractGitScmProvider, runs with the
 * inherited environment and that directory as working directory.
 */
package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.provider.git.AbstractGitScmProvider;
import com.oblavel.codebeamer.scm.provider.git.GitRepositoryController;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Started the Git daemon.
 * 
 */
public class GitServe extends AbstractSCMServe {

    private static final Logger log = Logger.getLogger(GitServe.class);

    @Autowired
    private GitRepositoryController gitRepositoryController;

    @Override
    public void start() {
        if (!Config.getGitConfig().isDaemonStart()) {
            return;
        }

        int gitDaemonPort = Config.getGitConfig().getDaemonPort();
        if (!isPortAvailable(gitDaemonPort)) {
            log.info("Git daemon is already running");
            return;
        }

        File reposDir = gitRepositoryController.getRepositoryDir();
        if (!reposDir.exists()) {
            // A failed mkdirs is only logged; the launch still goes ahead.
            boolean created = reposDir.mkdirs();
            if (created) {
                log.info("Created: " + reposDir.getAbsolutePath());
            } else {
                log.error("Couldn't create: " + reposDir.getAbsolutePath());
            }
        }
        
        List<String> cmd = AbstractGitScmProvider.createGitBaseCommand(reposDir);
        // The base command list must accept additions; --export-all serves repositories without a
        // per-repository export marker, and --base-path maps request paths onto reposDir.
        cmd.add("daemon");
        cmd.add("--port=" + Integer.toString(gitDaemonPort));
        cmd.add("--syslog");
        cmd.add("--export-all");
        cmd.add("--base-path=" + reposDir.getAbsolutePath());

        this.process = execProcess(cmd, null, reposDir);
    }
}
