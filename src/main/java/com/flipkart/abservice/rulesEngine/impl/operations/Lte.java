package com.flipkart.abservice.rulesEngine.impl.operations;

import com.flipkart.abservice.rulesEngine.impl.Comparison;

/**
 * "<=": true when the variable's number is less than or equal to the literal.
 */
public class Lte extends Comparison {
	public Lte() {
		super("<=");
	}

	@Override
	public Lte copy() {
		return new Lte();
	}

	protected boolean holds(int comparison) {
		return comparison <= 0;
	}
}
