/*
 * Lazily created holder of one static config-client handle. The first construction initialises the
 * client with the app name, version and current hostName. It registers the ConfigUpdateListener
 * singleton and schedules periodic refreshes at configRefreshInterval; later constructions reuse
 * that client. Lookups return raw properties or map a property's content to a class with Jackson.
 */
package com.flipkart.abservice.store.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.cfgsvc.blogic.DProperty;
import com.flipkart.cfgsvc.client.CConfiguration;
import com.flipkart.cfgsvc.client.CScheduledUpdate;

import java.util.Map;

public class ConfigService {

	private static CConfiguration configHandler;
	private static ConfigService instance;
	private static final String appName = "fk-cp-ab-service";
	private static final String appVersion = "dummy";
	private static String hostName = "local";
	private static Integer configRefreshInterval = 60;
	private static CScheduledUpdate update;

    /**
     * Read only at first initialisation. Once the client is scheduled, this setter leaves the
     * schedule alone, unlike updateRefreshInterval.
     */
    public static void setConfigRefreshInterval(Integer configRefreshInterval) {
        ConfigService.configRefreshInterval = configRefreshInterval;
    }

    /**
     * Must be set before the first getInstance call to reach initialize.
     */
    public static void setHostName(String hostName) {
		ConfigService.hostName = hostName;
	}

    public static ConfigService getInstance() throws Exception {
		// If the constructor throws, instance stays null and the next call retries initialisation.
		if (instance == null) {
			instance = new ConfigService();
		}
		return instance;
	}
	
	public Map<String, DProperty> getAllConfig() throws Exception{
		return configHandler.getProperties(null);
	}

	public DProperty getConfig(String key) throws Exception{
        if(key!=null) {
            return configHandler.getProperty(key);
        }
        else{
        	throw new Exception("CONFIG_NOT_PRESENT NAME:" + key);
        }
    }
	
	public<T> T getConfig(String key, Class<T> tClass) throws Exception{
		if(key!=null) {
			ObjectMapper om = new ObjectMapper();
            DProperty config = getConfig(key);
            // config.content is read as JSON into tClass; malformed content makes readValue throw.
            return om.readValue(config.content, tClass);
        }
        else{
        	throw new Exception("CONFIG_NOT_PRESENT NAME:" + key);
        }
	}

	public ConfigService() throws Exception {
	    if(configHandler == null){
	        try {
	            configHandler = new CConfiguration(ConfigUpdateListener.singleton());
	            configHandler.initialize(appName, appVersion , hostName, null);
	            update = new CScheduledUpdate(1); // scheduler that periodically refreshes the configuration
	            update.add(configHandler, configRefreshInterval); // Adding the CConfiguration instance to the Scheduler to fetch config, posts updates by invoking listener.
	        } catch (Exception e) {
	            // Rethrown as a plain Exception carrying only the original message.
	            throw new Exception("CONFIG_INITIALIZATION_FAILED EXCEPTION:"+ e.getMessage());
	        }
	    }
	}
	
	public void updateRefreshInterval(Integer newRefreshInterval){
        if(configHandler == null){
            return;
        }
		// The client is removed and re-added so that it runs at the new interval.
		update.remove(configHandler);
		update.add(configHandler, newRefreshInterval); 
		configRefreshInterval = newRefreshInterval;
	}
}
