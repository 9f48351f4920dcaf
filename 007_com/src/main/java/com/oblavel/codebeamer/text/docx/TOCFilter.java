/*
 * Removes table-of-contents runs from a list of body children, scanning them in order with a
 * single flag. A run starts at a node that has a field-begin character and whose text matches a
 * TOC pattern. The run goes on while each following node also holds a field begin. The static
 * helpers walk each node's children through Traversals, sharing the filter's traversal context.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.STFldCharType;

public class TOCFilter   {
    private Traversals.TraversalsContext traversalsContext;

    public TOCFilter(Traversals.TraversalsContext traversalsContext) {
        this.traversalsContext = traversalsContext;
    }

    /**
     * A null list returns null. Otherwise the kept nodes go into a new list in their original
     * order, and each kept element is its unwrapped form.
     */
    public List<Object> filterOutTableOfContent(Object parent, List<Object> children, Function<Object, Void> onTocBegin) {
        if(children == null) {
            return null;
        }

        List<Object> filtered = new ArrayList<Object>(children.size());

        boolean inTableOfContents = false;
        for (Object o : children) {
            o = XmlUtils.unwrap(o);
            if (inTableOfContents) {
                // Inside a run, the next node stays in it only if it has its own field begin. For
                // children [P1 TOC begin, P2 begin, P3 plain, P4], P1 and P2 are dropped and P3
                // and P4 are kept.
                inTableOfContents = containsFldCharBegin(o, traversalsContext);   // TOC continued
            } else {
                inTableOfContents = isTableOfContents(o, traversalsContext);
                // The callback fires once per run, on the node that opens it.
                if (inTableOfContents && onTocBegin != null) {
                    onTocBegin.apply(o);
                }
            }
            if (!inTableOfContents) {
                filtered.add(o);
            }
        }
        return filtered;
    }

    /**
     * Checks if node is table of contents
     */
    public static boolean isTableOfContents(Object o, Traversals.TraversalsContext traversalsContext) {
        boolean result = false;
        if (containsFldCharBegin(o, traversalsContext)) {
            String cont = DocxUtils.extractText(o);
            // The extracted text must contain "TOC" followed by whitespace. So " TOC \o" matches,
            // while "TOCX" alone does not.
            result = cont.matches(".*\\s*TOC\\s+.*\\.*");
        }
        return result;
    }

    /**
     * Has children with FLdChar begin
     */
    protected static boolean containsFldCharBegin(Object paragraph, Traversals.TraversalsContext traversalsContext) {
        // The walk starts with FALSE and stops with TRUE at the first FldChar of type BEGIN. The
        // result is TRUE only if such a character is reached.
        Boolean containsFldCharBegin = new Traversals<Boolean>(traversalsContext, Boolean.FALSE).walkChildrenOnly(paragraph, new Traversals.NodeVisitor<Boolean>() {
            @Override
            public void enter(Object o, Traversals<Boolean> traversals) {
                if (o instanceof FldChar) {
                    FldChar fld = (FldChar) o;
                    if (STFldCharType.BEGIN == fld.getFldCharType()) {
                        traversals.stop(Boolean.TRUE);
                    }
                }
            }

            @Override
            public void leave(Object o, Traversals<Boolean> traversals) {
            }
        });

        return containsFldCharBegin;
    }
}
