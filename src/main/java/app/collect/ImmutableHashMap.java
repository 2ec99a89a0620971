/*
 * Builds and queries an immutable map stored as one flat array of alternating keys and values,
 * plus an open-addressed hash table of key positions. create requires every key and value to be
 * non-null. It picks the smallest power-of-two table whose load stays at or below 0.7 and inserts
 * keys with linear probing, compacting the caller's array in place as it goes. The table's element
 * type (byte, short or int) follows from its size, and get decodes the same encoding, reading
 * 0xFF, 0xFFFF or -1 as an empty slot. Duplicate keys either throw or are reported to the builder,
 * with the last value winning.
 */
package app.collect;

import java.util.Arrays;
import java.util.Objects;

final class ImmutableHashMap<K extends Object, V extends Object> extends ImmutableMapBase<K, V> {
  /**
   * Shared zero-entry instance with no table, an empty entry array and count 0; create returns it,
   * cast, whenever n is 0.
   */
  static final ImmutableMapBase EMPTY = new ImmutableHashMap<>(null, new Object[0], 0);

  // byte[]、short[] 或 int[] 形式的哈希表，存放键在 entries 中的下标；条目数不超过1时为 null
  private final transient Object table;
  /**
   * Keys sit at even indexes and each value at the index just after it, so a key at index k finds
   * its value at k ^ 1; only the first 2 * count slots are meaningful.
   */
  final transient Object[] entries;
  /**
   * Number of distinct keys; when it is 1 the table is null and lookups compare the single key
   * directly.
   */
  private final transient int count;

  private ImmutableHashMap(Object table, Object[] entries, int count) {
    this.table = table;
    this.entries = entries;
    this.count = count;
  }

  /**
   * 根据传入的条目数组entries构建一个不可变的HashMap。
   * @param n 实际放入map中的条目个数。
   * @param entries 一个对象数组，每两个元素构成一个键值对。
   * @param builder 用于构建此映射的对象，为null时遇到重复key直接抛出异常。
   * @return 构建成功后，返回一个不可变的HashMap。
   */
  static <K, V> ImmutableHashMap<K, V> create(
      int n, Object[] entries, MapBuilder<K, V> builder) {
    // 当插入的条目个数为0时，直接返回的空的ImmutableHashMap。
    if (n == 0) {
      return (ImmutableHashMap<K, V>) EMPTY;
    }
    Object result;
    // 当插入的条目个数为1时，直接返回只有一个条目的ImmutableHashMap。
    if (n == 1) {
      // safe to use the array without copying it
      K key = (K) Objects.requireNonNull(entries[0]);
      V value = (V) Objects.requireNonNull(entries[1]);
      EntryChecks.checkKeyValue(key, value);
      result = null;
      return new ImmutableHashMap<K, V>(result, entries, 1);
    }

    // Checks n against entries.length >> 1, the number of whole pairs the array can hold.
    IndexChecks.validateIndex(n, entries.length >> 1, "index");
    int minSize = Math.max(n, 2);
    int tableSize;
    if (minSize < 751619276) {
      // 取使负载因子不超过0.7的最小的2的幂。
      tableSize = Integer.highestOneBit(minSize - 1);
      // Example: n = 6 gives highestOneBit(5) = 4, doubled to 8 (5.6 < 6) and again to 16 (11.2 ≥
      // 6), so tableSize is 16; n = 5 stops at 8.
      do {
        tableSize += tableSize;
      } while (tableSize * 0.7 < minSize);
    } else {
      // Largest power of two an int can hold; as long as minSize is below it, which the check
      // below enforces, at least one slot stays empty.
      tableSize = 1 << 30;
      if (minSize >= 1 << 30) {
        throw new IllegalArgumentException("collection too large");
      }
    }
    // 最后一个遇到的重复key。
    DuplicateEntry<K, V> lastDuplicate = null;
    if (n == 1) {
      // n == 1 已在上方返回，此分支不会执行。
      K key = (K) Objects.requireNonNull(entries[0]);
      V value = (V) Objects.requireNonNull(entries[1]);
      EntryChecks.checkKeyValue(key, value);
      result = null;
    } else {
      // Construct the open-addressed hash table.
      // 哈希表大小减1，用作取下标的掩码。
      int mask = tableSize - 1;
      // keys aliases entries, so the compaction and value overwrites below write straight into the
      // caller's array.
      Object[] keys = entries;
      // With tableSize ≤ 128 the load limit caps n at 89, so the largest stored index is 2 * 88 =
      // 176, below the 0xFF empty marker.
      if (tableSize <= 128) {
        // prefer bytes
        byte[] hashtable = new byte[tableSize];
        /**
         * 用-1（即0xFF）填充hashtable，表示空槽。
         */
        Arrays.fill(hashtable, (byte) -1);
        // outI counts distinct keys written so far and never exceeds inI, so compaction only moves
        // pairs toward the front, over slots already read.
        int outI = 0;
        for (int inI = 0; inI < n; inI++) {
          /**
           * 循环遍历条目。
           * 由于只存放key, value的数据，所以前进步长为2。
           */
          int outKeyIndex = outI + outI;
          int inKeyIndex = inI + inI;
          /**
           * 取出第inI个键值对的key和value，并确保两者非空。
           */
          K key = (K) Objects.requireNonNull(keys[inKeyIndex]);
          // inKeyIndex is even, so ^ 1 gives the following value slot.
          V value = (V) Objects.requireNonNull(keys[inKeyIndex ^ 1]);
          EntryChecks.checkKeyValue(key, value);
          /**
           * 根据当前键值对的key，计算出该键值对在hashtable中的存放位置。
           * spread(key.hashCode())：计算hashcode的扩散函数。
           * spread(hashcode) & mask：得到该键值对在Table中的索引（位置），
           * 索引范围为：[0,mask]。
           */
          for (int h = HashUtil.spread(key.hashCode()); ; h++) {
            // The load limit keeps at least one slot empty, so this probe always ends; the mask
            // wraps h back to 0 past the last slot.
            h &= mask;
            // Masking with 0xFF reads the byte as unsigned, so stored indexes above 127 stay
            // positive.
            int keyIndex = hashtable[h] & 0xFF;
            if (keyIndex == 0xFF) {
              // empty slot, so this key has not been seen yet and we can store it
              hashtable[h] = (byte) outKeyIndex;
              if (outI < inI) { // don't write to same word if possible
                keys[outKeyIndex] = key;
                keys[outKeyIndex ^ 1] = value;
              }
              outI++;
              break;
            } else if (key.equals(keys[keyIndex])) {
              /**
               * key已存在：记录重复项（包含旧的value），
               * 并用新的value覆盖entries数组中keyIndex下一位的旧value。
               */
              int valueIndex = keyIndex ^ 1;
              lastDuplicate =
                  new DuplicateEntry<K, V>(key, value, (V) Objects.requireNonNull(keys[valueIndex]));
              // The pair keeps the position of its first occurrence and only its value changes;
              // for example, (a,1),(b,2),(a,3) end as a→3 and b→2 with outI = 2.
              keys[valueIndex] = value;
              break;
            }
          }
        }
        /**
         * 条目遍历完毕后，判断outI(长度计数)与传入的条目个数n，
         * 如果两者相同，则不存在重复的key，如果不相同，
         * 说明数组中存在相同的key（键值对）。
         */
        result =
            (outI == n) ? hashtable : new Object[] {/* Table */ hashtable, outI, /* Duplicate */ lastDuplicate};
      } else if (tableSize <= 32768) {
        // For 128 < tableSize ≤ 32768 the load limit caps n at 22937, so the largest index, 45872,
        // fits below the 0xFFFF marker when read unsigned.
        short[] hashtable = new short[tableSize];
        Arrays.fill(hashtable, (short) -1);
        int outI = 0;
        for (int inI = 0; inI < n; inI++) {
          int outKeyIndex = outI + outI;
          int inKeyIndex = inI + inI;
          K key = (K) Objects.requireNonNull(keys[inKeyIndex]);
          V value = (V) Objects.requireNonNull(keys[inKeyIndex ^ 1]);
          EntryChecks.checkKeyValue(key, value);
          for (int h = HashUtil.spread(key.hashCode()); ; h++) {
            h &= mask;
            int keyIndex = hashtable[h] & 0xFFFF;
            if (keyIndex == 0xFFFF) {
              // empty slot, so this key has not been seen yet and we can store it
              hashtable[h] = (short) outKeyIndex;
              if (outI < inI) { // don't write to same word if possible
                keys[outKeyIndex] = key;
                keys[outKeyIndex ^ 1] = value;
              }
              outI++;
              break;
            } else if (key.equals(keys[keyIndex])) {
              int valueIndex = keyIndex ^ 1;
              lastDuplicate =
                  new DuplicateEntry<K, V>(key, value, (V) Objects.requireNonNull(keys[valueIndex]));
              keys[valueIndex] = value;
              break;
            }
          }
        }
        result =
            (outI == n)
                ? hashtable
                : new Object[] {/* Table */ hashtable, outI, /* Duplicate */ lastDuplicate};
      } else {
        // Int slots use -1 as the empty marker, and indexes are read as plain ints.
        int[] hashtable = new int[tableSize];
        Arrays.fill(hashtable, -1);
        int outI = 0;
        for (int inI = 0; inI < n; inI++) {
          int outKeyIndex = outI + outI;
          int inKeyIndex = inI + inI;
          K key = (K) Objects.requireNonNull(keys[inKeyIndex]);
          V value = (V) Objects.requireNonNull(keys[inKeyIndex ^ 1]);
          EntryChecks.checkKeyValue(key, value);
          for (int h = HashUtil.spread(key.hashCode()); ; h++) {
            h &= mask;
            int keyIndex = hashtable[h];
            if (keyIndex == -1) {
              // empty slot, so this key has not been seen yet and we can store it
              hashtable[h] = outKeyIndex;
              if (outI < inI) { // don't write to same word if possible
                keys[outKeyIndex] = key;
                keys[outKeyIndex ^ 1] = value;
              }
              outI++;
              break;
            } else if (key.equals(keys[keyIndex])) {
              int valueIndex = keyIndex ^ 1;
              lastDuplicate =
                  new DuplicateEntry<K, V>(key, value, (V) Objects.requireNonNull(keys[valueIndex]));
              keys[valueIndex] = value;
              break;
            }
          }
        }
        result =
            (outI == n)
                ? hashtable
                : new Object[] {/* Table */ hashtable, outI, /* Duplicate */ lastDuplicate};
      }
    }

    /**
     * 当存在相同的key时，result为 {哈希表, 去重后的条目数, 最后一个重复项}，
     * 需要拆开后再构建map。
     */
    if (result instanceof Object[]) {
      Object[] objects = (Object[]) result;
      DuplicateEntry<K, V> duplicate = (DuplicateEntry<K, V>) objects[2];
      // With no builder a duplicate key is an error; otherwise the builder receives only the last
      // duplicate seen and construction goes on.
      if (builder == null) {
        throw duplicate.createException();
      } else {
        // 重新设置duplicate属性。
        builder.duplicate = duplicate;
      }
      Object table = objects[0];
      // Example: (a,1),(b,2),(a,3) leave the array as [a,3,b,2,a,3] with size 2, so the copy keeps
      // [a,3,b,2].
      int size = (Integer) objects[1];
      // 去重后的条目已前移，只保留前 2 * size 个元素（键值交替存放）。
      entries = Arrays.copyOf(entries, 2 * size);
      result = table;
      n = size;
    }
    // Without duplicates, entries is kept as passed even if it is longer than 2 * n, since count
    // bounds every read.
    return new ImmutableHashMap<K, V>(result, entries, n);
  }

  @Override
  final ReadOnlyCollection createKeyList() {
    // Offset 1 is the first value slot, unlike createKeySet, which starts at 0; both pass count.
    return new ArraySlice(entries, 1, count);
  }

  @Override
  final ReadOnlySet createEntryList() {
    return new ArrayEntrySet(this, entries, 0, count);
  }

  @Override
  final ReadOnlySet createKeySet() {
    ArraySlice keys = new ArraySlice(entries, 0, count);
    return new ArrayKeySet(this, keys);
  }

  @Override
  public final int size() {
    return count;
  }

  @Override
  public final V get(Object key) {
    Object table = this.table;
    Object[] entries = this.entries;
    int count = this.count;
    Object result = null;
    // A null key never matches because no stored key is null, so the result stays null.
    if (key != null) {
      // One-entry maps have no table, so the single key is compared directly.
      if (count == 1) {
        Object onlyKey = Objects.requireNonNull(entries[0]);
        if (onlyKey.equals(key)) {
          result = Objects.requireNonNull(entries[1]);
        }
      } else if (table instanceof byte[]) {
        byte[] hashtable = (byte[]) table;
        int mask = hashtable.length - 1;
        for (int h = HashUtil.spread(key.hashCode()); ; h++) {
          h &= mask;
          int keyIndex = hashtable[h] & 0xFF;
          if (keyIndex == 0xFF) {
            break;
          }
          if (key.equals(entries[keyIndex])) {
            result = entries[keyIndex ^ 1];
            break;
          }
        }
      } else if (table instanceof short[]) {
        short[] hashtable = (short[]) table;
        int mask = hashtable.length - 1;
        for (int h = HashUtil.spread(key.hashCode()); ; h++) {
          h &= mask;
          int keyIndex = hashtable[h] & 0xFFFF;
          if (keyIndex == 0xFFFF) {
            break;
          }
          if (key.equals(entries[keyIndex])) {
            result = entries[keyIndex ^ 1];
            break;
          }
        }
      } else if (table != null) {
        int[] hashtable = (int[]) table;
        int mask = hashtable.length - 1;
        for (int h = HashUtil.spread(key.hashCode()); ; h++) {
          h &= mask;
          int keyIndex = hashtable[h];
          if (keyIndex == -1) {
            break;
          }
          if (key.equals(entries[keyIndex])) {
            result = entries[keyIndex ^ 1];
            break;
          }
        }
      }
    }
    if (result == null) {
      return null;
    } else {
      return (V) result;
    }
  }
}
