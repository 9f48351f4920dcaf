package com.oblavel.codebeamer.manager.workflow;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation on a method of a WorkflowAction to mark it as a predicate
 * determining in which context the action should be applicable or not.
 * 
 * A call of a predicate can implicitly retrieve and bind any number of method
 * arguments annotated by an {@link ActionParam} and if the first unnamed and
 * unannotated parameter of type {@link WorkflowTransitionDto} will
 * automatically be injected with the current operation...
 * 
 * 
 * @see WorkflowAction
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ActionPredicate {

}
