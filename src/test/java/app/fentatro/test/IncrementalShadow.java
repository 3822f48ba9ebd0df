package app.fentatro.test;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets Robolectric's APK verifier read the archive instead of memory-mapping it, which fails on the JVM. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class IncrementalShadow {

    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
