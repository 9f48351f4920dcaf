/*
 * Runtime-retained annotation that names a transition predicate plugin on a class or method.
 */
package com.oblavel.codebeamer.manager.workflow;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a transition predicate plugin with its name.
 */
@Documented
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TransitionPredicate {

    // Has no default, so every use must supply the name.
    public String value();

}
