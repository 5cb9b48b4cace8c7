package com.flipkart.abservice.store;

import com.flipkart.abservice.pojo.ABExperimentConfig;

import java.util.Map;

/**
 * Base class for all config stores
 */
public abstract class ExperimentConfigStore {
	/**
	 * Declared to throw Exception, so setup failures reach the caller.
	 */
	public abstract void initialize() throws Exception;
	public abstract Map<String, ABExperimentConfig> getAllExperimentConfig();
	public abstract ABExperimentConfig getExperimentConfig(String expId);
	/**
	 * Mutators report their outcome as a boolean; what false means is left to each implementation.
	 */
	public abstract boolean setExperimentConfig(ABExperimentConfig experimentConfig); 
	public abstract boolean updateExperimentConfig(ABExperimentConfig experimentConfig);
	public abstract boolean deleteExperimentConfig(String expId);
	
}
