package com.flipkart.abservice.rulesEngine.impl.operations;

import com.flipkart.abservice.rulesEngine.impl.Comparison;

/**
 * "<": true when the variable's number is less than the literal.
 */
public class Lt extends Comparison {
	public Lt() {
		super("<");
	}

	@Override
	public Lt copy() {
		return new Lt();
	}

	protected boolean holds(int comparison) {
		return comparison < 0;
	}
}
