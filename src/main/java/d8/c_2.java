package d8;

/**
 * Holder of a generated component: {@link #s6()} gives the component, creating it on first use.
 */
public interface c_2 {
    Object s6();
}
