/*
 * Parses one binary message held in a byte array. Bytes 0-4 are the command header; full messages
 * also carry a TID, a sender type and a variable-length sender id before the content. A load
 * method must run first: it sets payload, the content start index and the available byte count,
 * and records whether the message is full. The header getters read fixed offsets, while getTid and
 * getSenderFrom return 0 for small messages.
 */
package rogo.iot.share.iotmsg.reader;

import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.define.IoTMsgSenderType;

public class IoTMsgBlockReader extends IoTMsgBlockReaderBase{
    private final String TAG = "MsgBlockReader";
    private String sender;
    private int tid;
    private int dataSize;
    private boolean isFullMsg = true;

    public IoTMsgBlockReader(){}

    public String getSender(){return sender;}
    /**
     * Returns 0 for small messages, the same value as IoTMsgSenderType.UNKNOWN.
     */
    public byte getSenderFrom(){
        if (isFullMsg)
            return payload[9];
        return 0;
    }

    public boolean isFromApp(){
        if (isFullMsg) {
            switch (payload[9]) {
                case IoTMsgSenderType.APP:
                case IoTMsgSenderType.IOS:
                case IoTMsgSenderType.ANDROID:
                    return true;
            }
        }
        return false;
    }

    /**
     * Small messages hold only the 5-byte header, so content starts at index 5. For example, an
     * 8-byte array leaves 3 available bytes.
     */
    public void loadSmallMsg(byte[] datas){
        this.dataSize = datas.length;
        this.payload = datas;
        this.index = 5;
        this.available = this.dataSize - this.index;
        this.isFullMsg = false;
    }
    public void loadFullMsg(byte[] datas){
        /* payload structure:
         *      bytes 0-4: type, section, section extra, data1, data2;
         *      bytes 7-8: TID; byte 9: sender type; byte 10: sender size; then sender size bytes of sender id.
         *      and the content
         * */
        this.dataSize = datas.length;
        this.payload = datas;
        this.tid = ByteUtil.getUShort(payload[7], payload[8]);

        // Each sender id byte is appended as hex text. With senderSize 3, content starts at index
        // 14, and a 20-byte array leaves 6 available bytes. Bytes 5 and 6 are never read.
        int senderSize = ByteUtil.getUByte2Int(payload[10]);
        this.index = 11;
        sender = "";
        for(int i=0;i<senderSize;i++){
            sender += ByteUtil.byteToHex(payload[this.index]);
            this.index ++;
        }
        this.available = this.dataSize - this.index;
        this.isFullMsg = true;
    }

    public void loadMsg(String fromId, int tid, int idx, byte[] datas){
        // A tid of -1 marks a small message. For a full one, the caller supplies the
        // already-parsed sender and the content start idx.
        this.isFullMsg = (tid != -1);
        this.dataSize = datas.length;
        this.payload = datas;
        this.tid = tid;
        if (this.isFullMsg){
            this.index = idx;
            this.sender = fromId;
        }
        else{
            this.index = 5;
        }
        this.available = this.dataSize - this.index;

    }
    public byte getMsgCmdType(){
        return this.payload[0];
    }
    public byte getMsgCmdSection(){
        return this.payload[1];
    }
    public byte getMsgCmdSectionExtra(){
        return this.payload[2];
    }

    public byte getMsgCmdData1(){
        return this.payload[3];
    }
    public int getMsgCmdData1Int(){
        return ByteUtil.getUByte2Int(getMsgCmdData1());
    }
    public byte getMsgCmdData2(){
        return this.payload[4];
    }
    public int getMsgCmdData2Int(){
        return ByteUtil.getUByte2Int(getMsgCmdData2());
    }
    /**
     * Combines data1 and data2 with getUShort, the same helper that decodes the TID from bytes
     * 7-8.
     */
    public int getMsgCmdDataShort(){ return ByteUtil.getUShort(this.payload[3], this.payload[4]);}

    public int getTid(){
        if (isFullMsg)
            return this.tid;
        return 0;
    }
}
