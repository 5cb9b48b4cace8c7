// Stand-in for the config-service client, which no registry serves: what a refresh tells when properties changed.
package com.flipkart.cfgsvc.client;

import com.flipkart.cfgsvc.blogic.DProperty;

import java.util.Map;

public interface IUpdateListener {

    void onUpdate(Metadata metadata);

    /**
     * Copies of all properties before and after the change, by key.
     */
    class Metadata {
        private final Map<String, DProperty> oldProperties;
        private final Map<String, DProperty> newProperties;

        public Metadata(Map<String, DProperty> oldProperties, Map<String, DProperty> newProperties) {
            this.oldProperties = oldProperties;
            this.newProperties = newProperties;
        }

        public Map<String, DProperty> getOldProperties() {
            return oldProperties;
        }

        public Map<String, DProperty> getNewProperties() {
            return newProperties;
        }
    }
}
