package shared;

/**
 * The shared default instance, created by the first ByteBufferReader.
 */
public final class SharedHolder {
    public static SharedHolder instance;
}
