package unnamed;

import com.garnelin.cirrusinsight.R;

/**
 * The periods a list can be filtered to, as day counts with their labels: type 0 for email
 * tracking, type 1 for flight plan analytics.
 */
public class DaysFilterOptions {

    private static final int[][] DAYS = {
            {7, 30, 90},
            {30, 90, 365},
    };
    private static final int[] LABELS = {
            R.array.days_filter_tracking,
            R.array.days_filter_analytics,
    };
    private static final int DEFAULT_INDEX = 1;

    private final int type;

    public DaysFilterOptions(int type) {
        this.type = type;
    }

    public int getLabelsArrayId() {
        return LABELS[type];
    }

    /**
     * The index of a day count; an unknown count gives the default index.
     */
    public int getIndex(int days) {
        for (int i = 0; i < DAYS[type].length; i++) {
            if (DAYS[type][i] == days) {
                return i;
            }
        }
        return DEFAULT_INDEX;
    }

    /**
     * The day count at an index; an index out of range gives the default.
     */
    public int getValue(int index) {
        return index >= 0 && index < DAYS[type].length ? DAYS[type][index] : getDefaultValue();
    }

    public int getDefaultValue() {
        return DAYS[type][DEFAULT_INDEX];
    }
}
