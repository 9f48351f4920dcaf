package com.oblavel.codebeamer.manager.testmanagement.parameters;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for the property on bean having placeholders in values. Every
 * bean under the same bean id and property shall eventually have different
 * variable placeholders so the scope is the id. No other information, since
 * the bean properly has a class info.
 *
 * @see ParametersScanner#findParameterizedProperties(Object, Function)
 * @see ParametersScanner#scanVariables(List, PlaceholderResolver, boolean)
 */
@Target(value=ElementType.METHOD)
@Retention(value=RetentionPolicy.RUNTIME)
@Documented
public @interface ParameterizedProperty {

}
