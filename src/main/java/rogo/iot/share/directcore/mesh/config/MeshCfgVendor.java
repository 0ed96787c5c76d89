/*
 * Abstract base for vendor message steps that adds a company id, an opcode and a raw payload to
 * the base fields. Subclasses must supply their type tag through the constructor. Its add methods
 * return MeshCfgVendor, so vendor fields chain among themselves before any base add call.
 */
package rogo.iot.share.directcore.mesh.config;

public abstract class MeshCfgVendor extends IMeshCfg{
    private int companyId;
    private int opcode;
    private byte[] payload;

    public MeshCfgVendor(MeshCfgType meshCfgType) {
        super(meshCfgType);
    }

    public MeshCfgVendor addCompanyId(int companyId){
        this.companyId = companyId;
        return this;
    }

    public MeshCfgVendor addOpcode(int opcode){
        this.opcode = opcode;
        return this;
    }

    /**
     * The array is stored by reference, so later changes by the caller show up in this step.
     */
    public MeshCfgVendor addPayload(byte[] payload){
        this.payload = payload;
        return this;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
