/*
 * ECMAScript 5.1 grammar of the scripts the IntelliShell and the completion read: whole programs
 * made of source elements, with the rule and label names the listeners of this package use.
 *
 * Line terminators, white space and comments stay in the token stream on the hidden channel, so
 * that token start and stop indexes are offsets into the script and automatic semicolon insertion
 * (the eos rule) can see where a line ends. Statements the shell knows but JavaScript does not,
 * such as "use foo", are left to the parser's default error recovery, which turns them into one
 * source element per word.
 */
grammar ECMAScript;

@parser::members {
    /**
     * Whether a line terminator, or a multi-line comment that holds one, lies on the hidden channel
     * between the previous token and the current one.
     */
    protected boolean lineTerminatorAhead() {
        for (int i = getCurrentToken().getTokenIndex() - 1; i >= 0; i--) {
            Token token = _input.get(i);
            if (token.getChannel() == Token.DEFAULT_CHANNEL) {
                return false;
            }
            if (token.getType() == LineTerminator
                    || (token.getType() == MultiLineComment && token.getText().matches("(?s).*[\r\n\u2028\u2029].*"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the current token closes a block.
     */
    protected boolean closeBraceAhead() {
        return _input.LA(1) == CloseBrace;
    }

    /**
     * Whether the current token may start an expression statement, which begins neither with a
     * brace nor with the keyword function.
     */
    protected boolean expressionStatementAhead() {
        return _input.LA(1) != OpenBrace && _input.LA(1) != Function;
    }

    /**
     * Whether the current token is the identifier of the given text, as "get" and "set" are in
     * accessor properties.
     */
    protected boolean identifierAhead(String text) {
        return _input.LA(1) == Identifier && text.equals(_input.LT(1).getText());
    }
}

@lexer::members {
    /** The last token on the default channel, which decides whether a slash starts a regular expression. */
    private Token lastToken;

    @Override
    public Token nextToken() {
        Token token = super.nextToken();
        if (token.getChannel() == Token.DEFAULT_CHANNEL) {
            lastToken = token;
        }
        return token;
    }

    /**
     * A slash starts a regular expression literal unless it follows something that ends an
     * operand, where it divides.
     */
    protected boolean isRegexPossible() {
        if (lastToken == null) {
            return true;
        }
        switch (lastToken.getType()) {
            case Identifier:
            case NullLiteral:
            case BooleanLiteral:
            case This:
            case CloseBracket:
            case CloseParen:
            case DecimalLiteral:
            case HexIntegerLiteral:
            case OctalIntegerLiteral:
            case StringLiteral:
            case RegularExpressionLiteral:
            case PlusPlus:
            case MinusMinus:
                return false;
            default:
                return true;
        }
    }
}

// Programs and statements (ES5.1 chapters 12 and 14) ------------------------------------------------

program
    : sourceElements? EOF
    ;

sourceElements
    : sourceElement+
    ;

sourceElement
    : statement
    | functionDeclaration
    ;

statement
    : block
    | variableStatement
    | emptyStatement
    | expressionStatement
    | ifStatement
    | iterationStatement
    | continueStatement
    | breakStatement
    | returnStatement
    | withStatement
    | labelledStatement
    | switchStatement
    | throwStatement
    | tryStatement
    | debuggerStatement
    ;

block
    : '{' statementList? '}'
    ;

statementList
    : statement+
    ;

variableStatement
    : Var variableDeclarationList eos
    ;

variableDeclarationList
    : variableDeclaration (',' variableDeclaration)*
    ;

variableDeclaration
    : Identifier initialiser?
    ;

initialiser
    : '=' singleExpression
    ;

emptyStatement
    : ';'
    ;

expressionStatement
    : {expressionStatementAhead()}? expressionSequence eos
    ;

ifStatement
    : If '(' expressionSequence ')' statement (Else statement)?
    ;

iterationStatement
    : Do statement While '(' expressionSequence ')' eos                                          # DoStatement
    | While '(' expressionSequence ')' statement                                                 # WhileStatement
    | For '(' expressionSequence? ';' expressionSequence? ';' expressionSequence? ')' statement   # ForStatement
    | For '(' Var variableDeclarationList ';' expressionSequence? ';' expressionSequence? ')' statement # ForVarStatement
    | For '(' singleExpression In expressionSequence ')' statement                               # ForInStatement
    | For '(' Var variableDeclaration In expressionSequence ')' statement                        # ForVarInStatement
    ;

continueStatement
    : Continue ({!lineTerminatorAhead()}? Identifier)? eos
    ;

breakStatement
    : Break ({!lineTerminatorAhead()}? Identifier)? eos
    ;

returnStatement
    : Return ({!lineTerminatorAhead()}? expressionSequence)? eos
    ;

withStatement
    : With '(' expressionSequence ')' statement
    ;

switchStatement
    : Switch '(' expressionSequence ')' caseBlock
    ;

caseBlock
    : '{' caseClauses? (defaultClause caseClauses?)? '}'
    ;

caseClauses
    : caseClause+
    ;

caseClause
    : Case expressionSequence ':' statementList?
    ;

defaultClause
    : Default ':' statementList?
    ;

labelledStatement
    : Identifier ':' statement
    ;

throwStatement
    : Throw {!lineTerminatorAhead()}? expressionSequence eos
    ;

tryStatement
    : Try block (catchProduction finallyProduction? | finallyProduction)
    ;

catchProduction
    : Catch '(' Identifier ')' block
    ;

finallyProduction
    : Finally block
    ;

debuggerStatement
    : Debugger eos
    ;

// Functions (chapter 13) -----------------------------------------------------------------------------

functionDeclaration
    : Function Identifier '(' formalParameterList? ')' '{' functionBody '}'
    ;

formalParameterList
    : Identifier (',' Identifier)*
    ;

functionBody
    : sourceElements?
    ;

// Expressions (chapter 11) ---------------------------------------------------------------------------

arrayLiteral
    : '[' elision? ']'
    | '[' elementList (',' elision?)? ']'
    ;

elementList
    : elision? singleExpression (',' elision? singleExpression)*
    ;

elision
    : ','+
    ;

objectLiteral
    : '{' (propertyNameAndValueList ','?)? '}'
    ;

propertyNameAndValueList
    : propertyAssignment (',' propertyAssignment)*
    ;

propertyAssignment
    : propertyName ':' singleExpression                             # PropertyExpressionAssignment
    | getter '(' ')' '{' functionBody '}'                           # PropertyGetter
    | setter '(' propertySetParameterList ')' '{' functionBody '}'  # PropertySetter
    ;

propertyName
    : identifierName
    | StringLiteral
    | numericLiteral
    ;

propertySetParameterList
    : Identifier
    ;

arguments
    : '(' argumentList? ')'
    ;

argumentList
    : singleExpression (',' singleExpression)*
    ;

expressionSequence
    : singleExpression (',' singleExpression)*
    ;

// From the tightest binding form down to the loosest; the left-recursive forms take their
// precedence from their place in this list.
singleExpression
    : Function Identifier? '(' formalParameterList? ')' '{' functionBody '}'  # FunctionExpression
    | singleExpression '[' expressionSequence ']'                            # MemberIndexExpression
    | singleExpression '.' identifierName                                    # MemberDotExpression
    | singleExpression arguments                                             # ArgumentsExpression
    | New singleExpression arguments?                                        # NewExpression
    | singleExpression {!lineTerminatorAhead()}? '++'                        # PostIncrementExpression
    | singleExpression {!lineTerminatorAhead()}? '--'                        # PostDecreaseExpression
    | Delete singleExpression                                                # DeleteExpression
    | Void singleExpression                                                  # VoidExpression
    | Typeof singleExpression                                                # TypeofExpression
    | '++' singleExpression                                                  # PreIncrementExpression
    | '--' singleExpression                                                  # PreDecreaseExpression
    | '+' singleExpression                                                   # UnaryPlusExpression
    | '-' singleExpression                                                   # UnaryMinusExpression
    | '~' singleExpression                                                   # BitNotExpression
    | '!' singleExpression                                                   # NotExpression
    | singleExpression ('*' | '/' | '%') singleExpression                    # MultiplicativeExpression
    | singleExpression ('+' | '-') singleExpression                          # AdditiveExpression
    | singleExpression ('<<' | '>>' | '>>>') singleExpression                # BitShiftExpression
    | singleExpression ('<' | '>' | '<=' | '>=') singleExpression            # RelationalExpression
    | singleExpression Instanceof singleExpression                           # InstanceofExpression
    | singleExpression In singleExpression                                   # InExpression
    | singleExpression ('==' | '!=' | '===' | '!==') singleExpression        # EqualityExpression
    | singleExpression '&' singleExpression                                  # BitAndExpression
    | singleExpression '^' singleExpression                                  # BitXOrExpression
    | singleExpression '|' singleExpression                                  # BitOrExpression
    | singleExpression '&&' singleExpression                                 # LogicalAndExpression
    | singleExpression '||' singleExpression                                 # LogicalOrExpression
    | <assoc=right> singleExpression '?' singleExpression ':' singleExpression # TernaryExpression
    | <assoc=right> singleExpression '=' singleExpression                    # AssignmentExpression
    | <assoc=right> singleExpression assignmentOperator singleExpression     # AssignmentOperatorExpression
    | This                                                                   # ThisExpression
    | Identifier                                                             # IdentifierExpression
    | literal                                                                # LiteralExpression
    | arrayLiteral                                                           # ArrayLiteralExpression
    | objectLiteral                                                          # ObjectLiteralExpression
    | '(' expressionSequence ')'                                             # ParenthesizedExpression
    ;

assignmentOperator
    : '*=' | '/=' | '%=' | '+=' | '-=' | '<<=' | '>>=' | '>>>=' | '&=' | '^=' | '|='
    ;

literal
    : NullLiteral
    | BooleanLiteral
    | StringLiteral
    | RegularExpressionLiteral
    | numericLiteral
    ;

numericLiteral
    : DecimalLiteral
    | HexIntegerLiteral
    | OctalIntegerLiteral
    ;

// Names (chapter 7.6) --------------------------------------------------------------------------------

identifierName
    : Identifier
    | reservedWord
    ;

reservedWord
    : keyword
    | futureReservedWord
    | NullLiteral
    | BooleanLiteral
    ;

keyword
    : Break | Do | Instanceof | Typeof | Case | Else | New | Var | Catch | Finally | Return | Void
    | Continue | For | Switch | While | Debugger | Function | This | With | Default | If | Throw
    | Delete | In | Try
    ;

// The words reserved in strict mode only (let, static, yield ...) are identifiers here.
futureReservedWord
    : Class | Enum | Extends | Super | Const | Export | Import
    ;

getter
    : {identifierAhead("get")}? Identifier propertyName
    ;

setter
    : {identifierAhead("set")}? Identifier propertyName
    ;

// The end of a statement: a semicolon, the end of the script, or where a semicolon is inserted,
// before a line terminator or a closing brace.
eos
    : ';'
    | EOF
    | {lineTerminatorAhead()}?
    | {closeBraceAhead()}?
    ;

eof
    : EOF
    ;

// Tokens (chapter 7) ---------------------------------------------------------------------------------

RegularExpressionLiteral
    : {isRegexPossible()}? '/' RegularExpressionFirstChar RegularExpressionChar* '/' IdentifierPart*
    ;

LineTerminator      : [\r\n\u2028\u2029] -> channel(HIDDEN);
MultiLineComment    : '/*' .*? '*/' -> channel(HIDDEN);
SingleLineComment   : '//' ~[\r\n\u2028\u2029]* -> channel(HIDDEN);
WhiteSpaces         : [\t\u000B\u000C\u0020\u00A0\uFEFF\p{Zs}]+ -> channel(HIDDEN);

OpenBracket         : '[';
CloseBracket        : ']';
OpenParen           : '(';
CloseParen          : ')';
OpenBrace           : '{';
CloseBrace          : '}';
SemiColon           : ';';
Comma               : ',';
Assign              : '=';
QuestionMark        : '?';
Colon               : ':';
Dot                 : '.';
PlusPlus            : '++';
MinusMinus          : '--';
Plus                : '+';
Minus               : '-';
BitNot              : '~';
Not                 : '!';
Multiply            : '*';
Divide              : '/';
Modulus             : '%';
RightShiftArithmetic : '>>';
LeftShiftArithmetic : '<<';
RightShiftLogical   : '>>>';
LessThan            : '<';
MoreThan            : '>';
LessThanEquals      : '<=';
GreaterThanEquals   : '>=';
Equals_             : '==';
NotEquals           : '!=';
IdentityEquals      : '===';
IdentityNotEquals   : '!==';
BitAnd              : '&';
BitXOr              : '^';
BitOr               : '|';
And                 : '&&';
Or                  : '||';
MultiplyAssign      : '*=';
DivideAssign        : '/=';
ModulusAssign       : '%=';
PlusAssign          : '+=';
MinusAssign         : '-=';
LeftShiftArithmeticAssign : '<<=';
RightShiftArithmeticAssign : '>>=';
RightShiftLogicalAssign : '>>>=';
BitAndAssign        : '&=';
BitXorAssign        : '^=';
BitOrAssign         : '|=';

NullLiteral         : 'null';
BooleanLiteral      : 'true' | 'false';

DecimalLiteral
    : DecimalIntegerLiteral '.' DecimalDigit* ExponentPart?
    | '.' DecimalDigit+ ExponentPart?
    | DecimalIntegerLiteral ExponentPart?
    ;
HexIntegerLiteral   : '0' [xX] HexDigit+;
OctalIntegerLiteral : '0' [0-7]+;

Break               : 'break';
Do                  : 'do';
Instanceof          : 'instanceof';
Typeof              : 'typeof';
Case                : 'case';
Else                : 'else';
New                 : 'new';
Var                 : 'var';
Catch               : 'catch';
Finally             : 'finally';
Return              : 'return';
Void                : 'void';
Continue            : 'continue';
For                 : 'for';
Switch              : 'switch';
While               : 'while';
Debugger            : 'debugger';
Function            : 'function';
This                : 'this';
With                : 'with';
Default             : 'default';
If                  : 'if';
Throw               : 'throw';
Delete              : 'delete';
In                  : 'in';
Try                 : 'try';

Class               : 'class';
Enum                : 'enum';
Extends             : 'extends';
Super               : 'super';
Const               : 'const';
Export              : 'export';
Import              : 'import';

Identifier          : IdentifierStart IdentifierPart*;

StringLiteral
    : '"' (~["\\\r\n\u2028\u2029] | EscapeOrContinuation)* '"'
    | '\'' (~['\\\r\n\u2028\u2029] | EscapeOrContinuation)* '\''
    ;

// Anything else is one token of its own, so that the parser reports it and recovers.
UnexpectedCharacter : .;

fragment EscapeOrContinuation : '\\' ('\r\n' | .);
fragment DecimalIntegerLiteral : '0' | [1-9] DecimalDigit*;
fragment DecimalDigit : [0-9];
fragment HexDigit : [0-9a-fA-F];
fragment ExponentPart : [eE] [+-]? DecimalDigit+;
fragment UnicodeEscapeSequence : '\\u' HexDigit HexDigit HexDigit HexDigit;
fragment IdentifierStart : [\p{L}\p{Nl}$_] | UnicodeEscapeSequence;
fragment IdentifierPart : IdentifierStart | [\p{Mn}\p{Mc}\p{Nd}\p{Pc}\u200C\u200D];
fragment RegularExpressionFirstChar : ~[*\r\n\u2028\u2029\\/[] | RegularExpressionBackslashSequence | RegularExpressionClass;
fragment RegularExpressionChar : ~[\r\n\u2028\u2029\\/[] | RegularExpressionBackslashSequence | RegularExpressionClass;
fragment RegularExpressionClass : '[' (~[\r\n\u2028\u2029\]\\] | RegularExpressionBackslashSequence)* ']';
fragment RegularExpressionBackslashSequence : '\\' ~[\r\n\u2028\u2029];
