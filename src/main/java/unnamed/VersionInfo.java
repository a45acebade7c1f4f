/*
 * Holds the version numbers and, when the class initializes, joins them into the dotted name
 * "1.25.0".
 */
package unnamed;

public final class VersionInfo {
    public static final Integer majorVersion = 1;
    public static final Integer minorVersion = 25;
    public static final Integer patchVersion = 0;
    public static final String versionName = new StringBuilder().append(majorVersion).append(".").append(minorVersion).append(".").append(patchVersion).toString();
}
