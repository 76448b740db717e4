// Replacement (stubs/): starts the servers' replacement (StubServer) before the first test or the start command runs, so that
// no request of the code ever leaves this machine.
package sollerix.test.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StubServer.start();
    }
}
