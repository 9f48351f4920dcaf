package com.oblavel.codebeamer.manager.workflow;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a workflow action plugin class or method.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface WorkflowAction {

	/**
	 * Defines a custom name of the transition action.
	 */
	public String value() default "";

	/**
	 * Defines the icon associated to the plugin specific transition action.
	 */
	public String iconUrl() default "";

	/**
	 * Defines a help URL for the action of a particular plugin.
	 */
	public String helpUrl() default "";

	/**
	 * Defines parameters to forward to this action call.
	 */
	public String parameters() default "";
}
