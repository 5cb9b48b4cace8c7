/*
 * Holds one experiment's settings (branch weights, per-branch variables, junction maps, active
 * window, enabled flag and version), which setConfigFromJson fills from a JSON document and
 * ABService reads through the getters when it assigns branches. Fields the JSON omits keep their
 * defaults: type "RandomProbability", version "0", enabled true, empty maps and null times. A user
 * verification set before parsing is kept; otherwise parsing installs the default one.
 */
package com.flipkart.abservice.pojo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.abservice.resources.UserVerification;
import com.flipkart.abservice.resources.impl.UserVerificationDefaultImpl;
import com.flipkart.abservice.rulesEngine.Expression;
import com.flipkart.abservice.rulesEngine.ExpressionParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the Configuration data that would be maintained per experiment and is accessed by the
 * AB service to get the required data from it.
 */
public class ABExperimentConfig {

    String name;
    String exp_id;
    /**
     * Names the distribution that ABService asks ConmanConfigStore for when it has to pick a
     * branch.
     */
    String type = "RandomProbability";
    /**
     * Maps a branch name to its percentage weight; its keys also decide which abID entries
     * ABService creates for this experiment.
     */
    Map<String, Integer> branches = new HashMap<>();
    String preMetadata = null;
    /**
     * Filled from the JSON key "variables", mapping each branch name to that branch's variables;
     * ABService returns the map for the assigned branch.
     */
    Map<String, Map<String, String>> postMetadata = new HashMap<>();
    /**
     * Third part of each abValue "expId:branch:version", so a new version gives every branch a new
     * abID.
     */
    String version = "0";

    Date start_time = null;
    Date end_time = null;
    Boolean enabled = true;
    /**
     * Keyed "type:name"; each value maps a branch name to the junction value returned for that
     * branch.
     */
    Map<String,Map<String,String>> junctions = new HashMap<>();

    String expiryType;

    UserVerification userVerification = null;
    Expression userVerificationExpression = null;

    public Map<String, Map<String, String>> getJunctions() {
        return junctions;
    }

    public String getExpiryType() {
        return expiryType;
    }

    public UserVerification getUserVerification() {
        return userVerification;
    }

    public void setUserVerification(UserVerification userVerification) {
        this.userVerification = userVerification;
    }

    public Expression getUserVerificationExpression() {
        return userVerificationExpression;
    }

    public void setUserVerificationExpression(Expression userVerificationExpression) {
        this.userVerificationExpression = userVerificationExpression;
    }

    public String getName() {
        return name;
    }

    public String getExp_id() {
        return exp_id;
    }

    public String getType() {
        return type;
    }

    public Map<String, Integer> getBranches() {
        return branches;
    }

    public String getPreMetadata() {
        return preMetadata;
    }

    public Map<String, Map<String, String>> getPostMetadata() {
        return postMetadata;
    }

    public String getVersion() {
        return version;
    }

    public Date getStart_time() {
        return start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * The JSON must contain "name" and "branches", otherwise this returns false. In that case only
     * the default user verification has been set. An unreadable JSON document, date or rule is
     * printed and false is returned.
     */
    public Boolean setConfigFromJson(String jsonConfig) {
        // Only an unset verification is replaced, so one registered earlier survives a reparse.
        if(userVerification == null) {
            userVerification = new UserVerificationDefaultImpl();
        }

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            Map<String, Object> configMap = objectMapper.readValue(jsonConfig, Map.class);

            // A false here leaves every field except the verification untouched; later failures
            // return false after earlier fields have already been overwritten.
            if(!(configMap.containsKey("name") && configMap.containsKey("branches"))) {
                return false;
            }

            name = (String) configMap.get("name");
            exp_id = name;
            // The generic cast checks no value types, so a weight that is not a whole number only
            // fails where a distribution reads it.
            branches = (Map<String, Integer>) configMap.get("branches");

            if(configMap.containsKey("version")) {
                // Any JSON value becomes text here, so a numeric version 2 is stored as "2".
                version = String.valueOf(configMap.get("version"));
            }

            if(configMap.containsKey("type")) {
                type = (String) configMap.get("type");
            }

            if(configMap.containsKey("enabled")) {
                enabled = (Boolean) configMap.get("enabled");
            }

            if(configMap.containsKey("preMetadata")) {
                preMetadata = (String) configMap.get("preMetadata");
                userVerificationExpression = ExpressionParser.fromString(preMetadata);
            }

            if(configMap.containsKey("variables")) {
                postMetadata = (Map<String, Map<String, String>>) configMap.get("variables");
            }

            if(configMap.containsKey("expiry")) {
                expiryType = (String) configMap.get("expiry");
            }

            if(configMap.containsKey("junctions")) {
                // Entries without name, type or branches are skipped. The rest go into the field,
                // not into this local list that shadows it, and are added to whatever the map
                // already holds.
                List<Map<String, Object>> junctions = (List<Map<String, Object>>) configMap.get("junctions");
                for(Map<String, Object> junction :junctions) {
                    if(!junction.containsKey("name") || !junction.containsKey("type") || !junction.containsKey("branches")) {
                        continue;
                    }

                    // A junction with type "page" and name "home" is stored under "page:home", the
                    // same key ABService builds from a request.
                    String junctionName = (String)junction.get("type") + ":" + junction.get("name");

                    this.junctions.put(junctionName,(Map<String, String>) junction.get("branches"));
                }
            }

            try {
                // Parsed in the JVM default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd-HH:mm:ss");
                // If the start time fails to parse, the method returns false and the end time is
                // left as it was.
                if(configMap.containsKey("start_time")) {
                    start_time = formatter.parse((String) configMap.get("start_time"));
                }
                if(configMap.containsKey("end_time")) {
                    end_time = formatter.parse((String) configMap.get("end_time"));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
