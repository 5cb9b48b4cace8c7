package com.flipkart.abservice.rulesEngine.impl;

import com.flipkart.abservice.rulesEngine.Expression;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Stack;

/**
 * A comparison of a variable, the token before the symbol, with a literal, the token after it, e.g. "age >= 18".
 */
public abstract class Comparison extends Operation {
	protected String variable;
	protected Object literal;

	public Comparison(String symbol) {
		super(symbol);
	}

	public int parse(String[] tokens, int pos, Stack<Expression> stack) {
		this.variable = tokens[pos - 1];
		this.literal = BaseType.getBaseType(tokens[pos + 1]).getValue();
		stack.push(this);
		return pos + 1;
	}

	/**
	 * False when the context lacks the variable. Two numbers compare by value, so 25 equals 25.0; any other pair is
	 * left to holdsForOther.
	 */
	public boolean interpret(final Map<String, ?> bindings) {
		Object value = bindings.get(variable);
		if (value instanceof BigDecimal && literal instanceof BigDecimal) {
			return holds(((BigDecimal) value).compareTo((BigDecimal) literal));
		}
		return value != null && holdsForOther(value);
	}

	/**
	 * Whether the comparison holds for the sign of the value compared with the literal.
	 */
	protected abstract boolean holds(int comparison);

	/**
	 * Texts and booleans have no order, so only equality may hold for them.
	 */
	protected boolean holdsForOther(Object value) {
		return false;
	}
}
