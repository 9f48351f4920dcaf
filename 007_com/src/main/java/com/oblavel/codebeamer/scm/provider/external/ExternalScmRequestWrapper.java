/*
 * Reads the whole request body into a string once, at construction, so getBody can return it any
 * number of times after the underlying input stream has been consumed.
 */
package com.oblavel.codebeamer.scm.provider.external;

import com.oblavel.codebeamer.security.SecurityRequestWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

/**
 * Wraps the servlet request to read the body of the request several times.
 */
public class ExternalScmRequestWrapper extends SecurityRequestWrapper {
    
    private String body;
    
    public ExternalScmRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        
        InputStream requestBodyStream = null;
        try {
            requestBodyStream = request.getInputStream();
            final StringWriter writer = new StringWriter();
            // Decoding uses the request's declared character encoding; when none is declared,
            // commons-io falls back to the platform default. The finally block closes the stream
            // even if copying fails, and the IOException then propagates out of the constructor.
            IOUtils.copy(requestBodyStream, writer, request.getCharacterEncoding());
            this.body = writer.toString();
        } finally {
            IOUtils.closeQuietly(requestBodyStream);
        }
    }
    
    public String getBody() {
        return body;
    }
}
