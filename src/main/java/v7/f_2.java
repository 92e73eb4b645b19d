package v7;

/**
 * Creates the application component when the holder first needs it.
 */
public interface f_2 {
    Object get();
}
