/*
 * Declares the calls an implementation answers: the write methods register a path with its owner,
 * group, hash, permissions, times and sizes under a session token, and the query methods answer
 * lock, enable and allow checks and give a path's DirectoryProvider.
 */
package unnamed;

/** Records files and answers for paths whether they are locked, enabled and allowed. */
public interface PathResolver {
    void addEntry(String path, String sessionToken, String owner, String group, String sha256Hex, int permissions,
            String account);

    void setTimestamp(String path, String sessionToken, long timestamp);

    void setPermissions(String path, String sessionToken, String owner, String group, boolean readOnly);

    void record(String path, int permissions, String group, int uid, long size, long mtime, boolean directory,
            int depth, String sessionToken, String label);

    boolean isLocked(String path);

    boolean isEnabled(String path);

    boolean isAllowed(String path);

    DirectoryProvider getDirectories(String path);
}
