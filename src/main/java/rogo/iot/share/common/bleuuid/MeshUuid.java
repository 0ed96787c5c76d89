/*
 * Declares an empty class with no fields or methods.
 */
package rogo.iot.share.common.bleuuid;

public class MeshUuid {
}
