/*
 * Picks, per instance, the set of BLE UUIDs for the client code given to the constructor: a
 * service, a READ and a WRITE characteristic for each of the three product lines BST_COMPACT_EU,
 * LR_MAS_EU and LR_MPC_EU. The constructor copies either the Welmevio or the Waterair constants
 * into the instance fields. The package-private getters then return those fields, so code holding
 * an instance asks for a UUID by product line and role alone. The two DFU UUIDs are public statics
 * and do not depend on the client.
 */
package fr.welmevio.connectedpool.com.ble;

import java.util.UUID;

public class BleUUID {
    /* UUID pour la connection au service DFU Welmevio*/
    public static final UUID UUID_WELMEVIO_DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID UUID_SECURED_DFU = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");

    /* listes UUID pour la connection aux services BLE Welmevio*/
    private static final UUID UUID_WELMEVIO_BST_COMPACT_EU = UUID.fromString("060B0001-4120-4BF2-9DCC-47CEDB4391C1");
    private static final UUID UUID_WELMEVIO_BST_COMPACT_EU_READ = UUID.fromString("060B0002-4120-4BF2-9DCC-47CEDB4391C1");
    private static final UUID UUID_WELMEVIO_BST_COMPACT_EU_WRITE = UUID.fromString("060B0003-4120-4BF2-9DCC-47CEDB4391C1");
    private static final UUID UUID_WELMEVIO_LR_MAS_EU = UUID.fromString("6E760001-069C-4BB0-A75E-EA7D308AAC65");
    private static final UUID UUID_WELMEVIO_LR_MAS_EU_READ = UUID.fromString("6E760002-069C-4BB0-A75E-EA7D308AAC65");
    private static final UUID UUID_WELMEVIO_LR_MAS_EU_WRITE = UUID.fromString("6E760003-069C-4BB0-A75E-EA7D308AAC65");
    private static final UUID UUID_WELMEVIO_LR_MPC_EU = UUID.fromString("A0130001-1756-4FCA-ACC2-AD73003A1E69");
    private static final UUID UUID_WELMEVIO_LR_MPC_EU_READ = UUID.fromString("A0130002-1756-4FCA-ACC2-AD73003A1E69");
    private static final UUID UUID_WELMEVIO_LR_MPC_EU_WRITE = UUID.fromString("A0130003-1756-4FCA-ACC2-AD73003A1E69");

    /* listes UUID pour la connection aux services BLE Waterair*/
    private static final UUID UUID_WATERAIR_BST_COMPACT_EU = UUID.fromString("37110001-2110-4C11-978A-27618CE83B0F");
    private static final UUID UUID_WATERAIR_BST_COMPACT_EU_READ = UUID.fromString("37110002-2110-4C11-978A-27618CE83B0F");
    private static final UUID UUID_WATERAIR_BST_COMPACT_EU_WRITE = UUID.fromString("37110003-2110-4C11-978A-27618CE83B0F");
    private static final UUID UUID_WATERAIR_LR_MAS_EU = UUID.fromString("96E90001-8515-4DA3-ACDB-0D1508E31345");
    private static final UUID UUID_WATERAIR_LR_MAS_EU_READ = UUID.fromString("96E90002-8515-4DA3-ACDB-0D1508E31345");
    private static final UUID UUID_WATERAIR_LR_MAS_EU_WRITE = UUID.fromString("96E90003-8515-4DA3-ACDB-0D1508E31345");
    private static final UUID UUID_WATERAIR_LR_MPC_EU = UUID.fromString("D4910001-FA73-4DAA-AD3A-B86BFF6F1203");
    private static final UUID UUID_WATERAIR_LR_MPC_EU_READ = UUID.fromString("D4910002-FA73-4DAA-AD3A-B86BFF6F1203");
    private static final UUID UUID_WATERAIR_LR_MPC_EU_WRITE = UUID.fromString("D4910003-FA73-4DAA-AD3A-B86BFF6F1203");

    /**
     * Every field starts as UUID(0, 0) rather than null, so the getters never return null, even
     * for an unknown client; only the constructor reassigns these private fields.
     */
    private UUID mUUID_BST_COMPACT_EU = new UUID(0, 0);
    private UUID mUUID_BST_COMPACT_EU_READ = new UUID(0, 0);
    private UUID mUUID_BST_COMPACT_EU_WRITE = new UUID(0, 0);
    private UUID mUUID_LR_MAS_EU = new UUID(0, 0);
    private UUID mUUID_LR_MAS_EU_READ = new UUID(0, 0);
    private UUID mUUID_LR_MAS_EU_WRITE = new UUID(0, 0);
    private UUID mUUID_LR_MPC_EU = new UUID(0, 0);
    private UUID mUUID_LR_MPC_EU_READ = new UUID(0, 0);
    private UUID mUUID_LR_MPC_EU_WRITE = new UUID(0, 0);

    /**
     * Only CLIENT_WELMEVIO and CLIENT_WATERAIR fill the fields. Any other value leaves all nine at
     * UUID(0, 0), which matches none of the UUIDs listed above.
     */
    BleUUID(int client) {
        // Case labels must be compile-time constants, so CLIENT_WELMEVIO (1) and CLIENT_WATERAIR
        // (7) have to stay static final with constant values; e.g. client 7 takes the Waterair
        // branch and client 2 falls to default.
        switch (client) {
            case CtesBLEWFV4.CLIENT_WELMEVIO:
                mUUID_BST_COMPACT_EU = UUID_WELMEVIO_BST_COMPACT_EU;
                mUUID_BST_COMPACT_EU_READ = UUID_WELMEVIO_BST_COMPACT_EU_READ;
                mUUID_BST_COMPACT_EU_WRITE = UUID_WELMEVIO_BST_COMPACT_EU_WRITE;
                mUUID_LR_MAS_EU = UUID_WELMEVIO_LR_MAS_EU;
                mUUID_LR_MAS_EU_READ = UUID_WELMEVIO_LR_MAS_EU_READ;
                mUUID_LR_MAS_EU_WRITE = UUID_WELMEVIO_LR_MAS_EU_WRITE;
                mUUID_LR_MPC_EU = UUID_WELMEVIO_LR_MPC_EU;
                mUUID_LR_MPC_EU_READ = UUID_WELMEVIO_LR_MPC_EU_READ;
                mUUID_LR_MPC_EU_WRITE = UUID_WELMEVIO_LR_MPC_EU_WRITE;
                break;
            case CtesBLEWFV4.CLIENT_WATERAIR:
                mUUID_BST_COMPACT_EU = UUID_WATERAIR_BST_COMPACT_EU;
                mUUID_BST_COMPACT_EU_READ = UUID_WATERAIR_BST_COMPACT_EU_READ;
                mUUID_BST_COMPACT_EU_WRITE = UUID_WATERAIR_BST_COMPACT_EU_WRITE;
                mUUID_LR_MAS_EU = UUID_WATERAIR_LR_MAS_EU;
                mUUID_LR_MAS_EU_READ = UUID_WATERAIR_LR_MAS_EU_READ;
                mUUID_LR_MAS_EU_WRITE = UUID_WATERAIR_LR_MAS_EU_WRITE;
                mUUID_LR_MPC_EU = UUID_WATERAIR_LR_MPC_EU;
                mUUID_LR_MPC_EU_READ = UUID_WATERAIR_LR_MPC_EU_READ;
                mUUID_LR_MPC_EU_WRITE = UUID_WATERAIR_LR_MPC_EU_WRITE;
                break;
            default:
                break;
        }
    }

    /**
     * Like the eight getters below, this returns the field set once by the constructor; nothing in
     * the class changes it afterwards.
     */
    UUID getUUID_BST_COMPACT_EU() {
        return mUUID_BST_COMPACT_EU;
    }

    UUID getUUID_BST_COMPACT_EU_READ() {
        return mUUID_BST_COMPACT_EU_READ;
    }

    UUID getUUID_BST_COMPACT_EU_WRITE() {
        return mUUID_BST_COMPACT_EU_WRITE;
    }

    UUID getUUID_LR_MAS_EU() {
        return mUUID_LR_MAS_EU;
    }

    UUID getUUID_LR_MAS_EU_READ() {
        return mUUID_LR_MAS_EU_READ;
    }

    UUID getUUID_LR_MAS_EU_WRITE() {
        return mUUID_LR_MAS_EU_WRITE;
    }

    /**
     * The LR_MPC_EU trio, like the other two, is assigned as a whole in one switch branch, so the
     * service and its READ and WRITE characteristics always come from the same client.
     */
    UUID getUUID_LR_MPC_EU() {
        return mUUID_LR_MPC_EU;
    }

    UUID getUUID_LR_MPC_EU_READ() {
        return mUUID_LR_MPC_EU_READ;
    }

    UUID getUUID_LR_MPC_EU_WRITE() {
        return mUUID_LR_MPC_EU_WRITE;
    }
}
