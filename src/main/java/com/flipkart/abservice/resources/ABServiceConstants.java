/*
 * String constants for experiment lookup outcomes: success, generic error, missing config, user
 * outside the sample space, experiment disabled, not started or expired, and branch probabilities
 * summing below 100. A colon string is also defined.
 */
package com.flipkart.abservice.resources;

public interface ABServiceConstants {

    public final static String abResponseOK = "OK";
    public final static String abResponseError = "ERROR";
    public final static String abResponseConfigDoesNotExist = "ExperimentConfigDoesNotExist";
    public final static String abResponseUserNotInSampleSpace = "UserNotInSampleSpace";
    public final static String abResponseExperimentNotEnabled = "ExperimentNotEnabled";
    public final static String abResponseExperimentNotStartedYet = "ExperimentNotStartedYet";
    public final static String abResponseExperimentExpired = "ExperimentExpired";
    public final static String abResponseBranchesProbabilitySumLessThan100 = "BranchesProbabilitySumLessThan100";

    public final static String colon = ":";

}
