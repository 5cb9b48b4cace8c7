import com.flipkart.abservice.pojo.ABRequest;
import com.flipkart.abservice.pojo.ABRequestWithJunction;
import com.flipkart.abservice.pojo.ABResponse;
import com.flipkart.abservice.resources.ABService;

/**
 * Buckets a new user into the "homepage" experiment, asks again with the abID it got back, and asks for the value of
 * the experiment's junction. Run it as the README says, with -Dcfgsvc.dir=example/config.
 */
public class Example {
    public static void main(String[] args) {
        ABService service = ABService.getInstance();

        ABRequest request = new ABRequest();
        request.setExperimentID("homepage");
        ABResponse response = service.getAB(request);
        System.out.println("new user:      " + response.toJson());

        request.setAbID(response.getAbID());
        System.out.println("same abID:     " + service.getAB(request).toJson());

        ABRequestWithJunction junctionRequest = new ABRequestWithJunction();
        junctionRequest.setExperimentID("homepage");
        junctionRequest.setJunctionType("page");
        junctionRequest.setJunctionName("banner");
        System.out.println("with junction: " + service.getABWithJunction(junctionRequest).toJson());
    }
}
