/*
 * Walks an ANTLR parse tree of shell JavaScript and flags calls that may change or replace the
 * server connection. The walker invokes the two enter callbacks for call and member-dot nodes, and
 * each can only set the shared flag to true, never back to false. isConnectionPotentiallyInvalid
 * resets that flag, walks, and returns it; since the flag is an instance field, one instance must
 * not serve two walks at the same time.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.pmw.tinylog.Logger;

import t3.utils.mongodb.javascript.parser.ECMAScriptBaseListener;
import t3.utils.mongodb.javascript.parser.ECMAScriptParser;

/**
 * Detects when connection might be invalidated by executing commands.
 */

public class ConnectionPotentialInvalidationDetector extends ECMAScriptBaseListener {
    /**
     * Matched only when the callee is a bare identifier, e.g. connect(...) or Mongo(...).
     */
    private static final Set<String> INVALIDATING_FREE_CALLS = ImmutableSet.of(
            "connect",
            "Mongo"
    );
    /**
     * Matched only as members of the bare identifier db, e.g. db.auth(...).
     */
    private static final Set<String> INVALIDATING_DB_METHODS = ImmutableSet.of(
            "auth",
            "changeUserPassword",
            "eval",
            "logout",
            "runCommand",
            "updateUser"
    );

    private boolean connectionPotentiallyInvalid;

    public boolean isConnectionPotentiallyInvalid(ParseTree parseTree) {
        // The reset keeps a true result from an earlier tree from carrying over into this one.
        connectionPotentiallyInvalid = false;
        ParseTreeWalker.DEFAULT.walk(this, parseTree);
        return connectionPotentiallyInvalid;
    }

    @Override
    public void enterArgumentsExpression(ECMAScriptParser.ArgumentsExpressionContext ctx) {
        // A call on a dotted callee such as x.connect(...) is not matched here; the callee must be
        // a plain identifier.
        if (ctx.singleExpression() instanceof ECMAScriptParser.IdentifierExpressionContext) {
            if (INVALIDATING_FREE_CALLS.contains(ctx.singleExpression().getText())) {
                Logger.debug("'" + ctx.singleExpression().getText() + "' is an invalidating free call.");
                connectionPotentiallyInvalid = true;
            }
        }
    }

    @Override
    public void enterMemberDotExpression(ECMAScriptParser.MemberDotExpressionContext ctx) {
        // Member access alone is enough to set the flag; no call is required, so db.logout without
        // parentheses is flagged too.
        if (ctx.identifierName() != null) {
            String methodNameText = ctx.identifierName().getText();
            // setReadPref is flagged on any receiver, including chained ones, because this test
            // runs before the receiver check.
            if ("setReadPref".equals(methodNameText)) {
                Logger.debug("'" + ctx.getText() + "' is a potentially invalidating call to setReadPref.");
                connectionPotentiallyInvalid = true;
            } else if (ctx.singleExpression() instanceof ECMAScriptParser.IdentifierExpressionContext) {
                String objectNameText = ctx.singleExpression().getText();
                if ("sh".equals(objectNameText) && "_adminCommand".equals(methodNameText)) {
                    Logger.debug("'" + ctx.getText() + "' is a potentially invalidating call to sh._adminCommand.");
                    connectionPotentiallyInvalid = true;
                } else if ("db".equals(objectNameText) && INVALIDATING_DB_METHODS.contains(methodNameText)) {
                    Logger.debug("'" + ctx.getText() + "' is a potentially invalidating db method call.");
                    connectionPotentiallyInvalid = true;
                }
            }
        }
    }
}
