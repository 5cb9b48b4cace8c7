/*
 * Holds experiment configs in memory, keyed by experiment id, behind one lazily created shared
 * instance. Calling initialize applies any host name set earlier, registers the random-probability
 * distribution, and fetches every property from the config service. It then consumes the
 * refresh-interval entry and turns each remaining entry into a config. A config is kept only when
 * its JSON has the mandatory fields and the distribution for its type accepts its branches. The
 * other methods read and edit the same map.
 */
package com.flipkart.abservice.store.impl;

import com.flipkart.abservice.distribution.ExperimentDistribution;
import com.flipkart.abservice.distribution.impl.RandomProbabilityDistribution;
import com.flipkart.abservice.pojo.ABExperimentConfig;
import com.flipkart.abservice.store.ExperimentConfigStore;
import com.flipkart.abservice.store.config.ConfigService;
import com.flipkart.cfgsvc.blogic.DProperty;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConmanConfigStore extends ExperimentConfigStore {
    private static ConmanConfigStore instance;
    private static Logger LOGGER = LoggerFactory.getLogger(ConmanConfigStore.class);
    private static String hostName = null;
    Map<String, ABExperimentConfig> configs ;
    private Map<String, ExperimentDistribution> experimentRegistry;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static ConmanConfigStore getInstance() {
        if (instance == null)
            instance = new ConmanConfigStore();
        return instance;
    }

    private ConmanConfigStore() {
        configs = new HashMap<String, ABExperimentConfig>();
        this.experimentRegistry = new HashMap<>();
    }

    @Override
    public void initialize() throws Exception {

        // A null or empty host name leaves the config service's own host unchanged.
        if (hostName != null && !hostName.isEmpty())    ConfigService.setHostName(hostName);

        // This is the only registered type, so configs of any other type are skipped below.
        experimentRegistry.put("RandomProbability", new RandomProbabilityDistribution());

        Map<String,DProperty> configMap = ConfigService.getInstance().getAllConfig();

        // The interval entry is removed so the loop below does not parse it as an experiment;
        // non-numeric content throws NumberFormatException and ends initialize.
        if( configMap.containsKey("configRefreshInterval")) {
            ConfigService.getInstance().updateRefreshInterval(Integer.valueOf(configMap.get("configRefreshInterval").content));
            configMap.remove("configRefreshInterval");
        }
        ABExperimentConfig config;

        /** Add the config only if the config is valid. */

        for (String expKey : configMap.keySet()) {
            config = new ABExperimentConfig();

            // If a config lacks mandatory fields, it is logged and skipped, and the remaining
            // entries still load.
            if( !config.setConfigFromJson(configMap.get(expKey).content)) {
                LOGGER.error("syntax error in config, experiment does not have all mandatory fields: " + expKey);
                continue;
            }

            ExperimentDistribution experimentDistribution = experimentRegistry.get(config.getType());

            if (experimentDistribution == null) {
                LOGGER.error("unknown experiment type for: " + expKey);
                continue;
            }

            /** Validating and adding the config.*/
            if(experimentDistribution.validateConfig(config.getBranches())) {
                // Two entries with the same exp_id end up as one, and the later one read replaces
                // the earlier.
                setExperimentConfig(config);
            }else {
                System.out.println("invalid config"+expKey);
                LOGGER.error("invalid bucket distribution for: " + expKey);
            }
        }
    }

    @Override
    public Map<String, ABExperimentConfig> getAllExperimentConfig() {
        return configs;
    }

    public ExperimentDistribution getExperimentDistribution(String expType) {
        // An unregistered type gives null.
        return experimentRegistry.containsKey(expType) ? experimentRegistry.get(expType) : null;
    }

    @Override
    public ABExperimentConfig getExperimentConfig(String expID) {
        if (configs.containsKey(expID)) return configs.get(expID);
        return null;
    }

    @Override
    public boolean setExperimentConfig(ABExperimentConfig experimentConfig) {
        // This inserts or overwrites, so it always returns true.
        configs.put(experimentConfig.getExp_id(), experimentConfig);
        return true;
    }

    @Override
    public boolean updateExperimentConfig(ABExperimentConfig experimentConfig) {
        // Unlike setExperimentConfig, this only replaces an existing id and returns false for an
        // unknown one.
        if (configs.containsKey(experimentConfig.getExp_id())) {
            configs.put(experimentConfig.getExp_id(), experimentConfig);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteExperimentConfig(String expID) {
        // Returns false when the id is not stored, so nothing is removed.
        if (configs.containsKey(expID)) {
            configs.remove(expID);
            return true;
        }
        return false;
    }

    /**
     * The value only takes effect in initialize calls made after it is set.
     */
    public static void setHostName(String hostName) {
        ConmanConfigStore.hostName = hostName;
    }
}
