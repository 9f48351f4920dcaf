package com.oblavel.codebeamer.mindmap.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.decorator.AutolinkColumnDecorator;
import org.displaytag.exception.DecoratorException;

/**
 * Static helpers that collect referenced document ids from wiki markup and well-formed URLs from
 * autolinked text, as raw Sets.
 */
public class ReferenceUtils {

    private static final Logger log = Logger.getLogger(ReferenceUtils.class);

    /**
     * Finds all Wiki style document references in {@link List} of {@link String}-s for the provided type
     * @param texts - a {@link List} of {@link String} to be searched
     * @param tag - the tag to be searched for
     */
    public static Set findWikiReferences(List texts, String tag) {
        // Duplicates across the texts collapse because results merge into one Set; every element
        // of texts is cast to String.
        Set references = new HashSet();
        for (Iterator it = texts.iterator(); it.hasNext();) {
            references.addAll(findWikiReferences((String)it.next(), tag));
        }

        return references;
    }

    /**
     * Finds Wiki style document reference in the provided {@link String} and returns a {@link Set} of document ids 
     * @param text - the text to search
     * @param tag  - the tag to be searched for
     * @return a {@link Set} of document ids
     */
    public static Set findWikiReferences(String text, String tag) {
        Set references = new HashSet();

        // With tag "DOC" the prefix is "[DOC:", so "see [DOC: 42 ]" yields 42.
        String tagPrefix = "[" + tag + ":";
        int startPos = 0;
        for (int index = StringUtils.indexOf(text, tagPrefix, startPos); -1 != index; index = StringUtils.indexOf(text, tagPrefix, startPos)) {
            // The id lies between the first ':' and the first ']' after the match. If no ']'
            // follows, indexOf gives -1 and the substring is empty, so parsing fails and is only
            // logged.
            String referencedIdString = StringUtils.trim(StringUtils.substring(text,
                                                              StringUtils.indexOf(text, ':', index) + 1,
                                                              StringUtils.indexOf(text, ']', index)));
            try {
                int referencedId = Integer.parseInt(referencedIdString);
                references.add(new Integer(referencedId));
            } catch (NumberFormatException ex) {
                // A non-numeric id is logged and skipped; the scan still continues past it.
                log.error("Invalid Wiki reference", ex);
            }
            // Advancing by one past the match start keeps the loop finite and still finds
            // references that overlap.
            startPos = index + 1;
        }

        return references;
    }

    /**
     * Searches for HTML References in a {@link List} of {@link String}-s 
     * @param texts - the list of text to be searched
     * @return a {@link Set} of {@link URL} references as {@link String} object
     */
    public static Set findHtmlReferences(List texts) {
        Set references = new HashSet();
        for (Iterator it = texts.iterator(); it.hasNext();) {
            references.addAll(findHtmlReferences((String)it.next()));
        }

        return references;
    }

    /**
     * Searches for HTML references in a {@link String}
     * @param text - the text to be searched
     * @return a {@link Set} of {@link URL} references as {@link String} object
     */
    public static Set findHtmlReferences(String text) {
        String decoratedText = text;
        try {
            // Autolinking first turns bare URLs into anchors, so plain-text links are found by the
            // href scan too.
            Object decoratedObject = AutolinkColumnDecorator.INSTANCE.decorate(text, null, null);
            if (null != decoratedObject)
                decoratedText = decoratedObject.toString();
        } catch (DecoratorException ex) {
            // If decoration fails, the undecorated text is scanned, which finds only links already
            // written as anchors.
            log.error("Unable to decorate text", ex);
        }

        Set references = new HashSet();
        for (int startPos = 0, index = StringUtils.indexOf(decoratedText, "href=\"", startPos);
                 -1 != index;
                 index = StringUtils.indexOf(decoratedText, "href=\"", startPos)) {
                String urlString = StringUtils.substring(decoratedText, index + "href=\"".length());
                // Cuts at the closing quote. With no closing quote indexOfAny gives -1 and the
                // substring comes back empty, which then fails URL parsing.
                urlString = StringUtils.substring(urlString, 0, StringUtils.indexOfAny(urlString, new char[] {'"'}));
                urlString = StringUtils.trim(urlString);
                try {
                    // only well-formed URLs are collected
                    new URL(urlString);
                    references.add(urlString);
                } catch (MalformedURLException ex) {
                    log.error("Invalid URL: " + urlString, ex);
                }

                // Moves one character past this match so the next search never finds the same href
                // again.
                startPos = index + 1;
        }

        return references;
    }
}
