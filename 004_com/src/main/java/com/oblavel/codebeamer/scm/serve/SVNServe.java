/*
 * Starts svnserve in daemon mode kept in the foreground, serving the svn directory under the
 * managed SCM repository root, unless the config turns it off or its port already answers locally.
 * Extra options from the config are appended after --root, and execProcess merges the configured
 * environment list over the current environment.
 */
package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Executes the Subversion serve
 * 
 */
public class SVNServe extends AbstractSCMServe {

    private static final Logger log = Logger.getLogger(SVNServe.class);

    @Override
    public void start() {
        if (!Config.isStartSvnserve()) {
            return;
        }

        int svnServePort = Config.getSvnServePort();
        if (!isPortAvailable(svnServePort)) {
            log.info("Svnserve is already running");
            return;
        }

        List<String> cmd = new ArrayList<String>();

        File svnDir = new File(cbPaths.getCbInstallDir(), "libexec/svn/bin");
        // Prepended without checking that the directory exists, unlike the libexec/hg entry in
        // HgServe.
        ExePaths.add(0, svnDir); // add to front of paths

        cmd.add(ExePaths.search("svnserve"));
        // --foreground keeps the launched process itself running as the daemon, so the stored
        // Process is the one stop() destroys.
        cmd.add("--foreground");
        cmd.add("--daemon");
        cmd.add( "--listen-port" );
        cmd.add(Integer.toString(svnServePort));

        File reposDir = new File(CBPaths.getInstance().getManagedScmRepositoryTopDir(), "svn");
        if (!reposDir.exists()) {
            boolean created = reposDir.mkdirs();
            if (created) {
                log.info("Created: " + reposDir.getAbsolutePath());
            } else {
                log.error("Couldn't create: " + reposDir.getAbsolutePath());
            }
        }

        cmd.add("--root");
        cmd.add(reposDir.getAbsolutePath());

        List<String> options = Config.getSvnOptions();
        if (options != null) {
            cmd.addAll(options);
        }

        this.process = execProcess(cmd, Config.getSvnServeEnvList(), null);
    }
}
