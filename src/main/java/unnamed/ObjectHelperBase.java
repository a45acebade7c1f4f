package unnamed;

/** Base of the static object helpers ObjectHelper and ObjectEquality. */
public abstract class ObjectHelperBase {
}
