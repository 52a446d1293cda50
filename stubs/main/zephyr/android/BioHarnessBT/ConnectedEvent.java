package zephyr.android.BioHarnessBT;

/**
 * Stub of the Zephyr BioHarness SDK: names the client that connected.
 */
public class ConnectedEvent<T> {

    private final T source;

    public ConnectedEvent(T source) {
        this.source = source;
    }

    public T getSource() {
        return source;
    }
}
