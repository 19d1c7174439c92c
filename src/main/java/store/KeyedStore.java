package store;

import java.util.HashMap;

/**
 * Cache shared by a ParcelWriter and the children it creates.
 */
public final class KeyedStore extends HashMap<Object, Object> {
}
