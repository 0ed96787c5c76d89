/*
 * Builds a RogoDevice skeleton from a product model: it takes the element id array and the
 * per-element info map from the model's element templates, then sets the model id as the product
 * id.
 */
package rogo.iot.module.rogocoreimpl.app.utils;

import java.util.HashMap;
import java.util.Objects;

import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoProductModel;

public class RogoDeviceUtils {
    private static final String TAG = "RogoDeviceUtils";
    public static int DEFAULT_ELEMENT_ID = 1;

    public static RogoDevice getBaseRogoDevice(int[] elements, RogoProductModel rogoProductModel) {
        RogoDevice rogoDevice = new RogoDevice();
        // A null template map throws NullPointerException from requireNonNull in the tests below,
        // before any branch runs.
        HashMap<Integer, IoTElementInfo> productElementInfos = rogoProductModel.getExtraInfo().getElmInfos();

        if (elements != null && Objects.requireNonNull(productElementInfos).containsKey(0)) {
            rogoDevice.setElementIds(elements);
            IoTElementInfo ioTElementInfo = productElementInfos.get(0);
            HashMap<Integer, IoTElementInfo> ioTElementInfos = new HashMap<>();
            // Every requested id maps to the same template-0 info object, e.g. elements {1, 3}
            // give {1: t0, 3: t0}.
            for (int element : elements) {
                ioTElementInfos.put(element, ioTElementInfo);
            }
            rogoDevice.setElementInfos(ioTElementInfos);
        } else if (elements == null && Objects.requireNonNull(productElementInfos).containsKey(0)) {
            // Ids run from 0 to n-1 based on the template count, e.g. three templates give {0, 1,
            // 2}.
            int[] deviceElements = new int[productElementInfos.size()];
            for (int i = 0; i < deviceElements.length; i++) {
                deviceElements[i] = i;
            }

            rogoDevice.setElementIds(deviceElements);
            rogoDevice.setElementInfos(productElementInfos);
        } else {
            // This branch is reached whenever template 0 is absent, even if elements were passed.
            // Ids run from 1 to n based only on the count, so template keys {1, 3} still give ids
            // {1, 2}.
            int[] deviceElements = new int[productElementInfos.size()];
            for (int i = 0; i < deviceElements.length; i++) {
                deviceElements[i] = i + 1;
            }

            rogoDevice.setElementIds(deviceElements);
            rogoDevice.setElementInfos(productElementInfos);
        }

        rogoDevice.setProductId(rogoProductModel.getModelId());
        return rogoDevice;
    }

}
