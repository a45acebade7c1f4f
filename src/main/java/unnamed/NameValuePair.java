/*
 * A record of a name and a value, both marked @ColumnName, whose clone and set methods return
 * NameValuePair by casting the superclass results.
 */
package unnamed;

public final class NameValuePair extends DelegatingElement {
    @ColumnName private String name;
    @ColumnName private String value;

    @Override
    public NameValuePair clone() {
        return (NameValuePair) super.clone();
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public NameValuePair set(String s, Object o) {
        return (NameValuePair) super.set(s, o);
    }
}
