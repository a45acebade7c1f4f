/*
 * Tracks where a streaming JSON reader is, with one context per nesting level linked to its
 * parent. Each context holds the current field name, the entry index and the start line and
 * column; type 0 is the root, 1 an object and 2 an array. startObject and startArray descend, and
 * end returns to the parent. Each level caches a single child and resets it for reuse, so a
 * context handed out earlier is overwritten when a sibling container starts. When a
 * ContentReference is present, field names are checked for duplicates.
 */
package unnamed;

public final class JsonReadContext extends JsonContext {

  protected final JsonReadContext parent;

  protected ContentReference contentRef;

  protected String currentName;

  protected Object currentValue;

  protected JsonReadContext child;

  protected int line;

  protected int column;

  public JsonReadContext(JsonReadContext parent, ContentReference contentRef,
      int type, int line, int column) {
    this.parent = parent;
    this.contentRef = contentRef;
    this.type = type;
    this.line = line;
    this.column = column;
    // The index starts at -1 so the first advance() moves to entry 0.
    this.index = -1;
  }

  /**
   * The exception gets the reference's source as its token info only when that source is a
   * TokenInfo; otherwise it gets null.
   */
  private void checkDuplicate(ContentReference dups, String name) throws LocatedIOException {
    if (dups.isDuplicate(name)) {
      Object prev = dups.getSource();
      TokenInfo info = (prev instanceof TokenInfo) ?
              (TokenInfo) prev : null;
      throw new DuplicateKeyException(
          info, "Duplicate field '" + name + "'");
    }
  }

  public static JsonReadContext createRoot(ContentReference contentRef) {
    return new JsonReadContext(null, contentRef, 0, 1, 0);
  }

  @Override
  public String getCurrentName() {
    return this.currentName;
  }

  /**
   * Clears only the value; the name stays until reset.
   */
  public JsonReadContext end() {
    this.currentValue = null;
    return this.parent;
  }

  public JsonReadContext startObject(int line, int column) {
    JsonReadContext child = this.child;
    if (child == null) {
      ContentReference contentRef = this.contentRef;
      this.child = child = new JsonReadContext(this,
              (contentRef == null) ? null : contentRef.child(),
              1, line, column);
    } else {
      child.reset(1, line, column);
    }
    return child;
  }

  public JsonReadContext startArray(int line, int column) {
    JsonReadContext child = this.child;
    if (child == null) {
      ContentReference contentRef = this.contentRef;
      this.child = child = new JsonReadContext(this,
              (contentRef == null) ? null : contentRef.child(),
              2, line, column);
    } else {
      child.reset(2, line, column);
    }
    return child;
  }

  /**
   * Example: in an array, the first call moves the index from -1 to 0 and returns false; the
   * second moves it to 1 and returns true. In the root context it always returns false.
   */
  public boolean advance() {
    int newIndex = ++this.index;
    return (this.type != 0) && (newIndex > 0);
  }

  public JsonReadContext getParent() {
    return this.parent;
  }

  public ErrorLocation locationOf(Object source) {
    return new ErrorLocation(source, -1L, this.line, this.column);
  }

  /**
   * Also resets the duplicate tracker, so names from a previous sibling container are not reported
   * as duplicates.
   */
  protected void reset(int type, int line, int column) {
    this.type = type;
    this.index = -1;
    this.line = line;
    this.column = column;
    this.currentName = null;
    this.currentValue = null;
    if (this.contentRef != null) {
      this.contentRef.reset();
    }
  }

  /**
   * The name is stored before the duplicate check, so it stays current even when the check throws.
   */
  public void setCurrentName(String name) throws LocatedIOException {
    this.currentName = name;
    if (this.contentRef != null) {
      checkDuplicate(this.contentRef, name);
    }
  }
}
