// Small stand-in for the Android Support Library's ArraySet
// (Google's repository is unreachable here): a Set kept in an ArrayList.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<E>();

    @Override
    public boolean add(final E e) {
        return !items.contains(e) && items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
