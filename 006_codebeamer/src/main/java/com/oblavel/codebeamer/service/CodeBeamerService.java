/*
 * Declares the item operations against a server reached through a RestClientConfig: fetching a
 * tracker's new-item schema, creating, reading and updating items as maps, and attaching a file,
 * with failures reported as ServiceException.
 */
package com.oblavel.codebeamer.service;

import com.oblavel.codebeamer.client.RestClientConfig;

import java.io.File;
import java.util.Map;

public interface CodeBeamerService {

    Map obtainItemSchema(String projectId, String trackerId, RestClientConfig restClientConfig) throws ServiceException;

    Map createItem(Map<String, Object> item, RestClientConfig restClientConfig) throws ServiceException;

    Map getItem(String id, RestClientConfig restClientConfig) throws ServiceException;

    Map updateItem(Map<String, Object> item, RestClientConfig restClientConfig) throws ServiceException;

    Map uploadAttachmentToItem(String id, File file, RestClientConfig restClientConfig) throws ServiceException;
}
