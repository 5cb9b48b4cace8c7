package com.flipkart.abservice.pojo;

import java.util.Map;

/**
 * This class is a POJO which represents the response of the AB Service. This class is the object used to communicate
 * between the Service and clients making requests to it. The class returned would contain the metadata for the branches;
 * also containing the branch and identifiers
 */
public class ABResponse {

    protected String abID;

    protected String branch;

    protected String expID;

    protected Map<String, String> postMetadata;

    protected String responseMessage;

    protected String expiry;

    protected String version;

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getAbID() {
        return abID;
    }

    public void setAbID(String abID) {
        this.abID = abID;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getExpID() {
        return expID;
    }

    public void setExpID(String expID) {
        this.expID = expID;
    }

    public Map<String, String> getPostMetadata() {
        return postMetadata;
    }

    public void setPostMetadata(Map<String, String> postMetadata) {
        this.postMetadata = postMetadata;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * Builds the JSON by hand with a fixed key order. The expID field is written as "exp_id", and
     * version is not emitted.
     */
    public String toJson() {
        StringBuilder stringBuilder = new StringBuilder("{");


        stringBuilder.append("\"abID\":").append(getFormattedData(abID)).append(",");
        stringBuilder.append("\"branch\":").append(getFormattedData(branch)).append(",");
        stringBuilder.append("\"exp_id\":").append(getFormattedData(expID)).append(",");

        stringBuilder.append("\"expiry\":").append(getFormattedData(expiry)).append(",");
        stringBuilder.append("\"metadata\":");

        // A null map is written as JSON null. The trailing comma is kept in both branches because
        // responseMessage always follows.
        if(postMetadata == null) {
            stringBuilder.append("null,");
        } else {
            stringBuilder.append("{");
            Boolean insertComma = false;
            // Metadata keys appear in the map's iteration order.
            for (String key : postMetadata.keySet()) {
                if(insertComma) stringBuilder.append(",");

                stringBuilder.append(getFormattedData(key)).append(":").append(getFormattedData(postMetadata.get(key)));

                insertComma = true;
            }
            stringBuilder.append("},");

        }

        stringBuilder.append("\"responseMessage\":").append(getFormattedData(responseMessage));

        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Null becomes the literal text null, unquoted. Anything else is trimmed, each whitespace
     * character becomes '_', backslashes and double quotes are escaped, and the result is wrapped
     * in quotes. So " a b " gives "a_b". No other characters are changed.
     */
    private String getFormattedData(String data) {
        return data == null? null:"\"" + data.trim().replaceAll("\\s", "_").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
