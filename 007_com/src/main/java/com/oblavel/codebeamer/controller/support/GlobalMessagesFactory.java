/*
 * Declares two creators of GlobalMessages from the current request, named for global and local
 * variants.
 */
package com.oblavel.codebeamer.controller.support;

import javax.servlet.http.HttpServletRequest;

/**
 * A factory interface for GlobalMessages.
 */
public interface GlobalMessagesFactory {

	GlobalMessages createGlobal(HttpServletRequest request);

	GlobalMessages createLocal(HttpServletRequest request);
}
