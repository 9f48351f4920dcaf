package com.oblavel.codebeamer.controller.tempstorage;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.utils.DownloadUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.activemq.util.ByteArrayInputStream;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Retrieve temporary stored image/file based on query parameters
 */
public class TempStorageController extends AbstractController {
    /**
     * Temp storage.
     */
    private TempStorageService tempStorageService;

    public static final String RETRIEVE_URL = "/tmp.spr";//NOSONAR

    public static final String ID_PARAM = "id";

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing id parameter is passed on as null; the service then looks up a null key in the
        // cache.
        final String id = request.getParameter(ID_PARAM);
        final TempStorageService.StoreData data = tempStorageService.getData(id);
        sendDataAsResponse(request, response, data);
        // Returning null tells Spring MVC the response was written here, so no view is rendered.
        return null;
    }

    private static void sendDataAsResponse(HttpServletRequest request, HttpServletResponse response, final TempStorageService.StoreData data) throws IOException {
        // Unknown or expired keys yield no body at all, just the default empty response.
        if (data != null) {
            ControllerUtils.setCache(response);
            // The content length is taken from the byte array, so a StoreData with null data would
            // fail here.
            DownloadUtils.downloadBinaryContent(request, response, data.getFileName(), data.getData().length, data.getMimetype(), new ByteArrayInputStream(data.getData()), true);
        }
    }

    /**
     * Set temp storage service.
     */
    public void setTempStorageService(TempStorageService tempStorageService) {
        this.tempStorageService = tempStorageService;
    }

    /**
     * Extract id parameter from queryParam.
     */
    private static final Pattern PATTERN_EXTRACT_ID = Pattern.compile("id=([a-zA-Z]*\\-[0-9a-z]*)");

    /**
     * Extract image data from cache which url is specified with queryParam
     *
     * @param queryParams        url query params
     * @param tempStorageService
     * @return StoreData
     */
    public static TempStorageService.StoreData getStoredImageData(String queryParams, TempStorageService tempStorageService) {
        // find() searches anywhere in the string, so the first "id=" occurrence wins, including
        // one inside a longer parameter name.
        final Matcher matcher = PATTERN_EXTRACT_ID.matcher(queryParams);
        if (!matcher.find()) {
            return null;
        }
        final String cacheKey = matcher.group(1);
        return tempStorageService.getData(cacheKey);
    }

    /**
     * Returns full URL with TempStorageController servlet to retrieve data using requested cacheKey id reference.
     *
     * @param cacheKey id reference
     * @return url
     */
    public static String getUrl(String cacheKey) {
        // The key is appended without URL encoding; generated keys contain only letters, digits
        // and a hyphen, so they need none.
        return RETRIEVE_URL + "?" + ID_PARAM + "=" + cacheKey;
    }
}
