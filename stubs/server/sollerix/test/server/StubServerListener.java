// Replacement (stubs/): starts the servers' replacement (StubServer) before the first test or the start command runs, so that
// no request of the code ever leaves this machine.
package sollerix.test.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        try {
            StubServer.start();
        } catch (RuntimeException e) {
            // without the replacement the JVM would fall back to direct connections: stop instead
            e.printStackTrace();
            Runtime.getRuntime().halt(1);
        }
    }
}
