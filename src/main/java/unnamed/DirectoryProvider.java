package unnamed;

import java.io.File;

/** The directories of an installation. */
public interface DirectoryProvider {
    File getRoot();

    File getCache();

    File getFiles();

    File getTemp();

    File getData();

    File getLogs();

    File getLibs();
}
