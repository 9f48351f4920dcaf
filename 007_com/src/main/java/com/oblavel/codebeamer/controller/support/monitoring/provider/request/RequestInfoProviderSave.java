package com.oblavel.codebeamer.controller.support.monitoring.provider.request;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface to describe the behavior of a monitoring data provider that has save logic at the
 * start of request and at the end of the request
 */
public interface RequestInfoProviderSave {
    /**
     * Called at the beginning of each request
     * @return the {@link RequestInfoDto} object that was created
     */
    RequestInfoDto startRequest(Long requestId, HttpServletRequest request, HttpServletResponse response);
    /**
     * Called at the end of each request
     */
    void finishRequest(RequestInfoDto requestInfoDto, HttpServletRequest request, HttpServletResponse response);
}
