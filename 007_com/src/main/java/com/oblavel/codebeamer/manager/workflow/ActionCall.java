package com.oblavel.codebeamer.manager.workflow;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation on a method of a WorkflowAction to mark it as a call providing the
 * actual action itself (something it does upon a state transition).
 * 
 * Any number of method arguments may be annotated as an {@link ActionParam}.
 * The first unnamed and unannotated parameter of type
 * {@link WorkflowTransitionDto} will automatically be injected with the current
 * operation.
 * 
 * 
 * @see WorkflowAction
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ActionCall {

    /**
     * Sets the value of when this action call should be called during the
     * transition phase. Defaults to {@link WorkflowPhase#After}.
     */
    WorkflowPhase value() default WorkflowPhase.After;

}
