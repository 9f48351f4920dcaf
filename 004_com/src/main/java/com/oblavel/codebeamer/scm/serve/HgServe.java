/*
 * Starts hg serve as a web server for the repositories listed in the generated hgweb.config.
 * start() checks the config switch and the port and puts a bundled libexec/hg directory first in
 * the executable search path when it exists. createCommand then builds the arguments: quiet mode,
 * the configured hg encoding, the port, error and access logs in the log directory, and the webdir
 * config. Templates from /scm/config/hg/global are regenerated into the scmweb directory each time
 * the command is built.
 */
package com.oblavel.codebeamer.scm.serve;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.provider.hg.HgExeScmProvider;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Started the Mercurial serve as an embedded HTTP server.
 * 
 */
public class HgServe extends AbstractSCMServe {

    private static final Logger log = Logger.getLogger(HgServe.class);

    protected List<String> createCommand(int hgServePort) {
        List<String> cmd = new ArrayList<String>();

        // Resolved through ExePaths, so the libexec/hg entry added in start() comes first when
        // present.
        cmd.add(ExePaths.search(HgExeScmProvider.EXECUTABLE));
        cmd.add("-q");
        cmd.add("--encoding");
        cmd.add(Config.getSCCCharaterEncoding("hg"));
        cmd.add("serve");
        cmd.add("--port");
        cmd.add(Integer.toString(hgServePort));

        File reposDir = new File(cbPaths.getRepositoryDir(), "hg");
        if (!reposDir.exists()) {
            boolean created = reposDir.mkdirs();
            if (created) {
                log.info("Created: " + reposDir.getAbsolutePath());
            } else {
                log.error("Couldn't create: " + reposDir.getAbsolutePath());
            }
        }

        File hgWebConfFile = new File(cbPaths.getManagedScmRepositoryTopDir(), "scmweb/hgweb.config");

        List<String> exclude = new ArrayList<String>();
        exclude.add("hgweb_apache.vm");
        exclude.add("hgwebdir.vm");
        exclude.add("hgweb.vm");

        ScmUtils.generateTemplates("/scm/config/hg/global", new File(cbPaths.getManagedScmRepositoryTopDir(), "scmweb"), ".config", ScmUtils.initializeContext(), false, null);

        File logsDir = cbPaths.getLogDir();
        cmd.add("-E");
        // Backslashes become forward slashes, so C:\cb\logs\hgerrors.txt is passed as
        // C:/cb/logs/hgerrors.txt.
        cmd.add(new File(logsDir, "hgerrors.txt").getAbsolutePath().replace('\\', '/'));
        cmd.add("-A");
        cmd.add(new File(logsDir, "hgaccess.txt").getAbsolutePath().replace('\\', '/'));

        cmd.add("--webdir-conf");
        cmd.add(hgWebConfFile.getAbsolutePath().replace('\\', '/'));

        return cmd;
    }

    @Override
    public void start() {
        if (!Config.isStartHgServe()) {
            return;
        }

        int hgServePort = Config.getHgServePort();
        if (!isPortAvailable(hgServePort)) {
            log.info("Hg serve is already running");
            return;
        }

        File hgDir = new File(cbPaths.getCbInstallDir(), "libexec/hg");
        if (hgDir.isDirectory()) {
            ExePaths.add(0, hgDir);
        }

        List<String> cmd = createCommand(hgServePort);

        File reposDir = new File(CBPaths.getInstance().getRepositoryDir(), "hg");

        // Runs from the parent of the hg repository directory with the inherited environment.
        this.process = execProcess(cmd, null, reposDir.getParentFile());
    }
}
