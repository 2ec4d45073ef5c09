/**
 * Maps int keys to objects in an open-addressing table with linear probing, using
 * Integer.MIN_VALUE + 1 to mark empty slots, while slots holding Integer.MIN_VALUE count as
 * deleted: probes pass over them and put may reuse them. get and put share one probe: start at
 * |key % capacity| and step forward, wrapping, until an empty slot, the key itself, or the
 * starting slot again. put doubles the table once size reaches three quarters of capacity,
 * reinserting the live entries.
 */
public final class IntObjectMap {
    private int threshold;
    int size;
    int[] keys = new int[128];
    Object[] values = new Object[128];

    IntObjectMap() {
        // Mark all 128 slots as empty using sentinel value
        for (int i = 0; i < 128; i++) {
            this.keys[i] = Integer.MIN_VALUE + 1;
        }
        // 75% load factor: resize when 96 of 128 slots are full
        this.threshold = 96;
        this.size = 0;
    }

    public final Object get(int key) {
        // initial hash position
        int i = Math.abs(key % this.keys.length);
        int firstIndex = -1;

        while (i != firstIndex
                && (this.keys[i] == Integer.MIN_VALUE
                        || (this.keys[i] != Integer.MIN_VALUE + 1 && this.keys[i] != key))) {
            if (firstIndex == -1) {
                firstIndex = i;
            }
            i = (i + 1) % this.keys.length;
        }
        if (this.keys[i] == Integer.MIN_VALUE + 1 || i == firstIndex) {
            return null;
        }
        return this.values[i];
    }

    public final void put(int key, Object value) {
        int i = Math.abs(key % this.keys.length);
        int firstIndex = -1; // First probed slot
        int tombstoneIndex = -1; // Last tombstone seen while probing
        while (i != firstIndex
                && (this.keys[i] == Integer.MIN_VALUE
                        || (this.keys[i] != Integer.MIN_VALUE + 1 && this.keys[i] != key))) {
            if (firstIndex == -1) {
                firstIndex = i;
            }
            if (this.keys[i] == Integer.MIN_VALUE) {
                tombstoneIndex = i;
            }
            i = (i + 1) % this.keys.length;
        }
        // No existing entry was found, so the new key goes into the last deleted slot seen instead
        // of further along the chain.
        if ((this.keys[i] == Integer.MIN_VALUE + 1 || i == firstIndex) && tombstoneIndex != -1) {
            // Reuse tombstone slot
            this.keys[tombstoneIndex] = key;
            this.values[tombstoneIndex] = value;
            this.size++;
        } else if (i != firstIndex) {
            if (this.keys[i] == Integer.MIN_VALUE
                    || (this.keys[i] == Integer.MIN_VALUE + 1)
                    || this.keys[i] != key) {
                this.keys[i] = key;
                this.values[i] = value;
                this.size++;
            } else {
                // Key exists, overwrite value
                this.values[i] = value;
            }
        }

        if (this.size >= this.threshold) {
            // double hash table capacity
            int newCapacity = this.keys.length * 2;
            // For 256 slots this gives 192.
            this.threshold = newCapacity * 75 / 100;

            // Keep the old arrays for rehashing
            int[] oldKeys = this.keys;
            Object[] oldValues = this.values;

            this.keys = new int[newCapacity];
            this.values = new Object[newCapacity];

            for (i = 0; i < newCapacity; i++) {
                this.keys[i] = Integer.MIN_VALUE + 1;
            }
            // size is rebuilt by the recursive put calls; the new threshold is twice the old one,
            // so none of them triggers another resize.
            this.size = 0;
            for (i = 0; i < oldKeys.length; i++) {
                if (oldKeys[i] != Integer.MIN_VALUE + 1 && oldKeys[i] != Integer.MIN_VALUE) {
                    this.put(oldKeys[i], oldValues[i]);
                }
            }
        }
    }
}
