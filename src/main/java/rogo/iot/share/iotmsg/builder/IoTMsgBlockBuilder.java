/*
 * Assembles the byte array of an IoT message block in one of three layouts: a full header carrying
 * command bytes, a transaction id, a sender-origin byte and the sender bytes; a five-byte small
 * header; or an empty payload with no header. initMsg or initSmallMsg must run before
 * writeMsgCmdData, setTid or build, because those write into fixed payload positions. build
 * returns the builder's own payload array.
 */
package rogo.iot.share.iotmsg.builder;

import rogo.iot.module.utils.ByteUtil;
import rogo.iot.share.iotmsg.define.IoTMsgSenderType;

public class IoTMsgBlockBuilder extends IoTMsgBlockBuilderBase
{
	private final String  TAG          = "MsgBlockBuilder";
	private byte          senderFrom;
	/**
	 * Copied into the full header from byte 11 onward; the setters store the reference given, not
	 * a copy.
	 */
	protected byte[]      sender       = { 0x00, 0x01 };
	/**
	 * Set false by initSmallMsg and initMsgNonHeader, which makes setTid do nothing and build
	 * leave byte 9 alone.
	 */
	private boolean       isFullMsg    = true;

	public IoTMsgBlockBuilder()
	{
		this.senderFrom = 13;
	}

	public IoTMsgBlockBuilder(byte senderFrom)
	{
		this.senderFrom = senderFrom;
	}

	public IoTMsgBlockBuilder(byte senderFrom, byte[] sender)
	{
		this.senderFrom = senderFrom;
		this.sender = sender;
	}

	public void setSender(byte[] sender)
	{
		this.sender = sender;
	}

	public void setSenderFrom(byte senderFrom)
	{
		this.senderFrom = senderFrom;
	}

	public IoTMsgBlockBuilderBase initMsgNonHeader()
	{
		payload = new byte[0];
		index = 0;
		isFullMsg = false;

		return this;
	}
	
	public IoTMsgBlockBuilder initMsg(byte msgCmdType, byte msgCmdSection, byte msgCmdSectionExtra, int tid)
	{
		initMsgHeader(msgCmdType, msgCmdSection, msgCmdSectionExtra , tid);
		return this;
	}

	public IoTMsgBlockBuilder initSmallMsg(byte msgCmdType, byte msgCmdSection, byte msgCmdSectionExtra)
	{
		initMsgHeader(msgCmdType, msgCmdSection, msgCmdSectionExtra , -1);				
		return this;
	}

	/**
	 * Needs a payload of at least five bytes, so calling it after initMsgNonHeader throws
	 * ArrayIndexOutOfBoundsException on the empty array.
	 */
	public IoTMsgBlockBuilderBase writeMsgCmdData(int shortData)
	{
		payload[3] = ByteUtil.getUShortB0(shortData);
		payload[4] = ByteUtil.getUShortB1(shortData);

		return this;
	}
	
	public IoTMsgBlockBuilderBase writeMsgCmdData(int msgCmdData1Byte,int msgCmdData2Byte)
	{
		payload[3] = ByteUtil.getUByte(msgCmdData1Byte);
		payload[4] = ByteUtil.getUByte(msgCmdData2Byte);

		return this;
	}
	
	public IoTMsgBlockBuilderBase writeMsgCmdData(byte msgCmdData1, byte msgCmdData2)
	{
		payload[3] = msgCmdData1;
		payload[4] = msgCmdData2;
		return this;
	}

	public IoTMsgBlockBuilder setTid(int tid)
	{
		if(isFullMsg)
		{
			payload[7] = ByteUtil.getUShortB0(tid);
			payload[8] = ByteUtil.getUShortB1(tid);			
		}

		return this;
	}

	@Override
	public byte[] build()
	{
		if(isFullMsg) {
			payload[9] = senderFrom;
			return payload;
		}else {
			return payload;
		}
	}

	/**
	 * The argument is written to byte 9 only if it is one of the listed sender types, otherwise 0;
	 * the senderFrom field is not changed.
	 */
	public byte[] build(byte senderFrom)
	{
		if(isFullMsg) {
			switch(senderFrom)
			{
			case IoTMsgSenderType.APP:
			case IoTMsgSenderType.IOS:
			case IoTMsgSenderType.ANDROID:
			case IoTMsgSenderType.DEVICE:
			case IoTMsgSenderType.DEVICE_SYNC:
			case IoTMsgSenderType.AUTOMATION:
				payload[9] = senderFrom;
				break;
			default:
				payload[9] = 0;
			}

			return payload;
		}else {
			return payload;
		}
	}

	private void initMsgHeader(byte msgCmdType, byte msgCmdSection, byte msgCmdSectionExtra ,int tid)
	{
		// Only -1 selects the small layout; any other tid, negative included, builds a full
		// header.
		isFullMsg = (tid != -1);
		if(isFullMsg)
		{
			// With the default two-byte sender this is 13 bytes; bytes 5, 6 and 9 stay zero until
			// build fills byte 9.
			payload = new byte[11 + sender.length];
			payload[0] = msgCmdType; // CmdType
			payload[1] = msgCmdSection; // Cmd section 
			payload[2] = msgCmdSectionExtra;
			payload[3] = 0;		// CmdData.Byte0
			payload[4] = 0;		// CmdData.Byte1
			
			payload[7] = ByteUtil.getUShortB0(tid);	// TID.b0
			payload[8] = ByteUtil.getUShortB1(tid);	// TID.b1
			payload[10] = ByteUtil.getUByte(sender.length);	// sender len
	
			// After the loop, index equals the payload length.
			index = 11;
			for(byte d : sender){
				payload[index] = d;
				index ++;
			}			
		}else{
			payload = new byte[5];
			payload[0] = msgCmdType; // CmdType
			payload[1] = msgCmdSection; // Cmd section
			payload[2] = msgCmdSectionExtra;
			payload[3] = 0; 	// CmdData.Byte0
			payload[4] = 0; 	// CmdData.Byte1
			index = 5;		
		}
	}


}
