/*
 * Pairs each comparison operator constant with its query-language spelling.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

public enum CbQLOperator {
    EQ("="),
    NOT_EQ("!="),
    GT(">"),
    LT("<"),
    GT_E(">="),
    LT_E("<="),
    LIKE("like"),
    NOT_LIKE("not like"),
    BETWEEN("between"),
    IS_NOT_NULL("is not null"),
    IS_NULL("is null");

    private String cbQlOp;

    CbQLOperator(String cbQlOp) {
        this.cbQlOp = cbQlOp;
    }

    public String getCbQlOp() {
        return cbQlOp;
    }
}
