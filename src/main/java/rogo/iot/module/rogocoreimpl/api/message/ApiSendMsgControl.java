/*
 * Declares an empty public class with no fields or methods.
 */
package rogo.iot.module.rogocoreimpl.api.message;

public class ApiSendMsgControl {
}
