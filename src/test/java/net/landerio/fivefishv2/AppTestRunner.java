package net.landerio.fivefishv2;

import java.io.File;
import java.lang.reflect.Method;

import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefish.database.ProgramInfoRequestsManager;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric with the app's own FivefishV2Application. Robolectric makes a new Application for each test
 * in one process, where a device makes one per process: the application's static receiver and the count of
 * running screens are dropped after each test, as a new process would start without them.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return NewProcessLifecycle.class;
    }

    public static class NewProcessLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            // Without EXTERNAL_STORAGE the app keeps its audio under /storage/sdcard0 (Utility.getStorageDirectories),
            // a real folder here: each test starts as a new install would, without the app's files of an earlier run.
            deleteTree(new File("/storage/sdcard0/Android/data/" + RuntimeEnvironment.getApplication().getPackageName()));
        }

        @Override
        public void afterTest(Method method) {
            endProcess();
        }
    }

    /** Waits (up to 30 s) until no thread runs the app's feed parsers. */
    private static void waitForFeedParsers() {
        for (int i = 0; i < 300 && parsing(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private static boolean parsing() {
        for (StackTraceElement[] thread : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : thread)
                if (frame.getClassName().startsWith("net.landerio.fivefish.database.parsers."))
                    return true;
        return false;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    /** Drops what the app's process holds, so that the next start runs as in a new process. */
    static void endProcess() {
        // a feed fetch or parse still running would open the next test's database before its start has copied it
        waitForFeedParsers();
        ReflectionHelpers.setStaticField(FivefishV2Application.class, "sNetworkChangeReceiver", null);
        ReflectionHelpers.setStaticField(SystemInfoHelper.class, "appInstanceCount", 0);
        // LocalBroadcastManager keeps the receivers of this test's screens, which would hear the next test's broadcasts
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // the one ProgramInfoRequestsManager would be new: a set feed request left from before would block every later one
        ProgramInfoRequestsManager requests = ProgramInfoRequestsManager.getInstance();
        ReflectionHelpers.setField(requests, "isProcessingRequests", false);
        for (String list : new String[]{"failedDownloads", "requestQueue", "requestsBeingRetrieved", "requestsBeingParsed"})
            ((java.util.List<?>) ReflectionHelpers.getField(requests, list)).clear();
        // FileProvider keeps the roots it read, under the previous test's storage folder
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }
}
