/*
 * Opens the SDK's own SQLite store through RogoApp.init and checks that rows written through the
 * IDao come back intact. init points the data folder at a new temp directory, waits for init's
 * callback and then takes RogoApp.dao(), which both tests share. One test round-trips a RogoDevice
 * keyed by uuid, including its converter-stored element infos. The other stores element states
 * keyed by eid and element.
 */
package rogo.iot.module.rogocoreimpl.app;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocoreimpl.app.define.DaoConst;
import rogo.iot.module.rogocoreimpl.entity.RogoDevice;
import rogo.iot.module.rogocoreimpl.entity.RogoElementState;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The SDK's own store, as RogoApp.init opens it: its entities, keys and converters on SQLite.
 */
class RogoAppDaoTest {

    private static IDao dao;

    @BeforeAll
    static void init() throws Exception {
        // Must be set before RogoApp.init so the store opens in an empty folder and rows from
        // earlier runs cannot affect the counts below.
        System.setProperty("rogo.iot.data.dir", Files.createTempDirectory("rogo-app").toString());
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        RogoApp.init(new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                done.complete(true);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                done.complete(false);
            }
        });
        // onFailure completes with false rather than failing the future, so a failed init shows up
        // as this assertion; no callback within 10 seconds throws a TimeoutException.
        assertEquals(true, done.get(10, TimeUnit.SECONDS));
        dao = RogoApp.dao();
    }

    @Test
    void deviceKeepsConverterStoredElementInfos() {
        RogoDevice device = new RogoDevice("dev-1", "Lamp");
        device.setMac("aabbccddeeff");
        HashMap<Integer, IoTElementInfo> infos = new HashMap<>();
        // Element 2 maps to attributes {1, 28}; the map only comes back equal if the converter
        // stores it and reads it back correctly.
        infos.put(2, new IoTElementInfo(new int[]{1, 28}));
        device.setElementInfos(infos);
        dao.insertOrReplace(device);

        RogoDevice read = dao.getItem(RogoDevice.class, DaoConst.DAO_UUID, new Object[]{"dev-1"});
        assertEquals("Lamp", read.getLabel());
        assertArrayEquals(new int[]{1, 28}, read.getElementInfos().get(2).getAttrs());
        // Key given as a plain String instead of an array; an unknown uuid yields null rather than
        // an exception.
        assertNull(dao.getItem(RogoDevice.class, DaoConst.DAO_UUID, "no-such-device"));
    }

    @Test
    void elementStatesAreKeptPerEidAndElement() {
        // Arguments are eid, element and type: the reads below find this row under key {7, 1}, and
        // type 4 for element 2.
        dao.insertOrReplace(new RogoElementState(7, 1, 3));
        dao.insertOrReplace(new RogoElementState(7, 2, 4));

        // This overload returns the row as IoTElmStateBlock, the interface type the caller asks
        // for.
        IoTElmStateBlock second = dao.getItem(RogoElementState.class, IoTElmStateBlock.class, DaoConst.DAO_EID_ELM, new Object[]{7, 2});
        assertEquals(4, second.getType());
        // Both rows share eid 7, so the column query returns 2; this only holds while no other
        // test stores states for eid 7.
        assertEquals(2, dao.getItems(RogoElementState.class, "eid", 7).size());
        assertNull(dao.getItem(RogoElementState.class, DaoConst.DAO_EID_ELM, new Object[]{7, 3}));
    }
}
