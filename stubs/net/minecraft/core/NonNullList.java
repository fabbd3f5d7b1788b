// Stand-in for Minecraft's NonNullList: a fixed-size list that holds no nulls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/**
 * clear() throws UnsupportedOperationException here; Minecraft's NonNullList refills the list with
 * its fill value instead.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final E[] items;

    private NonNullList(E[] items) { this.items = items; }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] a = new Object[size];
        Arrays.fill(a, Objects.requireNonNull(fill));
        return new NonNullList<>((E[]) a);
    }

    @Override public E get(int i) { return items[i]; }

    @Override public E set(int i, E e) {
        E old = items[i];
        items[i] = Objects.requireNonNull(e);
        return old;
    }

    @Override public int size() { return items.length; }
}
