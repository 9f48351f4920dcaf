/*
 * Tracks which Word fields are open while a document is traversed, so subclasses can react to
 * them. Both enter and leave go through process. It keeps a stack of open simple fields, pushed on
 * enter and popped on leave. It also keeps a stack of complex-field states: one is opened by a
 * begin fldChar, marked by a separate fldChar and popped after the leave of the end fldChar.
 * Instruction text met while a complex field is open is collected into that field's state.
 * Subclasses override the empty onSimpleField and onComplexField hooks and can read the innermost
 * field through the getters or the protected stacks.
 */
package com.oblavel.codebeamer.text.docx;

import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Text;

public class FieldsTrackingNodeVisitor <T> implements Traversals.NodeVisitor<T> {

    /**
     * 
     * Handle simple fields, e.g.
     * <fldSimple ...> <r><t>xxx</t></R> </fldSimple>
     */
    protected Stack<CTSimpleField> currentSimpleField    = new Stack();
    
    /**
     * State of one open complex field: the instruction text gathered so far and whether the
     * separate marker has been passed.
     */
    class FldCharStatus {
        private /*const*/ StringBuilder instrText   = new StringBuilder();
        boolean seenSeparator                       = false;

        /**
         * Blank fragments are skipped, so whitespace-only instrText runs add nothing, while
         * non-blank fragments are appended unchanged, inner spaces included.
         */
        public void addInstrText(final String text) {
            if (!StringUtils.isBlank(text)) {
                instrText.append(text);
            }
        }
        
        public String getInstrText() {
            return instrText.toString();
        }
        
        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }
    
    /**
     * Handle complex fields, e.g.
     * <r><fldChar type="begin" /></r><r><instrText...>xxx</instrText></r><r><fldChar type="separate" /> </r><r>document-property-value<t>/> </r><r><fldChar type="end" /></r>
     */
    protected Stack<FldCharStatus> currentComplexField   = new Stack();

    public CTSimpleField getCurrentSimpleField() {
        return currentSimpleField.isEmpty() ? null : currentSimpleField.peek();
    }

    public FldCharStatus getCurrentComplexField() {
        return currentComplexField.isEmpty() ? null : currentComplexField.peek();
    }
    
    @Override
    public void enter(final Object o, final Traversals<T> traversals) {
        process(o, traversals, true);
    }
    
    @Override
    public void leave(final Object o, final Traversals<T> traversals) {
        process(o, traversals, false);
    }

    /**
     * Text nodes are handled only on enter and return early; on leave a Text node matches neither
     * later check and nothing happens.
     */
    private void process(final Object o, final Traversals<T> traversals, final boolean enter) {
        if (enter && o instanceof Text) {
            final Text text     = (Text)o;
            final FldCharStatus status  = getCurrentComplexField();
            // Only instrText elements feed the instruction, so the field's displayed result text
            // is never added to it.
            if (status != null && DocxUtils.isInstrText(text)) {
                status.addInstrText(text.getValue());
            }
            return;
        }
        
        if (o instanceof CTSimpleField) {
            final CTSimpleField field   = (CTSimpleField)o;

            if (enter) {
                currentSimpleField.push(field);
            } else {
                currentSimpleField.pop();
            }
            
            // The hook runs after the push on enter but after the pop on leave, so during leave
            // getCurrentSimpleField already returns the enclosing field, not this one.
            onSimpleField(field, traversals, enter);
        }
        
        if (o instanceof FldChar) {
            final FldChar fldChar                   = (FldChar)o;
            final STFldCharType type    = fldChar.getFldCharType();
            
            if (type == STFldCharType.BEGIN && enter) {
                currentComplexField.push(new FldCharStatus());                
            } else if (type == STFldCharType.SEPARATE) {
                final FldCharStatus field       = getCurrentComplexField();

                field.seenSeparator             = true;
            }

            // Every fldChar fires the hook on both enter and leave, passing the innermost open
            // state, which is null when no complex field is open.
            onComplexField(getCurrentComplexField(), o, traversals, enter, type);

            // Popping only on leave of the end marker keeps the state visible to the hook for both
            // events of that marker, and the isEmpty check lets an unmatched end pass without
            // popping.
            if (type == STFldCharType.END && !enter && !currentComplexField.isEmpty()) {
                // must remove after the onComplexField event is passed forward.
                currentComplexField.pop();
            }  
        }
    }
    
    protected void onComplexField(final FldCharStatus fieldStatus, final Object node, final Traversals<T> traversals, final boolean enter, STFldCharType type) {
        
    }
    
    protected void onSimpleField(final CTSimpleField field, final Traversals<T> traversals, final boolean enter) {
        
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}

// vim: set expandtab:tw=100:ts=4:softtabstop=4:shiftwidth=4:nowrap:
