package d8;

/**
 * A class whose component comes from a component manager: {@link #j9()} gives that manager.
 */
public interface d_2 extends c_2 {
    c_2 j9();
}
