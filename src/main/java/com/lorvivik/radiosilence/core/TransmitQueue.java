/*
 * Holds values waiting to be sent and releases them one at a time, each after a delay in
 * proportion to its byte size, while counting the queued bytes, the entry being sent included.
 */
package com.lorvivik.radiosilence.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class TransmitQueue<T> {
	private final ArrayDeque<Entry<T>> waiting = new ArrayDeque<>();
	private Entry<T> active;
	private long unitsRemaining;
	private int bytesQueued;

	public boolean offer(T value, int bytes, int packetLimit, int byteLimit) {
		// Both limits count the active entry too, and a size of zero or less is refused.
		if (bytes <= 0 || size() >= packetLimit || bytes > byteLimit - bytesQueued) {
			return false;
		}
		waiting.addLast(new Entry<>(value, bytes));
		bytesQueued += bytes;
		return true;
	}

	public boolean busy() {
		return active != null;
	}

	public int size() {
		return waiting.size() + (active == null ? 0 : 1);
	}

	public int bytesQueued() {
		return bytesQueued;
	}

	public T tick(int bytesPerSecond) {
		if (active == null) {
			active = waiting.pollFirst();
			if (active != null) {
				// Twenty units per byte: 100 bytes at 200 bytes per second gives 2000 units, so
				// the value comes back on the tenth call.
				unitsRemaining = active.bytes * 20L;
			}
		}
		if (active == null) {
			return null;
		}
		unitsRemaining -= bytesPerSecond;
		if (unitsRemaining > 0L) {
			return null;
		}
		T transmitted = active.value;
		bytesQueued -= active.bytes;
		active = null;
		return transmitted;
	}

	/**
	 * The active value comes first, then the waiting ones in order, and the queue is left empty.
	 */
	public List<T> drain() {
		List<T> drained = new ArrayList<>();
		if (active != null) {
			drained.add(active.value);
		}
		for (Entry<T> entry : waiting) {
			drained.add(entry.value);
		}
		clear();
		return drained;
	}

	public int clear() {
		int count = size();
		waiting.clear();
		active = null;
		unitsRemaining = 0L;
		bytesQueued = 0;
		return count;
	}

	private record Entry<T>(T value, int bytes) {
	}
}
