package com.oblavel.codebeamer.controller.rest;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;

/**
 * Generates the OpenAPI (v3) document of the REST controllers marked with {@link OpenAPIDefinition}: one operation per
 * request mapping, with the summary, description, parameters and responses given by their swagger annotations.
 */
public class SwaggerV3Generator {

	/** The package of the REST controllers to document */
	static final String REST_PACKAGE = "com.oblavel.codebeamer.controller.rest";

	/** The servlet path the REST controllers are mapped under */
	static final String REST_PATH = "/rest";

	/**
	 * Registered as a Jackson mixin in generate, so these properties of the OpenAPI model are left
	 * out of the written JSON.
	 */
	@JsonIgnoreProperties({ "specVersion", "jsonSchemaDialect", "webhooks" })
	private abstract static class OpenAPIMixin {
	}

	/**
	 * The same for Schema: these flags and derived properties would otherwise appear in every
	 * parameter schema unless null or empty.
	 */
	@JsonIgnoreProperties({ "specVersion", "exampleSetFlag", "types", "jsonSchema", "jsonSchemaImpl", "exclusiveMaximumValue",
			"exclusiveMinimumValue", "booleanSchemaValue" })
	private abstract static class SchemaMixin {
	}

	/**
	 * @param info the info part of the document
	 * @param root the base URL of the application
	 * @return the OpenAPI document as JSON
	 */
	public String generate(Info info, String root) {
		// The server url is root plus /rest, so the paths below are relative to it: root /app
		// gives server /app/rest.
		OpenAPI openApi = new OpenAPI().info(info).addServersItem(new Server().url(root + REST_PATH));
		Paths paths = new Paths();

		// false turns off the default component filters, so only classes annotated with
		// OpenAPIDefinition are found.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(OpenAPIDefinition.class));
		// A TreeMap keyed by class name fixes the controller order, so the document does not
		// depend on the order of the classpath scan.
		Map<String, Class<?>> controllers = new TreeMap<String, Class<?>>();
		for (BeanDefinition candidate : scanner.findCandidateComponents(REST_PACKAGE)) {
			controllers.put(candidate.getBeanClassName(), ClassUtils.resolveClassName(candidate.getBeanClassName(), getClass().getClassLoader()));
		}

		for (Class<?> controller : controllers.values()) {
			// getMethods also returns public inherited methods, so mappings declared in a
			// superclass are documented for each subclass.
			Method[] methods = controller.getMethods();
			// getMethods gives no fixed order; sorting by the generic signature keeps the output
			// the same between runs.
			Arrays.sort(methods, Comparator.comparing(Method::toGenericString));
			for (Method method : methods) {
				// A merged lookup also finds composed annotations such as GetMapping as a
				// RequestMapping.
				RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
				io.swagger.v3.oas.annotations.Operation doc = method.getAnnotation(io.swagger.v3.oas.annotations.Operation.class);
				// A hidden Operation drops the method even though it is mapped.
				if (mapping == null || (doc != null && doc.hidden())) {
					continue;
				}
				// value and path are aliases; the non-empty one is used. A mapping with neither
				// adds no path and no operation.
				for (String path : mapping.value().length > 0 ? mapping.value() : mapping.path()) {
					// Paths ending in .spr are left out of the document.
					if (!path.endsWith(".spr")) {
						// A missing leading slash is added, so items/{id} becomes /items/{id};
						// methods on the same path share one PathItem.
						PathItem item = paths.computeIfAbsent(path.startsWith("/") ? path : "/" + path, p -> new PathItem());
						// A mapping that names no method is listed as GET only, although Spring
						// accepts any method for it.
						for (RequestMethod requestMethod : mapping.method().length > 0 ? mapping.method() : new RequestMethod[] { RequestMethod.GET }) {
							// A later method with the same path and HTTP method replaces the
							// earlier operation.
							item.operation(PathItem.HttpMethod.valueOf(requestMethod.name()), createOperation(controller, method, doc));
						}
					}
				}
			}
		}
		openApi.paths(paths);

		// NON_EMPTY leaves out nulls and empty strings, lists and maps, which is why empty
		// annotation texts are turned into null.
		ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
				.addMixIn(OpenAPI.class, OpenAPIMixin.class).addMixIn(Schema.class, SchemaMixin.class)
				.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			return mapper.writeValueAsString(openApi);
		} catch (JsonProcessingException ex) {
			// Rethrown unchecked, so callers of generate do not have to handle it.
			throw new IllegalStateException("Cannot write the OpenAPI document", ex);
		}
	}

	private Operation createOperation(Class<?> controller, Method method, io.swagger.v3.oas.annotations.Operation doc) {
		// The id is the bare method name, not qualified by the controller; the tag groups the
		// operations by controller class.
		Operation operation = new Operation().operationId(method.getName()).addTagsItem(controller.getSimpleName());
		if (doc != null) {
			// Swagger annotation attributes default to empty strings; null makes the mapper drop
			// them.
			operation.summary(doc.summary().isEmpty() ? null : doc.summary()).description(doc.description().isEmpty() ? null : doc.description());
		}

		Annotation[][] annotations = method.getParameterAnnotations();
		Class<?>[] types = method.getParameterTypes();
		// Only PathVariable and RequestParam parameters are documented; request bodies and other
		// arguments get no entry.
		for (int i = 0; i < annotations.length; ++i) {
			Parameter parameter = null;
			io.swagger.v3.oas.annotations.Parameter parameterDoc = null;
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof PathVariable) {
					PathVariable variable = (PathVariable) annotation;
					// value wins over name when both are set. Path variables are always marked
					// required.
					parameter = new Parameter().in("path").name(variable.value().isEmpty() ? variable.name() : variable.value()).required(Boolean.TRUE);
				} else if (annotation instanceof RequestParam) {
					RequestParam param = (RequestParam) annotation;
					// required follows the annotation, which defaults to true.
					parameter = new Parameter().in("query").name(param.value().isEmpty() ? param.name() : param.value()).required(param.required());
				} else if (annotation instanceof io.swagger.v3.oas.annotations.Parameter) {
					parameterDoc = (io.swagger.v3.oas.annotations.Parameter) annotation;
				}
			}
			// A swagger Parameter annotation alone documents nothing: it only adds text to a path
			// or query parameter, and hidden removes that parameter.
			if (parameter != null && (parameterDoc == null || !parameterDoc.hidden())) {
				parameter.schema(new Schema<Object>().type(getSchemaType(types[i])));
				if (parameterDoc != null) {
					parameter.description(parameterDoc.description().isEmpty() ? null : parameterDoc.description());
					parameter.example(parameterDoc.example().isEmpty() ? null : parameterDoc.example());
				}
				operation.addParametersItem(parameter);
			}
		}

		io.swagger.v3.oas.models.responses.ApiResponses responses = new io.swagger.v3.oas.models.responses.ApiResponses();
		// Only a direct ApiResponses annotation on the method is read, and only its code and
		// description are used.
		ApiResponses responsesDoc = method.getAnnotation(ApiResponses.class);
		if (responsesDoc != null) {
			for (io.swagger.v3.oas.annotations.responses.ApiResponse response : responsesDoc.value()) {
				responses.addApiResponse(response.responseCode(), new ApiResponse().description(response.description()));
			}
		}
		// Without declared responses a single 200 OK response is listed.
		if (responses.isEmpty()) {
			responses.addApiResponse("200", new ApiResponse().description("OK"));
		}
		return operation.responses(responses);
	}

	/**
	 * @return the OpenAPI type of a parameter of the Java type
	 */
	static String getSchemaType(Class<?> type) {
		// Order matters: Integer and Long are Numbers too, so they are tested before the number
		// case. Short, BigDecimal and other Number subclasses give number.
		if (type == Integer.class || type == int.class || type == Long.class || type == long.class) {
			return "integer";
		} else if (Number.class.isAssignableFrom(type) || type == double.class || type == float.class) {
			return "number";
		} else if (type == Boolean.class || type == boolean.class) {
			return "boolean";
		} else if (type.isArray() || Iterable.class.isAssignableFrom(type)) {
			return "array";
		}
		// Everything else, including String, enums and dates, is listed as string.
		return "string";
	}
}
