package net.landerio.fivefishv2;

import java.lang.reflect.Method;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric with the app's own FivefishV2Application. Robolectric makes a new Application for each test
 * in one process, where a device makes one per process: the application's static receiver is dropped
 * after each test, as a new process would start without it.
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
        public void afterTest(Method method) {
            ReflectionHelpers.setStaticField(FivefishV2Application.class, "sNetworkChangeReceiver", null);
        }
    }
}
