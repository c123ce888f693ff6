package com.ibm.ba.flint.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for streams of map entries. Mapped entries are new; the input entries are not changed.
 */
public final class MapEntries {

  private MapEntries() {
  }

  /**
   * @return an immutable, serializable entry
   */
  public static <K, V> Map.Entry<K, V> entry(K key, V value) {
    return new AbstractMap.SimpleImmutableEntry<>(key, value);
  }

  public static <K, V, K2, V2> Function<Map.Entry<K, V>, Map.Entry<K2, V2>> keyValueMapper(
      Function<? super K, ? extends K2> keyFn, Function<? super V, ? extends V2> valueFn) {
    return e -> entry(keyFn.apply(e.getKey()), valueFn.apply(e.getValue()));
  }

  public static <K, V, K2> Function<Map.Entry<K, V>, Map.Entry<K2, V>> keyMapper(
      Function<? super K, ? extends K2> keyFn) {
    return e -> entry(keyFn.apply(e.getKey()), e.getValue());
  }

  public static <K, V> Predicate<Map.Entry<K, V>> keyPredicate(Predicate<? super K> p) {
    return e -> p.test(e.getKey());
  }
}
