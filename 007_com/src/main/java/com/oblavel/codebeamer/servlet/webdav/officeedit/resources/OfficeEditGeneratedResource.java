/*
 * Presents a generated temporary file as a Tomcat FileResource at a given webapp path. The file is
 * kept so getExport can return it. The Office-edit operation is recovered by parsing the webapp
 * path again whenever it is asked for.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit.resources;

import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditUriParsed;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditWebResourceRoot;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;

import java.io.File;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.FileResource;

/**
 * This class wraps generated documents to Office-edit to a HTTP WebDAV resource.
 */
public class OfficeEditGeneratedResource extends FileResource {

    private File generatedTempFile;

    protected OfficeEditWebResourceRoot getOfficeEditWebResourceRoot() {
        // The cast assumes the resource was built with an OfficeEditWebResourceRoot; any other
        // root type raises ClassCastException.
        return (OfficeEditWebResourceRoot)this.getWebResourceRoot();
    }

    /**
     * return the OfficeEditUriParsed for the path that this Resource wraps.
     */
    public OfficeEditUriParsed getParsedPath() {
        // Nothing is cached, so each call parses again, and an invalid path throws from
        // parseOfficeEditUri.
        return OfficeUtils.parseOfficeEditUri(getWebappPath());
    }

    /**
     * Creates a resource for the specific File
     */
    public OfficeEditGeneratedResource(WebResourceRoot root, String webAppPath, File resource) {
        // Passes false as FileResource's read-only flag and no manifest.
        super(root, webAppPath, resource, false, null);
        // Keeps the same File object that was given, so getExport returns the caller's file.
        this.generatedTempFile=resource;
    }

    /**
     * Return the file given in the constructor
     */
    public File getExport() {
        return generatedTempFile;
    }

    @Override
    protected void finalize() throws Throwable {
        // Only delegates; the temporary file is not deleted here.
        super.finalize();
    }



}
