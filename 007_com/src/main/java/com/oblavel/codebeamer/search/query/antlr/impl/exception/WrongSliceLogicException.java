package com.oblavel.codebeamer.search.query.antlr.impl.exception;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Reports that the logic combining the condition slices of a query (e.g. "(A OR B) AND C") gives no valid cbQL;
 * the cause is the error of the combined query.
 */
public class WrongSliceLogicException extends Exception {

    private String logic;
    private Map<String, JsonNode> logicSlices;

    /**
     * The logic string and the slice map are kept as passed, not copied.
     */
    public WrongSliceLogicException(Exception cause, String logic, Map<String, JsonNode> logicSlices) {
        super(cause);
        this.logic = logic;
        this.logicSlices = logicSlices;
    }

    public String getLogic() {
        return logic;
    }

    public Map<String, JsonNode> getLogicSlices() {
        return logicSlices;
    }
}
