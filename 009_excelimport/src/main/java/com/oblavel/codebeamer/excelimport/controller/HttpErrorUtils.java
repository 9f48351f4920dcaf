package com.oblavel.codebeamer.excelimport.controller;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpErrorUtils {

    /**
     * Uses the response bound to the current thread, so this works only inside request handling;
     * otherwise it throws IllegalStateException carrying the message.
     */
    public static void sendError(HttpStatus httpStatus, String message) throws IOException {
        HttpServletResponse response = null;
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            response = ((ServletRequestAttributes) requestAttributes).getResponse();
        }

        if (response != null) {
            sendError(response, httpStatus, message);
        } else {
            throw new IllegalStateException("Failed to get response: " + message);
        }
    }

    public static void sendError(HttpServletResponse response, HttpStatus httpStatus, Exception exception) throws IOException {
        sendError(response, httpStatus, exception.getMessage());
    }

    public static void sendError(HttpServletResponse response, HttpStatus httpStatus, String message) throws IOException {
        response.setStatus(httpStatus.value());
        // Closing the writer commits the response, so nothing can be written to it afterwards.
        try (PrintWriter printWriter = response.getWriter()) {
            printWriter.write(message);
        }
    }
}
