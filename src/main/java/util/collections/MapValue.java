package util.collections;

import java.util.Objects;

/**
 * Value held by a MapNode; equal when the wrapped values are equal.
 */
public final class MapValue {
    public final Object value;

    public MapValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object another) {
        return another instanceof MapValue && Objects.equals(value, ((MapValue) another).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
