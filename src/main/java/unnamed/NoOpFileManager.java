/*
 * PathResolver that does nothing. Every recording method discards its arguments, and every path
 * reports as unlocked, enabled and allowed. getDirectories returns one shared provider whose
 * directories are all null, so callers must handle null File results.
 */
package unnamed;

import java.io.File;

public final class NoOpFileManager implements PathResolver {

  @Override
  public void addEntry(String path, String sessionToken, String owner, String group,
      String sha256Hex, int permissions, String account) {}

  @Override
  public void setTimestamp(String path, String sessionToken, long timestamp) {}

  @Override
  public void setPermissions(String path, String sessionToken, String owner,
      String group, boolean readOnly) {}

  @Override
  public void record(String path, int permissions, String group, int uid,
      long size, long mtime, boolean directory, int depth, String sessionToken,
      String label) {}

  @Override
  public boolean isLocked(String path) { return false; }

  @Override
  public boolean isEnabled(String path) { return true; }

  @Override
  public boolean isAllowed(String path) { return true; }

  /**
   * One stateless instance is shared by every getDirectories call, whatever the path.
   */
  private static final DirectoryProvider EMPTY_DIRECTORIES = new NullDirectories();

  @Override
  public DirectoryProvider getDirectories(String path) { return EMPTY_DIRECTORIES; }

  /**
   * Every getter returns null, so this provider never yields a directory location.
   */
  private static final class NullDirectories implements DirectoryProvider {

    @Override
    public File getRoot() { return null; }

    @Override
    public File getCache() { return null; }

    @Override
    public File getFiles() { return null; }

    @Override
    public File getTemp() { return null; }

    @Override
    public File getData() { return null; }

    @Override
    public File getLogs() { return null; }

    @Override
    public File getLibs() { return null; }
  }
}
