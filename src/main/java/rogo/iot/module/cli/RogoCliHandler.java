package rogo.iot.module.cli;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTCliHandler;

/**
 * The CLI module. Its presence on the classpath turns on the app's CLI commands
 * (RogoAppCliHandler); a command given to it goes to the app through IoTCliHandler.
 */
public class RogoCliHandler {
    private final String TAG = "RogoCliHandler";

    public RogoCliHandler() {
        ILogR.D(TAG, "cli module loaded");
    }

    /**
     * @param payload opcode byte followed by its fields
     * @return true when the app handled the command
     */
    public boolean sendCommand(byte[] payload) {
        return IoTCliHandler.onCliCommand(payload);
    }
}
