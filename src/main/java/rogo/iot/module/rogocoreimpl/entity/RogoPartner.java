/*
 * Picks the active partner and its allowed manufacturer codes. getCurrentPartner builds the
 * partner lazily on its first call from the app_partner_id preference, with RG as the default, and
 * caches it in a static field that all callers share.
 */
package rogo.iot.module.rogocoreimpl.entity;

import java.util.Arrays;
import java.util.HashSet;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.utils.ByteUtil;

public class RogoPartner {
    private static RogoPartner currentPartner = null;

    /**
     * Each code is built from two bytes by ByteUtil.getUShort; RG allows all three codes, FPT only
     * the first two.
     */
    public static final int FPT_MANU_CODE = ByteUtil.getUShort((byte) 0x00, (byte) 0x01);
    public static final int RG_MANU_CODE = ByteUtil.getUShort((byte) 0x72, (byte) 0x67);
    public static final int RD_MANU_CODE = ByteUtil.getUShort((byte) 0x72, (byte) 0x68);

    private String partnerId;
    private final HashSet<Integer> manuAllowed;

    public static RogoPartner getCurrentPartner() {
        if (currentPartner == null) {
            initPartner(AppPref.instance().getString("app_partner_id", "RG"));
        }
        return currentPartner;
    }

    private static void initPartner(String partnerId) {
        ILogR.D("RogoPartner ", partnerId);
        // Any id other than RG or FPT leaves currentPartner null, so getCurrentPartner returns
        // null and reads the preference again on its next call.
        if (partnerId.equals("RG")) {
            currentPartner = new RogoPartner("RG", new HashSet<>(Arrays.asList(RogoPartner.FPT_MANU_CODE, RogoPartner.RG_MANU_CODE, RogoPartner.RD_MANU_CODE)));
        }
        if (partnerId.equals("FPT")) {
            currentPartner = new RogoPartner("FPT", new HashSet<>(Arrays.asList(RogoPartner.FPT_MANU_CODE, RogoPartner.RG_MANU_CODE)));
        }
    }

    public RogoPartner(String partnerId, HashSet<Integer> manuAllowed) {
        this.partnerId = partnerId;
        this.manuAllowed = manuAllowed;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    public void setPartnerId(String value) {
        this.partnerId = value;
    }


    public HashSet<Integer> getManuAllowed() {
        return this.manuAllowed;
    }
}
