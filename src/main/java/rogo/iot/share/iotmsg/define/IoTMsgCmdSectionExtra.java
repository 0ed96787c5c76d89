/*
 * Byte codes for the section-extra field, the third header byte that
 * IoTMsgBlockReader.getMsgCmdSectionExtra reads from payload[2]. Each code is read together with
 * the section byte in payload[1], whose values are defined in IoTMsgCmdSection. Constants are
 * grouped by section, and values repeat between groups: 0x01 is STATE___EVENT_DEPRECATED,
 * DEVICE___MODE, SMART___ACTIVE_BY_USER and several more. So a code has a meaning only once the
 * section byte is known. Deprecated codes stay declared next to their replacements.
 */
package rogo.iot.share.iotmsg.define;

public class IoTMsgCmdSectionExtra {
    //section 01: state extra_msg
    public static final byte STATE___EVENT_DEPRECATED = 0x01;
    /**
     * Codes for section STATE (0x01). The deprecated values 0x01, 0x06 and 0x0A remain declared
     * alongside their newer counterparts STATE___DEVICE_RPT (0x08) and STATE___DEVICE_ATTRIBUTES
     * (0x0B).
     */
    public static final byte STATE___DEVICE = 0x02;
    public static final byte STATE___DEVICE_EVENT = 0x03;
    public static final byte STATE___DEVICE_ATTR = 0x04;
    public static final byte STATE___SENSORLOG = 0x05;
    public static final byte STATE___DEVICE_RPT_DEPRECATED = 0x06;
    public static final byte STATE___DEVICE_NFY = 0x07;
    public static final byte STATE___DEVICE_RPT = 0x08;
    public static final byte STATE___DEVICE_DEPRECATED = 0x0A;
    public static final byte STATE___DEVICE_ATTRIBUTES = 0x0B;
    public static final byte STATE___LOGATTR = 0x10;
    /**
     * 0x64 is decimal 100, well above the other STATE codes, which end at 0x10.
     */
    public static final byte STATE___COUNTDOWN = 0x64;

    //section 04: device extra_msg
    public static final byte DEVICE___MODE = 0x01;
    /**
     * Codes for section DEVICE (0x04). Values 0x01 through 0x0C run without gaps, and the
     * bigger-data codes start again at 0x30.
     */
    public static final byte DEVICE___WAITING_CFG = 0x02;
    public static final byte DEVICE___IDENTIFY = 0x03;
    public static final byte DEVICE___AUTH_CLOUD_CODE = 0x04;
    public static final byte DEVICE___SYNC_DEV_JOINED = 0x05;
    public static final byte DEVICE___SYNC_DEV_REMOVED = 0x06;
    public static final byte DEVICE___SYNC_DEV_ELM_JOINED = 0x07;
    public static final byte DEVICE___SYNC_DEV_ELM_REMOVED = 0x08;
    public static final byte DEVICE___SET_ELM_DEV_TYPE = 0x09;
    public static final byte DEVICE___BIND_GRP = 0x0A;//10
    public static final byte DEVICE___UNBOUND_GRP = 0x0B; //11
    public static final byte DEVICE___BIND_GRP_ELMS = 0x0C; //12
    //section 04: device extra_msg for bigger data
    public static final byte DEVICE___REQUEST_ADD_NEW_DEVICE_PAIRED = 0x30;
    public static final byte DEVICE___REQUEST_IRDATA = 0x31;
    public static final byte DEVICE___LOCATE_POSITION = 0x70;
    public static final byte DEVICE___SELF_TEST = 0x71;
    public static final byte DEVICE___SELF_TEST_NWK = 0x72;
    public static final byte DEVICE___SILENCE_ALARM = 0x7A; // 122
    /**
     * From here on the hex literals exceed 127, the largest signed Java byte, so the (byte) cast
     * is required to compile. For example 0x80 is stored as -128 and 0xFF as -1. Comparing such a
     * constant against a byte read from the payload still matches, because both sides are signed
     * bytes.
     */
    public static final byte DEVICE___SETTING_ELM_ATTR = (byte) 0x80; //128
    public static final byte DEVICE___SETTING_CONTROL = (byte) 0x90; //144
    public static final byte DEVICE___PROVISIONNING_INFO = (byte) 0xE0; //224
    public static final byte DEVICE___VERSION_INFO = (byte) 0xEA; //234
    public static final byte DEVICE___STATUS = (byte) 0xF0; //240
    public static final byte DEVICE___VENDOR_INFO = (byte) 0xFF; //255

    //section 11: smart extra_msg
    public static final byte SMART___ACTIVE_BY_USER = 0x01;
    /**
     * Codes for section SMART (0x0B). No constant in this group uses 0x05 or 0x09.
     */
    public static final byte SMART___ACTIVE_BY_TRIGGER = 0x02;
    public static final byte SMART___ACTIVE_BY_SCHEDULE = 0x03;
    public static final byte SMART___REMOVE_ANNOUNCE = 0x04;
    public static final byte SMART___BIND_TRIGGER = 0x06;    //trigger extra_msg
    public static final byte SMART___UNBOUND_TRIGGER = 0x07;
    public static final byte SMART___TRIGGER_MODE = 0x08;       // set trigger run mode
    public static final byte SMART___CHECK_TRIGGER_MIX = 0x0A;  //AND/OR mix
    public static final byte SMART___TRIGGER_UPDATE_ANNOUNCE = 0X0B;
    public static final byte SMART___SCHEDULE_UPDATE_ANNOUNCE = 0X0C;
    public static final byte SMART___SCHEDULE_REMOVE_ANNOUNCE = 0X0D;

    public static final byte SMART___BIND_CMD = 0X0E;   // for trigger & schedule
    public static final byte SMART___UNBOUND_CMD =  0X0F;   // for trigger & schedule
    public static final byte SMART___BIND_MULTI_CMD =  0X10;  // for schedule
    /**
     * 0xFF is stored as -1 after the cast, the same stored value as DEVICE___VENDOR_INFO and
     * WILE___PROVISION_STATUS_DEPRECATED.
     */
    public static final byte SMART___CHECK_SYNC = (byte) 0xFF;

    //cloud extra
    public static final byte CLOUD___SYNC_DEV_JOINED = 0x01;
    /**
     * Cloud codes; the matching section constant in IoTMsgCmdSection is CLOUD_REMOVED (0x20).
     * These codes reuse 0x01 to 0x04, which the STATE, DEVICE and SMART groups also use.
     */
    public static final byte CLOUD___SYNC_DEV_REMOVE = 0x02;
    public static final byte CLOUD___SYNC_ELM_JOINED = 0x03;
    public static final byte CLOUD___SYNC_ELM_REMOVE = 0x04;
    public static final byte CLOUD___IR_DATA = 0x05;


    // sync no support
    public static final byte SYNC_ENTITIES_DATA_DEPRECATED = 0x01;
    /**
     * Sync codes, which pair with section SYNC_REMOVED (0xBC). Unlike the other groups, their
     * names have no triple-underscore separator after the prefix.
     */
    public static final byte SYNC_ENTITY_ITEM_DATA_DEPRECATED = 0x02;
    public static final byte SYNC_NEW_DEVICE_JOINED_DEPRECATED = 0x10;
    public static final byte SYNC_DEVICE_UPDATING_DEPRECATED = 0x11;
    public static final byte SYNC_DEVICE_REMOVE_DEPRECATED = 0x12;
    public static final byte SYNC_AUTOMATION_DEPRECATED = 0x13;
    public static final byte SYNC_AUTOMATION_REMOVE_DEPRECATED = 0x14;

    // ir extra_msg
    public static final byte IR___AVAILABLE_INFO = 0x01;
    public static final byte IR___LEARN_RAW_DATA = 0x02;  /// data1=data size: 1 byte, data2=step size:1 byte: pulse size *2: duration:2 bits, then raw data
    public static final byte IR___PROTOCOL_DETECTED = 0x04;  /// detected protocol index, for upload to cloud
    public static final byte IR___DATA_LEARNED = 0x05;  /// common value exec ir data learned, for measurement
    public static final byte IR___EXEC_RAW_ZIP = 0x06;  /// data1=index, data2=blocktotal, then zip data

    /**
     * Exec codes for section IR (0xC5) start at 0x0A, apart from the learn and detection codes at
     * 0x01 to 0x06. No constant in this group uses 0x03.
     */
    public static final byte IR___EXEC_RAW_DATA = 0x0A;
    public static final byte IR___EXEC_PRTC = 0x0B;
    public static final byte IR___EXEC_PRTC_AC = 0x0C;

    //block0 extra_msg
    public static final byte CONFIG___NETWORK_INTERFACES = 0x01;
    /**
     * Codes for section CONFIG (0x0F). The block0 network and Wi-Fi codes all stay below 0x80.
     */
    public static final byte CONFIG___NETWORK_INTERFACE_STATUS = 0x02;
    public static final byte CONFIG___WIFI_SCAN = 0x20; //32
    public static final byte CONFIG___WIFI_SCAN_RESULT = 0x21; //33
    public static final byte CONFIG___WIFI_SSID_PWD = 0x22;
    public static final byte CONFIG___WIFI_ENABLE_SOFTAP = 0x23;
    public static final byte CONFIG___WIFI_DISABLE_SOFTAP = 0x24;

    //block1 extra_msg
    public static final byte CONFIG___CLOUD_DATA = (byte) 0x80;
    /**
     * Every block1 CONFIG code has the top bit set (0x80 and above), which keeps this range apart
     * from the block0 values.
     */
    public static final byte CONFIG___HTTPS_CERT = (byte) 0x81;
    public static final byte CONFIG___MQTT_URL = (byte) 0x84;
    public static final byte CONFIG___MQTT_CERT = (byte) 0x85;
    public static final byte CONFIG___MQTT_USR_PWD = (byte) 0x86;
    public static final byte CONFIG___MQTT_STATUS = (byte) 0x8A;

    public static final byte CONFIG___TIME_DATE = (byte) 0xE1;
    /**
     * The OTA codes occupy 0xF0 to 0xFE. 0xF0 is also DEVICE___STATUS, so it means OTA mode only
     * under the CONFIG section.
     */
    public static final byte CONFIG___OTA_MODE = (byte) 0xF0;
    public static final byte CONFIG___OTA_PACKAGE_INFO = (byte) 0xF1;
    public static final byte CONFIG___OTA_PACKAGE_DATA = (byte) 0xF2;
    public static final byte CONFIG___OTA_INFO = (byte) 0xFC;
    public static final byte CONFIG___VER_INFO_DEPRECATED = (byte) 0xFD;
    public static final byte CONFIG___OTA_PROGRESS_INFO = (byte) 0xFE;

    //OS
    public static final byte OS___SIMULATE_ANDROID_KEY = (byte) 0x01;
    /**
     * Codes for section OS (0xC0).
     */
    public static final byte OS___REBOOT = (byte) 0x02;
    public static final byte OS___MAP_GPIO = (byte) 0x10;
    public static final byte OS___GPIO = (byte) 0x11;
    public static final byte OS___GPIO_SETTING = (byte) 0x12;

    //config
    public static final byte CONFIG___DEVICE_ATTR_DEPRECATED = 0x40;

    //wile direct no support
    public static final byte WILE___PROVISION_STATUS_DEPRECATED = (byte) 0xFF;

    //media: command & setting
    public static final byte MEDIA___PLAYBACK = (byte) 0x01;
    /**
     * Codes for section MEDIA (0xF0). Playback is 0x01, and the Bluetooth, AirPlay and Spotify
     * codes sit in the 0xC0 to 0xC5 range.
     */
    public static final byte MEDIA___BLUETOOTH_SETTING = (byte) 0xC0;
    public static final byte MEDIA___AIRPLAY_SETTING = (byte) 0xC1;
    public static final byte MEDIA___SPOTIFY_SETTING = (byte) 0xC2;
    public static final byte MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT = (byte) 0xC3;
    public static final byte MEDIA___SPOTIFY_CANCEL_LINKING_ACCOUNT = (byte) 0xC4;
    public static final byte MEDIA___SPOTIFY_UNLINK_ACCOUNT = (byte) 0xC5;
    public static final byte MEDIA___EQUALIZER_SETTING = (byte) 0xE0;

    //MESH
    public static final byte MESH___AVAILABLE_INFO = (byte) 0xC0; // received from provision library
    /**
     * Codes for section MESH (0xC2). MESH___AVAILABLE_INFO and ZIGBEE_RF___AVAILABLE_INFO share
     * 0xC0 and are told apart only by the section byte.
     */
    public static final byte MESH___UPDATE_DEVICE_KEY = (byte) 0xC2; // update device key for new key
    public static final byte MESH___FORCE_RESET_NODE = (byte) 0xC3;
    public static final byte MESH___UPDATE_VENDOR_INFO = (byte) 0xC4;
    public static final byte MESH___SEND_VENDOR_MSG = (byte) 0xC5;
    public static final byte MESH___KEY_INFO = (byte) 0xC9;
    public static final byte MESH___KEY_NWK = (byte) 0xCA;
    public static final byte MESH___KEY_APP = (byte) 0xCB;

    //ZIGBEE
    public static final byte ZIGBEE_RF___AVAILABLE_INFO = (byte) 0xC0; //receive from provision library
    /**
     * Pairing start and cancel are 0xC1 and 0xC2; 0xC2 is also MESH___UPDATE_DEVICE_KEY under the
     * MESH section.
     */
    public static final byte ZIGBEE_RF___PAIRING_START = (byte) 0xC1;
    public static final byte ZIGBEE_RF___PAIRING_CANCEL = (byte) 0xC2;
    public static final byte ZIGBEE_RF___NEW_DEVICE_MODEL_PAIRED = (byte) 0xC3;
    public static final byte ZIGBEE_RF___NEW_DEVICE_UNKNOWN_MODEL_PAIRED =(byte)0xC4;
    public static final byte ZIGBEE_RF___SETUP_DEVICE = (byte) 0xC8;
    public static final byte ZIGBEE_RF___SET_CHANNEL = (byte) 0xCA;
    public static final byte ZIGBEE_RF___RESET_NWK = (byte) 0xCD;

    //VENDOR
    public static final byte VENDOR_MOTOR_CALIB = (byte) 0xC0;
    /**
     * Codes for section VENDOR (0xFD).
     */
    public static final byte VENDOR_MOTOR_SET_TYPE = (byte) 0xC1;

    //Field Testing
    public static final byte PARTNER___TESTING_AVAILABLE_STATUS = (byte) 0x01;
    /**
     * Codes for section PARTNER (0xFE). The three run-mode codes follow the status code at 0x01.
     */
    public static final byte PARTNER___RUN_MODE_CONFIG_DEVICE = (byte) 0x10; // 16 to config_device
    public static final byte PARTNER___RUN_MODE_TESTING_DEVICE_FUNCTION = (byte) 0x16; // 22 to set testing device
    public static final byte PARTNER___RUN_MODE_TESTING_DEVICE_FACTORY = (byte) 0x17; // 23 to set testing factory
}
