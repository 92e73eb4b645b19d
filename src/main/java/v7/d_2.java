package v7;

/**
 * The application's component manager: creates the component through the supplier on the first
 * {@link #s6()} and returns that same instance afterwards, from any thread.
 */
public final class d_2 implements d8.c_2 {
    private final f_2 componentCreator;
    private volatile Object component;
    private final Object componentLock = new Object();

    public d_2(f_2 componentCreator) {
        this.componentCreator = componentCreator;
    }

    @Override
    public Object s6() {
        Object result = component;
        if (result == null) {
            synchronized (componentLock) {
                result = component;
                if (result == null) {
                    result = componentCreator.get();
                    component = result;
                }
            }
        }
        return result;
    }
}
