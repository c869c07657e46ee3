package standin.host;

import com.prinodor.montgomery_app.utils.Constants;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import standin.backend.BackendStandIn;
import standin.device.AndroidKeyStoreStandIn;
import standin.signin.SignInStandIn;

/**
 * Starts the stand-ins once per JVM (the backend API, the sign-in service and the device key
 * store) and points the app's settings at them. Run from the project's root folder.
 */
public final class StandIns {
  public static BackendStandIn backend;
  public static SignInStandIn signIn;

  private StandIns() {}

  public static synchronized void start() throws IOException {
    AndroidKeyStoreStandIn.install();
    if (backend == null) {
      Path root = Paths.get("").toAbsolutePath();
      Path data = root.resolve("stubs/data.json");
      backend = BackendStandIn.start(data, root.resolve("target/backend-standin"));
      signIn = SignInStandIn.start(data, root.resolve("target/standin.p12"), "standin");
    }
    Constants.Companion.setBASE_URL(backend.url());
    Constants.Companion.setORG_URL(signIn.url());
    Constants.Companion.setDISCOVERY_URI(signIn.url() + "/oauth2/default");
  }
}
