package rogo.iot.module.rogocoreimpl.app;

/**
 * Settings of the SDK chosen by the app at run time.
 */
public class AppConfig {
    /**
     * False once the app disabled control over the local network (SdkBase.disableLocalControl).
     */
    public static boolean allowLocalControl = true;
}
