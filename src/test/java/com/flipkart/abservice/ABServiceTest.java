/*
 * Checks ABService end to end against the experiments TestConfig writes: which configs load, how a
 * branch is assigned and brought back by its abID, the message given when no branch is assigned,
 * the response JSON, junction values, callbacks, ConfigService, and the store's update and delete.
 * All tests share the one service that load fetches once, so they read the same config folder and
 * the same store.
 */
package com.flipkart.abservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.abservice.pojo.ABExperimentConfig;
import com.flipkart.abservice.pojo.ABRequest;
import com.flipkart.abservice.pojo.ABRequestWithJunction;
import com.flipkart.abservice.pojo.ABResponse;
import com.flipkart.abservice.pojo.ABResponseWithJunction;
import com.flipkart.abservice.resources.ABService;
import com.flipkart.abservice.store.config.ConfigService;
import com.flipkart.abservice.store.impl.ConmanConfigStore;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import static com.flipkart.abservice.TestConfig.request;
import static org.junit.Assert.*;

public class ABServiceTest {
    private static ABService service;

    @BeforeClass
    public static void load() throws Exception {
        service = TestConfig.service();
    }

    /**
     * Asks as a new user, with no abID, and keeps only the response message, the status most tests
     * check.
     */
    private static String message(String experimentID) {
        return service.getAB(request(experimentID, null)).getResponseMessage();
    }

    @Test
    public void loadsOnlyValidExperiments() {
        assertEquals("OK", message("twoBranches"));
        // Each name was written with a config that breaks a different rule: no branches, an
        // unknown type, weights summing over 100, a start_time in another layout than
        // notStarted's, and a rule ending after "=". Each must answer as if it had never been
        // written.
        for (String invalid : new String[] {"noBranches", "unknownType", "overweight", "otherDateLayout", "badRule"}) {
            assertEquals(invalid, "ExperimentConfigDoesNotExist", message(invalid));
        }
        // A config that failed to load, such as notJson, whose text holds no name, must leave no
        // entry under a null key.
        assertFalse(ConmanConfigStore.getInstance().getAllExperimentConfig().containsKey(null));
    }

    @Test
    public void getABAssignsABranchAndKeepsItForTheAbID() {
        ABResponse first = service.getAB(request("twoBranches", null));
        assertNotNull(first.getBranch());
        assertNotNull(first.getAbID());

        // Only the abID is sent, with no experimentID, and the experiment, the branch and the abID
        // itself must all come back, so the abID alone identifies the assignment.
        ABResponse again = service.getAB(request(null, first.getAbID()));
        assertEquals("twoBranches", again.getExpID());
        assertEquals(first.getBranch(), again.getBranch());
        assertEquals(first.getAbID(), again.getAbID());

        ABRequest forced = request("twoBranches", null);
        // With weights of 50 and 50, B on every run can only come from forceAssignBranch, not from
        // the draw.
        forced.setForceAssignBranch("B");
        assertEquals("B", service.getAB(forced).getBranch());
    }

    @Test
    public void getABTellsWhyNoBranchIsGiven() {
        assertEquals("ExperimentConfigDoesNotExist", message("noSuchExperiment"));
        assertEquals("ExperimentNotEnabled", message("disabled"));
        assertEquals("ExperimentNotStartedYet", message("notStarted"));
        assertEquals("ExperimentExpired", message("expired"));
        // underweight's only branch weighs 0, so weights that sum below 100 refuse the request
        // instead of assigning a branch.
        assertEquals("BranchesProbabilitySumLessThan100", message("underweight"));
    }

    @Test
    public void responseJson() throws Exception {
        ABRequest forced = request("twoBranches", null);
        forced.setForceAssignBranch("A");
        ABResponse response = service.getAB(forced);
        // Keys are expected in alphabetical order, and metadata is branch A's entry under the
        // config's variables. The abID is read back from the response rather than spelled out.
        assertEquals("{\"abID\":\"" + response.getAbID() + "\",\"branch\":\"A\",\"exp_id\":\"twoBranches\","
                + "\"expiry\":\"session\",\"metadata\":{\"color\":\"red\"},\"responseMessage\":\"OK\"}", response.toJson());

        forced.setForceAssignBranch("B");
        // Branch B's note holds a quote and a backslash. Getting the same text back through
        // Jackson shows both were escaped in the JSON.
        assertEquals("a\"b\\c", note(service.getAB(forced).toJson()));
    }

    private static String note(String responseJson) throws Exception {
        return new ObjectMapper().readTree(responseJson).get("metadata").get("note").asText();
    }

    @Test
    public void getABWithJunctionGivesTheBranchValue() throws Exception {
        ABRequestWithJunction request = new ABRequestWithJunction();
        request.setExperimentID("twoBranches");
        request.setForceAssignBranch("B");
        request.setJunctionType("page");
        request.setJunctionName("home");
        ABResponseWithJunction response = service.getABWithJunction(request);
        // Junction page:home maps branch B to blue in twoBranches, and its name is reported as
        // type:name.
        assertEquals("blue", response.getBranchValue());
        assertEquals(Collections.singletonList("page:home"), response.getJunctionNames());
        assertEquals("a\"b\\c", note(response.toJson()));

        request.setExperimentID(null);
        // Without an experimentID the answer is still OK and names twoBranches, but no branch is
        // assigned.
        response = service.getABWithJunction(request);
        assertEquals("OK", response.getResponseMessage());
        assertEquals("twoBranches", response.getExpID());
        assertNull(response.getBranch());
    }

    @Test
    public void registeredCallbackDecidesTheSampleSpace() {
        // A callback that returns false for every user keeps them all out. Registering for an
        // experiment that does not exist returns false.
        assertTrue(service.registerCallback("callback", (expID, preMetadata, userContext) -> false));
        assertEquals("UserNotInSampleSpace", message("callback"));
        assertFalse(service.registerCallback("noSuchExperiment", (expID, preMetadata, userContext) -> true));
    }

    @Test
    public void configServiceReadsAPropertyIntoAClass() throws Exception {
        ConfigService configService = ConfigService.getInstance();
        assertEquals("twoBranches", configService.getConfig("twoBranches", Map.class).get("name"));
        // A null key throws rather than returning null.
        assertThrows(Exception.class, () -> configService.getConfig(null, Map.class));
    }

    @Test
    public void storeUpdatesAndDeletesKnownExperimentsOnly() {
        ConmanConfigStore store = ConmanConfigStore.getInstance();
        ABExperimentConfig known = new ABExperimentConfig();
        // known reuses the name of the loaded experiment store, and unknown names no loaded
        // experiment.
        known.setConfigFromJson("{\"name\":\"store\",\"branches\":{\"B\":100}}");
        ABExperimentConfig unknown = new ABExperimentConfig();
        unknown.setConfigFromJson("{\"name\":\"noSuchExperiment\",\"branches\":{\"B\":100}}");

        assertTrue(store.updateExperimentConfig(known));
        // assertSame: the store keeps the very object it was given.
        assertSame(known, store.getExperimentConfig("store"));
        // Only names that are already loaded can be updated, so an unknown name adds nothing.
        assertFalse(store.updateExperimentConfig(unknown));
        assertNull(store.getExperimentConfig("noSuchExperiment"));

        assertTrue(store.deleteExperimentConfig("store"));
        // Once deleted, store answers like an experiment that was never configured, and a second
        // delete returns false.
        assertEquals("ExperimentConfigDoesNotExist", message("store"));
        assertFalse(store.deleteExperimentConfig("store"));
    }
}
