/*
 * Rewrites the displayed text of DOCPROPERTY fields during a traversal, using the field stacks
 * kept by the tracking superclass. Each enter and leave first runs the superclass and then a local
 * process, which acts only on leave of Text nodes. When such text lies in a complex field past its
 * separator, or inside a simple field, the property name is parsed from the instruction. A
 * subclass can then supply replacement nodes through getReplacementsForField, which replaceField
 * splices into the enclosing Body, or a replacement string through getReplacementText. Both hooks
 * return null here, so by default no text is changed.
 */
package com.oblavel.codebeamer.text.docx;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.docx4j.wml.Body;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Text;

public class FieldsUpdatingNodeVisitor<T> extends FieldsTrackingNodeVisitor<T> implements Traversals.NodeVisitor<T> {

    @Override
    public void enter(final Object o, final Traversals<T> traversals) {
        // The superclass runs first so the field stacks reflect this node before process reads
        // them.
        super.enter(o, traversals);
        process(o, traversals, true);
    }
    
    @Override
    public void leave(final Object o, final Traversals<T> traversals) {
        super.leave(o, traversals);
        process(o, traversals, false);
    }

    private void process(final Object o, final Traversals<T> traversals, final boolean enter) {
        // Only leave events rewrite text; by then the superclass has already collected any
        // instruction text on enter.
        if (enter)
            return;
            
        
        if (o instanceof Text) {
            final Text text             = (Text)o;
            String docProperty          = null;
            
            if (!currentComplexField.isEmpty()) {
                FldCharStatus status    = currentComplexField.peek();
                // Text before the separator is instruction text, not the field result, so it is
                // never replaced.
                if (status.seenSeparator) {
                    docProperty         = getDocPropertyName(status.getInstrText());
                }
            }

            // When a simple field is open, its name overrides any name taken from an enclosing
            // complex field.
            if (!currentSimpleField.isEmpty()) {
                docProperty             = getDocPropertyName(currentSimpleField.peek());
            }
            
            if (docProperty != null) {
                final List<Object> replacementsForField = getReplacementsForField(o, traversals, docProperty);
                
                // Node replacements take precedence, and the plain text replacement is tried only
                // when getReplacementsForField returns null.
                if (replacementsForField != null) {
                    replaceField(o, traversals, replacementsForField); // move all the replacement nodes into the document.
                } else {
                    final String replacement            = getReplacementText(text, docProperty);
                    if (replacement != null) {
                        text.setValue(replacement);
                    }
                }
            }
        }
    }
    
    protected List<Object> getReplacementsForField(final Object field, final Traversals<T> traversals, final String docProperty) {
        return null;
    }
    
    /**
     * Add the provided field replacements in the appropriate ancestor node.
     */
    protected void replaceField(final Object field, final Traversals<T> traversals, final List<Object> replacementsForField) {
        if (replacementsForField == null)
            return;
        
        // The Text node is removed from its direct parent only when that parent is a
        // ContentAccessor that actually holds it.
        final Object parent     = traversals.getParent();

        // remove our node.
        if (parent instanceof ContentAccessor) {
            final ContentAccessor parentContainer = (ContentAccessor)parent;
            final int idx       = DocxUtils.findIndexOfChild(parentContainer, field);
            if (idx != -1) {
                parentContainer.getContent().remove(idx);
            }
        }
        
        // move up to the nearest body-content. insert the replacements there.
        Object insertAfter  = null;
        Body body           = null;
        
        // insertAfter ends as the ancestor visited just before the Body is reached; addAll at its
        // index puts the replacements in front of that node.
        for (Object up : traversals.getParents()) {
            if (up instanceof Body) {
                body    = (Body)up;
                break;
            }
            
            insertAfter = up;
        }

        // With no Body ancestor, or when insertAfter is not a direct child of it, the replacements
        // are dropped even though the text node may already have been removed.
        if (body != null) {
            final int insertIdx = DocxUtils.findIndexOfChild(body, insertAfter);
            if (insertIdx != -1) {
                body.getContent().addAll(insertIdx, replacementsForField);
            }
        }
    }

    protected String getDocPropertyName(final CTSimpleField field) {
        if (field == null)
            return null;
        
        return getDocPropertyName(field.getInstr());
    }

    /**
     * Whole-string pattern: optional whitespace, DOCPROPERTY, a lazily captured name, then a
     * backslash-asterisk and MERGEFORMAT, so an instruction without that switch gives no name.
     */
    private Pattern DOCPROPERTY_PATTERN = Pattern.compile("\\s*DOCPROPERTY\\s*(.*?)\\\\\\*\\s*MERGEFORMAT");

    /**
     * Parse something like:
     * DOCPROPERTY Ertek1  \* MERGEFORMAT -> "Ertek1"
     * DOCPROPERTY masik  \* MERGEFORMAT -> "masik"
     */
    protected String getDocPropertyName(final String instr) {
        String docPropertyValue = StringUtils.trimToNull(instr);
        if (docPropertyValue == null)
            return null;
        
        final Matcher matcher   = DOCPROPERTY_PATTERN.matcher(docPropertyValue);
        
        // Example: DOCPROPERTY "My Prop" \* MERGEFORMAT captures the quoted name with a trailing
        // space, trimming gives "My Prop" in quotes, and stripping the quotes gives My Prop.
        if(matcher.matches()) {
            docPropertyValue    = matcher.group(1);
            docPropertyValue    = StringUtils.trimToEmpty(docPropertyValue);

            if (docPropertyValue.startsWith("\"") && docPropertyValue.endsWith("\"")) {
                docPropertyValue = StringUtils.removeStart(docPropertyValue, "\"");
                docPropertyValue = StringUtils.removeEnd(docPropertyValue, "\"");
            }
            
            // A name that is empty after unquoting, such as a pair of bare quotes, yields null.
            docPropertyValue = StringUtils.trimToNull(docPropertyValue);
            return docPropertyValue;
        } else {
            return null;
        }
    }

    /**
     * Default hook returning null, which leaves the field text unchanged.
     */
    protected String getReplacementText(final Text text, final String docPropertyName) {
        return null;
    }
}
// vim: set expandtab:tw=100:ts=4:softtabstop=4:shiftwidth=4:nowrap:
