package com.flipkart.abservice.pojo;

/**
 * This class represents a request for the value of a junction, named by its name and type, for the assigned branch.
 * This is an extension over the basic request of the service
 */
public class ABRequestWithJunction extends ABRequest {

    String junctionName;

    String junctionType;

    public String getJunctionName() {
        return junctionName;
    }

    public void setJunctionName(String junctionName) {
        this.junctionName = junctionName;
    }

    public String getJunctionType() {
        return junctionType;
    }

    public void setJunctionType(String junctionType) {
        this.junctionType = junctionType;
    }
}
