/*
 * Response object that pairs the success flag handled by MeshCfgRes with a collection of integer
 * addresses, which is stored by reference and can be replaced later.
 */
package rogo.iot.share.directcore.mesh.response;

import java.util.Collection;

public class MeshCfgListSubcriptionRes extends MeshCfgRes {
    private Collection<Integer> addrs;

    public MeshCfgListSubcriptionRes(boolean isSuccess, Collection<Integer> addrs) {
        super(isSuccess);
        this.addrs = addrs;
    }

    public Collection<Integer> getAddrs() {
        return addrs;
    }

    public void setAddrs(Collection<Integer> addrs) {
        this.addrs = addrs;
    }
}
