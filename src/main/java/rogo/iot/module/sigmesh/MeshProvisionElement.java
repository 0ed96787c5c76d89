package rogo.iot.module.sigmesh;

/**
 * One element of a provisioned node, as read from its composition data.
 */
public class MeshProvisionElement {
    private final int element;
    private final int[] modelIds;

    public MeshProvisionElement(int element, int[] modelIds) {
        this.element = element;
        this.modelIds = modelIds;
    }

    /** Unicast address of the element. */
    public int getElement() {
        return element;
    }

    /** SIG models as 16-bit ids, vendor models as 32-bit ids (company id in the high half). */
    public int[] getModelIds() {
        return modelIds;
    }
}
