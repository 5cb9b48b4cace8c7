package com.flipkart.abservice.rulesEngine;

import com.flipkart.abservice.rulesEngine.impl.Operation;

import java.util.HashMap;
import java.util.Map;

/**
 * The operations the parser knows, by their symbol. ABService registers them before any rule is parsed.
 */
public enum Operations {
	INSTANCE;

	private final Map<String, Operation> operations = new HashMap<String, Operation>();

	public void registerOperation(Operation op) {
		operations.put(op.getSymbol(), op);
	}

	/**
	 * Null for a token that is no operation.
	 */
	public Operation getOperation(String symbol) {
		return operations.get(symbol);
	}
}
