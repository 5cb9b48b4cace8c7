/*
 * Applies each config refresh to the experiment store and to the ABId table held by ABService. The
 * configRefreshInterval property is handled first and then removed from the new map. Experiments
 * whose keys disappeared are deleted next. Finally, each new or changed experiment JSON is parsed,
 * validated against its distribution type and stored, and the ABId table is updated for new keys
 * and for version increases.
 */
package com.flipkart.abservice.store.config;

import com.flipkart.abservice.distribution.ExperimentDistribution;
import com.flipkart.abservice.pojo.ABExperimentConfig;
import com.flipkart.abservice.resources.ABService;
import com.flipkart.abservice.store.impl.ConmanConfigStore;
import com.flipkart.cfgsvc.blogic.DProperty;
import com.flipkart.cfgsvc.client.IUpdateListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUpdateListener implements IUpdateListener {
	private static ConfigUpdateListener instance = new ConfigUpdateListener();

    private static Logger LOGGER = LoggerFactory.getLogger(ABService.class);

    private static final String configRefreshInterval = "configRefreshInterval";

	public static ConfigUpdateListener singleton(){
		return instance;
	}

	@Override
	public void onUpdate(IUpdateListener.Metadata metadata) {
		Map<String, DProperty> newConfigMap = metadata.getNewProperties();
        Map<String, DProperty> oldConfigMap = metadata.getOldProperties();

        // A missing old value counts as 0, so with no old map a new "60" compares 0 with 60 and
        // reschedules. Non-numeric content throws NumberFormatException out of onUpdate before any
        // experiment is handled.
        if(newConfigMap.containsKey(configRefreshInterval)){
            Integer oldRefreshInterval = 0;
            if (oldConfigMap != null && oldConfigMap.containsKey(configRefreshInterval)){
                oldRefreshInterval = Integer.valueOf(oldConfigMap.get(configRefreshInterval).content);
            }
            Integer newRefreshInterval = Integer.valueOf(newConfigMap.get(configRefreshInterval).content);
            if(!oldRefreshInterval.equals(newRefreshInterval)) {
                try {
                    ConfigService.getInstance().updateRefreshInterval(newRefreshInterval);
                } catch (Exception e) {
                    LOGGER.error("config refresh interval update failed: " + e.getMessage());
                }
            }
            //removing config refresh interval from configMap so that it is not parsed as an experiment config
            newConfigMap.remove(configRefreshInterval);
        }
        // Experiments whose key is gone leave the store and the ABId table, before the new keys are
        // added, so an experiment moved to another key stays.
        if(oldConfigMap != null) {
            for(String oldConfigKey: oldConfigMap.keySet()){
                ABExperimentConfig deletedConfig = new ABExperimentConfig();
                // Skips the refresh key, keys still present in the new map, and old entries whose
                // JSON no longer parses.
                if(oldConfigKey.equals(configRefreshInterval) || newConfigMap.containsKey(oldConfigKey)
                        || !deletedConfig.setConfigFromJson(oldConfigMap.get(oldConfigKey).content)) {
                    continue;
                }
                // The ABId entry is removed using the stored config for that exp_id, not the one
                // parsed from the old JSON.
                ABService.getInstance().removeExperimentFromABIdTable(ConmanConfigStore.getInstance().getExperimentConfig(deletedConfig.getExp_id()));
                ConmanConfigStore.getInstance().deleteExperimentConfig(deletedConfig.getExp_id());
            }
        }
        for(String newConfigKey: newConfigMap.keySet()){
        	ABExperimentConfig experimentConfig = new ABExperimentConfig();
        	if(experimentConfig.setConfigFromJson(newConfigMap.get(newConfigKey).content) == false){
                LOGGER.error("syntax error in config, experiment does not have all mandatory fields: "+newConfigKey);
        		continue;
        	}
            // Checked as initialize checks them: an unknown type or invalid distribution is skipped.
            ExperimentDistribution experimentDistribution = ConmanConfigStore.getInstance().getExperimentDistribution(experimentConfig.getType());
            if(experimentDistribution == null || !experimentDistribution.validateConfig(experimentConfig.getBranches())) {
                LOGGER.error("unknown experiment type or invalid bucket distribution for: " + newConfigKey);
                continue;
            }
            // For an existing key nothing happens unless the JSON text changed; the comparison is
            // on raw strings, so an edit to whitespace alone also counts.
            if(oldConfigMap != null && oldConfigMap.containsKey(newConfigKey) == true) {
                if (!oldConfigMap.get(newConfigKey).content.equals(newConfigMap.get(newConfigKey).content)) {
                    ABExperimentConfig oldConfig = ConmanConfigStore.getInstance().getExperimentConfig(experimentConfig.getExp_id());
                    String oldVersion = "0";
                    if (oldConfig != null) {
                        oldVersion = oldConfig.getVersion();
                    }
                    // Versions compare as floats: "1.2" beats "1.1", but "1.10" parses to 1.1 and
                    // loses to "1.9". With no stored config the baseline is "0". The new config
                    // enters the ABId table before the old one leaves it.
                    if (Float.valueOf(experimentConfig.getVersion()) > Float.valueOf(oldVersion)) {
                        ABService.getInstance().addExperimentToABIdTable(experimentConfig);
                        ConmanConfigStore.getInstance().setExperimentConfig(experimentConfig);
                        ABService.getInstance().removeExperimentFromABIdTable(oldConfig);
                    } else {
                        // For the same or a lower version, the stored config is replaced and the
                        // ABId table is left as is.
                        ConmanConfigStore.getInstance().setExperimentConfig(experimentConfig);
                    }
                }
            }
            else{
                // A key not seen before, or any key when there is no old map, goes into both the
                // ABId table and the store whatever its version.
                ABService.getInstance().addExperimentToABIdTable(experimentConfig);
                ConmanConfigStore.getInstance().setExperimentConfig(experimentConfig);
            }
        }
	}
}
