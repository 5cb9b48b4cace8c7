/*
 * Extends the base response with the junction value of the assigned branch and the experiment's
 * junction keys, and writes all fields as a JSON object by hand.
 */
package com.flipkart.abservice.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the response with a derived attribute level junction. This is an extension over the basic
 * response of the service
 */
public class ABResponseWithJunction extends ABResponse {

    /**
     * Starts empty, so "junctions" is written as [] unless ABService sets a list, which it does
     * only when it assigns a new abID.
     */
    List<String> junctionNames = new ArrayList<>();
    /**
     * Stays null, and is written as JSON null, unless the requested junction has an entry for the
     * assigned branch.
     */
    String branchValue;

    public List<String> getJunctionNames() {
        return junctionNames;
    }

    public void setJunctionNames(List<String> junctionNames) {
        this.junctionNames = junctionNames;
    }

    public String getBranchValue() {
        return branchValue;
    }

    public void setBranchValue(String branchValue) {
        this.branchValue = branchValue;
    }

    @Override
    public String toJson() {
        // Keys are written in the order abID, branch, exp_id, expiry, metadata, responseMessage,
        // branchValue, junctions; version is not written.
        StringBuilder stringBuilder = new StringBuilder("{");


        stringBuilder.append("\"abID\":").append(getFormattedData(abID)).append(",");
        stringBuilder.append("\"branch\":").append(getFormattedData(branch)).append(",");
        stringBuilder.append("\"exp_id\":").append(getFormattedData(expID)).append(",");

        stringBuilder.append("\"expiry\":").append(getFormattedData(expiry)).append(",");
        stringBuilder.append("\"metadata\":");

        if(postMetadata == null) {
            stringBuilder.append("null,");
        } else {
            stringBuilder.append("{");
            Boolean insertComma = false;
            for (String key : postMetadata.keySet()) {
                if(insertComma) stringBuilder.append(",");

                stringBuilder.append(getFormattedData(key)).append(":").append(getFormattedData(postMetadata.get(key)));

                insertComma = true;
            }
            stringBuilder.append("},");

        }
        stringBuilder.append("\"responseMessage\":").append(getFormattedData(responseMessage)).append(",");
        stringBuilder.append("\"branchValue\":").append(getFormattedData(branchValue)).append(",");
        stringBuilder.append("\"junctions\":");
        // A null list is written as null, and the list ["page:home", "a b"] is written as
        // ["page:home","a_b"].
        if(junctionNames == null) {
            stringBuilder.append("null");
        } else {
            stringBuilder.append("[");
            Boolean insertComma = false;
            for(String name : junctionNames) {
                if(insertComma) stringBuilder.append(",");

                stringBuilder.append(getFormattedData(name));
                insertComma=true;
            }
            stringBuilder.append("]");
        }

        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Repeats the base class formatter, which is private and cannot be called here. A null result
     * is appended by StringBuilder as the text null.
     */
    private String getFormattedData(String data) {
        return data == null? null:"\"" + data.trim().replaceAll("\\s", "_").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

}
