/*
 * Assigns users to experiment branches and maps each assignment to a hashed abID. At construction
 * it registers the rule operations, loads every experiment config from the store and builds a
 * two-way table between each abID and its "expId:branch:version" value. getAB and
 * getABWithJunction first resolve a known abID to its experiment and branch. They then check the
 * config, the user verification, the enabled flag and the time window in that order, and only then
 * pick a branch, either forced or drawn from the distribution, returning the matching abID.
 * addExperimentToABIdTable and removeExperimentFromABIdTable keep the table in step as configs
 * change.
 */
package com.flipkart.abservice.resources;

import com.flipkart.abservice.distribution.ExperimentDistribution;
import com.flipkart.abservice.pojo.ABExperimentConfig;
import com.flipkart.abservice.pojo.ABIdTable;
import com.flipkart.abservice.pojo.ABRequest;
import com.flipkart.abservice.pojo.ABRequestWithJunction;
import com.flipkart.abservice.pojo.ABResponse;
import com.flipkart.abservice.pojo.ABResponseWithJunction;
import com.flipkart.abservice.rulesEngine.Operations;
import com.flipkart.abservice.rulesEngine.impl.operations.And;
import com.flipkart.abservice.rulesEngine.impl.operations.Equals;
import com.flipkart.abservice.rulesEngine.impl.operations.Gt;
import com.flipkart.abservice.rulesEngine.impl.operations.Gte;
import com.flipkart.abservice.rulesEngine.impl.operations.Lt;
import com.flipkart.abservice.rulesEngine.impl.operations.Lte;
import com.flipkart.abservice.rulesEngine.impl.operations.Not;
import com.flipkart.abservice.rulesEngine.impl.operations.Or;
import com.flipkart.abservice.store.ExperimentConfigStore;
import com.flipkart.abservice.store.impl.ConmanConfigStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the class that performs the bucketing functionality and provides endpoints to fetch the AB data,
 * whether basic or with custom attributes
 */
public class ABService {

    private ExperimentConfigStore experimentConfigStore;

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static ABService instance;

    // Holds both directions: abID -> abValue and abValue -> abID
    private Map<String, String> abIDTable = new HashMap<>();

    private static Logger LOGGER = LoggerFactory.getLogger(ABService.class);

    /**
     * The eight operations are registered in the shared registry before the store is initialized
     * and its configs are read.
     */
    private ABService(){
        Operations operations = Operations.INSTANCE;
        operations.registerOperation(new And());
        operations.registerOperation(new Equals());
        operations.registerOperation(new Gt());
        operations.registerOperation(new Gte());
        operations.registerOperation(new Lt());
        operations.registerOperation(new Lte());
        operations.registerOperation(new Not());
        operations.registerOperation(new Or());

        experimentConfigStore = ConmanConfigStore.getInstance();
        try {
            // A failed initialize is only logged; construction goes on and builds the table from
            // whatever getAllExperimentConfig returns.
            experimentConfigStore.initialize();
        } catch (Exception e) {
            LOGGER.error("config store initialize failed" + e.getMessage());
        }

        Map<String, ABExperimentConfig> configs = experimentConfigStore.getAllExperimentConfig();

        for(String expID: configs.keySet()) {
            addExperimentToABIdTable(configs.get(expID));
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized ABService getInstance() {
        if(instance == null) {
            instance = new ABService();
        }
        return instance;
    }

    /**
     * Returns false for an unknown experiment; otherwise it replaces the verification on the
     * config that getAB consults.
     */
    public Boolean registerCallback(String expID, UserVerification userVerification) {
       if(experimentConfigStore.getExperimentConfig(expID) == null) {
           return false;
       }

       experimentConfigStore.getExperimentConfig(expID).setUserVerification(userVerification);
       return true;
    }

    public ABResponse getAB(ABRequest requestData) {

        ABResponse responseData = new ABResponse();
        responseData.setResponseMessage(ABServiceConstants.abResponseOK);

        String requestABId = requestData.getAbID();
        String expID = requestData.getExperimentID();
        String forceAssignBranch = requestData.getForceAssignBranch();

        responseData.setAbID(requestABId);
        responseData.setExpID(expID);

        ABExperimentConfig expConfig = null;

        // A known abID overrides the requested experiment: an abID stored against "exp1:B:2"
        // yields experiment exp1 and branch B, whatever experiment the request names.
        if(requestABId != null && abIDTable.containsKey(requestABId)) {
            String abValue = abIDTable.get(requestABId);
            ABIdTable abIdTableData = new ABIdTable(abValue);
            expID = abIdTableData.getExpID();
            responseData.setExpID(expID);
            responseData.setBranch(abIdTableData.getBranch());
            responseData.setAbID(requestABId);
        }

        if(expID != null) {
            expConfig = experimentConfigStore.getExperimentConfig(expID);
        }

        if (expConfig == null) {
            responseData.setBranch(null);
            responseData.setResponseMessage(ABServiceConstants.abResponseConfigDoesNotExist);
            return responseData;
        }

        // A null verification skips the check. The verification receives the raw preMetadata
        // string and the request's user context.
        if (expConfig.getUserVerification() != null &&
                !expConfig.getUserVerification().userLiesInSampleSpace(expID, expConfig.getPreMetadata(),
                                                                                requestData.getUserContext())) {
            responseData.setBranch(null);
            responseData.setResponseMessage(ABServiceConstants.abResponseUserNotInSampleSpace);
            return responseData;
        }

        // One timestamp serves all three window checks, so they cannot disagree.
        Date now = new Date();

        // A start time equal to now counts as started, and an end time equal to now counts as not
        // yet ended.
        if (!expConfig.getEnabled()
                || (expConfig.getStart_time() != null && expConfig.getStart_time().after(now))
                || (expConfig.getEnd_time() != null && expConfig.getEnd_time().before(now))) {
            responseData.setBranch(null);

            // The messages follow the same priority as the condition: disabled first, then not
            // started, then expired.
            if (!expConfig.getEnabled()) {
                responseData.setResponseMessage(ABServiceConstants.abResponseExperimentNotEnabled);
            } else if (expConfig.getStart_time() != null && expConfig.getStart_time().after(now)) {
                responseData.setResponseMessage(ABServiceConstants.abResponseExperimentNotStartedYet);
            } else if (expConfig.getEnd_time() != null && expConfig.getEnd_time().before(now)) {
                responseData.setResponseMessage(ABServiceConstants.abResponseExperimentExpired);
            } else {
                LOGGER.error("ERROR: Unreachable block; Missing error message?");
                responseData.setResponseMessage(ABServiceConstants.abResponseError);
            }
            return responseData;
        }

        // Only requests without a known abID get a new assignment; a known abID keeps its stored
        // branch and never reaches the distribution.
        if(requestABId == null || !abIDTable.containsKey(requestABId)) {
            String branch = forceAssignBranch;

            String abValue = null;

            // A forced branch is used only if its abValue is in the table. A forced "C" in an
            // experiment whose branches are A and B has no entry, so the distribution picks
            // instead and overwrites the branch.
            if(branch != null && !branch.isEmpty()) {
                responseData.setBranch(branch);
                ABIdTable abIdTableData = new ABIdTable(expID, branch, expConfig.getVersion());
                abValue = abIdTableData.getABValue();
            }

            if(branch == null || branch.isEmpty() || !abIDTable.containsKey(abValue)) {
                ExperimentDistribution experimentDistribution = ConmanConfigStore.getInstance()
                                                                        .getExperimentDistribution(expConfig.getType());
                // For weights {A:30, B:50}, RandomProbabilityDistribution draws 0 to 999 and walks
                // the map in iteration order: under 300 gives A, under 800 gives B, and 800 or
                // more gives null, which yields the probability-sum message with no branch.
                branch = experimentDistribution.computeBranch(expConfig.getBranches());
                if(branch == null) {
                    responseData.setResponseMessage(ABServiceConstants.abResponseBranchesProbabilitySumLessThan100);
                    return responseData;
                }

                responseData.setBranch(branch);

                ABIdTable abIdTableData = new ABIdTable(expID, branch, expConfig.getVersion());
                abValue = abIdTableData.getABValue();
            }

            // An entry exists only if addExperimentToABIdTable ran for a config with this branch,
            // experiment id and version.
            if(!abIDTable.containsKey(abValue)) {
                LOGGER.error("Critical: this block must have been unreachable, abvalue: " + abValue + " not found in abIDTable!!");
                responseData.setResponseMessage(ABServiceConstants.abResponseError);
                return responseData;
            }

            // The abValue key leads back to its hashed abID, which the response returns.
            responseData.setAbID(abIDTable.get(abValue));
        }

        // Null when the experiment has no variables for the branch, in which case the metadata is
        // written as null.
        responseData.setPostMetadata(expConfig.getPostMetadata().get(responseData.getBranch()));

        // Expiry and version come from the current config, even when a known abID was stored under
        // an older version.
        responseData.setExpiry(expConfig.getExpiryType());
        responseData.setVersion(expConfig.getVersion());

        return responseData;

    }

    /**
     * For exp "e", version "0" and branch "A", this stores "e:A:0" under its murmur3 hash and the
     * hash under "e:A:0". One holder object is reused, with only its branch changing. The same
     * value always hashes to the same abID, so adding a config again overwrites the same keys.
     */
    public void addExperimentToABIdTable(ABExperimentConfig expConfig) {
        if(expConfig == null) return;

        ABIdTable abIdTableData = new ABIdTable(expConfig.getExp_id(), null, expConfig.getVersion());

        for(String branch : expConfig.getBranches().keySet()) {

            abIdTableData.setBranch(branch);
            String abValue = abIdTableData.getABValue();
            String abID = abIdTableData.getHashedABID();

            abIDTable.put(abID, abValue);
            abIDTable.put(abValue, abID);
            LOGGER.info("adding to abIDTable - abID: " + abID + ", abValue: " + abValue);
        }
    }

    /**
     * Only the entries built from this config's own branches and version are removed, so it must
     * be given the config that was added, not its replacement.
     */
    public void removeExperimentFromABIdTable(ABExperimentConfig expConfig) {
        if(expConfig == null) return;

        ABIdTable abIdTableData = new ABIdTable(expConfig.getExp_id(), null, expConfig.getVersion());

        for(String branch : expConfig.getBranches().keySet()) {
            abIdTableData.setBranch(branch);
            String abValue = abIdTableData.getABValue();
            String abID = abIdTableData.getHashedABID();

            abIDTable.remove(abID);
            abIDTable.remove(abValue);
            LOGGER.info("removing from abIDTable(old config) - abID: " + abID + ", abValue: " + abValue);
        }
    }

    /**
     * Follows the same steps as getAB, then lists the experiment's junction keys for a new
     * assignment and resolves the requested junction's value for the branch.
     */
    public ABResponseWithJunction getABWithJunction(ABRequestWithJunction requestData) {

        ABResponseWithJunction responseData = new ABResponseWithJunction();
        responseData.setResponseMessage(ABServiceConstants.abResponseOK);

        String requestABId = requestData.getAbID();
        String expID = requestData.getExperimentID();
        String forceAssignBranch = requestData.getForceAssignBranch();
        String junctionName = requestData.getJunctionName();
        String junctionType = requestData.getJunctionType();

        responseData.setAbID(requestABId);
        responseData.setExpID(expID);

        ABExperimentConfig expConfig = null;

        if(requestABId != null && abIDTable.containsKey(requestABId)) {
            String abValue = abIDTable.get(requestABId);
            ABIdTable abIdTableData = new ABIdTable(abValue);
            expID = abIdTableData.getExpID();
            responseData.setExpID(expID);
            responseData.setBranch(abIdTableData.getBranch());
            responseData.setAbID(requestABId);
        }

        if(expID != null) {
            expConfig = experimentConfigStore.getExperimentConfig(expID);
        }

        if (expConfig == null) {
            responseData.setBranch(null);


            // With no config but a junction name and type, the first config in the store whose
            // junctions contain "type:name" supplies the experiment id. The response keeps the OK
            // message and a null branch.
            if(junctionName!=null && junctionType!=null) {

                // No experiment given: report the experiment that owns the requested junction
                for (ABExperimentConfig experimentConfig : experimentConfigStore.getAllExperimentConfig().values()) {
                    if (experimentConfig.getJunctions().containsKey(junctionType + ":" + junctionName)) {
                        responseData.setExpID(experimentConfig.getExp_id());
                        return responseData;
                    }
                }
            }
            responseData.setResponseMessage(ABServiceConstants.abResponseConfigDoesNotExist);
            return responseData;
        }

        if (expConfig.getUserVerification() != null &&
                !expConfig.getUserVerification().userLiesInSampleSpace(expID, expConfig.getPreMetadata(),
                        requestData.getUserContext())) {
            responseData.setBranch(null);
            responseData.setResponseMessage(ABServiceConstants.abResponseUserNotInSampleSpace);
            return responseData;
        }

        Date now = new Date();

        if (!expConfig.getEnabled()
                || (expConfig.getStart_time() != null && expConfig.getStart_time().after(now))
                || (expConfig.getEnd_time() != null && expConfig.getEnd_time().before(now))) {
            responseData.setBranch(null);

            if (!expConfig.getEnabled()) {
                responseData.setResponseMessage(ABServiceConstants.abResponseExperimentNotEnabled);
            } else if (expConfig.getStart_time() != null && expConfig.getStart_time().after(now)) {
                responseData.setResponseMessage(ABServiceConstants.abResponseExperimentNotStartedYet);
            } else if (expConfig.getEnd_time() != null && expConfig.getEnd_time().before(now)) {
                responseData.setResponseMessage(ABServiceConstants.abResponseExperimentExpired);
            } else {
                LOGGER.error("ERROR: Unreachable block; Missing error message?");
                responseData.setResponseMessage(ABServiceConstants.abResponseError);
            }
            return responseData;
        }

        if(requestABId == null || !abIDTable.containsKey(requestABId)) {
            String branch = forceAssignBranch;

            String abValue = null;

            if(branch != null && !branch.isEmpty()) {
                responseData.setBranch(branch);
                ABIdTable abIdTableData = new ABIdTable(expID, branch, expConfig.getVersion());
                abValue = abIdTableData.getABValue();
            }

            if(branch == null || branch.isEmpty() || !abIDTable.containsKey(abValue)) {
                ExperimentDistribution experimentDistribution = ConmanConfigStore.getInstance()
                        .getExperimentDistribution(expConfig.getType());
                branch = experimentDistribution.computeBranch(expConfig.getBranches());
                if(branch == null) {
                    responseData.setResponseMessage(ABServiceConstants.abResponseBranchesProbabilitySumLessThan100);
                    return responseData;
                }

                responseData.setBranch(branch);

                ABIdTable abIdTableData = new ABIdTable(expID, branch, expConfig.getVersion());
                abValue = abIdTableData.getABValue();
            }

            if(!abIDTable.containsKey(abValue)) {
                LOGGER.error("Critical: this block must have been unreachable, abvalue: " + abValue + " not found in abIDTable!!");
                responseData.setResponseMessage(ABServiceConstants.abResponseError);
                return responseData;
            }

            responseData.setAbID(abIDTable.get(abValue));

            // Only new assignments carry the junction list; a known abID leaves it empty.
            List<String> listJunctions = new ArrayList<>();
            for(String junctionNameType : expConfig.getJunctions().keySet()) {
                listJunctions.add(junctionNameType);
            }

            responseData.setJunctionNames(listJunctions);
        }

        responseData.setPostMetadata(expConfig.getPostMetadata().get(responseData.getBranch()));

        responseData.setExpiry(expConfig.getExpiryType());
        responseData.setVersion(expConfig.getVersion());

        // Without both a junction name and a type, branchValue stays null.
        if(junctionName==null || junctionType==null) {
            return responseData;
        }

        // With junctions {"page:home": {A:"blue", B:"red"}} and branch B, the value is "red"; if
        // the branch is not mapped, the value stays null.
        Map<String, String> junctionConfig = expConfig.getJunctions().get(junctionType + ":"+junctionName);

        if(junctionConfig != null && junctionConfig.containsKey(responseData.getBranch())) {
            responseData.setBranchValue(junctionConfig.get(responseData.getBranch()));
        }

        return responseData;
    }

}
