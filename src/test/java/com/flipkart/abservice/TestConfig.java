/*
 * Builds the one config folder the tests share, points the system property cfgsvc.dir at it, and
 * fills it with one property per case before the first ABService.getInstance(). service() is
 * synchronized and writes only while folder is null, so every test class in the JVM gets the same
 * folder and service whatever order they run in. Later changes go through write, which stages each
 * file outside the folder and moves it in.
 */
package com.flipkart.abservice;

import com.flipkart.abservice.pojo.ABRequest;
import com.flipkart.abservice.resources.ABService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The config folder that all tests share: the singletons load once per JVM, so it is written before the first
 * ABService.getInstance().
 */
public class TestConfig {
    private static Path folder;

    public static synchronized ABService service() throws IOException {
        if (folder == null) {
            // The folder is a child of a fresh temporary directory, so write can stage files in
            // the parent, beside the folder, where listing the folder never finds them.
            folder = Files.createDirectory(Files.createTempDirectory("abservice").resolve("config"));
            // This is set before getInstance below, because the singletons load once per JVM and
            // read the folder this names.
            System.setProperty("cfgsvc.dir", folder.toString());
            // A refresh every second lets ConfigUpdateListenerTest see its changes within its 5
            // second deadline.
            write("configRefreshInterval", "1");
            // In Java the note is a\'b\\c. Once write swaps the quote it becomes the JSON string
            // a\"b\\c, which decodes to a"b\c, the value ABServiceTest expects.
            write("twoBranches", "{'name':'twoBranches','branches':{'A':50,'B':50},'version':1,'expiry':'session',"
                    + "'variables':{'A':{'color':'red'},'B':{'color':'blue','note':'a\\'b\\\\c'}},"
                    + "'junctions':[{'name':'home','type':'page','branches':{'A':'red','B':'blue'}}]}");
            write("noBranches", "{'name':'noBranches'}");
            write("unknownType", "{'name':'unknownType','type':'Sticky','branches':{'A':100}}");
            write("overweight", "{'name':'overweight','branches':{'A':60,'B':60}}");
            write("notJson", "not JSON");
            write("otherDateLayout", "{'name':'otherDateLayout','branches':{'A':100},'start_time':'2999-01-01 00:00:00'}");
            write("badRule", "{'name':'badRule','branches':{'A':100},'preMetadata':'city ='}");
            write("disabled", "{'name':'disabled','branches':{'A':100},'enabled':false}");
            // These dates use colons between the date parts and a dash before the time.
            // otherDateLayout's start_time is in another layout and is refused at load.
            write("notStarted", "{'name':'notStarted','branches':{'A':100},'start_time':'2999:01:01-00:00:00'}");
            write("expired", "{'name':'expired','branches':{'A':100},'end_time':'2000:01:01-00:00:00'}");
            write("underweight", "{'name':'underweight','branches':{'A':0}}");
            write("callback", "{'name':'callback','branches':{'A':100}}");
            write("store", "{'name':'store','branches':{'A':100}}");
            // For ExpressionParserTest, Pune with age 18 passes through age >= 18. Age 17 fails,
            // since that test's context has no premium.
            write("rule", "{'name':'rule','branches':{'A':100},"
                    + "'preMetadata':'city = Pune AND ( age >= 18 OR premium = true )'}");
            write("gone", "{'name':'gone','branches':{'A':100}}");
            write("live", "{'name':'live','branches':{'A':100},'version':1}");
        }
        return ABService.getInstance();
    }

    /**
     * Writes a property, with ' for " in its JSON. The file is moved in whole, so a refresh never reads half of it.
     */
    public static void write(String key, String content) throws IOException {
        // resolveSibling puts the staged file under the same name in the parent, on the same
        // filesystem, so ATOMIC_MOVE can replace the live file in one step. REPLACE_EXISTING lets
        // a test overwrite a property such as live.
        Path written = Files.write(folder.resolveSibling(key), content.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        Files.move(written, folder.resolve(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Either argument may be null: a null abID asks as a new user, a null experimentID asks by
     * abID only.
     */
    public static ABRequest request(String experimentID, String abID) {
        ABRequest request = new ABRequest();
        request.setExperimentID(experimentID);
        request.setAbID(abID);
        return request;
    }
}
