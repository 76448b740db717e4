package sollerix.lib.download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sollerix.lib.net.*;
import sollerix.test.Host;
import sollerix.test.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void post() throws Exception {
        WebClient c = new WebClient();
        final String[] out = new String[1];
        c.setOnResponseListener(r -> out[0] = r.getStatusCode() + " " + r.getResponseString());
        c.setType(WebClient.ActionType.Form);
        c.post("http://203.0.113.10/wms/mobileApps/getPoisOfPath.php", new WebRequest(), "data={\"type\":\"buffer\",\"radius\":0.001,\"coordinates\":[[22.36,40.08,1000],[22.35,40.09,2000]]}");
        for (int i = 0; i < 100 && out[0] == null; i++) { Host.idle(); Thread.sleep(20); }
        System.out.println("OUT " + out[0]);
        System.out.println("REQ " + StubServer.requests());
    }
}
