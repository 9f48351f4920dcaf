/*
 * Holds one JSON node, fixed at construction, for code that walks a JSON tree.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.fasterxml.jackson.databind.JsonNode;

public class CbQLJsonContext {

    private JsonNode currentNode;

    public CbQLJsonContext(JsonNode currentNode) {
        this.currentNode = currentNode;
    }

    public JsonNode getCurrentNode() {
        return currentNode;
    }
}
