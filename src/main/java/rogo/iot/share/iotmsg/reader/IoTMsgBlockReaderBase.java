/*
 * Reads a tagged binary message one block at a time from the byte array `payload`, which the base
 * class holds, keeping a cursor `index` and a count `available` of bytes still unread. Most public
 * readCheck methods peek at the tag byte under the cursor. Only on a match do they skip the tag
 * (for some types one more byte) and decode what follows: a one- or two-byte length and then raw
 * bytes, hex text, a string or an array of 16-bit values. On a tag mismatch they return null, 0 or
 * -1 and leave the cursor where it was. Callers must ask for blocks in the order they were
 * written, since each successful read moves `index` forward and shrinks `available` by the same
 * amount.
 */
package rogo.iot.share.iotmsg.reader;

import java.util.ArrayList;

import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.StringUtil;
import rogo.iot.share.iotmsg.IoTMsgBlockBase;

public abstract class IoTMsgBlockReaderBase extends IoTMsgBlockBase
{
    private final String TAG = "MsgBlockReader";
	/**
	 * Position in `payload` of the next byte to read. Every read and skip advances it.
	 */
	protected int index;
	/**
	 * Bytes left from `index` onward. Each method changes it by exactly the amount it adds to
	 * `index`, so `index + available` stays fixed across reads. For example, a reader at index 10
	 * with 6 available that reads a tag, a length byte and 2 data bytes ends at index 14 with 2
	 * available.
	 */
	protected int available;

	/**
	 * Peeks at the tag without consuming it. It returns 0 when nothing is left, so an empty reader
	 * and a block whose tag is 0 look the same.
	 */
	public byte getBlockType()
	{
		if (available > 0)
		{
			return payload[index];
		}
		return 0;
	}

	/**
	 * Layout is tag, one length byte, then data. The result is lowercase hex with two digits per
	 * byte: tag, 0x02, 0xAB, 0x01 gives "ab01" and moves the cursor 4 bytes.
	 */
	public String readCheckBlockDataRawToHex()
	{
	    if (available > 0)
	    {
	        if (payload[index] == BLOCK_DATA_RAW)
	        {
	            skipByte();
	            return readBlockDataToHexInternal();
	        }
	    }
	    return null;
	}

	/**
	 * Same layout as readCheckBlockDataRawToHex, but returns the data bytes unchanged.
	 */
	public byte[] readCheckBlockDataRawToBytes()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_DATA_RAW)
			{
				skipByte();
				return readBlockDataToBytesInternal();
			}
		}

		return null;
	}

    public int[] readCheckBlockDataRawToShort()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_DATA_RAW)
            {
                skipByte();
            }
        }

        return null;
    }

	/**
	 * Requires the tag plus at least one more byte. The length here is a 16-bit value read through
	 * readValueShort instead of a single byte.
	 */
	public byte[] readCheckBlockLargerDataRawToBytes()
	{
		if (available > 1)
		{
			if (payload[index] == BLOCK_LARGE_DATA_RAW)
			{
				skipByte();
				return readBlockLargerDataToBytesInternal();
			}
		}

		return null;
	}

	/**
	 * The 16-bit length counts bytes, and the result holds length/2 values. With an odd length,
	 * the last byte stays unread.
	 */
	public int[] readCheckBlockLargerDataRawToShort()
	{
		if (available > 1)
		{
			if (payload[index] == BLOCK_LARGE_DATA_RAW)
			{
				skipByte();
				return readBlockLargeDataToShortInternal();
			}
		}

		return null;
	}

	/**
	 * The bytes are turned into text with the platform default charset, because `new
	 * String(byte[])` uses it. The URL and large-string readers below work the same way.
	 */
	public String readCheckBlockUri()
    {
        if (available > 1)
        {
            if (payload[index] == BLOCK_URI)
            {
                skipByte();
                byte[] data = readBlockLargerDataToBytesInternal();
                return (data != null) ? new String(data) : null;
            }
        }

        return null;
    }

    public String readCheckBlockUrl()
    {
        if (available > 1)
        {
            if (payload[index] == BLOCK_URL)
            {
                skipByte();
                byte[] data = readBlockLargerDataToBytesInternal();
                return (data != null) ? new String(data) : null;
            }
        }

        return null;
    }

	public String readCheckBlockLargerString()
    {
        if (available > 1)
        {
            if (payload[index] == BLOCK_LARGE_STRING)
            {
                skipByte();
                byte[] data = readBlockLargerDataToBytesInternal();
                return (data != null) ? new String(data) : null;
            }
        }

        return null;
    }

    /**
     * Same layout and lowercase hex output as the raw hex reader, under the BLOCK_ID_HEX tag.
     */
    public String readCheckHexId()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ID_HEX)
            {
	            skipByte();
                return readBlockDataToHexInternal();
            }
        }

        return null;
    }

    /**
     * Layout is tag, one length byte, then string bytes decoded by getString with the default
     * charset.
     */
    public String readCheckStringId()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ID_STRING)
            {
	            skipByte();
                return readStringInternal();
            }
        }

        return null;
    }

    public String readCheckString()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_DATA_STRING)
            {
	            skipByte();
                return readStringInternal();
            }
        }

        return null;
    }

    /**
     * Reads the ID as dash-free hex, then hands it to StringUtil.getUuidFromStringWithoutDash for
     * formatting.
     */
    public String readCheckUuidV4WithDash()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ID_UUIDV4)
            {
	            skipByte();
                String uuidWothoutDash = readBlockDataToHexInternal();
                return StringUtil.getUuidFromStringWithoutDash(uuidWothoutDash);
            }
        }

        return null;
    }

    public String readCheckUuidV4WithoutDash()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ID_UUIDV4)
            {
	            skipByte();
                return readBlockDataToHexInternal();
            }
        }

        return null;
    }

	/**
	 * Same layout as readCheckString, but returns the bytes without charset decoding. If the
	 * length exceeds what remains, the tag and length byte are already consumed when null comes
	 * back.
	 */
	public byte[] readCheckStringBytes()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_DATA_STRING)
			{
				skipByte();

				int stringSize = readValueByteInt();
				if (stringSize == -1)
				{
					return null;
				}
				if (available >= stringSize)
				{
					byte[] msg = getBytes(index, stringSize);
					index += stringSize;
					available -= stringSize;
					return msg;
				}
			}
		}
		return null;
	}

    /**
     * skip2Byte passes the tag and the byte after it without looking at the second byte. The next
     * four bytes are then turned into an int by ByteUtil.bytesToInt. Returns 0 on a tag mismatch.
     */
    public int readCheckBlockInt()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_DATA_INTEGER)
            {
            	skip2Byte();

                return ByteUtil.bytesToInt(readIntByte());
            }
        }

        return 0;
    }

	/**
	 * Same positioning as readCheckBlockInt, but returns the four bytes as-is, or null if fewer
	 * than four remain.
	 */
	public byte[] readCheckBlockIntBytes()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_DATA_INTEGER)
			{
				skip2Byte();

				return readIntByte();
			}
		}

		return null;
	}

    /**
     * Skips the tag and one more byte, then converts the next eight bytes with
     * ByteUtil.bytesToULong. Returns 0 on a tag mismatch.
     */
    public long readCheckBlockLong()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_DATA_LONG)
            {
            	skip2Byte();
                return ByteUtil.bytesToULong(readLongByte());
            }
        }

        return 0;
    }

    /**
     * Accepts three tag types for the same field: hex, UUID hex formatted with dashes, or a
     * length-prefixed string. Any other tag returns null without moving the cursor.
     */
    public String readCheckMac()
    {
        if (available > 0)
        {
            byte type = payload[index];
            if (type == BLOCK_MAC_HEX)
            {
	            skipByte();
                return readBlockDataToHexInternal();
            }
            else if (type == BLOCK_MAC_UUIDV4)
            {
	            skipByte();
                String uuidWothoutDash = readBlockDataToHexInternal();
                return StringUtil.getUuidFromStringWithoutDash(uuidWothoutDash);
            }
            else if (type == BLOCK_MAC_STRING)
            {
	            skipByte();
                return readStringInternal();
            }
        }

        return null;
    }

    public String readCheckLinkingId3rdService()
    {
    	if (available > 0)
    	{
    		if (payload[index] == BLOCK_LINKING_ID_3RD_SERVICE)
    		{
    			skipByte();
    			return readBlockDataToHexInternal();
    		}
    	}

    	return null;
    }

	/**
	 * Skips the tag and one more byte, then reads a 16-bit value. Returns 0 on a tag mismatch and
	 * -1 if fewer than two bytes follow.
	 */
	public int readCheckEid()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_EID)
			{
				skip2Byte();

				return readValueShort();
			}
		}

		return 0;
	}

	/**
	 * Matches the BLOCK_EID_ELM tag, skips it and one more byte, then reads a four-byte value.
	 * Returns 0 on a tag mismatch and -1 if fewer than four bytes remain.
	 */
	public int readCheckUid()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_EID_ELM)
			{
				skip2Byte();

				return readValueInt();
			}
		}

		return 0;
	}

	/**
	 * Layout is tag, one byte giving a byte count, then count/2 16-bit values, all decoded by
	 * readShortArray.
	 */
	public int[] readCheckEidElm()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_EID_ELM)
			{
				skipByte();

				return readShortArray();
			}
		}

		return null;
	}

	public int[] readCheckEidElmOptionData()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_EID_ELM_SIZESETTING)
			{
				skipByte();

				return readShortArray();
			}
		}

		return null;
	}

    public int[] readCheckEidPrtcElms()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_EID_PRTC_ELMS)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

	/**
	 * Layout is tag, one byte-count `size`, a 2-byte eid, a 2-byte prtc, then 2-byte elements. The
	 * output is [eid, prtc, one int per element], where each element int packs eid's two bytes
	 * above the element's two bytes. For example, size 8, eid bytes 01 02, prtc 00 03 and element
	 * 0A 0B give a third entry of 0x01020A0B. The size, eid and prtc are consumed before the size
	 * check, so a null return still leaves the cursor moved.
	 */
	public int[] readCheckEidPrtcElmsToEidPrtcUids()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_EID_PRTC_ELMS)
			{
				skipByte();

				int size = readValueByteInt();
				byte eidB1 = readValueByte();
				byte eidB2 = readValueByte();
				int eid = ByteUtil.getUShort(eidB1, eidB2);
				int prtc = readValueShort();

				// `size - 4` is the byte count left for elements, because eid and prtc have
				// already been read. A size of exactly 4 returns just eid and prtc.
				if ((size >= 4) && ((size - 4) <= available))
				{
					// Half the byte count gives the slot count: the two leading slots plus one per
					// element. An odd size such as 9 gives 4 slots and leaves one byte unread.
					int sizeArray = size / 2;
					int[] intArrays = new int[sizeArray];

					intArrays[0] = eid;
					intArrays[1] = prtc;

					for (int i = 2; i < sizeArray; i++)
					{
						byte elmB1 = payload[index];
						index++;
						available--;

						byte elmB2 = payload[index];
						index++;
						available--;

						// Combine eid (2 bytes: b1 b2) + elm (2 bytes: b1 b2) into one int
						int idControl = ( (eidB1 << 24) | ((eidB2 & 0xFF) << 16) | ((elmB1 & 0xFF) << 8) | (elmB2 & 0xFF));
						intArrays[i] = idControl;
					}

					return intArrays;
				}
			}
		}

		return null;
	}

    public int[] readCheckEidInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_EID_INFO)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    /**
     * Same decoding as the other short-array readers, under the BLOCK_EIDS tag.
     */
    public int[] readCheckEids()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_EIDS)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

	public int[] readCheckStateSensorInfo()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_STATE_SENSOR_INFO)
			{
				skipByte();
				return readShortArray();
			}
		}
		return null;
	}

    public int[] readCheckEidGrp()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_EID_GRP)
            {
				skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    /**
     * Tests the same BLOCK_EIDS tag as readCheckEids and decodes identically.
     */
    public int[] readCheckEidSubList()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_EIDS)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckElmTypeAttrs()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ELM_TYPE_ATTRS)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckElmTypeVgrps()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ELM_TYPE_GRPS)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

	public int readCheckSmid()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_SMID)
			{
				skip2Byte();

				return readValueShort();
			}
		}

		return 0;
	}

	public int[] readCheckSmidEidRooteidPrtcFilterCmdsize()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_SMID_EID_ROOTEID_PRTC_FILTER_CMDSIZE)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

	public int[] readCheckTriggerAnnounceInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TRIGGER_ANNOUNCE_INFO)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckTriggerMix()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TRIGGER_MIX)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckTriggerKey()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TRIGGER_KEY)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckAttrValueReverseDelayElm()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ATTR_VALUE_REVERSE_DELAY_ELM)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

	/**
	 * Layout is tag, one length byte, then that many raw bytes. If the length exceeds what
	 * remains, readBytes returns null after the tag and length byte have been consumed.
	 */
	public byte[] readCheckAttrReportOption()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_ATTR_REPORT_OPTION)
			{
				skipByte();

				int size = readValueByteInt();
				return readBytes(size);
			}
		}

		return null;
	}

    public int[] readCheckCinf()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_CINF)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckSmidEidRooteid()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_SMID_EID_ROOTEID)
			{
				skipByte();

				return readShortArray();
			}
		}

		return null;
	}

	public int[] readCheckSmidEid()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_SMID_EID)
			{
				skipByte();

				return readShortArray();
			}
		}

		return null;
	}

	public int[] readCheckSmidTriggertype()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_SMID_TRIGGERTYPE)
			{
				skipByte();

				return readShortArray();
			}
		}

		return null;
	}

    public int[] readCheckEidCfmCmd()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_EID_CFMCMD)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckEidCfmTrigger()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_EID_MODE_TIME_CFMTRIGGER)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckBlockWifiAuthTypeRssi()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_WIFI_AUTHTYPE_RSSI)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckBlockWifiSoftApOption()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_WIFI_SOFTAP_OPTION)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckNetworkInterfaceInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_NETWORK_INTERFACE_INFO)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckNetworkInterfaceStatus()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_NETWORK_INTERFACE_STATUS)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    /**
     * Same length-prefixed raw layout as readCheckAttrReportOption, under the BLOCK_VERSION tag.
     */
    public byte[] readCheckVersion()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_VERSION)
            {
            	skipByte();

                return readBytes( readValueByteInt() );
            }
        }

        return null;
    }

    public int[] readCheckProtocolInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_PROTOCOL_INFO)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckTimeJob()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TIMEJOB)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckTimeCfg()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TIMECFG)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    /**
     * skipByte(2) passes the tag and one following byte. The next eight bytes are then read as a
     * long through ByteUtil.bytesToULong. Returns 0 on a tag mismatch.
     */
    public long readCheckTimeDateUnix()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TIMEDATE)
            {
            	skipByte(2);

                return readLong();
            }
        }

        return 0;
    }

    /**
     * One length byte followed by that many raw bytes, as in readCheckAttrReportOption.
     */
    public byte[] readCheckStateSensorLogSortId()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_STATE_SENSOR_LOG_SORTID)
            {
            	skipByte();

            	int size = readValueByteInt();
                return readBytes(size);
            }
        }

        return null;
    }

    public int[] readCheckTimeScheduleDayWeeks()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TIMESCHEDULE_DAYWEEKS)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckTimeScheduleDayWeeksUtc0()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TIMESCHEDULE_DAYWEEKS_UTC0)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckStateSensorLogData()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_STATE_SENSOR_LOG_DATA)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public String readCheckPairingDeviceName()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_PAIRING_DEV_NAME)
            {
            	skipByte();

                return readStringInternal();
            }
        }

        return null;
    }

    public String readCheckPairingDeviceManufacturerName()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_PAIRING_DEV_MANUFACTURER_NAME)
            {
            	skipByte();

                return readStringInternal();
            }
        }

        return null;
    }

    public int[] readCheckBlockPairingRfDeviceInfo()
    {
        if(available > 0)
        {
            if(payload[index] == BLOCK_PAIRING_RF_DEVICE_INFO)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckBlockPairingZigbeeDeviceInfo()
    {
        if(available > 0)
        {
            if(payload[index] == BLOCK_PAIRING_ZIGBEE_DEVICE_INFO)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckBlockPairingZigbeeEndpointInfo()
    {
        if(available > 0)
        {
            if(payload[index] == BLOCK_PAIRING_ZIGBEE_ENDPOINT_INFO)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

	/**
	 * The first entry of the result lists header values. Each later entry is {start, end, bits}
	 * for one range of bytes. After the tag and the two bytes that follow it, one type byte
	 * selects the format. Only type 0x0A is decoded; any other type returns null after four bytes
	 * have been consumed.
	 */
	public ArrayList<String[]> readCheckIrCmdHeaderRaw()
	{
		if(available > 0)
		{
			if(payload[index] == BLOCK_IR_ZIP_CMD_HEADER)
			{
				skipByte(3);
				byte type = readValueByte();
				ArrayList<String[]> irCmdHeader = new ArrayList<String[]>();
				switch (type)
				{
					case 0x0A: // Raw
						// Number of 16-bit header values. readValueShort returns -1 when fewer
						// than two bytes are left, which the `< 0` test catches.
						int countNumberOfHeader = readValueShort();
						// Each header value takes two bytes, so the count times two must fit in
						// what remains.
						if ((countNumberOfHeader < 0) || (countNumberOfHeader * 2 > available))
						{
							return null;
						}
						String[] values = new String[countNumberOfHeader];
						for (int i = 0; i < countNumberOfHeader; i++)
						{
							// Header values are stored as decimal text.
							values[i] = ""+readValueShort();
						}
						irCmdHeader.add(values);
						// Number of ranges that follow, each holding a 16-bit start, a 16-bit end
						// and end-start+1 bytes.
						int countNumberBlockSame = readValueByteInt();
						for (int i = 0; i < countNumberBlockSame; i++)
						{
							values = new String[3];
							int ids = readValueShort();
							int ide = readValueShort();
							// The range is inclusive. For example, ids 3 and ide 5 give size 2,
							// and the inner loop reads three bytes.
							int size = (ide - ids);
							// `size >= available` rejects the range unless at least size+1 bytes
							// remain, which is exactly the count the inclusive loop reads.
							if ((size < 0) || (size >= available))
							{
								return null;
							}
							String binary = "";
							for (int j = 0; j <= size; j++)
							{
								// Each byte becomes the text from ByteUtil.getBinary, and the
								// pieces are joined in order.
								binary = binary + ByteUtil.getBinary(readByte());
							}
							values[0] = String.valueOf(ids);
							values[1] = String.valueOf(ide);
							values[2] = binary;
							irCmdHeader.add(values);
						}
						return irCmdHeader;
				}
			}
		}
		return null;
	}

	/**
	 * Layout is tag, a 16-bit byte count, then that many bytes copied as-is. A count of 0 yields
	 * an empty array.
	 */
	public byte[] readCheckIrCmdDatas()
	{
		if(available > 0)
		{
			if(payload[index] == BLOCK_IR_ZIP_CMD_DATA)
			{
				skipByte();
				// A value of -1 here means fewer than two bytes remained, and the check below
				// rejects it.
				int blockBinarySize = readValueShort();
				if ((blockBinarySize < 0) || (blockBinarySize > available))
				{
					return null;
				}
				byte[] irDatas = new byte[blockBinarySize];
				for (int i = 0; i < blockBinarySize; i++)
				{
					irDatas[i] = readByte();
				}
				return irDatas;
			}
		}
		return null;
	}

    public int[] readCheckSmartTriggerElmInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TRIGGER_ELM_INFO)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckSmartTriggerElmExtInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TRIGGER_ELM_EXT_INFO)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckZoneControlInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_TRIGGER_ZONE_CONTROL_INFO)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckInfo3rd()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_INFO_3RD)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckVendorInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_VENDOR_INFO)
            {
                skipByte();

                return readShortArray();
            }
        }

        return null;
    }

	/**
	 * One length byte followed by that many raw bytes. Returns null, with the tag and length
	 * consumed, when the data is shorter.
	 */
	public byte[] readCheckMeshDeviceKey()
	{
		if (available > 0)
		{
			if (payload[index] == BLOCK_MESH_DEVKEY)
			{
				skipByte();

				int size = readValueByteInt();
				return readBytes(size);
			}
		}

		return null;
	}

    public int[] readCheckElms()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ELMS)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckAttrs()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ATTRS)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    public int[] readCheckElementAttrValue()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ELM_ATTR_VALUE)
            {
            	skipByte();

                return readShortArray();
            }
        }

		return null;
	}

    /**
     * Accepts any of three decoder tags. All share the same 16-bit length and raw bytes, read by
     * readLargerByteArray, which returns null for a length of 0.
     */
    public byte[] readBlockDecoder()
    {
        if (available > 0)
        {
            switch (payload[index])
            {
                case BLOCK_DEVICE_DECODER:
	            case BLOCK_DEVICE_EVENT_DECODER:
	            case BLOCK_DEVICE_CONTROL_DECODER:
		            skipByte();
                    return readLargerByteArray();

                default:
                    break;
            }
        }
        return null;
    }

    public int[] readCheckBlockAttrValue()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ATTR_VALUE)
            {
            	skipByte();

                return readShortArray();
            }
        }
        return null;
    }

    public int[] readCheckBlockAttrInfo()
    {
        if (available > 0)
        {
            if (payload[index] == BLOCK_ATTR_INFO)
            {
            	skipByte();

                return readShortArray();
            }
        }

        return null;
    }

    /**
     * Checks no tag. It reads a length byte and hex from the current position, so it suits callers
     * that have already stepped past the tag.
     */
    public String readHexKeyOfDataBlock()
    {
        return readBlockDataToHexInternal();
    }

    /**
     * Shared by the hex readers. It consumes the length byte even when the data that follows is
     * too short and null is returned.
     */
    private String readBlockDataToHexInternal()
    {
        int hexSize = readValueByteInt();
        if (hexSize == -1)
            return null;

        if (available >= hexSize)
        {
            String hexId = "";
            for (byte b : getBytes(index, hexSize) )
            {
                // `%02x` gives two lowercase digits per byte, so byte 0x0A becomes "0a".
                hexId += String.format("%02x", b);
            }
            index += hexSize;
            available -= hexSize;
            return hexId;
        }

        return null;
    }

    /**
     * Same length-byte layout as the hex reader, but copies the bytes, advancing `index` and
     * `available` once per byte.
     */
    private byte[] readBlockDataToBytesInternal()
    {
        int hexSize = readValueByteInt();
        if (hexSize == -1)
            return null;

        if (available >= hexSize)
        {
            byte[] data = new byte[hexSize];
            for (int i = 0; i < hexSize; i++)
            {
                data[i] = payload[index];

	            index++;
	            available--;
            }
            return data;
        }

        return null;
    }

	/**
	 * Uses a 16-bit length. If fewer than two bytes remain, readValueShort returns -1, the early
	 * return fires and nothing is consumed.
	 */
	private byte[] readBlockLargerDataToBytesInternal()
	{
		int hexSize = readValueShort();
		if (hexSize == -1)
			return null;

		if (available >= hexSize)
		{
			byte[] data = new byte[hexSize];

			for (int i = 0; i < hexSize; i++)
			{
				data[i] = payload[index];

				index++;
				available--;
			}
			return data;
		}

		return null;
	}

	/**
	 * Reads length/2 values of two bytes each. For example, length 6 gives three values and
	 * consumes six bytes.
	 */
	private int[] readBlockLargeDataToShortInternal()
	{
		int hexSize = readValueShort();
		if (hexSize == -1)
			return null;

		if (available >= hexSize)
		{
			int[] data = new int[hexSize / 2];

			for (int i = 0; i < hexSize / 2; i++)
			{
				data[i] = getShort(index);

				index += 2;
				available -= 2;
			}
			return data;
		}

		return null;
	}

	/**
	 * Reads one byte and converts it with ByteUtil.getUByte2Int. When nothing is left,
	 * readValueByte supplies 0, so the conversion of 0 comes back.
	 */
	public int readValueByteInt()
	{
		return ByteUtil.getUByte2Int(readValueByte());
	}

	public int getAvailable()
	{
		return available;
	}

    /**
     * Returns 0 when empty, which looks the same as a real 0 byte.
     */
    public byte readValueByte()
    {
        if(available > 0)
        {
            byte b = payload[index];
	        index += 1;
	        available -= 1;
            return b;
        }
        return 0;
    }

    /**
     * Uses -1 as the "not enough data" result. Callers that read lengths rely on this value.
     */
    public int readValueShort()
    {
        if (available > 1)
        {
	        int val = getShort(index);
	        index += 2;
	        available -= 2;
	        return val;
        }

        return -1;
    }

	/**
	 * Returns four hex digits for the two bytes, or an empty string if fewer than two remain.
	 */
	public String readValueShortHex()
	{
		if (available > 1)
		{
			String hex = getHex(index, 2);
			index += 2;
			available -= 2;
			return hex;
		}

		return "";
	}

	/**
	 * Reads four bytes via getInt and returns -1 when fewer than four remain.
	 */
	public int readValueInt()
	{
		if (available > 3)
		{
			int val = getInt(index);
			index += 4;
			available -= 4;
			return val;
		}

		return -1;
	}

	/**
	 * Skips the tag and one more byte, then passes the next two bytes to ByteUtil.getUShort.
	 * Returns 0 on a tag mismatch.
	 */
	public int readCheckBlockShort()
    {
		if (available > 0)
		{
			if (payload[index] == BLOCK_DATA_SHORT)
			{
				skip2Byte();
				return ByteUtil.getUShort(readShortByte());
			}
		}

		return 0;
    }

    public byte[] readShortByte()
    {
	    if (available > 1)
	    {
		    byte[] shortBytes = getBytes(index, 2);
		    index += 2;
		    available -= 2;
		    return shortBytes;
	    }
        return null;
    }

    /**
     * Decodes the same BLOCK_DATA_INTEGER layout as readCheckBlockInt, with the int result widened
     * to long.
     */
    public long readCheckInt()
    {
		if (available > 0)
		{
			if (payload[index] == BLOCK_DATA_INTEGER)
			{
				skip2Byte();
				return ByteUtil.bytesToInt(readIntByte());
			}
		}

		return 0;
    }

    /**
     * Reads four bytes at the cursor with no tag check.
     */
    public int readInt()
    {
        return ByteUtil.bytesToInt(readIntByte());
    }

    public byte[] readIntByte()
    {
        if (available > 3)
        {
	        byte[] intBytes = getBytes(index, 4);
	        index += 4;
	        available -= 4;
	        return intBytes;
        }
        return null;
    }

    /**
     * Reads eight bytes at the cursor with no tag check and converts them with
     * ByteUtil.bytesToULong.
     */
    public long readLong()
    {
        return ByteUtil.bytesToULong(readLongByte());
    }

    public byte[] readLongByte()
    {
        if (available > 7)
        {
	        byte[] longBytes = getBytes(index, 8);
	        index += 8;
	        available -= 8;
	        return longBytes;
        }
        return null;
    }

    /**
     * Shared by the string readers. The length byte is consumed even when the string that follows
     * is too short.
     */
    private String readStringInternal()
    {
        int stringSize = readValueByteInt();
        if (stringSize == -1)
            return null;

        if (available >= stringSize)
        {
            String msg = getString(index, stringSize);
            index += stringSize;
            available -= stringSize;
            return msg;
        }

        return null;
    }

    public byte readByte()
    {
        if (available > 0)
        {
	        byte b = payload[ index];
	        index += 1;
	        available -= 1;
	        return b;
        }
        return 0;
    }

    /**
     * A negative or oversized count returns null without consuming anything. Otherwise `index`
     * moves per byte and `available` drops once after the loop, keeping both in step.
     */
    public byte[] readBytes(int arraySize)
    {
        if ((arraySize >= 0) && (available >= arraySize))
        {
            byte[] bytes = new byte[arraySize];
            for(int j = 0; j < bytes.length; j++)
            {
                bytes[j] = payload[index];
                index++;
            }
	        available -= arraySize;
            return bytes;
        }

        return null;
    }

	/**
	 * Unlike readBlockLargerDataToBytesInternal, a length of 0 returns null here instead of an
	 * empty array.
	 */
	public byte[] readLargerByteArray()
	{
		int size = readValueShort();

		if ((size > 0) && (size <= available))
		{
			byte[] byteArrays = new byte[size];
			for (int i = 0; i < size; i++)
			{
				byteArrays[i] = readValueByte();
			}
			return byteArrays;
		}

		return null;
	}

    /**
     * The length byte counts bytes, not values. A length of 5 yields two values, consumes four
     * bytes and leaves the fifth for the next read.
     */
    public int[] readShortArray()
    {
        int size = readValueByteInt();

        if ((size > 0) && (size <= available))
        {
            int sizeArray = size / 2;
            int[] shortArrays = new int[sizeArray];
            for (int i = 0; i < sizeArray; i++)
            {
                shortArrays[i] = readValueShort();
            }
            return shortArrays;
        }

        return null;
    }

	/**
	 * Same as readShortArray, but the byte count is a 16-bit value.
	 */
	public int[] readLargeShortArray()
	{
		int size = readValueShort();

		if ((size > 0) && (size <= available))
		{
			int sizeArray = size / 2;
			int[] shortArrays = new int[sizeArray];
			for (int i = 0; i < sizeArray; i++)
			{
				shortArrays[i] = readValueShort();
			}
			return shortArrays;
		}

		return null;
	}

	/**
	 * The argument counts values, not bytes. Each value needs two bytes, so 3 values need 6
	 * available.
	 */
	public int[] readShortArray(int sizeArray)
	{
		if ( (sizeArray > 0) &&( available >= (sizeArray * 2) ) )
		{
			int[] shortArrays = new int[sizeArray];
			for (int i = 0; i < sizeArray; i++)
			{
				shortArrays[i] = readValueShort();
			}
			return shortArrays;
		}

		return null;
	}

	/**
	 * The parameter shadows the `index` field, so the `++` only steps the local copy. Java
	 * evaluates arguments left to right, so `payload[index]` is passed before `payload[index +
	 * 1]`, and the cursor does not move.
	 */
	private int getShort(int index)
	{
		return ByteUtil.getUShort(payload[ index++ ], payload[ index++ ]);
	}

	/**
	 * The first byte is formatted before the loop, so any size below 2 still produces two digits.
	 */
	private String getHex(int index, int size)
	{
		String hex = String.format("%02x", payload[ index++ ]);

		for (int i = 1; i < size; i++)
		{
			hex += String.format("%02x", payload[ index++ ]);
		}

		return hex;
	}

	private int getInt(int index)
	{
		return ByteUtil.bytesToInt(getBytes(index, 4));
	}

	private long getLong(int index)
	{
		return ByteUtil.bytesToULong(getBytes(index, 8));
	}

	private String getString(int index, int size)
	{
		return new String(getBytes(index, size));
	}

	/**
	 * Copies without looking at `available`, so callers check it first. An `index + size` beyond
	 * the array end throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] getBytes(int index, int size)
	{
		byte[] arrays = new byte[size];
		for (int i = 0; i < size; i ++)
		{
			arrays[ i ] = payload[ i + index ];
		}
		return arrays;
	}

    /**
     * Moves the cursor without checking `available`, so the count can turn negative. Once it does,
     * every `available > 0` guard fails and reads return their empty results.
     */
    public void skipByte()
    {
		index += 1;
		available -= 1;
    }

    public void skip2Byte()
    {
		index += 2;
		available -= 2;
    }

    /**
     * Same unchecked advance as skipByte, by any number of bytes.
     */
    public void skipByte(int skipSize)
    {
		index += skipSize;
		available -= skipSize;
    }
}
