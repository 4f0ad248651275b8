package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a material (bd_material) requires of the rows that use it.
 */
public class BomRouterHelper {

    /** Whether the material is kept by version, so a row needs its material version. */
    public static boolean isEnableMatversion(DynamicObject material) {
        return material.getBoolean("isenablematversion");
    }

    /** Whether the material uses auxiliary properties, so a row needs one. */
    public static boolean isEnableAuxprop(DynamicObject material) {
        return material.getBoolean("isuseauxpty");
    }
}
