package com.flipkart.abservice.rulesEngine.impl.operations;

import com.flipkart.abservice.rulesEngine.impl.Comparison;

/**
 * ">": true when the variable's number is greater than the literal.
 */
public class Gt extends Comparison {
	public Gt() {
		super(">");
	}

	@Override
	public Gt copy() {
		return new Gt();
	}

	protected boolean holds(int comparison) {
		return comparison > 0;
	}
}
