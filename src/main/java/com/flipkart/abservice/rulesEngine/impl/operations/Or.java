/*
 * Binary OR node built like And. parse pops the left operand, builds the right one from the
 * following tokens and pushes itself in their place. interpret skips the right side once the left
 * is true.
 */
package com.flipkart.abservice.rulesEngine.impl.operations;

import com.flipkart.abservice.rulesEngine.Expression;
import com.flipkart.abservice.rulesEngine.ExpressionParser;
import com.flipkart.abservice.rulesEngine.impl.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Or extends Operation {
    public Or() {
	super("OR");
    }

    public Or copy(){
	return new Or();
    }

    public int parse(String[] tokens, int pos, Stack<Expression> stack) {
	// OR as the first token finds an empty stack and throws EmptyStackException; as the last
	// token, tokens[pos + 1] throws ArrayIndexOutOfBoundsException.
	Expression left = stack.pop();
	int leftBracket = 0;
	List<String> nextExpressionString = new ArrayList<String>();
	int ret = tokens.length - 1;
	// A bracketed right operand is parsed recursively and ret becomes the matching ')' index, or
	// the last index when the ')' is missing.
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
	else {
	    // An unbracketed right operand is delegated to findNextExpression, whose return value
	    // becomes the resume index.
	    ret = findNextExpression(tokens, pos + 1, stack);
	}
	this.leftOperand = left;
	this.rightOperand = stack.pop();
	stack.push(this);
	// The returned index tells the caller's loop where the consumed tokens end.
	return ret;
    }

    public boolean interpret(final Map<String, ?> bindings) {
	return this.leftOperand.interpret(bindings) || this.rightOperand.interpret(bindings);
    }
}
