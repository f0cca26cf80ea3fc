package com.belmeno.mgpa.vendor;

/**
 * Stand-in, not part of the product (see VendorBridgeManager): the phone makers' performance
 * services the vendor bridge module can reach, by their cloud-config names; maker is the
 * manufacturer or brand whose phones carry the service (none for the generic socket services).
 */
public enum VendorBridgeType {
    NONE("none", null),
    HUAWEI("huawei", "huawei"),
    KOGHUAWEI("koghuawei", "huawei"),
    SAMSUNG2("samsung2", "samsung"),
    SAMSUNG_INTERNATIONAL("samsung_international", "samsung"),
    XIAOMI("xiaomi", "xiaomi"),
    OPPO("oppo", "oppo"),
    VIVO_SOCKET("vivo_socket", "vivo"),
    SOCKET("socket", null),
    KOGSOCKET("kogsocket", null);

    private final String name;
    final String maker;

    VendorBridgeType(String name, String maker) {
        this.name = name;
        this.maker = maker;
    }

    public String getName() {
        return name;
    }

    /** The type of that name (any case), NONE for an unknown one. */
    public static VendorBridgeType getTypeByStr(String name) {
        for (VendorBridgeType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
