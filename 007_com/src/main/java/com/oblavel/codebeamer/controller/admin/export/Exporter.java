/*
 * Export contract: export writes to out, pulling batches from read while hasMore returns true.
 */
package com.oblavel.codebeamer.controller.admin.export;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface Exporter<T> {
    void export(HttpServletRequest request, OutputStream out);
    List<T> read();
    boolean hasMore();
}
