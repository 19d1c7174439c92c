package androidx.lifecycle;

import java.util.Objects;

/**
 * Value held by a MapNode; equal when the wrapped values are equal.
 */
public final class p_2 {
    public final Object value;

    public p_2(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object another) {
        return another instanceof p_2 && Objects.equals(value, ((p_2) another).value);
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
