package com.flipkart.abservice.pojo;

import java.util.Map;

/**
 * This class is a POJO which represents a request to the AB Service: the experiment, an abID the user already holds,
 * a branch to force and the user's context that the experiment's rule is evaluated against.
 */
public class ABRequest {

    protected String experimentID;

    protected String abID;

    protected String forceAssignBranch;

    protected Map<String, String> userContext;

    public String getExperimentID() {
        return experimentID;
    }

    public void setExperimentID(String experimentID) {
        this.experimentID = experimentID;
    }

    public String getAbID() {
        return abID;
    }

    public void setAbID(String abID) {
        this.abID = abID;
    }

    public String getForceAssignBranch() {
        return forceAssignBranch;
    }

    public void setForceAssignBranch(String forceAssignBranch) {
        this.forceAssignBranch = forceAssignBranch;
    }

    public Map<String, String> getUserContext() {
        return userContext;
    }

    public void setUserContext(Map<String, String> userContext) {
        this.userContext = userContext;
    }
}
