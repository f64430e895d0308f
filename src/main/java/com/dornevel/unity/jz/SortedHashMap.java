/*
 * Extends HashMap with a key list kept in first-insertion order, so checkFull can evict the oldest
 * key once the size reaches maxSize.
 */
package com.dornevel.unity.jz;

import java.util.ArrayList;
import java.util.HashMap;

public class SortedHashMap<K, V> extends HashMap<K, V> {
	// keys in insertion order, used to evict the oldest entry
	private ArrayList<K> list = new ArrayList<K>();
	private int maxSize;

	public SortedHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Putting an existing key again keeps its original position, so an update does not make the
	 * key newer.
	 */
	public synchronized V put(K key, V value) {
		if (!this.containsKey(key)) {
			list.add(key);
		}
		return super.put(key, value);
	}

	public V get(Object key) {
		return super.get(key);
	}

	/**
	 * Removes at most one entry per call, so call it after each put; with maxSize 10, the tenth
	 * key evicts the first.
	 */
	public synchronized void checkFull() {
		if (this.size() >= this.maxSize) {
			this.removeFirst();
		}
	}

	private void removeFirst() {
		if (list.size() > 0) {
			K key = list.get(0);
			list.remove(key);
			this.remove(key);
		}
	}
}
