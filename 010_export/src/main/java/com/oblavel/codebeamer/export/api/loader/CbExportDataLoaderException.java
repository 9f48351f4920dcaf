/*
 * Unchecked exception for export data loading failures; being a RuntimeException, it can be thrown
 * from ExportDataLoaderService methods without being declared.
 */
package com.oblavel.codebeamer.export.api.loader;

/**
 * The runtime exception to be used by {@link ExportDataLoaderService} implementations.
 */
public class CbExportDataLoaderException extends RuntimeException {

	public CbExportDataLoaderException() {
	}

	public CbExportDataLoaderException(String message) {
		super(message);
	}

	public CbExportDataLoaderException(String message, Throwable cause) {
		super(message, cause);
	}

	public CbExportDataLoaderException(Throwable cause) {
		super(cause);
	}

	/**
	 * Protected, so outside this package only subclasses can turn off suppression or stack-trace
	 * capture.
	 */
	protected CbExportDataLoaderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
