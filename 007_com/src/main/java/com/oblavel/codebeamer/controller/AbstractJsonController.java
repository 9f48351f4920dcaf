/*
 * Base class for controllers that read and write JSON with one shared Jackson ObjectMapper.
 * Instance helpers encode and decode, log failures through the subclass's logger, and return an
 * empty string or null instead of throwing. The static getters are lenient: each reads a typed
 * value from the node itself or, if the node is not of that type, from its named child, one level
 * deep, and falls back to 0, false or null. Other helpers convert access permissions between DTOs
 * and JSON shapes, filter collections with Guava predicates, turn "newer than" text into a Date
 * through a chain of fallbacks, and wrap multipart uploads as artifacts.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.shared.XSSPreventionTools;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.DurationFormat;
import com.oblavel.codebeamer.utils.FancyDate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.util.WebUtils;

public abstract class AbstractJsonController {
    /**
     * One mapper shared by every subclass and by the static helpers; any change to its
     * configuration affects all of them.
     */
    public static final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Subclasses supply the logger used by the instance helpers to report encode and decode
     * failures.
     */
    protected abstract Logger getLogger();

    /**
     * <p>
     * Encode object as JSON.</p>
     *
     * @param data POJO
     * @return JSON as string
     */
    public String toJSONString(Object data) {
        // On failure the caller gets an empty string, not null.
        String configJSON = StringUtils.EMPTY;

        try {
            configJSON = jsonMapper.writeValueAsString(data);
        } catch (Exception ex) {
            getLogger().error("toJSONString() failed", ex);
        }

        return configJSON;
    }

    /**
     * <p>
     * Encode object as JSON.</p>
     *
     * @param data POJO
     * @return JSON as string
     */
    public String toPrettyJSONString(Object data) {
        String configJSON = StringUtils.EMPTY;

        try {
            configJSON = jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);
        } catch (Exception ex) {
            getLogger().error("toPrettyJSONString() failed", ex);
        }

        return configJSON;
    }

    /**
     * <p>
     * Decode JSON string from field.</p>
     *
     * @param jsonString field data
     * @return data decoded
     */
    public JsonNode parseJSON(String jsonString) {
        JsonNode result = null;

        // Null or whitespace-only input returns null without parsing; the trimmed text is what
        // gets parsed and logged.
        if ((jsonString = StringUtils.trimToNull(jsonString)) != null) {
            try {
                result = jsonMapper.readTree(jsonString);
            } catch (Exception ex) {
                getLogger().error("decodingJSON(" + jsonString + ") failed", ex);
            }
        }

        return result;
    }

    /**
     * <p>
     * Decode stream as JSON string from field.</p>
     *
     * @param stream field data
     * @return data decoded
     */
    public JsonNode parseJSON(InputStream stream) throws JsonProcessingException, IOException {
        // Unlike the String variant, parse errors reach the caller. The stream is closed in every
        // case, including when parsing fails, and a null stream gives null.
        JsonNode result = null;

        if (stream != null) {
            try {
                result = jsonMapper.readTree(stream);
            } finally {
                IOUtils.closeQuietly(stream);
            }
        }

        return result;
    }
    
    /**
     * Converts the node to the given type. On exception the error is logged and null is returned.
     * 
     * @param node JSON node
     * @param valueType target type
     * @return the converted value, or null
     */
    public <T> T castJSON(JsonNode node, Class<T> valueType) {
        T result = null;
        if (node != null) {
            try {
                result = jsonMapper.treeToValue(node, valueType);
            } catch (Exception ex) {
                getLogger().error("castJSON(" + node + ") to " + valueType + " failed", ex);
            }
        }

        return result;
    }
    
    public static <T> T castNode(JsonNode node, Class<T> valueType) throws JsonProcessingException {
    	// Static counterpart of castJSON that throws on a failed conversion instead of logging it.
    	return node != null ? jsonMapper.treeToValue(node, valueType) : null;
    }
    
    public static int getInt(JsonNode node, String attr) {
        // Example: for {"id":5} and attr "id", the node is not an int, so the call repeats on
        // child "id" with a null attr and returns 5. A missing child, a long value or the text "5"
        // all give 0.
        int result = 0;
        
        if (node != null) {
            if (node.isInt()) {
                result = node.asInt();
            } else if (attr != null) {
            	result = getInt(node.get(attr), null);
            }
        }
        
        return result;
    }
    
    public static Integer getInteger(JsonNode node, String attr) {
        Integer result = null;
        
        if (node != null) {
            // canConvertToInt is also true for a floating value within int range, and asInt
            // truncates it, so 3.7 gives 3. Text is parsed as a whole: "12" gives 12 and "abc"
            // gives null.
            if (node.isInt() || node.canConvertToInt()) {
                result = node.asInt();
            } else if (node.isTextual()) {
                try {
                    result = Integer.valueOf(node.asText());
                } catch(NumberFormatException ex) {
                    result = null;
                }
            } else if (attr != null) {
            	result = getInteger(node.get(attr), null);
            }
        }
        
        return result;
    }
    
    public static Long getLong(JsonNode node, String attr) {
        Long result = null;
        
        if (node != null) {
            // Text and floating numbers are not accepted; they give null.
            if (node.isIntegralNumber()) { // isLong() yields false for int and BigInteger nodes, isIntegralNumber() accepts all of them.
                result = node.asLong();
            } else if (attr != null) {
            	result = getLong(node.get(attr), null);
            }
        }
        
        return result;
    }
    
    public static Double getDouble(JsonNode node, String attr) {
        Double result = null;
        
        if (node != null) {
            // Any numeric node counts, so an integer is widened, for example 4 becomes 4.0.
            if (node.isNumber()) {
                result = node.asDouble();
            } else if (attr != null) {
            	result = getDouble(node.get(attr), null);
            }
        }
        
        return result;
    }
    
    public static String getString(JsonNode node, String attr) {
        String result = null;
        
        if (node != null) {
            // Only textual nodes count; a number is not turned into text, and blank text becomes
            // null.
            if (node.isTextual()) {
                result = StringUtils.trimToNull(node.asText());
            } else if (attr != null) {
            	result = getString(node.get(attr), null);
            }
        }
        
        return result;
    }

    /**
     * Same as {@link #getString(JsonNode, String)}, with the value passed to
     * {@link XSSPreventionTools#preventXSSInjection(String)}.
     * 
     * @param node JSON node
     * @param attr attribute name
     * @return the trimmed string value as returned by {@link XSSPreventionTools#preventXSSInjection(String)}, or null
     */
    public static String getSafeString(JsonNode node, String attr) {
        // getString has already trimmed the value and turned blank text into null before it is
        // filtered.
        String result = getString(node, attr);
        return XSSPreventionTools.preventXSSInjection(result);
    }

    public static boolean getBoolean(JsonNode node, String attr) {
        boolean result = false;
        
        if (node != null) {
            // Only real JSON booleans count; the text "true" gives false.
            if (node.isBoolean()) {
                result = node.asBoolean();
            } else if (attr != null) {
            	result = getBoolean(node.get(attr), null);
            }
        }
        
        return result;
    }
    
    public static Set<Integer> getObjectIds(JsonNode objects) {
        // Each element may be a number, numeric text or an object with an "id". For example
        // [{"id":3},"4",{"id":3},{}] gives {3,4]: duplicates collapse and elements without an id
        // are skipped. When nothing is found, the result is the immutable empty set.
        Set<Integer> result = Collections.emptySet();
        if (objects != null && objects.isArray() && objects.size() > 0) {
            result = new HashSet<Integer>(objects.size());
            
            Iterator<JsonNode> it = objects.iterator();
            while (it.hasNext()) {
                Integer objectId = getInteger(it.next(), "id");
                if (objectId != null) {
                    result.add(objectId);
                }
            }
        }
        return result;
    }
    
    public static String encodeFieldValue(JsonNode value) {
    	return encodeFieldValue(value, false);
    }

    /**
     * Array items are encoded one by one without enableEmptyString, so blank items drop out. For
     * example [1,{"value":"a"}," "] gives "1,a", while [" "] joins to "", which becomes null, or
     * "" when enableEmptyString is true. An object gives its scalar "value" child. A JSON null, a
     * missing value or an empty array gives null with either flag.
     */
    public static String encodeFieldValue(JsonNode value, boolean enableEmptyString) {
        String result = null;
        
        if (value != null && !value.isNull()) {
            if (value.isArray()) {
                if (value.size() > 0) {
                    List<String> values = new ArrayList<String>(value.size());
                    
                    Iterator<JsonNode> it = value.iterator();
                    while (it.hasNext()) {
                        String itemValue = encodeFieldValue(it.next());
                        if (itemValue != null) {
                            values.add(itemValue);
                        }
                    }
                    result = StringUtils.join(values, ',');
                }
            } else if (value.isObject()) {
                JsonNode itemVal = value.get("value");
                if (itemVal != null && itemVal.isValueNode()) {
                    result = itemVal.asText();
                }
            } else if (value.isValueNode()) {
                result = value.asText();
            }
        }
        
        return enableEmptyString ? StringUtils.trim(result) : StringUtils.trimToNull(result);
    }
    
    /**
     * When a permission has both a field and a role, only "field" is written; when it has neither,
     * only "access" is written. An empty or null input gives the immutable empty list.
     */
    public static List<Map<String, Object>> describeAccessPermissions(Collection<? extends AccessPermissionDto> accessPerms) {
        List<Map<String, Object>> result = Collections.emptyList();
        if (accessPerms != null && accessPerms.size() > 0) {
            result = new ArrayList<Map<String, Object>>(accessPerms.size());
            
            for (AccessPermissionDto accessPermission : accessPerms) {
                Map<String, Object> permission = new HashMap<String, Object>(4);
                
                if (accessPermission.getFieldId() != null) {
                    permission.put("field", accessPermission.getFieldId());
                } else if (accessPermission.getRoleId() != null) {
                    permission.put("role", accessPermission.getRoleId());
                }
                permission.put("access", accessPermission.getAccess());
                
                result.add(permission);
            }
        }
        
        return result;
    }

    /**
     * Reverses describeAccessPermissions. An entry needs "access" and at least one of "role" or
     * "field", each given as a number, numeric text or an object with "id". Jackson's asInt turns
     * non-numeric access text into 0.
     */
    public static List<AccessPermissionDto> getAccessPermissions(JsonNode permissions) {
        List<AccessPermissionDto> accessPerms = Collections.emptyList();
    
        if (permissions != null && permissions.isArray() && permissions.size() > 0) {
            accessPerms = new ArrayList<AccessPermissionDto>(permissions.size());
        
            Iterator<JsonNode> pit = permissions.iterator();
            while (pit.hasNext()) {
                JsonNode permission = pit.next();
            
                if (permission != null) {
                    JsonNode role = permission.get("role");
                    JsonNode mfld = permission.get("field");
                    JsonNode access = permission.get("access");
                
                    if ((role != null || mfld != null) && access != null) {                        
                        accessPerms.add(new AccessPermissionDto(role != null ? AbstractJsonController.getInteger(role, "id") : null,
                                                                mfld != null ? AbstractJsonController.getInteger(mfld, "id") : null,
                                                                access.asInt()));
                    }
                }
            }
        }
    
        return accessPerms;
    }
    
    /**
     * <p>
     * Returns a set of the "values" of the requested parameters.</p>
     * 
     * @param request HTTP request
     * @param param parameter name
     * @return a set of the "values" of the requested parameters
     */
    public static Set<String> getParameterSet(HttpServletRequest request, String param) {
        // Duplicate values collapse; when the parameter is absent, the result is the immutable
        // empty set.
        Set<String> paramSet = Collections.emptySet();
        
        String[] params = request.getParameterValues(param);
        if (params != null && params.length > 0) {
            paramSet = new HashSet<String>(Arrays.asList(params));
        }
        
        return paramSet;
    }

    public static <T> List<T> allThatAre(Collection<T> objects, Predicate<? super T> predicate) {
        // The result keeps the collection's iteration order. A null or empty collection, or a null
        // predicate, gives the immutable empty list.
        List<T> result = Collections.emptyList();
        if (objects != null && objects.size() > 0 && predicate != null) {
            result = new ArrayList<T>(objects.size());
            
            for (T object : objects) {
                if (predicate.apply(object)) {
                    result.add(object);
                }
            }
        }
        return result;
    }
    
    public static <T> boolean atLeastOneIs(Collection<T> objects, Predicate<? super T> predicate) {
        if (objects != null && objects.size() > 0 && predicate != null) {
            for (T object : objects) {
                if (predicate.apply(object)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Also true when the collection is null or empty or the predicate is null, because
     * atLeastOneIs returns false in those cases.
     */
    public static <T> boolean noneIs(Collection<T> objects, Predicate<? super T> predicate) {
        return !atLeastOneIs(objects, predicate);
    }
    
    /**
     * Tries each reading of the text in turn until one gives a date. First an anchored period,
     * giving its start in the user's time zone. Then a duration counted back from now: a duration
     * parsed to 3,600,000 ms gives one hour ago. Then an ISO date-time, and finally FancyDate.
     * Failures in the first three steps are swallowed. The FancyDate call is outside any catch, so
     * whatever it throws leaves this method. Blank input returns null.
     */
    public static Date getNewerThen(String newerThen, UserDto user, Locale locale) {
        Date result = null;
        
        if ((newerThen = StringUtils.trimToNull(newerThen)) != null) {            
            try {
                AnchoredPeriod period = AnchoredPeriod.decode(newerThen);
                
                if (period != null) {
                    result = AnchoredPeriod.Edge.Begin.of(period, null, user.getTimeZone());
                }
            } catch(Throwable ex) { }
            
            if (result == null) {
                try {
                    Number age = new DurationFormat(locale).parse(newerThen);
                    
                    if (age != null) {
                        result = new Date(System.currentTimeMillis() - age.longValue());
                    }
                } catch(Throwable ex) { }
            }
            
            if (result == null) {
                try {
                    long millis = ResponseViewHandler.ISO_DATE_TIME.parseMillis(newerThen);
                    
                    result = new Date(millis);
                } catch(Throwable iex) {
                    result = FancyDate.getInstance(newerThen, user, locale);
                }
            }
        }
        
        return result;
    }    
    
    public static List<ArtifactPlusContent> getAttachments(HttpServletRequest request) throws IOException {
        List<ArtifactPlusContent> attachments = Collections.emptyList();
        // the upload, also where a wrapper holds it (the REST API's SecurityRequestWrapper is no MultipartRequest)
        MultipartRequest multipart = WebUtils.getNativeRequest(request, MultipartRequest.class);
        if (multipart != null) {
            Map<String, MultipartFile> uploads = multipart.getFileMap();
            if (uploads != null && uploads.size() > 0) {
                attachments = new ArrayList<ArtifactPlusContent>(uploads.size());
                
                // The map key, which Spring uses for the request parameter name, becomes both the
                // artifact name and the content's file name.
                for (Map.Entry<String, MultipartFile> upload : uploads.entrySet()) {
                    ArtifactDto attachment = new ArtifactDto();
                    attachment.setName(upload.getKey());
                    
                    // The upload's content is read through its input stream together with its
                    // declared size; an IOException from getInputStream ends the method.
                    BinaryStreamDto content = BinaryStreamDtoHelper.createFromStream(
                        upload.getValue().getInputStream(), upload.getValue().getSize());
                        
                    content.setFileName(upload.getKey());
                    
                    attachments.add(new ArtifactPlusContent(attachment, content));
                }
            }
        }
        return attachments;
    }
}
