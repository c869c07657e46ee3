package standin.host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host: like a device, it also creates the content providers that the
 * manifest declares (Picasso's and WorkManager's start-up provider), which plain Robolectric skips,
 * and each test's app starts with new start-up and WorkManager singletons, as a new process would.
 */
public class HostRunner extends RobolectricTestRunner {
  public HostRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
      throws Throwable {
    String[][] singletons = {{"androidx.startup.AppInitializer", "sInstance"},
        {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
        {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}};
    for (String[] singleton : singletons) {
      Field field = sandbox.getRobolectricClassLoader().loadClass(singleton[0]).getDeclaredField(singleton[1]);
      field.setAccessible(true);
      field.set(null, null);
    }
    Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
    environment.getClass().getMethod("setInstallContentProviders", boolean.class)
        .invoke(environment, true);
    super.beforeTest(sandbox, method, bootstrappedMethod);
  }
}
