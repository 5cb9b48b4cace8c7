/*
 * Decides sample-space membership by evaluating the experiment's stored user-verification
 * Expression against the user's context. Each context value is converted through BaseType into a
 * binding object. The config is fetched from the ConmanConfigStore singleton, and the expression's
 * boolean becomes the answer.
 */
package com.flipkart.abservice.resources.impl;

import com.flipkart.abservice.pojo.ABExperimentConfig;
import com.flipkart.abservice.resources.ABService;
import com.flipkart.abservice.resources.UserVerification;
import com.flipkart.abservice.rulesEngine.Expression;
import com.flipkart.abservice.rulesEngine.impl.BaseType;
import com.flipkart.abservice.store.impl.ConmanConfigStore;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserVerificationDefaultImpl implements UserVerification {

    private static Logger LOGGER = LoggerFactory.getLogger(ABService.class);

    @Override
    public Boolean userLiesInSampleSpace(String expID, String preMetaData, Map<String, String> userContext) {
        // Starts true, so the user is admitted when the config is missing, when it has no
        // expression, or when an exception is caught below.
        Boolean result = true;

        try {
            Map<String, Object> bindings = new HashMap<>();
            // A null context gives empty bindings, so the expression is evaluated with no
            // variables.
            if (userContext != null) {
                for (String key : userContext.keySet()) {
                    bindings.put(key, BaseType.getBaseType(userContext.get(key)).getValue());
                }
            }


            ABExperimentConfig experimentConfig = ConmanConfigStore.getInstance().getExperimentConfig(expID);
            Expression expression = null;
            if (experimentConfig != null) {
                expression = experimentConfig.getUserVerificationExpression();
            }

            if (expression != null) {
                result = expression.interpret(bindings);
            }

        } catch (Exception e) {
            LOGGER.debug("expID: "+expID + " userContext: " + userContext + " preMetadata: " + preMetaData + " exception while calculating user sample space: " + e);
        }
        return result;
    }
}
