/*
 * Unary NOT node. Unlike And and Or, it pops nothing first: it takes only the operand that follows
 * and pushes itself, holding that operand as rightOperand. interpret returns the negation.
 */
package com.flipkart.abservice.rulesEngine.impl.operations;

import com.flipkart.abservice.rulesEngine.Expression;
import com.flipkart.abservice.rulesEngine.ExpressionParser;
import com.flipkart.abservice.rulesEngine.impl.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Not extends Operation {
    public Not() {
	super("NOT");
    }

    @Override
    public Not copy() {
	return new Not();
    }

    public int parse(String[] tokens, int pos, Stack<Expression> stack) {
	int leftBracket = 0;
	List<String> nextExpressionString = new ArrayList<String>();
	int ret = tokens.length - 1;
	// A bracketed operand is parsed recursively, and ret becomes the index of the matching ')', or
	// the last index if that ')' is missing. NOT as the last token throws
	// ArrayIndexOutOfBoundsException.
	if (tokens[pos + 1].equals("(")) {
	    leftBracket++;
	    for (int i=pos+2;i<tokens.length;i++) {
		if ((!tokens[i].equals(")")) || (leftBracket!=1)) {
		    nextExpressionString.add(tokens[i]);
		}
		if (tokens[i].equals("(")) {
		    leftBracket++;
		}
		if (tokens[i].equals(")")) {
		    leftBracket--;
		}
		if (leftBracket == 0) {
		    ret = i;
		    break;
		}
	    }
	    Expression nextExpression = ExpressionParser.fromString(nextExpressionString.toArray(new String[nextExpressionString.size()]));
	    stack.push(nextExpression);
	}
	else{
	    ret = findNextExpression(tokens, pos + 1, stack);
	}
	// Takes whatever the branch above left on top of the stack.
	this.rightOperand = stack.pop();
	stack.push(this);
	return ret;
    }

    public boolean interpret(final Map<String, ?> bindings) {
	return !this.rightOperand.interpret(bindings);
    }
}
