/*
 * Deep-copies a tree of nulls, booleans, numbers, strings and maps into a read-only form, charging
 * an estimated byte cost against a limit. Numbers become doubles, maps keep their entry order, and
 * any unsupported value, non-finite number, non-scalar key, nesting that is too deep, cycle or
 * overrun throws IllegalArgumentException.
 */
package com.lorvivik.radiosilence.core;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public record Payload(Object value, int bytes) {
	public static Payload copy(Object value, int maximumBytes) {
		Counter counter = new Counter(maximumBytes);
		// A fixed 16 bytes are charged first, so {"a": 1} costs 16 + 5 + 6 + 9 = 36 bytes.
		counter.add(16);
		Object copied = counter.copy(value, 0);
		return new Payload(copied, counter.bytes);
	}

	private static final class Counter {
		private final int maximum;
		/**
		 * Only the maps on the current path are held here, so a map shared by two siblings is
		 * copied twice, but a map that contains itself is rejected.
		 */
		private final IdentityHashMap<Object, Boolean> ancestors = new IdentityHashMap<>();
		private int bytes;

		private Counter(int maximum) {
			this.maximum = maximum;
		}

		private void add(int amount) {
			// The check subtracts from the remaining room, so the sum cannot overflow int.
			if (amount < 0 || amount > maximum - bytes) {
				throw new IllegalArgumentException("Packet exceeds the acoustic packet size limit.");
			}
			bytes += amount;
		}

		private Object copy(Object value, int depth) {
			// The root is depth 0, so nesting down to depth 16 is allowed.
			if (depth > 16) {
				throw new IllegalArgumentException("Acoustic tables may be at most 16 levels deep.");
			}
			if (value == null) {
				add(1);
				return null;
			}
			if (value instanceof Boolean) {
				add(2);
				return value;
			}
			if (value instanceof Number number) {
				double numberValue = number.doubleValue();
				if (!Double.isFinite(numberValue)) {
					throw new IllegalArgumentException("Acoustic numbers must be finite.");
				}
				add(9);
				return numberValue;
			}
			if (value instanceof String string) {
				// A string never has fewer UTF-8 bytes than chars, so an oversized string is
				// rejected before it is encoded.
				if (string.length() > (maximum - bytes)) {
					throw new IllegalArgumentException("Packet exceeds the acoustic packet size limit.");
				}
				add(5 + string.getBytes(StandardCharsets.UTF_8).length);
				return string;
			}
			if (value instanceof Map<?, ?> source) {
				if (ancestors.put(source, Boolean.TRUE) != null) {
					throw new IllegalArgumentException("Acoustic packets cannot contain cyclic tables.");
				}
				add(5);
				Map<Object, Object> copy = new LinkedHashMap<>();
				for (Map.Entry<?, ?> entry : source.entrySet()) {
					Object key = entry.getKey();
					if (!(key instanceof String) && !(key instanceof Number) && !(key instanceof Boolean)) {
						throw new IllegalArgumentException("Acoustic table keys must be strings, numbers or booleans.");
					}
					copy.put(copy(key, depth + 1), copy(entry.getValue(), depth + 1));
				}
				ancestors.remove(source);
				return Collections.unmodifiableMap(copy);
			}
			throw new IllegalArgumentException("Unsupported acoustic value: " + value.getClass().getSimpleName());
		}
	}
}
