/*
 * Turns a whitespace-separated rule string into an Expression tree using a stack. A bracketed
 * group is parsed recursively and pushed as one operand. Each recognised operator token goes to a
 * fresh Operation copy; in And, Or and Not, parse takes its operands, pushes itself and returns
 * the last index it consumed, so the scan resumes after it. The top of the stack is the result.
 */
package com.flipkart.abservice.rulesEngine;

import com.flipkart.abservice.rulesEngine.impl.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ExpressionParser {
    private static final Operations operations = Operations.INSTANCE;

    private static final String leftBracketStr = "(";
    private static final String rightBracketStr = ")";

    public static Expression fromString(String expr) {
	// Splitting on single whitespace characters means brackets and operators must be separate
	// tokens: "(a" is one token, not a bracket.
	String[] tokens = expr.split("\\s");

	Stack<Expression> stack = new Stack<Expression>();
	for (int i = 0; i < tokens.length - 1; i++) {
	    if(tokens[i].equals(leftBracketStr)){
		int leftBracket = 0;
		List<String> nextExpressionString = new ArrayList<String>();
		// Collects the tokens between this '(' and its matching ')', keeping nested brackets but
		// dropping the outer pair; i ends on the matching ')'.
		leftBracket++;
		i++;
		for(; i<tokens.length;i++){
		    if((!tokens[i].equals(rightBracketStr)) || (leftBracket!=1)){
			nextExpressionString.add(tokens[i]);
		    }
		    if(tokens[i].equals(leftBracketStr)) {
			leftBracket++;
		    }
		    if(tokens[i].equals(rightBracketStr)){
			leftBracket--;
		    }
		    if (leftBracket == 0){
			break;
		    }
		}
		Expression nextExpression = fromString(nextExpressionString.toArray(new String[nextExpressionString.size()]));
		stack.push(nextExpression);
	    }
	    Operation op = operations.getOperation(tokens[i]);
	    if (op != null) {
		// A copy is needed because parse stores the operands in the operation object itself.
		op = op.copy();
		i = op.parse(tokens, i, stack);
	    }
	}
	// Only the top item is returned; an empty stack throws EmptyStackException.
	return stack.pop();
    }

    /**
     * Same scan over an already split token array; the bracket handling and the And, Or and Not
     * operations call it for sub-expressions.
     */
    public static Expression fromString(String[] tokens) {
	Stack<Expression> stack = new Stack<Expression>();
	for (int i = 0; i < tokens.length - 1; i++) {
	    if(tokens[i].equals(leftBracketStr)){
		int leftBracket = 0;
		List<String> nextExpressionString = new ArrayList<String>();
		leftBracket++;
		i++;
		for(; i<tokens.length;i++){
		    if((!tokens[i].equals(rightBracketStr)) || (leftBracket!=1)){
			nextExpressionString.add(tokens[i]);
		    }
		    if(tokens[i].equals(leftBracketStr)) {
			leftBracket++;
		    }
		    if(tokens[i].equals(rightBracketStr)){
			leftBracket--;
		    }
		    if (leftBracket == 0){
			break;
		    }
		}
		Expression nextExpression = fromString(nextExpressionString.toArray(new String[nextExpressionString.size()]));
		stack.push(nextExpression);
	    }
	    Operation op = operations.getOperation(tokens[i]);
	    if (op != null) {
		op = op.copy();
		i = op.parse(tokens, i, stack);
	    }
	}
	return stack.pop();
    }

}
