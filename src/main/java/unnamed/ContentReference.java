package unnamed;

import java.util.HashSet;
import java.util.Set;

/** Finds field names seen twice within one JSON object; child() serves the level below. */
public class ContentReference {
    private final Object source;
    private final Set<String> seen = new HashSet<>();

    public ContentReference(Object source) {
        this.source = source;
    }

    public ContentReference child() {
        return new ContentReference(source);
    }

    public Object getSource() {
        return source;
    }

    /** True when the name was seen before in this object; records it otherwise. */
    public boolean isDuplicate(String name) {
        return !seen.add(name);
    }

    public void reset() {
        seen.clear();
    }
}
