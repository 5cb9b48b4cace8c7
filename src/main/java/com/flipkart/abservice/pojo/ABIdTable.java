package com.flipkart.abservice.pojo;

import com.google.common.hash.Hashing;

/**
 * This class represents the "LookUp Key/ABValue" in the abIDTable of ABService.
 * It stores the exp_id, branch and version of the lookup together.
 */
public class ABIdTable {
    String expID;
    String branch;
    String version;

    public String getExpID() {
        return expID;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Expects "expID:branch:version". Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, and a part that itself contains ':' shifts the fields.
     */
    public ABIdTable(String abValue) {
        String[] result = abValue.split(":");
        expID = result[0];
        branch = result[1];
        version = result[2];
    }

    public ABIdTable(String expID, String branch, String version) {
        this.expID = expID;
        this.branch = branch;
        this.version = version;

    }

    /**
     * The murmur3 32-bit hash of the abValue, in hex. The same expID, branch and version always
     * give the same abID.
     */
    public String getHashedABID() {
        String abValue = getABValue();

        return Hashing.murmur3_32().hashString(abValue).toString();
    }

    public String getABValue() {
        return expID + ":" + branch + ":" + version;
    }
}
