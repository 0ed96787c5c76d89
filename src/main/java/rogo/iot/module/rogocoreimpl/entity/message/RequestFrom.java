/*
 * Enumerates the possible origins of a request, such as app, cloud, automation or device.
 */
package rogo.iot.module.rogocoreimpl.entity.message;

public enum RequestFrom {
    Underfine,
    App,
    Cloud,
    GoogleAssistant,
    Alexa,
    Automation,
    Schedule,
    Device
}
