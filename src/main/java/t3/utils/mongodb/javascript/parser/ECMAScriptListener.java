package t3.utils.mongodb.javascript.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Callbacks for a ParseTreeWalker walk over ECMAScriptParser trees. Each rule has a pair: enter
 * runs before the node's children are visited and exit runs after all of them, so nested
 * constructs always arrive as properly bracketed pairs. An exception thrown from any callback ends
 * the whole walk, because ParseTreeWalker does not catch it.
 */
public interface ECMAScriptListener extends ParseTreeListener {
	/**
	 * The program node is the root. When a walk starts there, enterProgram is the first rule
	 * callback and exitProgram is the last, so state kept across one walk can be set up and
	 * finished here.
	 */
	void enterProgram(ECMAScriptParser.ProgramContext ctx);
	void exitProgram(ECMAScriptParser.ProgramContext ctx);

	void enterSourceElements(ECMAScriptParser.SourceElementsContext ctx);
	void exitSourceElements(ECMAScriptParser.SourceElementsContext ctx);

	void enterSourceElement(ECMAScriptParser.SourceElementContext ctx);
	void exitSourceElement(ECMAScriptParser.SourceElementContext ctx);

	/**
	 * A node's own enter runs before the enter of anything nested inside it. The matching exit
	 * runs only after every nested exit.
	 */
	void enterStatement(ECMAScriptParser.StatementContext ctx);
	void exitStatement(ECMAScriptParser.StatementContext ctx);

	void enterBlock(ECMAScriptParser.BlockContext ctx);
	void exitBlock(ECMAScriptParser.BlockContext ctx);

	void enterStatementList(ECMAScriptParser.StatementListContext ctx);
	void exitStatementList(ECMAScriptParser.StatementListContext ctx);

	void enterVariableStatement(ECMAScriptParser.VariableStatementContext ctx);
	void exitVariableStatement(ECMAScriptParser.VariableStatementContext ctx);

	void enterVariableDeclarationList(ECMAScriptParser.VariableDeclarationListContext ctx);
	void exitVariableDeclarationList(ECMAScriptParser.VariableDeclarationListContext ctx);

	void enterVariableDeclaration(ECMAScriptParser.VariableDeclarationContext ctx);
	void exitVariableDeclaration(ECMAScriptParser.VariableDeclarationContext ctx);

	void enterInitialiser(ECMAScriptParser.InitialiserContext ctx);
	void exitInitialiser(ECMAScriptParser.InitialiserContext ctx);

	void enterEmptyStatement(ECMAScriptParser.EmptyStatementContext ctx);
	void exitEmptyStatement(ECMAScriptParser.EmptyStatementContext ctx);

	void enterExpressionStatement(ECMAScriptParser.ExpressionStatementContext ctx);
	void exitExpressionStatement(ECMAScriptParser.ExpressionStatementContext ctx);

	void enterIfStatement(ECMAScriptParser.IfStatementContext ctx);
	void exitIfStatement(ECMAScriptParser.IfStatementContext ctx);

	void enterDoStatement(ECMAScriptParser.DoStatementContext ctx);
	void exitDoStatement(ECMAScriptParser.DoStatementContext ctx);

	void enterWhileStatement(ECMAScriptParser.WhileStatementContext ctx);
	void exitWhileStatement(ECMAScriptParser.WhileStatementContext ctx);

	void enterForStatement(ECMAScriptParser.ForStatementContext ctx);
	void exitForStatement(ECMAScriptParser.ForStatementContext ctx);

	/**
	 * Loop forms are split across the For, ForVar, ForIn and ForVarIn pairs, plus the Do and While
	 * pairs. A listener that handles loops gets no callback for any form it leaves out.
	 */
	void enterForVarStatement(ECMAScriptParser.ForVarStatementContext ctx);
	void exitForVarStatement(ECMAScriptParser.ForVarStatementContext ctx);

	void enterForInStatement(ECMAScriptParser.ForInStatementContext ctx);
	void exitForInStatement(ECMAScriptParser.ForInStatementContext ctx);

	void enterForVarInStatement(ECMAScriptParser.ForVarInStatementContext ctx);
	void exitForVarInStatement(ECMAScriptParser.ForVarInStatementContext ctx);

	void enterContinueStatement(ECMAScriptParser.ContinueStatementContext ctx);
	void exitContinueStatement(ECMAScriptParser.ContinueStatementContext ctx);

	void enterBreakStatement(ECMAScriptParser.BreakStatementContext ctx);
	void exitBreakStatement(ECMAScriptParser.BreakStatementContext ctx);

	void enterReturnStatement(ECMAScriptParser.ReturnStatementContext ctx);
	void exitReturnStatement(ECMAScriptParser.ReturnStatementContext ctx);

	void enterWithStatement(ECMAScriptParser.WithStatementContext ctx);
	void exitWithStatement(ECMAScriptParser.WithStatementContext ctx);

	void enterSwitchStatement(ECMAScriptParser.SwitchStatementContext ctx);
	void exitSwitchStatement(ECMAScriptParser.SwitchStatementContext ctx);

	void enterCaseBlock(ECMAScriptParser.CaseBlockContext ctx);
	void exitCaseBlock(ECMAScriptParser.CaseBlockContext ctx);

	void enterCaseClauses(ECMAScriptParser.CaseClausesContext ctx);
	void exitCaseClauses(ECMAScriptParser.CaseClausesContext ctx);

	void enterCaseClause(ECMAScriptParser.CaseClauseContext ctx);
	void exitCaseClause(ECMAScriptParser.CaseClauseContext ctx);

	void enterDefaultClause(ECMAScriptParser.DefaultClauseContext ctx);
	void exitDefaultClause(ECMAScriptParser.DefaultClauseContext ctx);

	void enterLabelledStatement(ECMAScriptParser.LabelledStatementContext ctx);
	void exitLabelledStatement(ECMAScriptParser.LabelledStatementContext ctx);

	void enterThrowStatement(ECMAScriptParser.ThrowStatementContext ctx);
	void exitThrowStatement(ECMAScriptParser.ThrowStatementContext ctx);

	void enterTryStatement(ECMAScriptParser.TryStatementContext ctx);
	void exitTryStatement(ECMAScriptParser.TryStatementContext ctx);

	/**
	 * The catch and finally parts have their own pairs. Their exits fire before exitTryStatement
	 * for the same try.
	 */
	void enterCatchProduction(ECMAScriptParser.CatchProductionContext ctx);
	void exitCatchProduction(ECMAScriptParser.CatchProductionContext ctx);

	void enterFinallyProduction(ECMAScriptParser.FinallyProductionContext ctx);
	void exitFinallyProduction(ECMAScriptParser.FinallyProductionContext ctx);

	void enterDebuggerStatement(ECMAScriptParser.DebuggerStatementContext ctx);
	void exitDebuggerStatement(ECMAScriptParser.DebuggerStatementContext ctx);

	void enterFunctionDeclaration(ECMAScriptParser.FunctionDeclarationContext ctx);
	void exitFunctionDeclaration(ECMAScriptParser.FunctionDeclarationContext ctx);

	void enterFormalParameterList(ECMAScriptParser.FormalParameterListContext ctx);
	void exitFormalParameterList(ECMAScriptParser.FormalParameterListContext ctx);

	void enterFunctionBody(ECMAScriptParser.FunctionBodyContext ctx);
	void exitFunctionBody(ECMAScriptParser.FunctionBodyContext ctx);

	/**
	 * Array literals have three levels of callbacks: the literal, its element list and any
	 * elisions. The literal expression wrapper has a separate pair further down.
	 */
	void enterArrayLiteral(ECMAScriptParser.ArrayLiteralContext ctx);
	void exitArrayLiteral(ECMAScriptParser.ArrayLiteralContext ctx);

	void enterElementList(ECMAScriptParser.ElementListContext ctx);
	void exitElementList(ECMAScriptParser.ElementListContext ctx);

	void enterElision(ECMAScriptParser.ElisionContext ctx);
	void exitElision(ECMAScriptParser.ElisionContext ctx);

	void enterObjectLiteral(ECMAScriptParser.ObjectLiteralContext ctx);
	void exitObjectLiteral(ECMAScriptParser.ObjectLiteralContext ctx);

	void enterPropertyNameAndValueList(ECMAScriptParser.PropertyNameAndValueListContext ctx);
	void exitPropertyNameAndValueList(ECMAScriptParser.PropertyNameAndValueListContext ctx);

	/**
	 * Object members arrive on one of three pairs: plain assignment, getter or setter. The Getter
	 * and Setter pairs further down are separate rules of their own.
	 */
	void enterPropertyExpressionAssignment(ECMAScriptParser.PropertyExpressionAssignmentContext ctx);
	void exitPropertyExpressionAssignment(ECMAScriptParser.PropertyExpressionAssignmentContext ctx);

	void enterPropertyGetter(ECMAScriptParser.PropertyGetterContext ctx);
	void exitPropertyGetter(ECMAScriptParser.PropertyGetterContext ctx);

	void enterPropertySetter(ECMAScriptParser.PropertySetterContext ctx);
	void exitPropertySetter(ECMAScriptParser.PropertySetterContext ctx);

	void enterPropertyName(ECMAScriptParser.PropertyNameContext ctx);
	void exitPropertyName(ECMAScriptParser.PropertyNameContext ctx);

	void enterPropertySetParameterList(ECMAScriptParser.PropertySetParameterListContext ctx);
	void exitPropertySetParameterList(ECMAScriptParser.PropertySetParameterListContext ctx);

	void enterArguments(ECMAScriptParser.ArgumentsContext ctx);
	void exitArguments(ECMAScriptParser.ArgumentsContext ctx);

	void enterArgumentList(ECMAScriptParser.ArgumentListContext ctx);
	void exitArgumentList(ECMAScriptParser.ArgumentListContext ctx);

	void enterExpressionSequence(ECMAScriptParser.ExpressionSequenceContext ctx);
	void exitExpressionSequence(ECMAScriptParser.ExpressionSequenceContext ctx);

	/**
	 * Each expression form has its own context type and callback pair. No single callback fires
	 * for every expression, so a listener that must see all of them has to implement each pair it
	 * cares about.
	 */
	void enterTernaryExpression(ECMAScriptParser.TernaryExpressionContext ctx);
	void exitTernaryExpression(ECMAScriptParser.TernaryExpressionContext ctx);

	void enterLogicalAndExpression(ECMAScriptParser.LogicalAndExpressionContext ctx);
	void exitLogicalAndExpression(ECMAScriptParser.LogicalAndExpressionContext ctx);

	void enterPreIncrementExpression(ECMAScriptParser.PreIncrementExpressionContext ctx);
	void exitPreIncrementExpression(ECMAScriptParser.PreIncrementExpressionContext ctx);

	void enterObjectLiteralExpression(ECMAScriptParser.ObjectLiteralExpressionContext ctx);
	void exitObjectLiteralExpression(ECMAScriptParser.ObjectLiteralExpressionContext ctx);

	void enterInExpression(ECMAScriptParser.InExpressionContext ctx);
	void exitInExpression(ECMAScriptParser.InExpressionContext ctx);

	void enterLogicalOrExpression(ECMAScriptParser.LogicalOrExpressionContext ctx);
	void exitLogicalOrExpression(ECMAScriptParser.LogicalOrExpressionContext ctx);

	void enterNotExpression(ECMAScriptParser.NotExpressionContext ctx);
	void exitNotExpression(ECMAScriptParser.NotExpressionContext ctx);

	void enterPreDecreaseExpression(ECMAScriptParser.PreDecreaseExpressionContext ctx);
	void exitPreDecreaseExpression(ECMAScriptParser.PreDecreaseExpressionContext ctx);

	/**
	 * When exitArgumentsExpression runs, every expression nested in the call has already been
	 * visited. This makes exit the point where the whole call's text and children are complete.
	 */
	void enterArgumentsExpression(ECMAScriptParser.ArgumentsExpressionContext ctx);
	void exitArgumentsExpression(ECMAScriptParser.ArgumentsExpressionContext ctx);

	void enterThisExpression(ECMAScriptParser.ThisExpressionContext ctx);
	void exitThisExpression(ECMAScriptParser.ThisExpressionContext ctx);

	void enterFunctionExpression(ECMAScriptParser.FunctionExpressionContext ctx);
	void exitFunctionExpression(ECMAScriptParser.FunctionExpressionContext ctx);

	void enterUnaryMinusExpression(ECMAScriptParser.UnaryMinusExpressionContext ctx);
	void exitUnaryMinusExpression(ECMAScriptParser.UnaryMinusExpressionContext ctx);

	void enterPostDecreaseExpression(ECMAScriptParser.PostDecreaseExpressionContext ctx);
	void exitPostDecreaseExpression(ECMAScriptParser.PostDecreaseExpressionContext ctx);

	/**
	 * Assignments arrive on either this pair or the AssignmentOperatorExpression pair. A listener
	 * tracking assignments needs both.
	 */
	void enterAssignmentExpression(ECMAScriptParser.AssignmentExpressionContext ctx);
	void exitAssignmentExpression(ECMAScriptParser.AssignmentExpressionContext ctx);

	void enterTypeofExpression(ECMAScriptParser.TypeofExpressionContext ctx);
	void exitTypeofExpression(ECMAScriptParser.TypeofExpressionContext ctx);

	void enterInstanceofExpression(ECMAScriptParser.InstanceofExpressionContext ctx);
	void exitInstanceofExpression(ECMAScriptParser.InstanceofExpressionContext ctx);

	void enterUnaryPlusExpression(ECMAScriptParser.UnaryPlusExpressionContext ctx);
	void exitUnaryPlusExpression(ECMAScriptParser.UnaryPlusExpressionContext ctx);

	void enterDeleteExpression(ECMAScriptParser.DeleteExpressionContext ctx);
	void exitDeleteExpression(ECMAScriptParser.DeleteExpressionContext ctx);

	void enterEqualityExpression(ECMAScriptParser.EqualityExpressionContext ctx);
	void exitEqualityExpression(ECMAScriptParser.EqualityExpressionContext ctx);

	void enterBitXOrExpression(ECMAScriptParser.BitXOrExpressionContext ctx);
	void exitBitXOrExpression(ECMAScriptParser.BitXOrExpressionContext ctx);

	void enterMultiplicativeExpression(ECMAScriptParser.MultiplicativeExpressionContext ctx);
	void exitMultiplicativeExpression(ECMAScriptParser.MultiplicativeExpressionContext ctx);

	void enterBitShiftExpression(ECMAScriptParser.BitShiftExpressionContext ctx);
	void exitBitShiftExpression(ECMAScriptParser.BitShiftExpressionContext ctx);

	void enterParenthesizedExpression(ECMAScriptParser.ParenthesizedExpressionContext ctx);
	void exitParenthesizedExpression(ECMAScriptParser.ParenthesizedExpressionContext ctx);

	void enterAdditiveExpression(ECMAScriptParser.AdditiveExpressionContext ctx);
	void exitAdditiveExpression(ECMAScriptParser.AdditiveExpressionContext ctx);

	void enterRelationalExpression(ECMAScriptParser.RelationalExpressionContext ctx);
	void exitRelationalExpression(ECMAScriptParser.RelationalExpressionContext ctx);

	void enterPostIncrementExpression(ECMAScriptParser.PostIncrementExpressionContext ctx);
	void exitPostIncrementExpression(ECMAScriptParser.PostIncrementExpressionContext ctx);

	void enterBitNotExpression(ECMAScriptParser.BitNotExpressionContext ctx);
	void exitBitNotExpression(ECMAScriptParser.BitNotExpressionContext ctx);

	void enterNewExpression(ECMAScriptParser.NewExpressionContext ctx);
	void exitNewExpression(ECMAScriptParser.NewExpressionContext ctx);

	void enterLiteralExpression(ECMAScriptParser.LiteralExpressionContext ctx);
	void exitLiteralExpression(ECMAScriptParser.LiteralExpressionContext ctx);

	void enterArrayLiteralExpression(ECMAScriptParser.ArrayLiteralExpressionContext ctx);
	void exitArrayLiteralExpression(ECMAScriptParser.ArrayLiteralExpressionContext ctx);

	/**
	 * Dot access and index access come through different pairs. Code that matches property names
	 * sees only the form whose pair it implements.
	 */
	void enterMemberDotExpression(ECMAScriptParser.MemberDotExpressionContext ctx);
	void exitMemberDotExpression(ECMAScriptParser.MemberDotExpressionContext ctx);

	void enterMemberIndexExpression(ECMAScriptParser.MemberIndexExpressionContext ctx);
	void exitMemberIndexExpression(ECMAScriptParser.MemberIndexExpressionContext ctx);

	void enterIdentifierExpression(ECMAScriptParser.IdentifierExpressionContext ctx);
	void exitIdentifierExpression(ECMAScriptParser.IdentifierExpressionContext ctx);

	void enterBitAndExpression(ECMAScriptParser.BitAndExpressionContext ctx);
	void exitBitAndExpression(ECMAScriptParser.BitAndExpressionContext ctx);

	void enterBitOrExpression(ECMAScriptParser.BitOrExpressionContext ctx);
	void exitBitOrExpression(ECMAScriptParser.BitOrExpressionContext ctx);

	void enterAssignmentOperatorExpression(ECMAScriptParser.AssignmentOperatorExpressionContext ctx);
	void exitAssignmentOperatorExpression(ECMAScriptParser.AssignmentOperatorExpressionContext ctx);

	void enterVoidExpression(ECMAScriptParser.VoidExpressionContext ctx);
	void exitVoidExpression(ECMAScriptParser.VoidExpressionContext ctx);

	/**
	 * The assignment operator is a node of its own, with its own pair, nested inside the
	 * assignment expression.
	 */
	void enterAssignmentOperator(ECMAScriptParser.AssignmentOperatorContext ctx);
	void exitAssignmentOperator(ECMAScriptParser.AssignmentOperatorContext ctx);

	void enterLiteral(ECMAScriptParser.LiteralContext ctx);
	void exitLiteral(ECMAScriptParser.LiteralContext ctx);

	void enterNumericLiteral(ECMAScriptParser.NumericLiteralContext ctx);
	void exitNumericLiteral(ECMAScriptParser.NumericLiteralContext ctx);

	/**
	 * Identifier names, reserved words, keywords and future reserved words each have their own
	 * rule pair.
	 */
	void enterIdentifierName(ECMAScriptParser.IdentifierNameContext ctx);
	void exitIdentifierName(ECMAScriptParser.IdentifierNameContext ctx);

	void enterReservedWord(ECMAScriptParser.ReservedWordContext ctx);
	void exitReservedWord(ECMAScriptParser.ReservedWordContext ctx);

	void enterKeyword(ECMAScriptParser.KeywordContext ctx);
	void exitKeyword(ECMAScriptParser.KeywordContext ctx);

	void enterFutureReservedWord(ECMAScriptParser.FutureReservedWordContext ctx);
	void exitFutureReservedWord(ECMAScriptParser.FutureReservedWordContext ctx);

	void enterGetter(ECMAScriptParser.GetterContext ctx);
	void exitGetter(ECMAScriptParser.GetterContext ctx);

	void enterSetter(ECMAScriptParser.SetterContext ctx);
	void exitSetter(ECMAScriptParser.SetterContext ctx);

	/**
	 * Eos and Eof are rule nodes with their own contexts. Their callbacks fire like those of any
	 * other rule, even though they hold no expression.
	 */
	void enterEos(ECMAScriptParser.EosContext ctx);
	void exitEos(ECMAScriptParser.EosContext ctx);

	void enterEof(ECMAScriptParser.EofContext ctx);
	void exitEof(ECMAScriptParser.EofContext ctx);
}
