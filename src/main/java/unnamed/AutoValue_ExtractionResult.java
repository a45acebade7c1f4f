/*
 * Immutable result of an extraction: a count, its items, a source, a title, a kind and a start and
 * end time. It is made only through the nested Builder. The builder keeps each property boxed, so
 * an unset one stays null, and build names every missing property before it calls the private
 * constructor. Equality accepts any ExtractionResult and reads it through its getters, and
 * hashCode covers the same seven properties.
 */
package unnamed;

import java.util.List;
import java.util.Objects;

/**
 * The value class of {@link ExtractionResult} (what AutoValue would generate). build() rejects a
 * property that was never set.
 */
final class AutoValue_ExtractionResult extends ExtractionResult {
    private final Integer count;
    private final List<ResultItem> items;
    private final ClientInfo source;
    private final String title;
    private final ResultKind kind;
    private final long startTime;
    private final long endTime;

    /**
     * Only build calls this, and only after every property was checked to be set, so no field is
     * ever null.
     */
    private AutoValue_ExtractionResult(Integer count, List<ResultItem> items, ClientInfo source, String title,
            ResultKind kind, long startTime, long endTime) {
        this.count = count;
        this.items = items;
        this.source = source;
        this.title = title;
        this.kind = kind;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public Integer getCount() {
        return count;
    }

    @Override
    public List<ResultItem> getItems() {
        return items;
    }

    @Override
    public ClientInfo getSource() {
        return source;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ResultKind getKind() {
        return kind;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExtractionResult)) {
            return false;
        }
        ExtractionResult that = (ExtractionResult) o;
        // The fields are never null, so calling equals on them cannot throw; the two times compare
        // as plain longs.
        return count.equals(that.getCount()) && items.equals(that.getItems()) && source.equals(that.getSource())
                && title.equals(that.getTitle()) && kind.equals(that.getKind())
                && startTime == that.getStartTime() && endTime == that.getEndTime();
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values that equals compares, so equal results hash alike.
        return Objects.hash(count, items, source, title, kind, startTime, endTime);
    }

    @Override
    public String toString() {
        return "ExtractionResult{count=" + count + ", items=" + items + ", source=" + source + ", title=" + title
                + ", kind=" + kind + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }

    static final class Builder extends ExtractionResult.Builder {
        private Integer count;
        private List<ResultItem> items;
        private ClientInfo source;
        private String title;
        private ResultKind kind;
        /**
         * Boxed so that null means never set; a time set to 0 still counts as set.
         */
        private Long startTime;
        private Long endTime;

        Builder() {
        }

        @Override
        public ExtractionResult.Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        @Override
        public ExtractionResult.Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        @Override
        public ExtractionResult.Builder setSource(ClientInfo source) {
            // A null argument throws at once with a message such as "Null source", rather than
            // waiting for build.
            this.source = Objects.requireNonNull(source, "Null source");
            return this;
        }

        @Override
        public ExtractionResult.Builder setItems(List<ResultItem> items) {
            this.items = Objects.requireNonNull(items, "Null items");
            return this;
        }

        /**
         * The count and title setters are package-private, unlike the public ones, so only code in
         * this package can set them.
         */
        @Override
        ExtractionResult.Builder count(Integer count) {
            this.count = Objects.requireNonNull(count, "Null count");
            return this;
        }

        @Override
        public ExtractionResult.Builder setKind(ResultKind kind) {
            this.kind = Objects.requireNonNull(kind, "Null kind");
            return this;
        }

        @Override
        ExtractionResult.Builder title(String title) {
            this.title = Objects.requireNonNull(title, "Null title");
            return this;
        }

        @Override
        public ExtractionResult build() {
            // Collects the name of each unset property, each after a space; with only title and
            // endTime unset the message is "Missing required properties: title endTime".
            String missing = "";
            if (count == null) {
                missing += " count";
            }
            if (items == null) {
                missing += " items";
            }
            if (source == null) {
                missing += " source";
            }
            if (title == null) {
                missing += " title";
            }
            if (kind == null) {
                missing += " kind";
            }
            if (startTime == null) {
                missing += " startTime";
            }
            if (endTime == null) {
                missing += " endTime";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The two times unbox here; the checks above make sure neither is null.
            return new AutoValue_ExtractionResult(count, items, source, title, kind, startTime, endTime);
        }
    }
}
