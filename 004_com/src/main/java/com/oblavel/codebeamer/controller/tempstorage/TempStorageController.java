package com.oblavel.codebeamer.controller.tempstorage;

import com.oblavel.codebeamer.controller.tempstorage.TempStorageService.StoreData;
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
 * Controller for retreiving image data stored in TempStorageService cache.
 */
public class TempStorageController extends AbstractController {

	private TempStorageService tempStorageService;

	public static final String RETRIEVE_URL = "/tmp.spr";// controller to read the temporary stored data
	public static final String ID_PARAM = "id";

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String id = request.getParameter(ID_PARAM);
		// An id that is absent or not in the cache gives null data.
		StoreData data = tempStorageService.getData(id);
		
		sendDataAsResponse(request, response, data);
		
		// Returning null tells Spring MVC that the response is already handled, so no view is
		// rendered.
		return null;
	}
	
	/**
	 * With null data nothing is written and the response stays empty. The content length is the
	 * full stored byte array.
	 */
	public static void sendDataAsResponse(HttpServletRequest request, HttpServletResponse response, StoreData data) throws IOException {
		if(data!=null) {
			DownloadUtils.downloadBinaryContent(request, response, null, data.getData().length, data.getMimetype(),new ByteArrayInputStream(data.getData()));
		}
	}

	public void setTempStorageService(TempStorageService tempStorageService) {
		this.tempStorageService = tempStorageService;
	}

	/**
	 * This has the same shape as TempStorageService.GENERATED_CACHEKEY_REGEXP. For example,
	 * "id=TempStorageService-1f2e" captures "TempStorageService-1f2e".
	 */
	private static final Pattern PATTERN_EXTRACT_ID = Pattern.compile("id=([a-zA-Z]*\\-[0-9a-z]*)");
	/**
     * extract StoreDate from queryParams, whereas we assume it has only one param: "id"
     * @param queryParams
     * @return extracted StoreData or null if queryParams has not valid id as "id=..."  
     */
	public static StoreData getStoredImageData(String queryParams,TempStorageService tempStorageService) {
		StoreData result = null;
        // queryParams must not be null. find() takes the first "id=..." anywhere in the string.
        Matcher matcher = PATTERN_EXTRACT_ID.matcher(queryParams);
        if(matcher.find()) {
			String cacheKey=matcher.group(1);
			result=tempStorageService.getData(cacheKey);
        }
		return result;
	}

	/**
	 * The result is relative and the key is not URL-encoded. For example, key
	 * "TempStorageService-3f" gives "/tmp.spr?id=TempStorageService-3f".
	 */
	public static String getUrl(String cacheKey) {
		return RETRIEVE_URL+"?"+ID_PARAM+"="+cacheKey;
	}

}
