/*
 * Single-method contract: is a user inside an experiment's sample space?
 */
package com.flipkart.abservice.resources;

import java.util.Map;

public interface UserVerification {

    Boolean userLiesInSampleSpace(String expID, String preMetaData, Map<String, String> userContext);

}
