package rogo.iot.module.rogocore.sdk.define;

/**
 * Event codes of the cloud event messages; the names are the codes on the wire. E + entity +
 * C(reated), U(pdated) or D(eleted). Entities: D device, G group, MG group member, L location,
 * SC schedule, IR IR data, SM smart, SMC smart command, STE smart trigger, UX user extra,
 * LIE linking. ELS: app location selected; ESC and EAU: whole-entity sync.
 */
public enum IoTEventNotify {
    EDC, EDU, EDD,
    EGC, EGU, EGD,
    EMGU, EMGD,
    ELC, ELU, ELD, ELS,
    ESCC, ESCU, ESCD, ESC,
    EIRC, EIRU, EIRD,
    ESMC, ESMU, ESMD,
    ESMCC, ESMCU, ESMCD,
    ESTEC, ESTEU, ESTED,
    EUXU,
    EAU,
    ELIEC, ELIEU, ELIED
}
