/*
 * Tests the rule language in two ways: through a whole request to the experiment rule, whose
 * preMetadata holds the rule, and directly through ExpressionParser.fromString on a fixed context.
 */
package com.flipkart.abservice.rulesEngine;

import com.flipkart.abservice.TestConfig;
import com.flipkart.abservice.pojo.ABRequest;
import com.flipkart.abservice.pojo.ABResponse;
import com.flipkart.abservice.resources.ABService;
import com.flipkart.abservice.rulesEngine.impl.BaseType;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class ExpressionParserTest {
    private static ABService service;

    @BeforeClass
    public static void load() throws Exception {
        // Also registers the operations, as the program does
        service = TestConfig.service();
    }

    private static ABResponse getRule(String city, String age) {
        ABRequest request = TestConfig.request("rule", null);
        // Only city and age are in the context, so every comparison on premium is false here.
        Map<String, String> userContext = new HashMap<>();
        userContext.put("city", city);
        userContext.put("age", age);
        request.setUserContext(userContext);
        return service.getAB(request);
    }

    @Test
    public void ruleInTheConfigDecidesWhoIsInTheExperiment() {
        assertEquals("A", getRule("Pune", "18").getBranch());
        // Age 17 fails age >= 18, and premium = true fails because premium is absent, so the user
        // is refused and gets no branch.
        ABResponse refused = getRule("Pune", "17");
        assertEquals("UserNotInSampleSpace", refused.getResponseMessage());
        assertNull(refused.getBranch());
    }

    private static boolean holds(String rule) {
        // Values are typed by BaseType, as the parser types its literals: 18 becomes a BigDecimal
        // and false a Boolean, so they match the literals by type.
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("city", BaseType.getBaseType("Pune").getValue());
        bindings.put("age", BaseType.getBaseType("18").getValue());
        bindings.put("premium", BaseType.getBaseType("false").getValue());
        return ExpressionParser.fromString(rule).interpret(bindings);
    }

    /**
     * The timeout fails the test if parsing any rule, such as the unclosed brackets below, never
     * ends.
     */
    @Test(timeout = 10000)
    public void parserAndOperations() {
        assertTrue(holds("city = Pune AND premium = false"));
        assertFalse(holds("city = Pune AND premium = true"));
        assertTrue(holds("city = Delhi OR age = 18"));
        assertFalse(holds("city = Delhi OR age = 19"));
        assertTrue(holds("NOT city = Delhi"));
        assertTrue(holds("city = Pune AND ( age > 18 OR NOT ( premium = true ) )"));
        assertFalse(holds("( age < 18 OR ( premium = true ) ) AND city = Pune"));
        // A bracket that is never closed still parses, and the rule evaluates as if the bracket
        // closed at the end.
        assertTrue(holds("city = Pune AND ( age = 18"));
        assertTrue(holds("city = Delhi OR ( age = 18"));
        assertTrue(holds("NOT ( city = Delhi"));

        assertFalse(holds("age > 18"));
        assertTrue(holds("age >= 18"));
        assertFalse(holds("age < 18"));
        assertTrue(holds("age <= 18"));
        // Numbers compare by value, so 18 equals 18.0 and is greater than 17.5.
        assertTrue(holds("age = 18.0"));
        assertTrue(holds("age > 17.5"));
        // Texts have no order, so > on a text is false. height is absent from the context, so any
        // comparison on it is false.
        assertFalse(holds("city > Delhi"));
        assertFalse(holds("height < 200"));
    }
}
