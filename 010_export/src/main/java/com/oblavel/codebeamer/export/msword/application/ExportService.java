/*
 * Contract for running an export request and handing the resulting document stream to a consumer,
 * synchronously or asynchronously.
 */
package com.oblavel.codebeamer.export.msword.application;

import com.oblavel.codebeamer.export.api.loader.ExportRequest;

import java.io.InputStream;
import java.util.function.BiConsumer;

public interface ExportService {

	void exportAsync(ExportRequest exportRequest, BiConsumer<InputStream, ExportRequest> consumer);

	void exportSync(ExportRequest exportRequest, BiConsumer<InputStream, ExportRequest> consumer);

}
