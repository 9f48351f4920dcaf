/*
 * Prepares the settings for starting LibreOffice/OpenOffice processes through JODConverter, with
 * fixed task timeouts. It keeps its own copy of the port list, so that building the office manager
 * can first end office processes already listening on those ports. Once its properties are set, it
 * looks for an office install directory, taking the first candidate that holds the office
 * executable.
 */
package com.oblavel.codebeamer.text;

import com.oblavel.codebeamer.config.ExePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeManager;
import org.artofsolving.jodconverter.office.OfficeUtils;
import org.artofsolving.jodconverter.process.LinuxProcessManager;
import org.artofsolving.jodconverter.process.ProcessManager;
import org.artofsolving.jodconverter.process.ProcessQuery;
import org.artofsolving.jodconverter.util.PlatformUtils;
import org.springframework.beans.factory.InitializingBean;

public class OfficeFormatsConverterConfiguration extends DefaultOfficeManagerConfiguration implements InitializingBean {

    private static final Logger logger = Logger.getLogger(OfficeFormatsConverterConfiguration.class);

    public OfficeFormatsConverterConfiguration() {

        // The queue wait is 30 s and a single task may run for 60 s, both given in milliseconds.
        setTaskQueueTimeout(30000L).setTaskExecutionTimeout(60000L);

        // Field initializers run before this constructor body, so this true replaces the false set
        // where the field is declared.
        setManageExternalInstances(true);
    }

    /**
     * Ports of the office processes to start; the library's default port unless set.
     */
    private int[] portNumbers = { 2002 };

    private boolean manageExternalInstances = false;

    /**
     * When set, an office process that already listens on one of the ports, started outside this
     * configuration, is ended before the managed ones are started, instead of making their start fail.
     * Such processes can only be found on Linux.
     */
    public DefaultOfficeManagerConfiguration setManageExternalInstances(boolean manageExternalInstances) {
        this.manageExternalInstances = manageExternalInstances;
        return this;
    }

    @Override
    public DefaultOfficeManagerConfiguration setPortNumber(int portNumber) {
        this.portNumbers = new int[] { portNumber };
        // The local copy is kept in step with the library's, so the process lookup checks the same
        // single port.
        return super.setPortNumber(portNumber);
    }

    @Override
    public DefaultOfficeManagerConfiguration setPortNumbers(int... portNumbers) throws NullPointerException, IllegalArgumentException {
        // The library checks the array first, so an invalid array throws before the local copy
        // changes.
        super.setPortNumbers(portNumbers);
        this.portNumbers = portNumbers;
        return this;
    }

    @Override
    public OfficeManager buildOfficeManager() throws IllegalStateException {
        if (manageExternalInstances && PlatformUtils.isLinux()) {
            ProcessManager processManager = new LinuxProcessManager();
            for (int port : portNumbers) {
                try {
                    // A process counts only if it runs soffice.bin with a socket argument for this
                    // exact port on the loopback address; a pid that is not positive means none
                    // was found.
                    long pid = processManager.findPid(new ProcessQuery("soffice.bin", "socket,host=127.0.0.1,port=" + port));
                    if (pid > 0) {
                        logger.info("Ending office process <" + pid + "> started outside, that listens on port " + port);
                        processManager.kill(null, pid);
                    }
                } catch (IOException ex) {
                    // A lookup failure on one port is only logged, and the next port is still
                    // checked.
                    logger.warn("Cannot look up office process on port " + port, ex);
                }
            }
        }
        return super.buildOfficeManager();
    }

    protected boolean tryOfficeHome(File officeHome) {
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to discover LibreOffice/OpenOffice home:" + officeHome);
        }

        // A null candidate is rejected here, so search steps whose lookup finds no home simply
        // fall through.
        if (officeHome != null && officeHome.isDirectory() &&  OfficeUtils.getOfficeExecutable(officeHome).isFile()) {
            logger.info("Discovered office home <" + officeHome.getAbsolutePath() + ">");
            setOfficeHome(officeHome);

            return true;
        }

        return false;
    }

    private List<String> paths = new ArrayList<>();

    public List<String> getPaths() {
        return paths;
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }


    /**
     * The search goes through the executable path list, then the library's default home, then the
     * configured paths, and stops at the first match; if none matches, no home is set.
     */
    protected void discoverOfficeHome() {
        for (File path : ExePaths.getPathList()) {
            if (tryOfficeHome(path)) {
                return;
            }
        }

        if (tryOfficeHome(OfficeUtils.getDefaultOfficeHome())) {
            return;
        }

        for (String path : paths) {
            if (tryOfficeHome(new File(path))) {
                return;
            }
        }
    }

    @Override
    public DefaultOfficeManagerConfiguration setOfficeHome(File officeHome) throws NullPointerException, IllegalArgumentException {
        logger.info("Setting office home to <" + officeHome + ">");
        return super.setOfficeHome(officeHome);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once the bean's properties are set, so the configured paths are already filled in.
        discoverOfficeHome();
    }

}
