package com.flipkart.abservice.rulesEngine.impl.operations;

import com.flipkart.abservice.rulesEngine.impl.Comparison;

/**
 * "=": numbers compare by value, texts and booleans as they are.
 */
public class Equals extends Comparison {
	public Equals() {
		super("=");
	}

	@Override
	public Equals copy() {
		return new Equals();
	}

	protected boolean holds(int comparison) {
		return comparison == 0;
	}

	@Override
	protected boolean holdsForOther(Object value) {
		return value.equals(literal);
	}
}
