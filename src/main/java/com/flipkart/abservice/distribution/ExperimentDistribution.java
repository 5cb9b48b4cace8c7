package com.flipkart.abservice.distribution;

import java.util.Map;

/**
 * This is the contract/abstract class which defines the interface for any distribution that the bucketing
 * service would like to implement.
 * @param <K> - The entity the distribution should work upon
 */
public abstract class ExperimentDistribution<K> {

    /**
     * The implementation of the distribution should implement this function.
     * Its the responsibility of the implementation to validate if the config provided was valid or not
     * @param config - Config required by the distribution
     * @return - boolean - true - config validation was successful; false - otherwise
     */
    public abstract boolean validateConfig(Map<String, K> config);

    /**
     * This function needs to be implemented by the distribution.
     * It returns the branch that needs to be assigned on the basis of the given config.
     * @param config The configuration for the distribution - helps in customizing the behavior in a better manner
     * @return The result of the distribution
     */
    public abstract String computeBranch(Map<String, K> config);
}
