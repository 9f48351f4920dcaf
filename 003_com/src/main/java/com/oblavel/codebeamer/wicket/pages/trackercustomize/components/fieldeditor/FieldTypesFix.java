package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

/**
 * Resolves the effective field type of a field, with extra type constants
 * for simple choice, dynamic choice and user reference fields.
 */
public class FieldTypesFix {

	/**
	 * These constants sit outside the value types returned by the field itself, so the choice
	 * kinds can be told apart.
	 */
	public static final int SIMPLE_CHOICE_TYPE = 1005;
	public static final int DYNAMIC_CHOICE_TYPE = 1006;
	public static final int USER_REFERENCE_TYPE = 1007;
	
	/**
	 * Returns the correct field type of a field. 
	 */
    public static Integer getFieldType(TrackerLayoutLabelDto field) {
    	// Checks run in priority order: dynamic choice, then user reference, then simple choice,
    	// then value type, then input type. A field that is both a dynamic choice and a choice
    	// field gets DYNAMIC_CHOICE_TYPE.
    	if(field == null)
    		return null;
    	
    	if (field.isDynamicChoice())
    		return DYNAMIC_CHOICE_TYPE;
    	
    	if (field.isUserReferenceField())
    		return USER_REFERENCE_TYPE;
    	
    	if (field.isChoiceField())
    		return SIMPLE_CHOICE_TYPE;
    		
        Integer type = field.getValueType();
        if(type != null) {
        	return type;
        }
        // May return null when neither the value type nor the input type is set.
        type = field.getInputType();
         return type;
	}
}
