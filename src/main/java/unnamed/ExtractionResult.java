/*
 * AutoValue value type for an extraction: its items, count, source client, title, kind and start
 * and end times. Instances are made through builder(), which returns the generated
 * AutoValue_ExtractionResult.Builder, and are then finished with build().
 */
package unnamed;

import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class ExtractionResult {

    /**
     * Boxed Integer, even though the public setter takes a primitive int.
     */
    public abstract Integer getCount();

    public abstract List<ResultItem> getItems();

    public abstract ClientInfo getSource();

    public abstract String getTitle();

    public abstract ResultKind getKind();

    public abstract long getStartTime();

    public abstract long getEndTime();


    @AutoValue.Builder
    public abstract static class Builder {

        public abstract ExtractionResult.Builder setStartTime(long startTime);

        public abstract ExtractionResult.Builder setEndTime(long endTime);

        public abstract ExtractionResult.Builder setSource(ClientInfo source);

        public abstract Builder setItems(List<ResultItem> items);

        /**
         * count and title are package-private setters that AutoValue implements. The public
         * setCount and setTitle wrappers delegate to them, and setCount boxes its int on the way.
         */
        abstract Builder count(Integer count);

        public ExtractionResult.Builder setCount(int count) {
            return count(count);
        }

        public abstract ExtractionResult.Builder setKind(ResultKind kind);

        abstract Builder title(String title);

        public ExtractionResult.Builder setTitle(String title) {
            return title(title);
        }

        public abstract ExtractionResult build();
    }

    public static ExtractionResult.Builder builder() {
        return new AutoValue_ExtractionResult.Builder();
    }
}
