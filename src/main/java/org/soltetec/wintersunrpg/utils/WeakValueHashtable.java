package org.soltetec.wintersunrpg.utils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * A Hashtable with WeakReference values.
 */
public class WeakValueHashtable<K, V> extends Hashtable {


	@Override
	public synchronized boolean contains(Object value) {
		for (Object ref : super.values()) {
			if (value.equals(((Reference) ref).get())) return true;
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		return super.containsValue(value);
	}

	/**
	 * Get the object from the hashtable. If there is no such object, or it has been collected, then the key is
	 * removed and null is returned
	 */
	@Override
	public synchronized V get(Object key) {
		// Stored values are WeakReferences; a collected referent reads as null and its key is then
		// removed, so stale entries are dropped on lookup.
		WeakReference<V> ref = (WeakReference<V>) super.get(key);
		V r1 = ref != null ? ref.get() : null;
		if (r1 == null) remove(key);
		return r1;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// Every value is wrapped, so this table never keeps a value reachable.
		return super.put((K) key, (V) new WeakReference((V) value));
	}

	@Override
	public synchronized Collection values() {
		Collection result = new ArrayList();
		for (Object ref : super.values()) {
			Object v = ((Reference) ref).get();
			if (v != null) result.add(v);
		}
		return result;
	}


}
