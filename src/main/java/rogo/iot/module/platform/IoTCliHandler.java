package rogo.iot.module.platform;

/**
 * Entry of the CLI: a CLI module hands binary commands here and they go to the handler the app
 * registered.
 */
public final class IoTCliHandler {
    private static final String TAG = "IoTCliHandler";

    private static volatile AppCliHandler appCliHandler;

    private IoTCliHandler() {
    }

    public static void setAppCliHandler(AppCliHandler handler) {
        appCliHandler = handler;
    }

    /**
     * @param payload opcode byte followed by its fields
     * @return true when the app handled the command; false without an app handler
     */
    public static boolean onCliCommand(byte[] payload) {
        AppCliHandler handler = appCliHandler;
        if (handler == null) {
            ILogR.D(TAG, "no app cli handler");
            return false;
        }
        return handler.onCliCommand(payload);
    }

    public interface AppCliHandler {
        boolean onCliCommand(byte[] payload);
    }
}
