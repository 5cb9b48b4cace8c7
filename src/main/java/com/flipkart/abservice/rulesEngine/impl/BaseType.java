package com.flipkart.abservice.rulesEngine.impl;

import java.math.BigDecimal;

/**
 * The typed value of a text in a rule or a user's context: a number (integer or decimal) becomes a BigDecimal,
 * "true" and "false" a Boolean, anything else the text itself.
 */
public class BaseType {
	private final Object value;

	private BaseType(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public static BaseType getBaseType(String text) {
		if (text.matches("-?\\d+(\\.\\d+)?")) {
			return new BaseType(new BigDecimal(text));
		}
		if (text.equals("true") || text.equals("false")) {
			return new BaseType(Boolean.valueOf(text));
		}
		return new BaseType(text);
	}
}
