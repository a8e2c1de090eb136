package fi.selbenix.swiper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Maps between swiper indexes and origin indexes when some swiper indexes are taken by other
 * pages. For example with ads at 2 and 5: origin 0, 1, 2, 3 are swiper 0, 1, 3, 4, and origin 4
 * is swiper 6.
 */
class SwiperIndexMangler {
    private final List<Integer> mSortedIndexes;

    SwiperIndexMangler(Set<Integer> overriddenIndexes) {
        // Copied and sorted: binarySearch needs sorted order, and later changes to the set do not
        // reach this object. An empty set maps every index to itself.
        mSortedIndexes = new ArrayList<>(overriddenIndexes);
        Collections.sort(mSortedIndexes);
    }

    List<Integer> getSortedIndexes() {
        // A copy, so callers cannot reorder the list that the lookups depend on.
        return new ArrayList<>(mSortedIndexes);
    }

    List<Integer> getReverseSortedIndexes() {
        final List<Integer> indexes = getSortedIndexes();
        Collections.reverse(indexes);
        return indexes;
    }

    boolean isOverridden(int index) {
        return Collections.binarySearch(mSortedIndexes, index) >= 0;
    }

    /** -1 for an overridden index. */
    int originIndex(int swiperIndex) {
        if (isOverridden(swiperIndex)) {
            return -1;
        }
        int originIndex = swiperIndex;
        // Subtracts one for each overridden index below; for example, ads at 2 and 5 make swiper 6
        // origin 4.
        for (int overridden : mSortedIndexes) {
            if (overridden < swiperIndex) {
                originIndex--;
            }
        }
        return originIndex;
    }

    int swiperIndex(int originIndex) {
        int swiperIndex = originIndex;
        // Ascending order matters because each bump can pass the next overridden index. Origin 4
        // with ads at 2 and 5 goes 4, then 5, then 6.
        for (int overridden : mSortedIndexes) {
            if (overridden <= swiperIndex) {
                swiperIndex++;
            }
        }
        return swiperIndex;
    }
}
