/*
 * Changes the shared config folder while the service runs and polls until a refresh has applied
 * the changes. Afterwards a new experiment is served, a new version of live changes the abID it
 * hands out, a deleted property is gone, and an invalid new config is refused.
 */
package com.flipkart.abservice.store.config;

import com.flipkart.abservice.TestConfig;
import com.flipkart.abservice.pojo.ABIdTable;
import com.flipkart.abservice.pojo.ABResponse;
import com.flipkart.abservice.resources.ABService;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static com.flipkart.abservice.TestConfig.request;
import static org.junit.Assert.*;

public class ConfigUpdateListenerTest {

    @Test
    public void changedConfigsAreServedWhileRunning() throws Exception {
        ABService service = TestConfig.service();
        ABResponse before = service.getAB(request("live", null));
        assertEquals("1", before.getVersion());
        // gone's abID is taken before its file is deleted, to check later that it no longer
        // resolves to an experiment.
        String goneAbID = service.getAB(request("gone", null)).getAbID();

        // Written and deleted first, so the refresh that reads the last write has read these too
        TestConfig.write("liveOverweight", "{'name':'liveOverweight','branches':{'A':60,'B':60}}");
        Files.delete(Paths.get(System.getProperty("cfgsvc.dir"), "gone"));
        TestConfig.write("liveNew", "{'name':'liveNew','branches':{'A':100}}");
        TestConfig.write("live", "{'name':'live','branches':{'A':100},'version':2}");
        // This abID is built from live, branch A and version 2, so seeing it returned shows that
        // version 2 is being served.
        String newAbID = new ABIdTable("live", "A", "2").getHashedABID();

        // The tests' configRefreshInterval is 1 second
        long deadline = System.currentTimeMillis() + 5000;
        // The loop ends only when both of the last two writes are visible, and it fails once the
        // deadline passes.
        while (!("OK".equals(service.getAB(request("liveNew", null)).getResponseMessage())
                && newAbID.equals(service.getAB(request("live", null)).getAbID()))) {
            assertTrue("changes not picked up in 5 seconds", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        // before's abID was issued under version 1, so once version 2 is live it no longer
        // resolves.
        assertEquals("ExperimentConfigDoesNotExist", service.getAB(request(null, before.getAbID())).getResponseMessage());
        // An overweight config added while the service runs is refused, just as at load.
        assertEquals("ExperimentConfigDoesNotExist", service.getAB(request("liveOverweight", null)).getResponseMessage());
        assertEquals("ExperimentConfigDoesNotExist", service.getAB(request("gone", null)).getResponseMessage());
        assertNull(service.getAB(request(null, goneAbID)).getExpID());
    }
}
