package com.oblavel.codebeamer.controller.issuediff;

/**
 * Turns a single field value into an HTML fragment for the issue difference view.
 */
public interface FieldHtmlRenderer {


        /**
         * Renders value to html
         *
         * @return html code representing the value
         */
        String render(Object value);
    }
