package com.flipkart.abservice.rulesEngine.impl.operations;

import com.flipkart.abservice.rulesEngine.impl.Comparison;

/**
 * ">=": true when the variable's number is greater than or equal to the literal.
 */
public class Gte extends Comparison {
	public Gte() {
		super(">=");
	}

	@Override
	public Gte copy() {
		return new Gte();
	}

	protected boolean holds(int comparison) {
		return comparison >= 0;
	}
}
