package com.oblavel.codebeamer.controller.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method whose return value is rendered through a {@code response:} view. The return value handler
 * modifies the model and view by calling
 * <ul>
 * <li>{@code mavContainer.setViewName("response:" + value)}</li>
 * <li>{@code mavContainer.addAttribute("return", <return value>)}</li>
 * </ul>
 * <p>
 * The view is resolved by {@link ResponseViewResolver} and wrapped into a {@link ResponseViewHandler}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseView {
	/**
	 * The empty default yields the view name "response:" with nothing after the prefix.
	 */
	String value() default "";
}
