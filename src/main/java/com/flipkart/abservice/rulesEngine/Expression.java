package com.flipkart.abservice.rulesEngine;

import java.util.Map;

/**
 * Expression interface followed by expression implementations.
 */
public interface Expression {
	/**
	 * Evaluates this expression against named variable bindings and returns the boolean result.
	 */
	boolean interpret(Map<String, ?> context);
}
