/*
 * Moves a custom logo from under the web app's image folder into the configured logo directory and
 * records its new URL in the bundle. If either step fails, it logs a warning instead of throwing.
 */
package com.oblavel.codebeamer.manager.migration;

import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.logo.ApplicationLogoServlet;
import com.oblavel.codebeamer.utils.Bundle;
import com.oblavel.codebeamer.utils.MessageFormatterUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LogoMigrator {
    private static final Logger logger = Logger.getLogger(LogoMigrator.class);


    public void migrate (Bundle bundle, ServletContext servletContext) {
        try {
            // Stripping the leading slash makes the constant a path relative to the web app root
            // before getRealPath resolves it.
            String logoFilePath = "/images/newskin/header/custom-logo.png".replaceFirst("\\/", "");

            File oldCustomLogo = new File(servletContext.getRealPath(logoFilePath));
            if (oldCustomLogo.exists()) {
                FileUtils.moveFileToDirectory(oldCustomLogo, CBPaths.getInstance().getLogoDir(), true);
                bundle.setString("custom.logo.url", ApplicationLogoServlet.buildPath(oldCustomLogo.getName()));
                // The file is moved before the setting is stored. If storing fails, the logo
                // already sits in the new directory but the URL is not saved, and a later run
                // finds no old file to retry with.
                bundle.store(null);

                logger.info(MessageFormatterUtil.format("Old logo is moved from {} to {}", oldCustomLogo.getPath(), CBPaths.getInstance().getLogoDir()));
            }
        } catch (IOException | ConfigurationException e) {
            logger.warn("Old custom logo cannot be moved automatically");
        }
    }


}
