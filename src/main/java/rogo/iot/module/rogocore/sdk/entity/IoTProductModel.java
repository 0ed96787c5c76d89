/*
 * Describes one product model: its identity, release status, decoder and encoder names, image URLs
 * and two packed int arrays. Getters unpack baseInfo by position into connectivity, protocol and
 * manufacturer, and categoryInfo into device type, subtype and power type, returning a default
 * when the array is too short. Attribute, event, settings and switch-layout queries go straight to
 * extraInfo, which is read from JSON under the name "extraInfo" and stored through
 * ProductModelExtraConverter.
 */
package rogo.iot.module.rogocore.sdk.entity;

import com.google.gson.annotations.SerializedName;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.dao.converters.ProductModelExtraConverter;
import rogo.iot.module.platform.entity.IoTModelExtraInfo;

public class IoTProductModel {
    @DaoPrimary
    private String modelId;
    private String name;
    /**
     * Positions: 0 connectivity, 1 protocol, 2 manufacturer.
     */
    private int[] baseInfo;
    /**
     * Positions: 0 device type, 1 subtype, 2 power type.
     */
    private int[] categoryInfo;
    private int typeIdentify;
    private String releaseStatus;

    private String msgDecoder;
    private String msgEncoder;

    private String urlImg;
    private String urlIcon;
    private String urlIconDark;

    @SerializedName("extraInfo")
    @DaoFieldConverter(ProductModelExtraConverter.class)
    private IoTModelExtraInfo extraInfo;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int[] getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(int[] baseInfo) {
        this.baseInfo = baseInfo;
    }

    public int[] getCategoryInfo() {
        return categoryInfo;
    }

    public void setCategoryInfo(int[] categoryInfo) {
        this.categoryInfo = categoryInfo;
    }

    public IoTModelExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(IoTModelExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * categoryInfo must be non-null; an empty array gives 0.
     */
    public int getDevType() {
        if (categoryInfo.length >= 1) {
            return categoryInfo[0];
        } else {
            return 0;
        }
    }

    public int getDevSubType() {
        if (categoryInfo.length >= 2) {
            return categoryInfo[1];
        } else {
            return 0;
        }

    }

    /**
     * Needs at least three entries; a two-entry array gives 0.
     */
    public int getPowerType() {
        if (categoryInfo.length >= 3) {
            return categoryInfo[2];
        } else {
            return 0;
        }

    }

    /**
     * baseInfo must be non-null; an empty array gives 0.
     */
    public int getConnectivity() {
        if (baseInfo.length >= 1) {
            return baseInfo[0];
        } else {
            return 0;
        }
    }

    public int getProtocol() {
        if (baseInfo.length >= 2) {
            return baseInfo[1];
        } else {
            return 0;
        }
    }

    /**
     * Unlike the other positional getters, the default here is 65535 rather than 0.
     */
    public int getManufacturer() {
        if (baseInfo.length >= 3) {
            return baseInfo[2];
        } else {
            return 65535;
        }
    }

    /**
     * extraInfo must be set before any of these delegating calls, or they throw.
     */
    public int[] getAttrs() {
        return this.extraInfo.getAttrs();
    }

    public int[] getEventAttrs() {
        return this.extraInfo.getEventAttrs();
    }

    public int[] getSettings(int elm) {
        return this.extraInfo.getSettings(elm);
    }
    /**
     * Linear scan of the element's settings, which must be non-null; true on the first match.
     */
    public boolean containSetting(int elm, int att) {
        int[] settings = getSettings(elm);
        for (int setting : settings) {
            if (setting == att) {
                return true;
            }
        }
        return false;
    }

    public int[][] getSwitchLayout() {
        return this.extraInfo.getSwitchLayout();
    }

    public int getTypeIdentify() {
        return typeIdentify;
    }

    public void setTypeIdentify(int typeIdentify) {
        this.typeIdentify = typeIdentify;
    }

    public String getMsgDecoder() {
        return msgDecoder;
    }

    public void setMsgDecoder(String msgDecoder) {
        this.msgDecoder = msgDecoder;
    }

    public String getMsgEncoder() {
        return msgEncoder;
    }

    public void setMsgEncoder(String msgEncoder) {
        this.msgEncoder = msgEncoder;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public void setUrlImg(String urlImg) {
        this.urlImg = urlImg;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public void setUrlIcon(String urlIcon) {
        this.urlIcon = urlIcon;
    }

    public String getUrlIconDark() {
        return urlIconDark;
    }

    public void setUrlIconDark(String urlIconDark) {
        this.urlIconDark = urlIconDark;
    }

    public String getReleaseStatus() {
        return releaseStatus;
    }

    public void setReleaseStatus(String releaseStatus) {
        this.releaseStatus = releaseStatus;
    }
}
