package zephyr.android.BioHarnessBT;

import android.os.Handler;

/**
 * Stub of the Zephyr BioHarness SDK: receives BTClient's connected event; subclasses override
 * Connected.
 */
public class ConnectListenerImpl {

    protected final Handler handler;

    public ConnectListenerImpl(Handler handler, Object unused) {
        this.handler = handler;
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs) {
    }
}
