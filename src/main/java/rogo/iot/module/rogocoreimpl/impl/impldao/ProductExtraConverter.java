/*
 * Stores ProductExtraInfo in a database column as JSON text and rebuilds it on read.
 */
package rogo.iot.module.rogocoreimpl.impl.impldao;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocoreimpl.app.utils.JsonUtils;
import rogo.iot.module.rogocoreimpl.entity.extrainfo.ProductExtraInfo;

public class ProductExtraConverter implements DaoColumnConverter<ProductExtraInfo> {
    private static final JsonUtils jsonUtils = new JsonUtils();

    /**
     * Null maps to null in both directions, so an empty column stays empty without touching
     * JsonUtils.
     */
    @Override
    public String fromObjToString(ProductExtraInfo productExtraInfo) {
        return productExtraInfo != null ? jsonUtils.toJson(productExtraInfo) : null;
    }

    @Override
    public ProductExtraInfo fromStringToOBj(String s) {
        return s != null ? jsonUtils.fromJson(s, ProductExtraInfo.class) : null;
    }

}
