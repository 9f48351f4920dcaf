/*
 * Supplies the servlet response writer for the Tomcat container runtime, returning null when no
 * response is given; the protected constructor limits creation to this package and subclasses.
 */
package com.oblavel.codebeamer.controller;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Tomcat behaviour
 */
public class Tomcat implements ContainerRunTime {

    protected Tomcat() {

    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.controller.ContainerRunTime#getResponseWriter(javax.servlet.http.HttpServletResponse)
     */
    @Override
    public PrintWriter getResponseWriter(HttpServletResponse response) throws IOException {
        return response == null ? null : response.getWriter();
    }
}
