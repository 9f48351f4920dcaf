/*
 * Implements those operations over the shared RestClient.CLIENT: each method formats a URL from
 * the config's host and the given ids, sends one request, and returns the response body parsed
 * into a Map. Create and update serialize the item map into a JSON body with the shared
 * ObjectMapper, while the attachment upload builds a multipart body from a file. Every response
 * goes through checkStatusCode, so a result is returned only for 2xx statuses. Any exception
 * raised inside a method, including the one thrown for a bad status, leaves wrapped in a
 * ServiceException.
 */
package com.oblavel.codebeamer.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.client.Response;
import com.oblavel.codebeamer.client.RestClient;
import com.oblavel.codebeamer.client.RestClientConfig;

import java.io.File;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class CodeBeamerServiceImpl implements CodeBeamerService {

    /**
     * Filled with host, project id and tracker id; for example host H, project 3 and tracker 7
     * give H/rest/project/3/tracker/7/newItem.
     */
    private static final String ITEM_SCHEMA_URL_PATTERN = "%s/rest/project/%s/tracker/%s/newItem";

    /**
     * Shared by createItem, which sends POST, and updateItem, which sends PUT; only the HTTP
     * method differs between them.
     */
    private static final String ITEM_URL_PATTERN = "%s/rest/item";

    /**
     * Item reads go to the edit path; for example item 42 on host H gives H/rest/item/42/edit.
     */
    private static final String GET_ITEM_URL_PATTERN = "%s/rest/item/%s/edit";

    /**
     * Filled with host and item id; the file goes to this path as a POST.
     */
    private static final String UPLOAD_ITEM_ATTACHMENT_URL_PATTERN = "%s/rest/item/%s/attachment";

    /**
     * Serializes the item map to the JSON request body, sent as application/json in UTF-8.
     */
    private ObjectMapper mapper = new ObjectMapper();

    @Override
    public Map obtainItemSchema(String projectId, String trackerId, RestClientConfig config) throws ServiceException {
        try {
            Response<Map> response =
                    RestClient.CLIENT.executeGet(String.format(ITEM_SCHEMA_URL_PATTERN, config.getHost(), projectId, trackerId), config, Map.class);

            // A status outside 200–299 is turned into an exception that carries both the status
            // and whatever body the client parsed.
            if (!this.checkStatusCode(response.getHttpStatus())) {
                throw new ServiceException(String.format("Error occurred when tried to download item schema, http status: %s, response: %s",
                        response.getHttpStatus(), response.getContent()));
            }

            // The client has already parsed the body into a Map using the Map.class argument.
            return response.getContent();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public Map createItem(Map<String, Object> item, RestClientConfig config) throws ServiceException {
        try {
            // writeValueAsString can fail on values Jackson cannot serialize; that failure is
            // wrapped by the catch like any other.
            Response<Map> response =
                    RestClient.CLIENT.executePost(String.format(ITEM_URL_PATTERN, config.getHost()), new StringEntity(mapper.writeValueAsString(item), ContentType.APPLICATION_JSON), config, Map.class);
            if (!this.checkStatusCode(response.getHttpStatus())) {
                throw new ServiceException(String.format("Error occurred when tried to create item, http status: %s, response: %s",
                        response.getHttpStatus(), response.getContent()));
            }
            return response.getContent();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public Map getItem(String itemId, RestClientConfig config) throws ServiceException {
        try {
            Response<Map> response =
                    RestClient.CLIENT.executeGet(String.format(GET_ITEM_URL_PATTERN, config.getHost(), itemId), config, Map.class);

            if (!this.checkStatusCode(response.getHttpStatus())) {
                throw new ServiceException(String.format("Error occurred when tried to get item from server, http status: %s, response: %s",
                        response.getHttpStatus(), response.getContent()));
            }

            return response.getContent();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public Map updateItem(Map<String, Object> item, RestClientConfig config) throws ServiceException {
        try {
            // Uses the same JSON body encoding as createItem, sent with PUT to the shared item
            // path.
            Response<Map> response =
                    RestClient.CLIENT.executePut(String.format(ITEM_URL_PATTERN, config.getHost()), new StringEntity(mapper.writeValueAsString(item), ContentType.APPLICATION_JSON), config, Map.class);

            if (!this.checkStatusCode(response.getHttpStatus())) {
                throw new ServiceException(String.format("Error occurred when tried to get item from server, http status: %s, response: %s",
                        response.getHttpStatus(), response.getContent()));
            }

            return response.getContent();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public Map uploadAttachmentToItem(String itemId, File file, RestClientConfig config) throws ServiceException {
        try {
            // RFC6532 mode lets the part headers carry UTF-8, so file names with non-ASCII
            // characters are kept as they are.
            MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532);
            // The file's name serves as both the form field name and the uploaded filename, and
            // its bytes are sent as application/octet-stream.
            builder.addBinaryBody(file.getName(), file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
            HttpEntity multipart = builder.build();

            Response<Map> response =
                    RestClient.CLIENT.executePost(String.format(UPLOAD_ITEM_ATTACHMENT_URL_PATTERN, config.getHost(), itemId), multipart, config, Map.class);

            if (!this.checkStatusCode(response.getHttpStatus())) {
                throw new ServiceException(String.format("Error occurred when tried to upload attachment to item, http status: %s, response: %s",
                        response.getHttpStatus(), response.getContent()));
            }

            return response.getContent();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Accepts 200 through 299 inclusive; for example 204 passes, while 199, 301 and 404 fail.
     */
    private boolean checkStatusCode(int status) {
        boolean result = true;
        if (status < 200 || status > 299) {
            result = false;
        }
        return result;
    }
}
