/*
 * Part of the backend stand-in (see Backend): patrol devices, their settings and registration.
 */
package backend;

import java.util.ArrayList;
import java.util.Map;

import static backend.Store.map;

public class DeviceApi {
    static void register(Backend b) {
    }

    /** Stores a new device of a customer. */
    public static Map<String, Object> newDevice(Store store, long customerId, String code, String name, Long areaId) {
        return store.table("devices").insert(map("customerId", customerId, "code", code, "name", name,
                "areaId", areaId, "model", 1, "addCheckpoint", 0, "lineIds", new ArrayList<Long>()));
    }
}
