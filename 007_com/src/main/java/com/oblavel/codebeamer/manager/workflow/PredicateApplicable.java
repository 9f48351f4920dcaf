package com.oblavel.codebeamer.manager.workflow;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation on a method of a WorkflowAction to mark it as a predicate
 * determining in which context the whole action should be applicable or not.
 * 
 * Unlike the transition's {@link ActionPredicate predicate}, this predicate be
 * called upon every field (or parameter) of the action.
 * 
 * @see WorkflowAction
 * 
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PredicateApplicable {

}
