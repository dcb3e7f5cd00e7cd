/*
 * Keeps a weighted window of the most recent samples, each holding a value and a data object, and
 * answers weighted percentile queries over the values. add appends the newest sample and trims
 * weight from the oldest until the total is at most maxWeight; getPercentile walks the samples in
 * value order. A single list is re-sorted lazily between index order and value order, and sortMode
 * records which order it is in.
 */
package ini.dcm.mediaplayer.ibis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SlidingPercentile<T> {
    private static final Comparator<Sample> indexComparator = new Comparator<Sample>() {
        @Override
        public int compare(Sample c1, Sample c2) {
            return c1.index - c2.index;
        }
    };

    private static final Comparator<Sample> valueComparator = new Comparator<Sample>() {
        @Override
        public int compare(Sample c1, Sample c2) {
            return c1.value < c2.value ? -1 : c1.value > c2.value ? 1 : 0;
        }
    };

    private static class Sample<V> {
        public int index;
        public int weight;
        public float value;
        public V data;
    }

    private final int maxWeight;
    /**
     * Holds up to five removed Sample objects for add to reuse.
     */
    private final Sample[] pool;
    private final ArrayList<Sample<T>> samples;

    /**
     * -1 before any sort, 1 for index order, 0 for value order.
     */
    private int sortMode;
    private int totalWeight;
    private int poolSize;
    private int nextIndex;

    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
        this.pool = new Sample[5];
        this.samples = new ArrayList<>();
        this.sortMode = -1;
    }

    private void sortByIndex() {
        if (this.sortMode != 1) {
            Collections.sort(this.samples, indexComparator);
            this.sortMode = 1;
        }

    }

    private void sortByValue() {
        if (this.sortMode != 0) {
            Collections.sort(this.samples, valueComparator);
            this.sortMode = 0;
        }

    }

    public float getPercentile(float p) {
        this.sortByValue();
        float desiredWeight = p * (float)this.totalWeight;
        int accumulatedWeight = 0;

        // Example: values 1, 5 and 3 with weights 2, 5 and 3 and p = 0.5 give a target of 5; in
        // value order the weights accumulate to 2 and then 5, so 3 is returned.
        for(int i = 0; i < this.samples.size(); ++i) {
            Sample currentSample = this.samples.get(i);
            accumulatedWeight += currentSample.weight;
            if ((float)accumulatedWeight >= desiredWeight) {
                return currentSample.value;
            }
        }

        // Reached for an empty window, which gives NaN, or when p exceeds 1, which gives the
        // largest value.
        return this.samples.isEmpty() ? Float.NaN : this.samples.get(this.samples.size() - 1).value;
    }

    public void add(int weight, float value, T data) {
        Sample<T> newSample;
        // Index order is required because the trim loop below treats element 0 as the oldest
        // sample.
        this.sortByIndex();
        if (this.poolSize > 0) {
            newSample = (Sample)this.pool[--this.poolSize];
        } else {
            newSample = new Sample<>();
        }

        newSample.index = this.nextIndex++;
        newSample.weight = weight;
        newSample.value = value;
        newSample.data = data;

        this.samples.add(newSample);
        this.totalWeight += weight;

        // Example: with maxWeight 10 and weights 4 and 5, adding 3 gives a total of 12. The excess
        // of 2 is less than the oldest weight, so that sample shrinks to 2 and the total becomes
        // 10. A sample whose weight fits within the excess is removed whole.
        while(this.totalWeight > this.maxWeight) {
            int excessWeight = this.totalWeight - this.maxWeight;
            Sample oldestSample = this.samples.get(0);
            if (oldestSample.weight <= excessWeight) {
                this.totalWeight -= oldestSample.weight;
                this.samples.remove(0);
                if (this.poolSize < this.pool.length) {
                    this.pool[this.poolSize++] = oldestSample;
                }
            } else {
                oldestSample.weight -= excessWeight;
                this.totalWeight -= excessWeight;
            }
        }

    }

    public List<T> getValues() {
        // Index order returns the data objects oldest first.
        this.sortByIndex();
        ArrayList<T> dataList = new ArrayList<>(this.samples.size());
        for (Sample<T> sample : samples) {
            dataList.add(sample.data);
        }
        return dataList;
    }
}
