package com.oblavel.codebeamer.text;

import com.oblavel.codebeamer.config.ExePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeUtils;
import org.springframework.beans.factory.InitializingBean;

public class OfficeFormatsConverterConfiguration extends DefaultOfficeManagerConfiguration implements InitializingBean {

    private static final Logger logger = Logger.getLogger(OfficeFormatsConverterConfiguration.class);

    public OfficeFormatsConverterConfiguration() {

        // A task may wait up to 30 seconds in the queue and run for up to 60 seconds.
        setTaskQueueTimeout(30000L).setTaskExecutionTimeout(60000L);

        setManageExternalInstances(true);
    }

    protected boolean tryOfficeHome(File officeHome) {
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to discover LibreOffice/OpenOffice home:" + officeHome);
        }

        // A directory only counts as an office home if the office executable resolved inside it is
        // an existing file.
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
     * The search order is the configured executable paths, then the library's default home, then
     * the injected paths. The first match wins. If nothing matches, the home is left unchanged.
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
        // Discovery runs once, after injection, so that paths set through setPaths are included.
        discoverOfficeHome();
    }

}
