package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLBaseListener;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLLexer;
import com.oblavel.codebeamer.search.query.antlr.generated.cbQLParser;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenStreamRewriter;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * Walks a parsed cbQL tree and rewrites every include expression in place with its resolved
 * sub-query text, while recording whether a GROUP BY or ORDER BY clause was met.
 */
public class CbQlToCriteriaListener extends cbQLBaseListener {

    private TokenStreamRewriter rewriter;
    private QueryContext queryContext;
    private boolean hasGroupByClause;
    private boolean hasOrderByClause;

    public CbQlToCriteriaListener(BufferedTokenStream tokens, QueryContext queryContext) {
        // Edits are recorded against the token stream and only applied when getNewCbQL renders the
        // text, so the stream must be the one the walked tree was parsed from.
        this.rewriter = new TokenStreamRewriter(tokens);
        this.queryContext = queryContext;
    }

    @Override
    public void exitGroupByClause(cbQLParser.GroupByClauseContext ctx) {
        super.exitGroupByClause(ctx);
        // Set on exit, so the flag is true once at least one group-by clause has been fully
        // walked; it is never reset.
        hasGroupByClause = true;
    }

    @Override
    public void exitOrderByClause(cbQLParser.OrderByClauseContext ctx) {
        super.exitOrderByClause(ctx);
        hasOrderByClause = true;
    }

    @Override
    public void exitIncludeExpression(cbQLParser.IncludeExpressionContext ctx) {
        //resolve the include expression

        CbQLParseContext description = CbQlToCriteriaImpl.getIncludeExpressionResult(queryContext, ctx);

        //recursive resolve the sub query
        cbQLLexer lexer = new cbQLLexer(new ANTLRInputStream(description.getCriterion().getExpression()));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        cbQLParser parser = new cbQLParser(tokens);

        ParseTree tree = parser.parse();
        ParseTreeWalker walker = new ParseTreeWalker();

        CbQlToCriteriaListener rewriteListener = new CbQlToCriteriaListener(tokens, queryContext);
        walker.walk(rewriteListener, tree);

        // The flags are OR-ed, so a clause seen earlier in this query is kept even if the included
        // sub-query has none.
        hasGroupByClause |= rewriteListener.hasGroupByClause;
        hasOrderByClause |= rewriteListener.hasOrderByClause;

        // The whole include expression, from its first to its last token, is replaced by the raw
        // expression text; an include inside it is resolved when the caller converts the result
        // again.
        rewriter.replace(ctx.getStart(), ctx.getStop(), description.getCriterion().getExpression());
    }

    /**
     * Returns the original query text with all recorded replacements applied; with no include
     * expressions it is the input unchanged.
     */
    public String getNewCbQL() {
        return rewriter.getText();
    }

    public boolean isHasGroupByClause() {
        return hasGroupByClause;
    }

    public boolean isHasOrderByClause() {
        return hasOrderByClause;
    }
}
