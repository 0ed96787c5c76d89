/*
 * Command type codes for the first header byte, payload[0], which IoTMsgBlockReader.getMsgCmdType
 * returns. The seven values run consecutively from 0x09 to 0x0F.
 */
package rogo.iot.share.iotmsg.define;

public class IoTMsgCmdType{
    public static final byte SET_UNACK = 0x09;
    public static final byte SET_ACK = 0x0A;
    public static final byte CONFIRM_SET_ACK_RECEIVED = 0x0B;
    public static final byte GET = 0x0C;
    public static final byte NOTIFY_MSG = 0x0D;
    public static final byte NOTIFY_SUCCESS = 0x0E;
    public static final byte NOTIFY_FAILURE = 0x0F;
}
