package unnamed;

import java.util.AbstractList;

/** A read-only collection view of an array; kind 0 is the only kind. */
public final class ArrayCollection extends AbstractList<Object> {
    private final Object[] array;

    public ArrayCollection(Object[] array, byte kind) {
        this.array = array;
    }

    @Override
    public Object get(int index) {
        return array[index];
    }

    @Override
    public int size() {
        return array.length;
    }
}
