package com.oblavel.codebeamer.controller.support;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation sets an additional view object into the model.
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestView {

	/**
	 * The view to be inserted to the model under the key provided or under a default one.
	 */
	String value() default "";

	/**
	 * Indicates whether the view is required, or whether it may be {@code null}.
	 * Defaults to {@code true}.
	 */
	boolean required() default true;

}
