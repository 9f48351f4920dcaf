/*
 * Binds JSON request bodies to controller parameters marked @RequestView, building DTOs from view
 * definitions held in a shared properties table. After placing itself first among the adapter's
 * argument resolvers, it reads the body (or the multipart "body" part) into a Jackson tree and
 * passes it to decode. decode recurses through arrays, collections, maps, plain Jackson types,
 * permission enums and view-driven DTOs. References given by uri, id or path string become
 * existing objects through resolve, which replays the path as an internal GET on @ResponseView
 * handlers before falling back to cache lookups. Tracker items get a second pass in
 * decodeTrackerItem, driven by layout and permissions.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletResponse;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolverComposite;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.multipart.support.RequestPartServletServerHttpRequest;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * The inherited resolveArgument calls the overridden readWithMessageConverters, so the body is
 * parsed here into a tree and mapped field by field according to the configured views, instead of
 * being bound directly by a message converter.
 */
public class RequestViewParameterHandler extends RequestResponseBodyMethodProcessor implements InitializingBean {
	// Logging object
	private static final Logger logger = Logger.getLogger(RequestView.class);

	// Debug log for REST interface
	private static final Logger remoting = Logger.getLogger("remoting");

	// Configurations read from property file
    private static final Properties config = new Properties(ResponseViewHandler.getProperties());
	
    /**
     * View name that makes decode return only the resolved reference for a nested object. No JSON
     * fields are copied onto it, because the view check treats this name the same way as an
     * unconfigured view.
     */
    private static final String ReferenceOnly = "ReferenceOnly";
    
    // Static Jackson object mapper
    private static final ObjectMapper objectMapper;

    // Spring MVC handler mapping
    @Autowired 
    private RequestMappingHandlerMapping mappings;
    
    // Spring MVC handler adapter
    @Autowired 
    private RequestMappingHandlerAdapter adapter;
    
    // Message source for localized texts
    @Autowired
    private MessageSource messageSource;
    
    // Tracker item manager
    @Autowired
    private TrackerItemManager trackerItemManager;
    
	static {
	    // Entries loaded here override ResponseViewHandler's properties, which config uses as
	    // defaults for any key missing from RequestView.properties.
	    try {
	    	config.load(RequestView.class.getResourceAsStream("RequestView.properties"));
	    } catch (Throwable ex) {
	    	// A failed load is only logged. The class keeps working with the inherited defaults,
	    	// and views missing from them make getView return null.
	    	logger.error("Loading RequestView.properties failed", ex);
	    }
	    
	    // Create object mapper
	    objectMapper = new ObjectMapper();
	}
    
    /**
     * Only a Jackson converter is handed to the superclass; the body is still parsed by the static
     * objectMapper in readWithMessageConverters.
     */
    public RequestViewParameterHandler() {
        super(Collections.singletonList(new MappingJackson2HttpMessageConverter()));
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		List<HandlerMethodArgumentResolver> resolvers = null;

		// Get the original resolvers list
		HandlerMethodArgumentResolverComposite argumentResolvers = new HandlerMethodArgumentResolverComposite().addResolvers(adapter.getArgumentResolvers());
		if (argumentResolvers != null) {
			resolvers = argumentResolvers.getResolvers();

			// When the adapter already has resolvers, they keep their original order behind this
			// one in a new list; otherwise this resolver becomes the only entry.
			if (resolvers != null && !resolvers.isEmpty()) {
				// Clone the original list
				resolvers = new ArrayList<HandlerMethodArgumentResolver>(resolvers);
				// Add this view resolver to front at first position
				resolvers.add(0, this);

			} else {
				// Make a list with this resolver
				resolvers = Collections.<HandlerMethodArgumentResolver>singletonList(this);
			}

		} else {
			// Make a list with this resolver
			resolvers = Collections.<HandlerMethodArgumentResolver>singletonList(this);
		}

		// Replace original resolvers with new ones
		adapter.setArgumentResolvers(resolvers);
	}

    /**
     * Only the annotation is checked; any parameter type is accepted, and decode decides how to
     * build it.
     */
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
    	// This resolver supports all parameters with @RequestView annotation
        return parameter.hasParameterAnnotation(RequestView.class);
    }

    /**
     * Returns the decoded object, or null for an optional body that is absent or unparsable. Every
     * other failure, including a ResourceNotFoundException or a validation
     * IllegalArgumentException raised during decoding, is wrapped into
     * HttpMessageNotReadableException by the outer catch.
     */
    @Override
    protected <T> Object readWithMessageConverters(NativeWebRequest webRequest, MethodParameter methodParam, Type paramType)
            throws IOException, HttpMediaTypeNotSupportedException {

        HttpServletRequest servletRequest = webRequest.getNativeRequest(HttpServletRequest.class);
        HttpInputMessage msg;

        // In multipart requests the JSON must sit in a part named "body"; if that part is missing,
        // the request is reported the same way as unreadable JSON.
        if (StringUtils.startsWithIgnoreCase(servletRequest.getContentType(), "multipart/")) {
            try {
                msg = new RequestPartServletServerHttpRequest(servletRequest, "body");
            } catch (MissingServletRequestPartException ex) {
            	remoting.warn("Could not find body in multipart message", ex);
                throw new HttpMessageNotReadableException("Could not find body in multipart message", ex);
            }
        } else {
            msg = new ServletServerHttpRequest(servletRequest);
        }

        // Get RequestView annotation
        RequestView view = methodParam.getParameterAnnotation(RequestView.class);

        try {
        	InputStream body = msg.getBody();
        	
			// Only a parameter whose annotation has required() false may return null here; a
			// required one always goes on to parsing.
			if (!view.required() && body == null) {
	        	remoting.info("Skipping optional empty body");
				// Skipping optional empty body
				return null;
			}
	    	
        	JsonNode tree = null;
			// Parsing has its own try so that malformed JSON is forgiven for optional bodies. For
			// required ones the error is rethrown and then wrapped by the outer catch.
			try {
	        	tree = objectMapper.readTree(body);
	        } catch (Throwable ex) {
	        	if (!view.required()) {
		        	remoting.warn("Body contains invalid data, but ignoring it because body is not required", ex);
		        	return null;
	        	}
	        	
	        	// Pass other errors
	        	throw ex;
	        }
        	
	    	// Calculate Java Type from passed parameter type (which is the parameter type of the method)  
        	JavaType type = objectMapper.constructType(paramType);
        	
        	// Parse value
        	Object result = decode(tree, type, view.value(), null, servletRequest);
        	
        	// oldVal is null at the top level. A body object without uri or id therefore starts as
        	// a new DTO whenever its view is configured and is not ReferenceOnly.
        	return result;
        	
        } catch (Throwable ex) {
        	// This will generate Http 400 BAD REQUEST status
        	remoting.warn("Could not read JSON: " + ex.getMessage(), ex);
            // The cause's message is appended, so localized invalid-value texts produced during
            // decoding travel inside the thrown exception's message.
            throw new HttpMessageNotReadableException("Could not read JSON: " + ex.getMessage(), ex);
        }
    }

    /**
     * Get resource specified by its URI
     * @param request the current http request
     * @param uri url
     * @return resolved reference, otherwise <tt>null</tt>
     */
	protected Object resolveURI(final HttpServletRequest request, final String uri) {
    	
    	// Create a synthetic GET request for the given URI
	    HttpServletRequestWrapper uriGetRequest = new HttpServletRequestWrapper(request) {

	    	/** {@inheritDoc} */
			@Override
	    	public String getMethod() {
	    		// Use GET method for remote call
				return RequestMethod.GET.toString();
			}
	    	
	    	/** {@inheritDoc} */
			@Override
	    	public Object getAttribute(String name) {
	            // Spring's URL path helper reads the include attribute before getRequestURI, so
	            // both report servlet path plus uri. For example, servlet path "/rest" and uri
	            // "/project/1001" give "/rest/project/1001".
	            return ("javax.servlet.include.request_uri".equals(name)) ? request.getServletPath() + uri : super.getAttribute(name);
	    	}
	    	
	    	/** {@inheritDoc} */
			@Override
			public String getRequestURI() {
	            // Only the URI and method are replaced; all other request data, including the
	            // session and principal, comes from the wrapped request.
	            return request.getServletPath() + uri;
			}
	    };

        Object result = null;
	    try {
	    	// The mapping sees the wrapper as a GET on the synthetic path, so only GET endpoints
	    	// can resolve a reference. When no handler matches, the result stays null.
	    	HandlerExecutionChain handlerChain = mappings.getHandler(uriGetRequest);
	    	if (handlerChain != null) {
	    		Object handler = handlerChain.getHandler();
		    	if (handler instanceof HandlerMethod) {
		    		HandlerMethod handlerMethod = (HandlerMethod)handler;
		    		// Only handler methods annotated @ResponseView are invoked; any other matching
		    		// handler is never called, and the result stays null.
		    		if (handlerMethod.getMethodAnnotation(ResponseView.class) != null) {
		    			// Call method
		    			ModelAndView response = adapter.handle(uriGetRequest, new CBMockHttpServletResponse(), handlerMethod);
		    			// The handler writes into a throwaway CBMockHttpServletResponse, so
		    			// nothing reaches the real response; only the model entry named "return"
		    			// is kept.
		    			result = response.getModel().get("return");
		    		}
		    	}
	    	}
        } catch (Exception ex) {
        	// Any exception from the lookup or the handler is logged and turned into null, so
        	// callers go on to their own fallback resolution.
        	logger.warn("resolveURI(" + uri + ") failed", ex);
        }
        
        return result;
    }

	/**
	 * Decode a Json tree into a Java type
	 * @param tree Json tree representation
	 * @param type target Java type
	 * @param viewName view name to read attributes from
	 * @param oldVal optional old value representation, e.g for updates
	 * @param request servlet request
	 * @return the resulting object
	 * @throws Exception
	 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public Object decode(final JsonNode tree, final JavaType type, final String viewName, final Object oldVal, final HttpServletRequest request) throws Exception {
    	// A missing tree or a JSON null returns null whatever the target type. Every branch below
    	// assigns result and falls through to the single return.
    	Object result = null;
		if (tree != null && !tree.isNull()) {
			// Convert value array into target Java object
			if (type.isArrayType()) {
				// A JSON array fills an array of the component type element by element. Any other
				// node is wrapped as a single element, so "a" for a String[] parameter becomes a
				// one-element array holding "a".
				if (tree.isArray()) {
					int size = tree.size();
					
					// Create object array
					Object array = Array.newInstance(type.getContentType().getRawClass(), size);
					
					// Parse the array into Java object
					for (int i = 0; i < size; ++i) {
						// Elements are decoded with the same view but with no old value, so a
						// nested reference inside an array never falls back to an existing value.
						Array.set(array, i, decode(tree.get(i), type.getContentType(), viewName, null, request));
					}
					result = array;
				} else {
					// Create object a single element array
					Object array = Array.newInstance(type.getContentType().getRawClass(), 1);
					Array.set(array, 0, decode(tree, type.getContentType(), viewName, null, request));
					result = array;
				}
				
			} else if (type.isCollectionLikeType()) {
				Collection<Object> collection = null;
				// size only presizes the new collection: the element count of a JSON array, or 1
				// when a single value will be wrapped.
				int size = tree.isArray() ? tree.size() : 1;  
	
				// Concrete collection classes are built through their no-arg constructor. For an
				// interface or abstract type that Set is assignable to, such as Set or Collection,
				// an insertion-ordered LinkedHashSet is used, so duplicates collapse. Everything
				// else, such as List, gets an ArrayList.
				if (type.isConcrete()) {
					// Instantiate concrete class
					collection = (Collection<Object>)type.getRawClass().newInstance();
	
				} else if (type.getRawClass().isAssignableFrom(Set.class)) {
					// Create linked hash set
					collection = new LinkedHashSet<Object>(size);
	
				} else {
					// Create list
					collection = new ArrayList<Object>(size);
				}
				
				result = collection;
				
				// As with arrays, a scalar or object sent for a collection parameter is added as
				// the only element.
				if (tree.isArray()) {
					// Add each element into the collection
					for (int i=0; i<size; ++i) {
						collection.add(decode(tree.get(i), type.getContentType(), viewName, null, request));
					}
				} else {
					// For single element, add once
					collection.add(decode(tree, type.getContentType(), viewName, null, request));
				}
	
			} else if (type.isMapLikeType()) {
				Map<Object, Object> map = null;
				
				// The map instance is chosen like the collection instance above. A declared Map or
				// SortedMap is a supertype of SortedMap and therefore gets a TreeMap, so decoded
				// keys must be mutually comparable. Other non-concrete types get a LinkedHashMap.
				if (type.isConcrete()) {
					// Instantiate concrete class
					map = (Map<Object, Object>)type.getRawClass().newInstance();
					
				} else if (type.getRawClass().isAssignableFrom(SortedMap.class)) {
					// Create TreeMap
					map = new TreeMap<Object, Object>();
					
				} else {
					// Create simple map
					map = new LinkedHashMap<Object, Object>(Math.min(1, tree.size()));
				}
				
				result = map;
				
				// In the array form each element holds a key/value pair as its first two children,
				// so [["a",1],["b",2]] gives a→1 and b→2. A missing child is decoded from null and
				// becomes null.
				if (tree.isArray()) {
					// The map was converted into array
					int size = tree.size();
					for (int i=0; i<size; ++i) {
						JsonNode item = tree.get(i);
						Iterator<JsonNode> elements = item.elements();
						
						// Get the key-value pair
						JsonNode key = elements.hasNext() ? elements.next() : null;
						JsonNode value = elements.hasNext() ? elements.next() : null; 
						
						// Keys and values are decoded separately by the map's key type and content
						// type; a repeated key keeps the last value put.
						map.put(decode(key, type.getKeyType(), viewName, null, request), decode(value, type.getContentType(), viewName, null, request));
					}
					
				} else if (tree.isObject() && type.getKeyType().getRawClass().isAssignableFrom(String.class)) {
					// The object form is used only when the key type accepts a String. Other JSON
					// shapes, or objects given for non-String keys, leave the map empty.
					Iterator<Map.Entry<String, JsonNode>> fields = tree.fields();
					while (fields.hasNext()) {
						Map.Entry<String, JsonNode> field = fields.next();
						map.put(field.getKey(), decode(field.getValue(), type.getContentType(), viewName, null, request));
					}
				}
				
			} else if (!Principal.class.isAssignableFrom(type.getRawClass()) 
					&& !NamedDto.class.isAssignableFrom(type.getRawClass())
					&& !AssociationDto.class.isAssignableFrom(type.getRawClass())
					&& !TrackerItemReviewConfig.class.isAssignableFrom(type.getRawClass())) {
				// This branch covers every type outside the four reference-style families in the
				// condition. EntityPermission types are matched against their enum constants, and
				// everything else goes straight to Jackson.
				if (EntityPermission.class.isAssignableFrom(type.getRawClass())) {
					// Resolve permission by its bit or name, either directly or from an object
					Class<? extends EntityPermission> permissionType = type.getRawClass().asSubclass(EntityPermission.class);
					// A permission may arrive as its bit (a number), as its name or localized
					// label (text), or as an object with "id" or "name". An object with neither,
					// or any other node, leaves result null.
					if (tree.isNumber()) {
						result = resolveEntityPermission(permissionType, tree.asInt(), null, request.getLocale(), messageSource);
						
					} else if (tree.isTextual()) {
						result = resolveEntityPermission(permissionType, null, tree.asText(), request.getLocale(), messageSource);
						
					} else if (tree.isObject()) {
						if (tree.has("id")) {
							result = resolveEntityPermission(permissionType, tree.get("id").asInt(), null, request.getLocale(), messageSource);
							
						} else if (tree.has("name")) {
							result = resolveEntityPermission(permissionType, null, tree.get("name").asText(), request.getLocale(), messageSource);
						}
					}
					
				} else {
					// Plain Jackson deserialization
					result = objectMapper.readValue(objectMapper.treeAsTokens(tree), type);
				}
				
			} else if (tree.isObject()) {
				// uri specified
					ObjectNode obj = (ObjectNode)tree;
					// Reference-style types sent as objects are first resolved by uri or id, with
					// oldVal as fallback; ref stays null when the object names nothing existing.
					Object ref = resolve(request, tree, type.getRawClass(), oldVal);
					Object dto = ref;
					// The view comes from the requested viewName if it is configured, else from
					// the class hierarchy. With no view, or with ReferenceOnly, the resolved
					// reference is returned unchanged and the object's other fields are ignored.
					String view = getView(type.getRawClass(), viewName);
					if (view != null && !view.equals(ReferenceOnly)) {
						// Nothing was resolved, so a fresh DTO is built with its no-arg
						// constructor. For artifacts, a numeric "<view>.typeId" entry presets the
						// type id.
						if (dto == null) {
							// Instantiate a new Dto
							dto = type.getRawClass().newInstance();
							
							if (dto instanceof ArtifactDto) {
								// Get default type id from configuration
								String typeId = config.getProperty(view + ".typeId");
								if (typeId != null && StringUtils.isNumeric(typeId)) {
									((ArtifactDto)dto).setTypeId(Integer.valueOf(typeId));
								}
							}
							
						} else if (ref instanceof Cloneable) {
							// A resolved object that is Cloneable is copied, and all fields below
							// are set on the copy. A resolved object that is not Cloneable is
							// modified directly.
							try {
								// Get a clone of the referenced Dto
								dto = ref.getClass().getMethod("clone").invoke(ref);
								
								if (dto instanceof ArtifactDto) {
									ArtifactDto artifact = (ArtifactDto)dto;
									// The copy starts without a comment, so it only carries a
									// comment when this request supplies one.
									artifact.setComment(null);
									
									// Get configured default type id from configuration
									int expectedType = NumberUtils.toInt(config.getProperty(view + ".typeId"), 0);
									// A positive "<view>.typeId" entry constrains existing
									// artifacts: one whose isA check fails for that type is
									// refused with an IllegalArgumentException.
									if (expectedType > 0 && !artifact.isA(expectedType)) {
										throw new IllegalArgumentException("The passed artifact is of type " + artifact.getTypeId() + ", but we expect artifacts of type " + expectedType);
									}
								}
							} catch (IllegalArgumentException ex) {
								// Type mismatches propagate as IllegalArgumentException; any other
								// failure of the reflective clone call becomes an
								// IllegalStateException.
								throw ex;
							} catch (Throwable ex) {
								logger.warn("Could not clone " + ref, ex);
								throw new IllegalStateException("Could not clone " + ref, ex);
							}
						}
						
						// Copy fields specified in configuration
						StringTokenizer parser = new StringTokenizer(config.getProperty(view), ",");
						// config always has this key, because getView only returns configured
						// names. The entry is a comma-separated list of "property" or "property
						// alias" items, each copying one JSON field onto the DTO. For example,
						// "status.name, description desc" reads "name" into status.name and "desc"
						// into description.
						while (parser.hasMoreTokens()) {
							// Get the property name
							String property = parser.nextToken().trim();
							
							// Figure out the alias name to read the property value from JSON object:
							//  - if there is a space in property then the first word is the property name and the second is the alias name
							//  - otherwise use property name as alias 
							// The alias name is the last part of property name after dot, e.g. status.name is aliased to name 								
							String alias = property;

							// Check if we have a property alias
							int sep = property.indexOf(' '); 
							// A space separates property from alias. Without a space, a dotted
							// path uses its last segment as the alias, and a plain name is its own
							// alias.
							if (sep > 0) {
								// Get alias name
								alias = property.substring(sep + 1).trim();
								// Get actual property name
								property = property.substring(0, sep).trim();
								
							} else if ((sep = property.lastIndexOf('.')) > 0) {
								// Get alias from standard property name 
								alias = property.substring(sep + 1).trim();
							}
							
							// Link fields are removed from the JSON, so they neither reach a
							// setter nor, for artifacts, end up among the custom attributes copied
							// from leftover fields.
							if (alias.equals("uri") || alias.equals("urlLink")) {
								// Ignore the link values
								obj.remove(alias); 
								continue;
							}
							
							// Get property value from request
							JsonNode value = obj.remove(alias);
							// Removing the field marks it as consumed; whatever remains in obj
							// after this loop is treated as unknown fields further down. A field
							// absent from the JSON leaves the DTO's current or cloned value
							// untouched.
							if (value != null) {
								try {
									// Set property from value
									if (dto instanceof ArtifactDto && property.equals("status.name")) {
										// For artifacts, status.name is resolved against the
										// status options for the current user and the artifact's
										// project, by raw or localized name. JSON null clears the
										// status, and an unknown name fails the request.
										ArtifactDto artifact = (ArtifactDto)dto;
										ArtifactStatusDto status = null;
										
										if (!value.isNull() && (status = resolveArtifactStatus(ControllerUtils.getCurrentUser(request), artifact.getProject(), value.asText(), request.getLocale(), messageSource)) == null) {
							            	String errorMsg = messageSource.getMessage("errors.invalid.field.value", new Object[] {alias, value.asText()}, "{0}: \"{1}\" is not a valid value", request.getLocale());
									        throw new IllegalArgumentException(errorMsg);
										}
										
										artifact.setStatus(status);
										
									} else {
										// Get property descriptor
										PropertyDescriptor propDesc = PropertyUtils.getPropertyDescriptor(dto, property);
										// Property paths may be nested, such as status.name;
										// PropertyUtils resolves the descriptor through the
										// intermediate beans. Properties without a setter are
										// skipped.
										Method getter = propDesc.getReadMethod();
										Method setter = propDesc.getWriteMethod();
										
										if (setter != null) {
											// Get defined property resolver
											String propView = StringUtils.trimToNull(getFieldProperty(dto.getClass(), view, property, alias, "view"));										
											// Get property Java type
											Type propType = setter.getGenericParameterTypes()[0];
											
											// The current value is passed as oldVal, so a nested
											// object sent without uri or id can start from the
											// existing value instead of a new one.
											Object currValue = (getter != null) ? getter.invoke(dto) : null; 
											// The nested view comes from a "<view>.<alias or
											// property>.view" entry found by getFieldProperty. A
											// blank entry counts as none, which leaves decode to
											// pick a class-based view.
											Object propValue = decode(value, objectMapper.constructType(propType), propView, currValue, request);
											
											String propOptions = null;
											
											// Description formats accept a code or its localized
											// label and are normalized by decodeDescriptionFormat.
											// The check uses the target type, not the runtime
											// class of dto.
											if (DescribeableDto.class.isAssignableFrom(type.getRawClass()) && property.equals("descriptionFormat")) {
												// Super codes for description formats
												propValue = decodeDescriptionFormat((String)propValue, request.getLocale(), messageSource);
											
											} else if (AssociationDto.class.isAssignableFrom(type.getRawClass()) 
												&& (property.equals("from") || property.equals("to"))) {
												// Association from and to objects are referenced artifacts
												if (propValue instanceof ReferableDto && !(propValue instanceof VersionReferenceDto)) {
													// Association endpoints are stored as version
													// references with no version. A plain referable
													// object, such as one found by uri, is wrapped,
													// while a value that already is a
													// VersionReferenceDto is kept as sent.
													VersionReferenceDto<ReferableDto> vref = VersionReferenceDto.of((ReferableDto)propValue);
													// Clear the version of referenced artifact
													vref.setVersion(null);
													propValue = vref;
												}
												
											} else if ((propOptions = StringUtils.trimToNull(getFieldProperty(dto.getClass(), view, property, alias, "options"))) != null && (propValue instanceof String)) {
												// Recognize choice array formats, e.g. "Open,  Closed, In progress, Resolved"
												String strval = (String)propValue;
												// Options come from an ".options" entry such as
												// "Open, Closed". When a format exists, substituting
												// each option into its property placeholder gives a
												// message key. The input matches an option by its
												// raw text or its localized label, ignoring case.
												String format = getFormat(dto.getClass(), view, property, alias);
												boolean found = false;
										    	StringTokenizer parser2 = new StringTokenizer(propOptions, ",");
										    	while (parser2.hasMoreTokens()) {
										    		String option = StringUtils.trimToNull(parser2.nextToken());
										    		if (option != null) {
											    		String formatted = (format != null) ? ResponseViewHandler.PROPERTY_REFERENCE_PATTERN.matcher(format).replaceAll(option) : option;
														String localized = messageSource.getMessage(formatted, null, null, request.getLocale());
														if (StringUtils.equalsIgnoreCase(strval, option) 
															|| StringUtils.equalsIgnoreCase(strval, localized)) {
															// Validate option against selected option values
															propValue = "null".equalsIgnoreCase(option) ? null : option;
															// The first matching option wins. An option
															// literally named "null" stores null, so an explicit
															// empty choice can be listed.
															found = true;
															break;
														}
										    		}
										    	}
										    	
										    	// A value outside the options fails the request with
										    	// a localized message. The only exception is a
										    	// project's category, which keeps the free text as
										    	// sent.
										    	if (!found && !(dto instanceof ProjectDto && property.equals("category"))) {
									            	String errorMsg = messageSource.getMessage("errors.invalid.field.value", new Object[] {alias, strval}, "{0}: \"{1}\" is not a valid value", request.getLocale());
											        throw new IllegalArgumentException(errorMsg);										    		
										    	}
										    	
											} else if (ref != null && (propValue instanceof String)) {
												// Recognize localized values by the defined references
												String format = getFormat(dto.getClass(), view, property, alias);
												// Without a format entry the string is set as sent.
												// With one, the resolved object's current display
												// text is rebuilt for comparison.
												if (format != null) {
											    	// Each placeholder in the format is replaced by the
											    	// named property of the resolved object, which
											    	// yields the message key for that object's display
											    	// text.
											    	format = RegexpUtils.replaceAllRegexpMatches(format, ResponseViewHandler.PROPERTY_REFERENCE_PATTERN, 
											    		new RegexpUtils.IReplacementLogic() {
															@Override
											        		public String getReplacement(Matcher matcher) {
											        			// Replace '{X}' with bean's X property value
											        			String property = matcher.group(1);
											        			String replace = null;
											        			try {
											        				// String.valueOf turns a null property into the text
											        				// "null"; a property that cannot be read leaves the
											        				// replacement null.
											        				replace = String.valueOf(PropertyUtils.getProperty(ref, property));
												        		} catch (Throwable e) {
												        			// OK
												        		}
											        			
											        			return replace;
											        		}
											    	    });
											    	
											    	String refValue = String.valueOf(PropertyUtils.getProperty(ref, property));
													// The raw property value is the message default, so
													// locValue equals that raw value when no message
													// exists for the key.
													String locValue = messageSource.getMessage(format, null, refValue, request.getLocale());
													// Input equal to the displayed text is treated as
													// unchanged and skipped, so the raw value already on
													// the clone is not replaced by its translation.
													if (StringUtils.equals((String)propValue, locValue)) {
														// Skip localized value
														continue;
													}
												}
											}
											
											// Finally set property to cloned Dto
											PropertyUtils.setProperty(dto, property, propValue);
										}
									}
								} catch (IllegalArgumentException ex) {
									// IllegalArgumentException carries user-facing validation
									// messages and aborts the whole decode; any other failure only
									// drops this one property after logging.
									throw ex;
								} catch (Throwable ex) {
									logger.warn("setProperty(" + property + ") of " + dto + " failed", ex);
								}
							}
						}
						
				        // Fields still left in obj were not claimed by the view. For artifacts,
				        // each one that is not a bean property becomes a custom attribute; tracker
				        // items are handed to decodeTrackerItem instead.
				        if (dto instanceof ArtifactDto) {
				        	ArtifactDto artifact = (ArtifactDto)dto;
				        	if (obj.size() > 0) {
				        		// Copy all unknown fields to artifact custom attributes
					        	Iterator<Map.Entry<String, JsonNode>> fit = obj.fields();
					        	while (fit.hasNext()) {
					        		Map.Entry<String, JsonNode> attribute = fit.next();
					    			PropertyDescriptor property = null;

					    			// A key that is not a readable property name makes the lookup
					    			// throw; that counts as "no property" and routes the field to
					    			// the attributes.
					    			try {
					    				// Try to get a known property descriptor
					    				property = PropertyUtils.getPropertyDescriptor(dto, attribute.getKey());
					        		} catch (Throwable ex) {
					        			property = null;
					        		}
					    			
				        			if (property == null) {
				        				Object attrValue = null;
				        				
				        				if (attribute.getValue() != null && !attribute.getValue().isNull()) {
				        					// The value class comes from the metadata registry, by
				        					// the artifact's type id and the key. Unknown
				        					// attributes are bound as plain Object, so they become
				        					// Jackson's generic maps, lists, strings and numbers.
				        					TrackerLayoutLabelDto attrDef = EntityMetadataRegistry.getInstance().getDefinition(artifact.getTypeId(), attribute.getKey());
					        				// Parse value according known field type from meta data registry
					        				Class<?> attrType = (attrDef != null) ? attrDef.getValueClass() : Object.class;
				        				    attrValue = objectMapper.treeToValue(attribute.getValue(), attrType);
				        				} 
				        				
				        				// JSON null still stores the attribute, with a null value,
				        				// rather than skipping it.
				        				artifact.setAttribute(attribute.getKey(), attrValue);
				        			}
					        	}
				        	}
						
				        } else if (dto instanceof TrackerItemDto) {
				        	// The tree handed on has already lost the fields this view consumed,
				        	// so only the remaining keys are available to the layout pass. ref,
				        	// possibly null, acts as the original item.
				        	dto = decodeTrackerItem(tree, (TrackerItemDto)dto, (TrackerItemDto)ref, view, request);
				        }
					}
					
					// Without a configured view this is the resolved reference itself, possibly
					// null.
					result = dto;
				
			} else {
				// Resolve from uri, db id or known references, e.g /artifact/1234, 123, "Incorrect" 
				result = resolve(request, tree, type.getRawClass(), oldVal);
			}
		}
		
    	return result;
    }

    /**
     * Resolve the tracker item fields from Json tree
     * @param tree Json tree
     * @param item the tracker item to resolve to
     * @param orig the original tracker item, if there is a referenced item
     * @param view field view
     * @param request servlet request
     * @return resolved tracker item
     * @throws Exception any exception
     */
    public TrackerItemDto decodeTrackerItem(JsonNode tree, TrackerItemDto item, TrackerItemDto orig, String view, HttpServletRequest request) throws Exception {
    	// The current user drives every check below: field access, editability, workflow
    	// transitions, and the handler used for layouts and choice options.
    	UserDto user = ControllerUtils.getCurrentUser(request);
    	
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        
    	// Get the tracker from Dto
        TrackerDto tracker = item.getTracker();
	    TrackerLayoutDto layout = null;
	    
	    if (tracker == null) {
	        // An item without a tracker takes one from the request path. For "/tracker/1234/item"
	        // the search for '/' starts at index 10 and finds index 13, so "/tracker/1234" is
	        // resolved through resolveURI.
	        int idx = StringUtils.indexOfAny(request.getPathInfo(), new String[] { "/tracker/", "/category/" });
	        if (idx != -1 && (idx = request.getPathInfo().indexOf('/', idx + 10)) > 0) {
	        	// Create the referenced tracker and attach to this item
	        	item.setTracker(tracker = (TrackerDto)resolveURI(request, request.getPathInfo().substring(0, idx)));
	        	
	        } else if ((idx = StringUtils.indexOf(request.getPathInfo(), "/item/")) == 0 && (idx = request.getPathInfo().indexOf('/', idx + 6)) > 0) {
	        	// Get the referenced item and re-use it
	        	if ((orig = (TrackerItemDto)resolveURI(request, request.getPathInfo().substring(0, idx))) != null) {
		        	// Only paths starting with "/item/" qualify. For "/item/55/x" the prefix
		        	// "/item/55" is resolved, and a clone of that item becomes the item to modify,
		        	// with the found item as orig. A bare "/item/55" has no later '/' and resolves
		        	// nothing.
		        	tracker = orig.getTracker();
	        		// Create a clone of original item to modify
	        		item = orig.clone();
	        	}
	        }
	    }
	    
	    // Without a tracker carrying an id the request fails with a localized invalid-value
	    // message.
	    if (tracker == null || tracker.getId() == null) {
        	String errorMsg = messageSource.getMessage("errors.invalid.value", new Object[] {tracker, "tracker"}, "{0} is not a valid {1} value", request.getLocale());
	        throw new IllegalArgumentException(errorMsg);
	    }

	    // An update always keeps the original's tracker, whatever the body or path named. A new
	    // item gets the current user as submitter.
	    if (orig != null) {
	    	// Make sure we use the same tracker
	        item.setTracker(tracker = orig.getTracker());
	    
	    } else {
	    	// Set the current user as submitter
	    	item.setSubmitter(user);
	    }
	    
	    // On workflow trackers the status comes from the "status" key, matched against the status
	    // field's choice options; an unknown value fails the request.
	    if (tracker.isUsingWorkflow()) {
	    	JsonNode status = tree.get("status");
	    	if (status != null) {
	    		// Set status if needed
		        item.setStatus(decodeChoiceOption(status, resolver.getFieldChoiceOptions(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID), request.getLocale(), messageSource));

			} else if (orig == null) {
		        // A new item sent without status needs at least one initial transition available
		        // to the user, otherwise access is denied.
		        List<WorkflowTransitionDto> initialTransitions = trackerItemManager.getAvailableTransitions(request, user, item);
		        if (initialTransitions == null || initialTransitions.isEmpty()) {
		            throw new AccessRightsException("User " + user + " has no permission to execute the initial state transition on " + tracker);
		        }
		        
		        // Exactly one initial transition sets the status to its target; with several, the
		        // status stays unset here.
		        if (initialTransitions.size() == 1) {
		            item.setStatus(initialTransitions.get(0).getToStatus());
		        }
	        }
	    }
	    	
	    // Check if an initial transition has defined
	    WorkflowTransitionDto transition = trackerItemManager.getTransitionToExecute(request, user, tracker, item, orig, resolver, null);
	    // When the manager reports a transition to execute, its layout decides the editable
	    // fields. Otherwise the item must be editable by the user, and its normal layout is used.
	    if (transition != null) {
	    	layout = resolver.getTransitionLayout(tracker.getId(), transition);
	    	
	    } else if (!resolver.isEditable(item)) {
        	String errorMsg = messageSource.getMessage("issue.not.editable.by.user", new Object[] {item, user}, "{0} not editable by user {1}", request.getLocale());
	        throw new AccessRightsException(errorMsg);
	    
	    } else {
	        // get the item's layout to create a JSON with all fields + field validations
	        layout = resolver.getItemLayout(item);
        }

	    // Get fields of the tracker layout
	    List<TrackerLayoutLabelDto> fields = layout.getFields();
	    // A layout without fields leaves the item as built so far.
	    if (fields == null || fields.size() <= 0) {
	    	// Nothing to change
	    	return item;
	    }
	    
    	// Read field values from view
        for (TrackerLayoutLabelDto field : fields) {
        	// Only real, editable, non-pseudo fields are read, and only those passing the
        	// hasAccess check with level 2. A field missing from the JSON keeps its current value.
        	if (field.getId() != null && field.getId().intValue() > 0
	        	&& TrackerLayoutLabelDto.isEditableAtAll(field.getId()) && !TrackerLayoutLabelDto.pseudoFields.contains(field.getId())) {
	
        		// Skip fields that cannot be edited
        		if (resolver.hasAccess(item, layout, field, 2)) {
	            	// Use alias name for the field, e.g. ":status" or ":startDateAndTime"
	            	String fieldName = TrackerItemFieldHandler.getRestFieldName(field);
	            	// JSON keys are the REST field names from getRestFieldName, not the layout
	            	// labels.
	            	JsonNode value = tree.get(fieldName);
	            	if (value != null) {
	            		if (field.isTable()) {
	            			// Resolve table data
	            			int tableIndex = field.getTableIndex();
	            			
	            			// The table is cleared before reading, so the sent rows replace all
	            			// existing rows. An empty array leaves the table empty, and a
	            			// non-array fails the request.
	            			item.setTable(tableIndex, null);
	            			
	            			if (value.isArray()) {
	            				int rowCount = value.size();
	            				if (rowCount > 0) {
			            			List<TrackerLayoutLabelDto> columns = field.getTableColumns();
			            			if (columns != null && columns.size() > 0) {
			            				// colPos is the cell position inside each row array,
			            				// counted over the layout's column list; colIdx is the
			            				// index the cell is stored under. Both skipped and read
			            				// columns advance colPos, so positions stay aligned.
			            				int colPos = 0;
			            				
			            				// Read table data
			            				for (TrackerLayoutLabelDto column : columns) {
		            						int colIdx = column.getTableColumnIndex();
				                			
			            					// Skip if no permissions
				                			if (!resolver.hasAccess(item, layout, column, 2)) {
				                				// Columns the user may not edit still take up their
				                				// position in each row, but the sent cells are
				                				// ignored. For updates, the original's cells are
				                				// copied back for each sent row, because the table
				                				// was cleared.
				                				if (orig != null) {
				                					// Preserve original value
				                    				for (int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
				                    					String origValue = orig.getTableCell(tableIndex, rowIdx, colIdx);
				                    					if (origValue != null) {
				                    						item.setTableCell(tableIndex, rowIdx, colIdx, origValue);
				                    					}
				                    				}
				                				}
				                				
				                				// Continue with the next column position
				                				++colPos;
				                				continue;
				                			}
				                			
				                			// Get input type
				                			JavaType columnType = null;
				                			Object columnValue = null;
				                			String columnView = null;
		        							Map<Object, TrackerChoiceOptionDto> columnOptions = null;
				                			
				                			// The column's input type chooses how a cell decodes:
				                			// 5 and 7 as a list of NamedDto references, 6 against
				                			// the column's choice options, 8 and 9 as strings (a
				                			// list when multi-select), and anything else by the
				                			// value class of its input type.
				                			switch (column.getInputType()) {
				                			case 5:
				                			case 7:
				                				// Reference columns
				    							columnType = CollectionType.construct(List.class, objectMapper.constructType(NamedDto.class));
				    							columnView = ReferenceOnly;
				                				break;
				                				
				                			case 6:
				                				// Choice option columns
				    							columnOptions = resolver.getFieldChoiceOptions(tracker, column.getId());
				                				break;

				                			case 8:
				                			case 9:
				                				columnType = objectMapper.constructType(String.class);
						    					if (Boolean.TRUE.equals(column.getMultipleSelection())) {
					    							// Build complex object type (potentially multi-select)
					    							columnType = CollectionType.construct(List.class, columnType);
						                		}
				                				break;
				                				
				                			default:
				                				columnType = objectMapper.constructType(TrackerLayoutLabelDto.getValueClass(column.getInputType()));
				                				break;
				                			}
			
			            					// Set row value
					                		for (int rowIdx = 0; rowIdx < rowCount; ++rowIdx) {
					                			// Get the value
					                			JsonNode row = value.get(rowIdx);
					                			// Each row must be an array with exactly one cell
					                			// per layout column, inaccessible ones included. A
					                			// shorter or longer row fails with a message naming
					                			// the field and row, such as "<field>[2]".
					                			if (!row.isArray() || row.size() != columns.size()) {
						    		            	String errorMsg = messageSource.getMessage("errors.invalid.value", new Object[] {fieldName + "[" + rowIdx + "]", fieldName + " row"}, "{0} is not a valid {1} value", request.getLocale());
						    				        throw new IllegalArgumentException(errorMsg);
					                			}

			                					// columnType is null only for choice columns, which
			                					// decode through decodeChoiceOptions and so yield a
			                					// list.
			                					if (columnType != null) {
					                				// Parse value according to Java type
			    	        	        			columnValue = decode(row.get(colPos), columnType, columnView, null, request);
			                					} else {
			                						// Parse value according to choice options
			                						columnValue = decodeChoiceOptions(row.get(colPos), columnOptions, request.getLocale(), messageSource);
			                					}
				                				
			                					// A null cell is not written, so it stays empty in
			                					// the cleared table.
			                					if (columnValue != null) {
			                						// Set item table cell value
				                					String encoded = null;
				                					
				    	        					// List values are encoded by kind. An empty list
				    	        					// clears the cell, language and country lists become
				    	        					// comma-joined codes, tracker items become reference
				    	        					// cells, and other references become the id string
				    	        					// from getReferenceIds.
				    	        					if (columnValue instanceof List) {
				    	        						// The field has already parsed into list by field type being List
				    	        						List valueList = (List)columnValue;
				    	        						
				    	        						if (valueList.isEmpty()) {
				        	        						encoded = null;
	
				    	        						} else if (column.isLanguageField() || column.isCountryField()) {
				            								// Join value list with comma
				            								encoded = StringUtils.join(valueList, ',');
				            								
				    	        						} else {
					    	        						// Set as references
				    	        							List<TrackerItemReferenceWrapperDto> itemRefs = null;
				    	        							
					    	        						// Tracker item elements are collected as reference
					    	        						// wrappers; when there is at least one, they form
					    	        						// the cell value and the loop moves on to the next
					    	        						// row.
					    	        						for (Object elem : valueList) {
					    	        							if (elem instanceof TrackerItemDto) {
					    	        								if (itemRefs == null) {
					    	        									itemRefs = new ArrayList<TrackerItemReferenceWrapperDto>(valueList.size());
					    	        								}
					    	        								itemRefs.add(new TrackerItemReferenceWrapperDto((TrackerItemDto)elem));
					    	        							}
					    	        						}
					    	        						
					    	        						if (itemRefs != null) {
					    	        							// Set item array list reference
						    		        	    		item.setTableReferenceCell(tableIndex, rowIdx, colIdx, itemRefs);
						    		        	    		continue;
					    	        						}
					    	        						
				    	        							encoded = ReferenceHandlerSupport.getReferenceIds(valueList);
				    	        						}
				    	        						
				    	        						
				    	        					} else if (columnValue instanceof TrackerItemDto) {
			    	        							// A single tracker item is stored as a one-reference
			    	        							// cell instead of an encoded string.
			    	        							item.setTableReferenceCell(tableIndex, rowIdx, colIdx, new TrackerItemReferenceWrapperDto((TrackerItemDto)columnValue));
			    	        							continue;
				    	        						
				    	        					} else {
					                					// Scalars are turned into the stored string form by
					                					// TrackerLayoutLabelDto.encodeString.
					                					encoded = TrackerLayoutLabelDto.encodeString(columnValue);
				    	        					}
				    	        					
				      		        	    		item.setTableCell(tableIndex, rowIdx, colIdx, encoded);
			                					}
					                		}
					                		
					                		++colPos;
				                		}
			            			}
	            				}
	            			} else {
			    	            // A table field must be sent as an array of rows; anything else
			    	            // fails with a localized message naming the field and "table".
			    	            String errorMsg = messageSource.getMessage("errors.invalid.value", new Object[] {fieldName, "table"}, "{0} is not a valid {1} value", request.getLocale());
						        throw new IllegalArgumentException(errorMsg);
	            			}
	            			
	            		} else if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
	    					// ":attachments" as array of ArtifactDto instances
	            			if (!value.isNull()) {
		    	        		// Check permissions to add attachments
		    	        		boolean includingAttachments = resolver.checkUserItemPermission(item, TrackerPermission.issue_comment_add);
		    	        		// Process attached files only if permissions to add comment present
		    	        		if (includingAttachments) {
		    	        			// Attachments are read only when the user may add comments.
		    	        			// Without that permission the field is ignored rather than
		    	        			// rejected.
		    	        			List<ArtifactDto> attachments = new ArrayList<ArtifactDto>();

		    	        			// An array holds several comment/attachment groups and a
		    	        			// single object holds one. Elements that are null or carry a
		    	        			// uri or id add nothing.
		    	        			if (value.isArray()) {
		    	        				// Process as array of attachments and/or comments
			            				int size = value.size();
			            				if (size > 0) {
			            					// Process the list of values
				                			for (int i=0; i < size; ++i) {
				                				decodeAttachmentGroup(value.get(i), attachments, includingAttachments, request);
				                			}
			            				}
		    	        			} else {
		    	        				// Process as a single value
		    	        				decodeAttachmentGroup(value, attachments, includingAttachments, request);
		    	        			}
		    						
		    						// Set or add to item attachments
		    						if (attachments.size() > 0) {
		    							// New entries are appended to a copy of the item's current
		    							// attachments, so attachments already on the item are
		    							// kept.
		    							List<? extends ArtifactDto> existing = item.getAttachments();
		    							if (existing != null && existing.size() > 0) {
		    								// Add to existing attachment array
		    								List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>(existing);
		    								newAttachments.addAll(attachments);
		    								// Set new attachments
		    								item.setAttachments(newAttachments);
		    								
		    							} else {
		    								// Just set attachments
		    								item.setAttachments(attachments);
		    							}
		    						}
		    	        		}
		    	        	}
	            		} else if (field.isChoiceField() && !TrackerItemFieldHandler.fieldIsReference(field)) {
	    					// Non-reference choice fields resolve against the tracker's options
	    					// for that field. Foreign keys take one option and other fields a
	    					// list; unknown values fail the request.
	    					Map<Object, TrackerChoiceOptionDto> choiceOptions = resolver.getFieldChoiceOptions(tracker, field.getId());
	        	        	// Get value(s) of choice field(s)
	        				if (field.isForeignKey()) {
	        					TrackerChoiceOptionDto fieldValue = decodeChoiceOption(value, choiceOptions, request.getLocale(), messageSource);
			    	        	// Set field's value
	        					field.setValue(item, fieldValue);	        				
	
	        				} else {
	        					List<TrackerChoiceOptionDto> fieldValues = decodeChoiceOptions(value, choiceOptions, request.getLocale(), messageSource);
			    	        	// Set field's value
	        					field.setValue(item, fieldValues);	        					
	        				}
	        				
	    				} else {
	    					
		        	        JavaType fieldType = null;
		        	        String fieldView = null;
	
	    					// The remaining fields go through decode with a type chosen per kind.
	    					// The ReferenceOnly view makes nested objects resolve as references
	    					// without copying their fields.
	    					if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId()) || TrackerItemFieldHandler.TEMPLATE_LABEL_ID.equals(field.getId())) {
	    			        	// Build single reference field (Parent, Template)
	    			        	fieldType = objectMapper.constructType(TrackerItemDto.class);
	    			        	fieldView = ReferenceOnly;
	    					
	    					} else if (!TrackerItemFieldHandler.CHILDREN_LABEL_ID.equals(field.getId()) && !TrackerItemFieldHandler.REFERERS_LABEL_ID.equals(field.getId())) {
		    		        	// Reference choice fields decode to NamedDto references, as a list
		    		        	// unless the field is a foreign key.
		    		        	if (field.isChoiceField()) {
			    		        	// Build reference field or field that supports only selection from options list
			    		        	fieldType = objectMapper.constructType(NamedDto.class);
			    		        	fieldView = ReferenceOnly;
	
			    					// All fields support multi-selection except foreign keys, like Status, Owner, Caller, Project, e.g. Issue#Project
			    	        		if (!field.isForeignKey()) {
			    	        			// Build complex object type (potentially multi-select)
			    	        			fieldType = CollectionType.construct(List.class, fieldType);
			    	        		}
			    	        		
		    	        		} else if (field.isLanguageField() || field.isCountryField()) {
		    	        			// Language and country fields are stored as comma separated locale strings
		    	        			fieldType = objectMapper.constructType(String.class);
		    	        			
			    	        		// Language and country values are plain strings; with multiple
			    	        		// selection they decode as a list and are joined further down.
			    	        		if (Boolean.TRUE.equals(field.getMultipleSelection())) {
			    	        			// Build complex object type (potentially multi-select)
			    	        			fieldType = CollectionType.construct(List.class, fieldType);
			    	        		}
			    	        	} else {
									// Simple scalar type
		    	        			fieldType = objectMapper.constructType(field.getValueClass());
		    	        		}
	    			        	
	    					} else {
		    					// ":children"/":referrers" as array of TrackerItemDto
		    		        	fieldType = CollectionType.construct(List.class, objectMapper.constructType(TrackerItemDto.class));
		    		        	fieldView = ReferenceOnly;
	    					}
			    		  	
		    				// Update field value
			        		Object fieldValue = decode(value, fieldType, fieldView, null, request);
			        		// Map description format options
			        		if (field.getId().intValue() == 84) {
			        			// The value of the field with id 84 is passed through
			        			// decodeDescriptionFormat, which maps blank or unmatched input to
			        			// the default code "".
			        			fieldValue = decodeDescriptionFormat((String)fieldValue, request.getLocale(), messageSource);
			        			
			        		} else if (fieldValue instanceof List) {
			        			// Empty lists clear the field. Language and country lists are
			        			// joined, so ["en","de"] becomes "en,de"; other lists are set as
			        			// they are.
			        			List valueList = (List)fieldValue;
			        			if (valueList.isEmpty()) {
			        				fieldValue = null;
			        				
		        				} else if (field.isLanguageField() || field.isCountryField()) {
		        					fieldValue = StringUtils.join(valueList, ',');
			        			}
			        		}
			    	        
			        		// setValue runs even for null, so a field sent as JSON null is
			        		// cleared.
			        		field.setValue(item, fieldValue);
	    				}
	            	}
        		}
        	}
        }
    	
        return item;
    }
    
    /**
     * Resolve a reference to referenced object. The reference may look like:
     * <code>
     *  { "id": 1001, "info":"..." }   
     * </code> 
     * or:
     * <code>
     *  { "uri": "/project/1001", "info":"..." }   
     * </code> 
     * @param request servlet request
     * @param ref reference descriptor
     * @param type target type
     * @param oldVal optional old value
     * @return resolved entity, or <code>null</code> if the reference did not match any object
     */
    public Object resolve(HttpServletRequest request, JsonNode ref, Class<?> type, Object oldVal) throws InstantiationException, IllegalAccessException {
    	Object result = null;
    	
    	// Objects resolve by "uri" first. Only when that yields nothing and an "id" is present
    	// does a NamedDto type use the id.
    	if (ref != null && ref.isObject()) {
    		if ((result = resolve(request, ref.get("uri"))) == null && ref.has("id") && NamedDto.class.isAssignableFrom(type)) {
    			// Statuses and association types are built directly from id and optional name,
    			// without any lookup. Other named types are fetched from EntityCache by the group
    			// type derived from the class.
    			if (ArtifactStatusDto.class.isAssignableFrom(type)) {
    				// Create a new status without validation
    				result = new ArtifactStatusDto(Integer.valueOf(ref.get("id").asInt()), ref.has("name") ? ref.get("name").asText() : null);
    				
    			} else if (AssociationTypeDto.class.isAssignableFrom(type)) {
    				// Create a new association type without validation
    				result = new AssociationTypeDto(Integer.valueOf(ref.get("id").asInt()), ref.has("name") ? ref.get("name").asText() : null);
    				
    			} else {
	    			// Get the named object from cache
    				result = EntityCache.getInstance(null).get(GroupTypeClassUtils.classToGroupType(type.asSubclass(NamedDto.class)), Integer.valueOf(ref.get("id").asInt()));
    			}
    			
    		} else if (type.isInstance(oldVal)) {
    			// Old value became valid
    			result = oldVal;
    		}
    	} else {
    		// Non-object nodes are treated as path strings, so numbers and other values yield null
    		// here.
    		result = resolve(request, ref);
    	}
    	
    	// A result of a different class is accepted only when the target is a ReferenceDto type
    	// and the result is referable. It is then wrapped in a new instance of the target, for
    	// example a tracker item found by uri for a VersionReferenceDto target.
    	if (result != null && !type.isInstance(result)) {
    		// Check if is reference
    		if (!ReferenceDto.class.isAssignableFrom(type) || !(result instanceof ReferableDto)) {
            	// In every other case the request fails with a message naming the JSON node and
            	// the expected type's simple name.
            	String errorMsg = messageSource.getMessage("errors.invalid.value", new Object[] {ref, type.getSimpleName()}, "{0} is not a valid {1} value", request.getLocale());
		        throw new IllegalArgumentException(errorMsg);
    		}

    		// The target class is instantiated reflectively, so ReferenceDto types used here need
    		// an accessible no-arg constructor.
    		@SuppressWarnings({ "rawtypes", "unchecked" })
    		ReferenceDto<ReferableDto> refDto = (ReferenceDto)type.newInstance();
    		EntityResolver.setReferableDto(refDto, (ReferableDto)result);
    		result = refDto;
    	}
    	
    	return result;
    }
    
    /**
     * Resolve a reference to referenced object. The reference may look like:
     * <code>
     *  "/project/1001"
     * </code> 
     * @param request servlet request
     * @param ref reference descriptor
     * @return resolved entity, or <code>null</code> if the reference is not an URI
     */
    public Object resolve(HttpServletRequest request, JsonNode ref) {
    	Object result = null;
    	
    	// Only trimmed text containing '/' counts as a path. Other text, such as an option name
    	// like "Open", returns null and is left to the caller.
    	if (ref != null && ref.isTextual()) {
    		String uri = StringUtils.trimToNull(ref.asText());
    		if (uri != null && StringUtils.contains(uri, '/')) {
    			// Resolve referenced URI
    			if ((result = resolveURI(request, uri)) == null) {
    				// Get the ending segment as db id, i.e. "/artifact/1001" ~> "1001"  
			        int sep = uri.lastIndexOf('/');
					// When no @ResponseView handler answers, the path is split at its last '/':
					// "/artifact/1001" gives the prefix "/artifact" and the id 1001. A path whose
					// only '/' is the first character, such as "/1001", is not split.
					if (sep > 0) {
		        		// Get object from cache
		        		String type = StringUtils.trimToNull(uri.substring(0, sep));
		        		Integer id = NumberUtils.createInteger(uri.substring(sep + 1));

						// Prefixes are compared ignoring case. User groups and tracker, category
						// and repository types have dedicated lookups, and the category and
						// repository lookups reject types of the wrong kind.
						if ("/user/group".equalsIgnoreCase(type)) {
							// Get user group by id
							result = UserManager.getInstance().getUserGroup(id);
							
						} else if ("/tracker/type".equalsIgnoreCase(type)) {
							// Get tracker type by id
							result = TrackerTypeDto.getInstance(id);
							
						} else if ("/category/type".equalsIgnoreCase(type)) {
							// Get category type by id
							result = TrackerTypeDto.getInstance(id);
							if (!TrackerTypeDto.isCategoryType((TrackerTypeDto)result)) {
								// Not a category type
								result = null;
							}
							
						} else if ("/repository/type".equalsIgnoreCase(type)) {
							// Get repository type by id
							result = TrackerTypeDto.getInstance(id);
							if (!TrackerTypeDto.isRepositoryType((TrackerTypeDto)result)) {
								// Not a repository type
								result = null;
							}
							
						} else if (type != null) {
							// Any other prefix is looked up in config in lower case, such as the
							// key "/artifact". A positive integer value is the entity type id used
							// for the EntityCache lookup; a missing or non-numeric entry leaves
							// the result null.
							int typeId = NumberUtils.toInt(config.getProperty(type.toLowerCase()));
							if (typeId > 0) {
								// Get object by type id and id from entity cache
								result = EntityCache.getInstance(null).get(Integer.valueOf(typeId), id);
							}
						}
	    			}
    			}
    			
    			// A path that names nothing raises ResourceNotFoundException, so a dangling link
    			// is reported as an error instead of being treated like an absent value.
    			if (result == null) {
            		// Tried to resolve an existing URI, throw resource not found error
            		throw new ResourceNotFoundException(uri);
    			}
    		}
    	}
    	
    	return result;
	}
		
	/**
	 * Resolve entity permission from its bit or name
	 * @param permissionType permission type
	 * @param id permission bit
	 * @param name permission name
	 * @param locale locale
	 * @param messageSource message source
	 * @return the resolved permission, or <code>null</code> if not found
	 */
	public static <T extends EntityPermission> T resolveEntityPermission(Class<T> permissionType, Integer id, String name, Locale locale, MessageSource messageSource) {
		// Scans the constants of the permission enum in declaration order and returns the first
		// match. When id is given, only the bit is compared and name is ignored.
		for (T permission : permissionType.getEnumConstants()) {
			if (id != null) {
				if (permission.bit() == id.intValue()) {
					return permission;
				}
				
			} else if (name != null) {
				// Names match either the constant name or its label from
				// "permission.<name>.label", ignoring case. The constant name serves as the label
				// when no message exists.
				String localName = messageSource.getMessage("permission." + permission.name() + ".label", null, permission.name(), locale);
				if (StringUtils.equalsIgnoreCase(name, permission.name()) || StringUtils.equalsIgnoreCase(name, localName)) {
					return permission;
				}
			}
		}
		// Also reached when both id and name are null.
		return null;
	}

	/**
	 * Get the view name that is used for the property resolving of the given class
	 * @param dtoClass dto class
	 * @param viewName the desired name
	 * @return the view name, <code>null</code> if not defined
	 * @see ResponseView
	 */
	public static String getView(Class<?> dtoClass, String viewName) {
    	
		// A requested view wins only if config has an entry of exactly that name; a blank or
		// unknown name falls back to the class hierarchy.
		if (!StringUtils.isBlank(viewName)) {
			// Check if the property resolver is defined in configuration
	    	if (config.getProperty(viewName) != null) {
	    		return viewName;
	    	}
		}
		
		// Get defined resolver for object type
		for (Class<?> type = dtoClass; type != null; type = type.getSuperclass()) {
    		// Simple class names are tried from dtoClass up through its superclasses, ending with
    		// Object, so a subclass without its own entry uses its nearest configured ancestor's
    		// view.
    		viewName = type.getSimpleName();
	    	if (config.getProperty(viewName) != null) {
	    		return viewName;
	    	}
		}

		// null means no configured view, which decode handles the same way as ReferenceOnly.
		return null;
	}

	/**
	 * Get field alias value
	 * @param dtoClass dto class
	 * @param view view name
	 * @param property property
	 * @param alias alias name
	 * @return the field value, <code>null</code> if not defined
	 */
    public static String getFormat(Class<?> dtoClass, String view, String property, String alias) {
		// Keys are tried from most to least specific: "<view>.<alias>", "<view>.<property>", then
		// for each class upward "<Class>.<alias>" and "<Class>.<property>". For view V, property
		// status.name and alias name, the order is V.name, V.status.name, <Class>.name,
		// <Class>.status.name.
		String format = null;
		
    	// First check for a view level alias assignment  
    	if ((format = config.getProperty(view + "." + alias)) != null) {
    		return format;
    	}

		// Then check for view level property assignment
		if ((format = config.getProperty(view + "." + property)) != null) {
			return format;
		}
		
		// Check for global level alias assignment (implicit by the Dto class) 
		for (Class<?> type = dtoClass; type != null; type = type.getSuperclass()) {
        	if ((format = config.getProperty(type.getSimpleName() + "." + alias)) != null) {
        		return format;
        	}
        	
        	// Check for global level property assignment
        	if ((format = config.getProperty(type.getSimpleName() + "." + property)) != null) {
        		return format;
        	}
		}
		
		return null;
	}

    /**
	 * Get field alias property value
	 * @param dtoClass dto class
	 * @param view view name
	 * @param field field property name
	 * @param alias alias name
	 * @param property property suffix
	 * @return the field value, <code>null</code> if not defined
	 */
    public static String getFieldProperty(Class<?> dtoClass, String view, String field, String alias, String property) {
		// Uses the same search order as getFormat with an added ".<property>" suffix, so
		// "V.name.options" is tried before "V.status.name.options". decode uses it with the
		// suffixes "view" and "options".
		String format = null;
		
    	// First check for a view level alias assignment  
    	if ((format = config.getProperty(view + "." + alias + "." + property)) != null) {
    		return format;
    	}

		// Then check for view level property assignment
		if ((format = config.getProperty(view + "." + field + "." + property)) != null) {
			return format;
		}
		
		// Check for global level alias assignment (implicit by the Dto class) 
		for (Class<?> type = dtoClass; type != null; type = type.getSuperclass()) {
        	if ((format = config.getProperty(type.getSimpleName() + "." + alias + "." + property)) != null) {
        		return format;
        	}
        	
        	// Check for global level property assignment
        	if ((format = config.getProperty(type.getSimpleName() + "." + field + "." + property)) != null) {
        		return format;
        	}
		}
		
		return null;
	}

    /**
     * Decode description format
     * @param format format value
     * @param locale locale
     * @param messageSource message source
     * @return decoded format value
     */
    public static String decodeDescriptionFormat(String format, Locale locale, MessageSource messageSource) {
    	// Blank or null input, or input that matches no candidate, yields the default code "".
    	if ((format = StringUtils.trimToNull(format)) != null) {
	        // Iterate over Tracker item string formats
    		String[] formats = new String[] { "", "H", "W" };
	    	// Each candidate matches either its code or its localized label under
	    	// "text.format.<code>", ignoring case. The empty code can match only through its
	    	// label, because the input was trimmed to non-empty.
	    	for (String check : formats) {
	        	String localized = messageSource.getMessage("text.format." + check, null, check, locale);
	        	if (StringUtils.equalsIgnoreCase(format, check) || StringUtils.equalsIgnoreCase(format, localized)) {
	        		return check;
	        	}
	        }
    	}
    	// Otherwise use the default format
    	return "";
    }

    /**
     * Decode a choice option from Json value
     * @param value Json choice option value
     * @param choiceOptions available choice options
     * @param locale current locale
     * @param messageSource message source
     * @return resolved TrackerChoiceOptionDto, or <code>null</code> if not resolvable
     */
    public static TrackerChoiceOptionDto decodeChoiceOption(JsonNode value, Map<Object, TrackerChoiceOptionDto> choiceOptions, Locale locale, MessageSource messageSource) {
    	TrackerChoiceOptionDto result = null;
    	
		// Null input, JSON null, or an empty or null options map return null without error. Any
		// other value must resolve, or the call throws.
		if (value != null && !value.isNull() && choiceOptions != null && choiceOptions.size() > 0) {
			String name = null;
			
        	// Get the value
			if (value.isObject()) {
				if (value.has("id")) {
					// An object resolves by "id" through the integer key. An id that is not among
					// the keys does not fall back to the name and fails.
					result = choiceOptions.get(value.get("id").asInt());
					
				} else if (value.has("name")) {
					name = value.get("name").asText();
				}
				
			} else if (value.isInt()) {
				// Only int nodes are looked up by id; other numbers fall through with no name and
				// fail.
				result = choiceOptions.get(value.asInt());
				
			} else if (value.isTextual()) {
				name = value.asText();
			}
			
			// Names first try a direct lookup under the lower-cased name. Then the Integer-keyed
			// entries are scanned, comparing the option name or its localized
			// "tracker.choice.<name>.label", ignoring case.
			if (result == null && (name = StringUtils.trimToNull(name)) != null) {
				// Resolve the reference by name only
				if ((result = choiceOptions.get(name.toLowerCase())) == null) {
					// Check resolved option by name
			    	Iterator<Map.Entry<Object, TrackerChoiceOptionDto>> iter = choiceOptions.entrySet().iterator();
					while (iter.hasNext()) {
				    	Map.Entry<Object, TrackerChoiceOptionDto> check = iter.next();
				    	if (check.getKey() instanceof Integer) {
				    		TrackerChoiceOptionDto checkValue = check.getValue();

				    		String localized = messageSource.getMessage("tracker.choice." + checkValue.getName() + ".label", null, checkValue.getName(), locale);
							if (StringUtils.equalsIgnoreCase(name, checkValue.getName()) 
								|| StringUtils.equalsIgnoreCase(name, localized)) {
								// Found the matching choice option
								result = checkValue;
								break;
							}
				    	}
				    }
				}
			}
			
			// The error message shows the JSON value and the word "option".
			if (result == null) {
		    	String errorMsg = messageSource.getMessage("errors.invalid.value", new Object[] {value, "option"}, "{0} is not a valid {1} value", locale);
		        throw new IllegalArgumentException(errorMsg);
		    }
		}
		
    	return result;
    }
    
    /**
     * Decode a choice option from Json value list
     * @param value Json choice options value
     * @param choiceOptions available choice options
     * @param locale current locale
     * @param messageSource message source
     * @return resolved List of TrackerChoiceOptionDto, or <code>null</code> if not resolvable
     */
    public static List<TrackerChoiceOptionDto> decodeChoiceOptions(JsonNode value, Map<Object, TrackerChoiceOptionDto> choiceOptions, Locale locale, MessageSource messageSource) {
    	List<TrackerChoiceOptionDto> result = null;
    	
		if (value != null && !value.isNull()) {
        	// Arrays decode element by element, and an unknown element fails the whole call. JSON
        	// null elements are dropped, as is every element when there are no options.
        	if (value.isArray()) {
				int size = value.size();
				result = new ArrayList<TrackerChoiceOptionDto>(size);

				for (int i=0; i < size; ++i) {
					TrackerChoiceOptionDto item = decodeChoiceOption(value.get(i), choiceOptions, locale, messageSource);
					if (item != null) {
						result.add(item);
					}
				}
        	} else {
				// A single value gives an immutable one-element list, or null when it decodes to
				// nothing. Null input returns null rather than an empty list.
				TrackerChoiceOptionDto item = decodeChoiceOption(value, choiceOptions, locale, messageSource);
				if (item != null) {
					result = Collections.singletonList(item);
				}
        	}
		}
		
    	return result;
    }
    
    /**
     * Resolve artifact status from name
     * @param user user
     * @param project project
     * @param name status to resolve
     * @param locale locale
     * @param messageSource message source
     * @return the resolved artifact status, otherwise <code>null</code> if status was not resolvable
     */
    public static ArtifactStatusDto resolveArtifactStatus(UserDto user, ProjectDto project, String name, Locale locale, MessageSource messageSource) {
    	if (name != null) {
        	// Options are fetched on every call for the given user and project. The first option
        	// whose name or "document.status.<name>" label matches, ignoring case, is returned; a
        	// null name or no options give null.
        	List<ArtifactStatusDto> options = ArtifactDaoImpl.getInstance().getArtifactStatusOptions(user, project);
			if (options != null && options.size() > 0) {
				for (ArtifactStatusDto option : options) {
					String localized = messageSource.getMessage("document.status." + option.getName(), null, option.getName(), locale);
					if (StringUtils.equalsIgnoreCase(name, option.getName()) 
						|| StringUtils.equalsIgnoreCase(name, localized)) {
						// Return resolved status
						return option;
					}
				}
			}
    	}
    	
    	return null;
    }
    
    /**
     * Decode a group of attachment and/or comments block
     * @param value JSon attachment/comment group block
     * @param attachments output list where to append decoded value
     * @param includingAttachments include attachments from group
     * @param request servlet request
     * @throws Exception any error
     */
	@SuppressWarnings("unchecked")
	protected void decodeAttachmentGroup(JsonNode value, List<ArtifactDto> attachments, boolean includingAttachments, HttpServletRequest request) throws Exception {
		// Only objects without "uri" or "id" are treated as groups; any other node is skipped
		// entirely and appends nothing.
		if (value != null && !value.isNull() && value.isObject() && !value.has("uri") && !value.has("id")) {
			// Process as comment and list of attachments
	    	JavaType attType = objectMapper.constructType(ArtifactDto.class);
	    	// The group decodes as a comment through the "TrackerItemComment" view, which
	    	// determines which JSON fields the comment takes.
	    	ArtifactDto comment = (ArtifactDto)decode(value, attType, "TrackerItemComment", null, request);
	    	if (comment != null) {
	    		// Add new comment if present
	    		boolean addComment = StringUtils.isNotBlank(comment.getDescription());
    			// Set comment type
    			comment.setTypeId(15);
	    			
	        	// Attachments decode through the "TrackerItemAttachment" view. Entries with an id
	        	// are kept as existing references, and entries with a name become new attachments
	        	// sharing the comment's type, parent and description. Entries with neither are
	        	// dropped.
	        	if (includingAttachments) {
	    	    	// Read attachments of the comment
	    	    	List<ArtifactDto> attached = (List<ArtifactDto>)decode(value.get("attachments"), CollectionType.construct(List.class, attType), "TrackerItemAttachment", null, request);
	    	    	if (attached != null && attached.size() > 0) {
            			// Process each attachment
            			for (ArtifactDto attachment : attached) {
							if (attachment.getId() != null) {
								// Add referenced attachment
								attachments.add(attachment);

							} else if (StringUtils.isNotBlank(attachment.getName())) {
			    	    		// Add new attachment
			        			attachment.setTypeId(comment.getTypeId());
	                    		attachment.setParent(comment.getParent());
								// Use the comment's description
								attachment.setDescription(comment.getDescription());
								attachment.setDescriptionFormat(comment.getDescriptionFormat());
								// Add new attachment
			    	    		attachments.add(attachment);
			    	    		// Include the comment together with the first attachment, 
			    	    		// since no empty attachments are allowed, i.e. must have some contents
			    	    		addComment = false;
			    	    	}
            			}
	    	    	}
	        	}
    	    	
    			// A non-blank comment is added on its own only when no new attachment took over
    			// its description; a blank comment adds nothing.
    			if (addComment) {
    				// Add the comment as a separate comment
    				attachments.add(comment);
    			}
	    	}
		}
	}
	
}
