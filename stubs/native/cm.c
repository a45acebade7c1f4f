/*
 * Stand-in for libcm, the native library that CredentialsManager loads with
 * System.loadLibrary("cm") in its static initializer. CredentialsManager declares no native
 * method, so Java calls nothing in it: the library only has to load. The build compiles this file
 * with gcc into target/native/libcm.so, which the test JVM's java.library.path names.
 */
int cm_loaded(void)
{
    return 1;
}
