/*
 * Maps an array of stack trace elements to a filtered array.
 */
package unnamed;

public interface StackTraceFilter {
    StackTraceElement[] filter(StackTraceElement[] excs);
}
