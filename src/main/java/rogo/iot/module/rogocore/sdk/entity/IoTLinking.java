/*
 * Persistent linking record handled by the platform DAO. uuid is the key, service and providerId
 * are plain values, and the nested IoTLinkingInfo is written and read through its field converter
 * rather than field by field.
 */
package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.platform.entity.IoTBaseEntity;
import rogo.iot.module.rogocoreimpl.impl.impldao.LinkingInfoConverter;

/**
 * A third-party account linking. uuid is the DAO primary key; linkingInfo is stored as JSON
 * through LinkingInfoConverter.
 */
public class IoTLinking extends IoTBaseEntity {
    @DaoPrimary
    private String uuid;
    private int service;
    private String providerId;
    @DaoFieldConverter(LinkingInfoConverter.class)
    private IoTLinkingInfo linkingInfo;

    public IoTLinking() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getService() {
        return service;
    }

    public void setService(int service) {
        this.service = service;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /**
     * May be null on a fresh object, because the empty constructor sets nothing.
     */
    public IoTLinkingInfo getLinkingInfo() {
        return linkingInfo;
    }

    public void setLinkingInfo(IoTLinkingInfo linkingInfo) {
        this.linkingInfo = linkingInfo;
    }
}
