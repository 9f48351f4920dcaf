package com.oblavel.codebeamer.controller.support;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.annotation.ModelAndViewResolver;

/**
 * A {@link ModelAndViewResolver} that resolves the model and view name for a raw {@link ResponseBody}. If the method annotated
 * with {@link ResponseBody} is also annotated with {@link ResponseView} a view named {@code response:<value>} (the annotation's
 * {@code value()}) is returned, with the return value stored in the {@code return} attribute.
 */
public class ResponseModelAndViewResolver implements ModelAndViewResolver {
    @Override
    public ModelAndView resolveModelAndView(Method handlerMethod, Class handlerType, Object returnValue,
            ExtendedModelMap implicitModel, NativeWebRequest webRequest) {
        ModelAndView result = ModelAndViewResolver.UNRESOLVED;

        // A null return value or a method without ResponseBody stays UNRESOLVED, so other
        // resolvers get a chance at it.
        if (returnValue != null && AnnotationUtils.findAnnotation(handlerMethod, ResponseBody.class) != null) {
            ResponseView view = AnnotationUtils.findAnnotation(handlerMethod, ResponseView.class);

            if (view != null) {
                // A missing value becomes an empty suffix, giving the bare view name "response:",
                // which the resolver trims to a null view name.
                result = new ModelAndView("response:" + StringUtils.defaultString(view.value()), "return", returnValue);
            }
        }

        return result;
    }
}
