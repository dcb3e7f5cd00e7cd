/*
 * Chooses one BaseUrl from a list, skipping URLs and priority values that are excluded until an
 * expiry time. Only the remaining entries with the lowest priority value are candidates, and one
 * is picked at random in proportion to weight. The pick is cached per candidate set, so the same
 * candidates give the same entry until clear. Expired exclusions are removed lazily each time
 * entries are filtered.
 */
package dash.source;

import android.os.SystemClock;
import android.util.Pair;

import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;

/**
 * Picks an entry by weight among the available entries with the lowest id, skipping excluded ones.
 */
public final class WeightedSelector {

  private final Random random;
  /**
   * Expiry times are in SystemClock.elapsedRealtime milliseconds, keyed by URL and by priority
   * value.
   */
  private final Map<String, Long> excludedUntilByUrl;
  private final Map<Integer, Long> excludedUntilById;

  public WeightedSelector() {
    this(new Random());
  }

  /* package */ WeightedSelector(Random random) {
    this.random = random;
    excludedUntilByUrl = new HashMap<>();
    excludedUntilById = new HashMap<>();
  }

  /**
   * Excludes both the URL and every entry sharing its priority value, except when the priority is
   * Integer.MIN_VALUE.
   */
  public void exclude(BaseUrl entry, long exclusionDurationMs) {
    long excludeUntilTime = SystemClock.elapsedRealtime() + exclusionDurationMs;
    putExpiry(entry.url, excludeUntilTime, excludedUntilByUrl);
    int id = entry.priority;
    if (id != Integer.MIN_VALUE) {
      putExpiry(id, excludeUntilTime, excludedUntilById);
    }
  }

  public BaseUrl select(List<BaseUrl> entries) {
    entries = filterAvailable(entries);

    // No available entries give null, and a single one is returned without weighting or caching.
    if (entries.size() < 2) {
      return Iterables.getFirst(entries, null);
    }

    // Sorting by priority and then URL makes the candidate run and cache key independent of input
    // order.
    Collections.sort(entries, WeightedSelector::compareEntries);

    List<Pair<String, Integer>> cacheKey = new ArrayList<>();
    int firstId = entries.get(0).priority;
    // The key holds the leading run of lowest-priority entries. If every entry shares that
    // priority, the loop ends without a break and the key covers them all.
    for (int i = 0; i < entries.size(); i++) {
      BaseUrl entry = entries.get(i);
      if (firstId == entry.priority) {
        cacheKey.add(new Pair<>(entry.url, entry.weight));
      } else {
        if (cacheKey.size() == 1) {
          // Skip unnecessary cache lookup.
          return entries.get(0);
        }
        break;
      }
    }

    BaseUrl selected = selectionCache.get(cacheKey);

    if (selected == null) {
      // The candidates are the sorted prefix whose length equals the key size.
      selected = selectWeighted(entries.subList(0, cacheKey.size()));
      selectionCache.put(cacheKey, selected);
    }

    return selected;
  }

  public int countAvailableIds(List<BaseUrl> entries) {
    Set<Integer> ids = new HashSet<>();
    entries = filterAvailable(entries);
    for (int i = 0; i < entries.size(); i++) {
      ids.add(entries.get(i).priority);
    }
    return ids.size();
  }

  public void clear() {
    excludedUntilByUrl.clear();
    excludedUntilById.clear();
    selectionCache.clear();
  }

  public static int countDistinctIds(List<BaseUrl> entries) {
    Set<Integer> ids = new HashSet<>();
    for (int i = 0; i < entries.size(); i++) {
      ids.add(entries.get(i).priority);
    }
    return ids.size();
  }

  private BaseUrl selectWeighted(List<BaseUrl> entries) {
    int totalWeight = 0;
    for (int i = 0; i < entries.size(); i++) {
      totalWeight += entries.get(i).weight;
    }
    // The weights must sum to a positive value, or Random.nextInt throws. For example, weights 1
    // and 3 map draw 0 to the first entry and draws 1 to 3 to the second.
    int index = random.nextInt(totalWeight);
    int currentWeight = 0;
    for (int i = 0; i < entries.size(); i++) {
      BaseUrl entry = entries.get(i);
      currentWeight += entry.weight;
      if (index < currentWeight) {
        return entry;
      }
    }
    // This is reached only if the draw falls past every cumulative weight.
    return Iterables.getLast(entries);
  }

  private List<BaseUrl> filterAvailable(List<BaseUrl> entries) {
    long now = SystemClock.elapsedRealtime();

    removeExpired(now, excludedUntilByUrl);
    removeExpired(now, excludedUntilById);

    List<BaseUrl> available = new ArrayList<>();
    for (int i = 0; i < entries.size(); i++) {
      BaseUrl entry = entries.get(i);
      if (excludedUntilByUrl.containsKey(entry.url) || excludedUntilById.containsKey(entry.priority)) {
        continue;
      }
      available.add(entry);
    }
    return available;
  }

  private static int compareEntries(BaseUrl a, BaseUrl b) {
    int id = Integer.compare(a.priority, b.priority);
    return id == 0 ? a.url.compareTo(b.url) : id;
  }

  private static <T> void removeExpired(long now, Map<T, Long> expiryMap) {
    List<T> itemsToRemove = new ArrayList<>();
    for (Map.Entry<T, Long> entry : expiryMap.entrySet()) {
      // An expiry equal to now already counts as expired.
      if (entry.getValue() <= now) {
        itemsToRemove.add(entry.getKey());
      }
    }
    for (int i = 0; i < itemsToRemove.size(); i++) {
      expiryMap.remove(itemsToRemove.get(i));
    }
  }

  private static <T> void putExpiry(T item, long expiry, Map<T, Long> map) {
    // The later expiry wins; for example, an existing 5000 with a new 3000 stays 5000.
    expiry = map.containsKey(item) ? Math.max(expiry, Util.castNonNull(map.get(item))) : expiry;
    map.put(item, expiry);
  }

  /**
   * Keyed by the ordered (url, weight) pairs of the candidate run, so a change in weight gives a
   * new entry.
   */
  private final Map<List<Pair<String, Integer>>, BaseUrl> selectionCache = new HashMap<>();
}
