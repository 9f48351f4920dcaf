/*
 * Detects, once at construction, whether a Word package is a roundtrip document by walking its
 * body with a ChangeDetectorNodeVisitor. It records whether the body has any altChunk and whether
 * an altChunk was met while the visitor's currentEntityAndPart was set. It also records whether
 * the visitor found any entities. The getters then only read these stored flags.
 */
package com.oblavel.codebeamer.text.docx;

import java.io.Serializable;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTAltChunk;

/**
 * Helper to check whether a document is a codeBeamer roundtrip document or not.
 */
public class RoundtripDocumentDetector implements Serializable {
    private boolean roundTripDocument = false;
    private boolean unchangedRoundTrip = false;
    private boolean hasAltchunks = false;


    /**
     * A null package skips analysis, so all three flags stay false.
     */
    public RoundtripDocumentDetector(WordprocessingMLPackage wordMLPackage) {
        if(wordMLPackage != null) {
            analyze(wordMLPackage);
        }
    }

    protected void analyze(WordprocessingMLPackage wordMLPackage)    {
        ChangeDetectorNodeVisitor<Boolean> visitor = new ChangeDetectorNodeVisitor() {
            @Override
            public void enter(Object o, Traversals traversals) {
                // The superclass runs first so that currentEntityAndPart reflects this node before
                // the altChunk check reads it.
                super.enter(o, traversals);

                if(o instanceof CTAltChunk) {
                    hasAltchunks = true;

                    // An altChunk only counts as an unchanged roundtrip when it sits inside an
                    // entity part the superclass is tracking.
                    if(currentEntityAndPart != null) {
                        unchangedRoundTrip= true;
                    }
                }
            }
        };
        Traversals.walkBody(wordMLPackage, visitor);
        // The document counts as roundtrip as soon as the walk found at least one entity.
        roundTripDocument = !visitor.getEntitiesFound().isEmpty();
    }

    public boolean isUnchangedRoundTrip() {
        return unchangedRoundTrip;
    }


    public boolean isRoundtripDocument() {
        return roundTripDocument;
    }

    public boolean isHasAltchunks() {
        return hasAltchunks;
    }
}
