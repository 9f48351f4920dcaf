/*
 * cbQL, the query language of tracker items: an SQL-like condition on item fields, optionally preceded by a
 * projection (SELECT ... WHERE) and followed by GROUP BY, HAVING and ORDER BY. The lexer and parser generated from
 * this grammar are read by search/query/antlr/impl (CbQlToCriteriaImpl, CbQLJsonImpl, CbQlToCriteriaListener) and
 * manager/CbQLManager; the rules are in the order of cbQLListener/cbQLVisitor.
 *
 *   workItemStatus NOT IN ('Resolved','Closed') AND endDate <= -0d ORDER BY modifiedAt DESC
 *   SELECT count(item.id) AS cnt WHERE tracker.id IN (12) GROUP BY assignedTo ORDER BY count(item.id) DESC
 */
grammar cbQL;

parse
    : (selectClause WHERE)? whereClause groupByClause? havingClause? orderByClause? EOF
    ;

whereClause
    : conditional_expression
    ;

selectClause
    : SELECT projectionParam (',' projectionParam)*
    ;

groupByClause
    : GROUP_BY groupByParam (',' groupByParam)*
    ;

havingClause
    : HAVING conditional_expression
    ;

// the readers step over the children: ORDER_BY, then each field with its optional direction, then ','
orderByClause
    : ORDER_BY orderByField orderByDirection? (',' orderByField orderByDirection?)*
    ;

conditional_expression
    : conditional_term (OR conditional_term)*
    ;

conditional_term
    : conditional_factor (AND conditional_factor)*
    ;

conditional_factor
    : conditional_primary
    ;

conditional_primary
    : simple_cond_expression
    | cbQLFunctionName '(' simple_cond_expression ')'
    | '(' conditional_expression ')'
    | cbQLFunctionName '(' (cbQLFunctionParameter (',' cbQLFunctionParameter)*)? ')'
    | includeExpression
    ;

simple_cond_expression
    : comparison_expression
    | between_expression
    | likeExpression
    | in_expression
    | existsExpression
    ;

// a quoted value on the right is a string_expression, not a date: the resolvers parse it themselves
comparison_expression
    : expressionField comparison_operator (string_expression | simple_arithmetic_expression | datetime_expression | includeExpression)
    | expressionField IS NOT? NULL
    ;

expressionField
    : string_expression
    | cbQLFunctionName '(' string_expression ')'
    ;

between_expression
    : string_expression BETWEEN datetime_expression AND datetime_expression
    ;

likeExpression
    : string_expression NOT? LIKE (STRINGLITERAL | includeExpression)
    ;

in_expression
    : string_expression NOT? IN '(' (inParam (',' inParam)* | includeExpression) ')'
    ;

simple_arithmetic_expression
    : arithmetic_factor (arithmetic_op arithmetic_factor)*
    ;

existsExpression
    : NOT? EXISTS '(' conditional_expression ')'
    ;

// include[1234] or include[item:1234]: the description of that item (or the query of that artifact)
includeExpression
    : INCLUDE '[' (STRING ':')? NUMBER ']'
    ;

arithmetic_factor
    : string_expression
    | MINUS? arithmetic_primary
    ;

arithmetic_primary
    : NUMBER
    | '(' simple_arithmetic_expression ')'
    ;

datetime_expression
    : STRINGLITERAL
    | functions_returning_datetime
    ;

// NOW, a short form such as -1w or 2d, or e.g. START NEXT 2 WEEK, END PREVIOUS MONTH (see CbQLDateUtil)
functions_returning_datetime
    : NOW
    | shortDateExpression
    | startEndDate nextPrevDate NUMBER? partOfDate
    ;

shortDateExpression
    : (PLUS | MINUS)? NUMBER shortDatePart
    ;

string_expression
    : STRINGLITERAL
    | name
    | fieldName
    ;

arithmetic_op
    : PLUS
    | MINUS
    | '*'
    | '/'
    ;

comparison_operator
    : '='
    | '!='
    | '>'
    | '<'
    | '>='
    | '<='
    ;

tableName
    : STRING
    ;

fieldName
    : STRING
    ;

orderByDirection
    : ASC
    | DESC
    ;

orderByField
    : name
    | STRING
    | STRINGLITERAL
    | groupingFunction
    ;

alias
    : STRING
    | STRINGLITERAL
    ;

groupingFunction
    : groupingFunctionName '(' (name | cbQLFunctionParameter (',' cbQLFunctionParameter)*) ')'
    ;

groupingFunctionName
    : STRING
    | MIN
    ;

projectionParam
    : (groupingFunction | name | STRING | STRINGLITERAL) (AS alias)?
    ;

groupByParam
    : STRING
    | STRINGLITERAL
    ;

name
    : tableName '.' fieldName
    ;

cbQLFunctionName
    : STRING
    | MIN
    ;

cbQLFunctionParameter
    : STRING
    | STRINGLITERAL
    | NUMBER
    ;

inParam
    : STRING
    | STRINGLITERAL
    | NUMBER
    ;

startEndDate
    : START
    | END
    ;

nextPrevDate
    : NEXT
    | PREVIOUS
    ;

partOfDate
    : DAY
    | WEEK
    | MONTH
    | YEAR
    ;

// the suffixes of CbQLDateUtil.DatePart
shortDatePart
    : SECONDS
    | MIN
    | HOURS
    | DAYS
    | WORK_DAYS
    | WEEKS
    | MONTHS
    | QUARTERS
    | YEARS
    ;

// keywords are case insensitive; they come before STRING, which would match them too
SELECT   : S E L E C T ;
WHERE    : W H E R E ;
GROUP_BY : G R O U P [ \t\r\n]+ B Y ;
HAVING   : H A V I N G ;
ORDER_BY : O R D E R [ \t\r\n]+ B Y ;
ASC      : A S C ;
DESC     : D E S C ;
AS       : A S ;
AND      : A N D ;
OR       : O R ;
NOT      : N O T ;
IS       : I S ;
NULL     : N U L L ;
IN       : I N ;
LIKE     : L I K E ;
BETWEEN  : B E T W E E N ;
EXISTS   : E X I S T S ;
INCLUDE  : I N C L U D E ;
NOW      : N O W ;
START    : S T A R T ;
END      : E N D ;
NEXT     : N E X T ;
PREVIOUS : P R E V I O U S ;
DAY      : D A Y ;
WEEK     : W E E K ;
MONTH    : M O N T H ;
YEAR     : Y E A R ;
MIN      : M I N ;
SECONDS  : S ;
HOURS    : H ;
DAYS     : D ;
WORK_DAYS: W D ;
WEEKS    : W ;
MONTHS   : M ;
QUARTERS : Q ;
YEARS    : Y ;

PLUS  : '+' ;
MINUS : '-' ;

NUMBER : [0-9]+ ('.' [0-9]+)? ;

STRING : [\p{L}_] [\p{L}\p{N}_]* ;

// quoted with ', escapes as in CbQLStringUtil.escapeCbQL (\' and Java escapes)
STRINGLITERAL : '\'' ( '\\' . | ~['\\] )* '\'' ;

WS : [ \t\r\n]+ -> skip ;

// any other character reaches the parser, which reports it as a syntax error
ERROR_CHAR : . ;

fragment A : [aA] ;
fragment B : [bB] ;
fragment C : [cC] ;
fragment D : [dD] ;
fragment E : [eE] ;
fragment G : [gG] ;
fragment H : [hH] ;
fragment I : [iI] ;
fragment K : [kK] ;
fragment L : [lL] ;
fragment M : [mM] ;
fragment N : [nN] ;
fragment O : [oO] ;
fragment P : [pP] ;
fragment Q : [qQ] ;
fragment R : [rR] ;
fragment S : [sS] ;
fragment T : [tT] ;
fragment U : [uU] ;
fragment V : [vV] ;
fragment W : [wW] ;
fragment X : [xX] ;
fragment Y : [yY] ;
