package com.oblavel.codebeamer.manager.workflow;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation on a parameter of an {@link ActionCall} denoting the parameter
 * properties.
 * 
 * 
 * Parameters that are not annotated as {@link ActionParam} are considered
 * hidden, i.e., are not be considered for user input.
 * 
 * Parameters annotated as {@link ActionParam} with a ({@link Type#implicit})
 * type are considered optional and do not cause denial of actions. A parameter
 * of the implicit type refers to a parameter of a type (typically primitive)
 * declared without further detailization.
 * 
 * 
 * The type of an optional parameter is defined via {@link Type enumeration}, or
 * via annotations ({@link #field()}, {@link #tracker()} or {@link #project()}
 * for enumerated types.
 * 
 * 
 * 
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ActionParam {

    /**
     * Basics parameter types.
     */
    enum Type {
        /**
         * implicit type
         */
        implicit,

        /**
         * {@link java.lang.String}
         */
        text,

        /**
         * Declared without a type note; other code decides how it is represented.
         */
        wikitext,

        /**
         * {@link java.lang.Integer}
         */
        integer,

        /**
         * {@link java.lang.Float}
         */
        decimal,

        /**
         * {@link java.lang.Boolean}
         */
        bool,

        /**
         * implicit representation: (ISO8601) {@link java.lang.String},
         * otherwise {@link java.util.Date}
         */
        date,

        /**
         * {@link java.lang.Integer}
         */
        duration,

        /**
         * {@link java.lang.String}
         */
        country,

        /**
         * {@link java.lang.String}
         */
        language,

        /**
         * any of specific field choices: {@link java.lang.String} or
         * {@link java.lang.Integer} or {@link java.lang.Float} or
         * {@link java.lang.Boolean}
         */
        choice,

        /**
         * {@link UserDto}
         */
        user,

        /**
         * {@link UserGroupDto}
         */
        group,

        /**
         * {@link UserGroupRoleDto}
         */
        role,

        /**
         * {@link java.lang.String}
         */
        member,

        /**
         * {@link ProjectDto}
         */
        project,

        /**
         * {@link TrackerDto}
         */
        tracker,

        /**
         * {@link TrackerLayoutLabelDto}
         */
        field,

        /**
         * {@link TrackerItemDto} (must be the implicit input)
         */
        item,

        /**
         * {@link ReferenceDto}
         */
        reference,

        /**
         * {@link java.lang.String} or {@link ReferenceDto}
         */
        association,

        /**
         * {@link java.util.List} of {@link UserDto} or {@link UserGroupDto} or
         * {@link UserGroupRoleDto}
         */
        review,
    }

    /**
     * Sets/overrides the name of this action parameter. If this annotated
     * parameter has an unnamed type (implicit) then this name is used as
     * parameter name.
     * 
     * 
     * The name of the {@link WorkflowTransitionDto} or
     * {@link TrackerItemDto} implicit action parameters can be reset.
     * \<b\>However this should have only happen in exceptional
     * custom cases!\</b\>
     */
    String value() default "";

    /**
     * The (enumerated) type of this parameter.
     */
    Type type() default Type.implicit;

    /**
     * Defines the possible choices for this parameter as
     * {@link WorkflowActionDto WorkflowAction value}. This value is only
     * allowed for parameters of the choice
     * {@link ActionParam#Field.Type type}
     */
    String[] options() default {};

    /**
     * Defines the possible choices for this parameter as
     * {@link WorkflowActionDto WorkflowAction value} from the attribute of a
     * {@link ProjectDto project}. This value can not be restricted to
     * parameters of other types than {@link ActionParam#Field.Type#project
     * project}
     */
    Project[] project() default {};

    /**
     * Defines the possible choices for this parameter as
     * {@link WorkflowActionDto WorkflowAction value} from the attribute of a
     * {@link TrackerDto tracker}. This value can not be restricted to
     * parameters of other types than {@link ActionParam#Field.Type#tracker
     * tracker}
     */
    Tracker[] tracker() default {};

    /**
     * Defines the possible choices for this parameter as
     * {@link WorkflowActionDto WorkflowAction value} from the layout field(s)
     * of a {@link TrackerDto tracker}. This value can not be restricted to
     * parameters of other types than {@link ActionParam#Field.Type#field field}
     */
    Field[] field() default {};

    /**
     * Marks this parameter as only optional (default) or required.
     * 
     * A denial of this workflow transition will happen if a required parameter
     * of this workflow action is not provided at transition.
     */
    boolean required() default false;

    /**
     * Marks this parameter to be used in the EL (default) or process it as a
     * MethodExpression only.
     */
    boolean rtexprvalue() default true;

    /**
     * 
     * This is a recommended width of the parameter input instead
     * {@link java.awt.TextField}'s default 10.
     */
    int width() default 10;

    /**
     * 
     * This is a recommended height of the parameter input "text area"
     * ({@link java.awt.TextArea}) instead default single {@link JTextLine}.
     */
    int height() default 1;

    /**
     * The possible choice list for a single value field parameters. When this
     * annotation is used on a parameter of type {@link TrackerItemReference} or
     * {@link ReferenceDto} JavaBean-type the associated field name should be
     * the <b>first</b> {@link String} property of the JavaBean parameter named
     * in <b>lowercase!</b>
     * 
     * All list types must atomic (cannot be compound list types).
     * 
     * @see Tracker
     */
    public @interface Field {

        /**
         * The list of allowed basic types for the choice field that should
         * exist on the input of the associated action. An empty list means all
         * basic type it the tracker item has layout field.
         */
        Type[] value();

        /**
         * If label is {@link ActionParam.Type.review} then it contains the
         * comprimed bit-mask of the possible choice list. This is especially
         * used for BinaryTypes such as documents, reviews, changesets, etc.
         */
        int[] refType() default {};

        /**
         * If label can be multiple review.
         */
        boolean multiple() default false;

    }

    /**
     * The possible choice list of an associated reference value fields. The
     * value field name should be the <b>last</b> {@link String} property of the
     * JavaBean parameter named in <b>lowercase!</b>
     */
    public @interface Tracker {

        /**
         * The list of allowed/accepted tracker keys ({@link TrackerType#key}).
         * An empty list means all keys.
         * 
         * @see TrackerType#key
         */
        String[] value() default {};

        /**
         * The list of allowed/accepted reference types in value. An empty array
         * means all types.
         */
        String[] refType() default {};

        /**
         * If true, the reference list is from the opposite @referTo tracker
         */
        boolean referring() default false;

        /**
         * If the right columns to be inserted for tracker item should be used
         * or not?
         */
        boolean forInsert() default false;

    }

    /**
     * Project category of a field's possible choice list of value. The value
     * field name should be the <b>last</b> {@link String} property of the
     * JavaBean parameter named in <b>lowercase!</b>
     */
    public @interface Project {

        /**
         * The list of allowed/accepted ProjectType#category in value. An empty
         * array means all categories.
         * 
         * @see ProjectDto#getType()
         * @see ProjectType#category
         */
        String[] value() default {};

    }

}
