package com.flipkart.abservice.rulesEngine.impl;

import com.flipkart.abservice.rulesEngine.Expression;
import com.flipkart.abservice.rulesEngine.Operations;

import java.util.Stack;

/**
 * Base of the operations of a rule. The registered instance of each is a prototype: the parser copies it for every
 * node it builds.
 */
public abstract class Operation implements Expression {
	protected String symbol;
	protected Expression leftOperand;
	protected Expression rightOperand;

	public Operation(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public abstract Operation copy();

	/**
	 * Builds this node from the tokens around tokens[pos], its symbol, pushes it on the stack and returns the index of
	 * the last token used.
	 */
	public abstract int parse(String[] tokens, int pos, Stack<Expression> stack);

	/**
	 * Parses the one unbracketed operand that starts at tokens[pos]: a NOT with its own operand, or a comparison such as
	 * "b > 3", whose symbol follows the variable. Pushes it on the stack and returns the index of its last token.
	 */
	protected int findNextExpression(String[] tokens, int pos, Stack<Expression> stack) {
		Operation op = Operations.INSTANCE.getOperation(tokens[pos]);
		if (op == null) {
			pos++;
			op = Operations.INSTANCE.getOperation(tokens[pos]);
		}
		return op.copy().parse(tokens, pos, stack);
	}
}
