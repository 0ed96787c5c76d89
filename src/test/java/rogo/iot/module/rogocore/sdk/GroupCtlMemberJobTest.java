/*
 * Binds the second element of a two-element mesh switch to a new control group, checks the member
 * through each lookup, drives the group, then unbinds it; a second test shows a bind that the
 * device refuses. Both tests share one switch made once in setUp, so each test creates its own
 * control group. Each state check drains the switch's state signal before a control and awaits it
 * afterwards.
 */
package rogo.iot.module.rogocore.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.standin.SdkSession.await;
import static rogo.iot.standin.SdkSession.signal;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;
import rogo.iot.standin.SdkSession;
import rogo.iot.standin.hub.HubDevice;
import rogo.iot.standin.hub.HubStandIn;

/**
 * Group-control members against the hub stand-in: elements of a two-gang mesh switch
 * bound to and unbound from a control group, on the device and in the cloud.
 */
class GroupCtlMemberJobTest {
    /**
     * Shared by both tests and created once in setUp with two elements, so the tests must not rely
     * on each other's groups or members.
     */
    private static HubDevice wallSwitch;

    @BeforeAll
    static void setUp() throws Exception {
        SdkSession.start();
        HubStandIn hub = SdkSession.startHub("members@example.com", "secret-1");
        // The final argument 2 gives the switch two elements, which are read back as elements[0]
        // and elements[1].
        wallSwitch = SdkSession.addDevice(hub, "Switch", HubStandIn.MESH_SWITCH_MODEL, 2);
    }

    /** A bound element follows the control group and the member is stored; unbound, it leaves both. */
    @Test
    void boundElementsFollowTheGroupUntilUnbound() throws Exception {
        int first = wallSwitch.elements[0];
        int second = wallSwitch.elements[1];
        IoTGroup keys = SdkSession.result(cb -> SmartSdk.groupHandler().createGroupCtl("Night keys", cb));
        // Only the second element is bound, so the first element can show that a group control
        // does not reach unbound elements.
        IoTGroupMember member = SdkSession.result(cb -> SmartSdk.groupHandler().bindGroupCtlMember(keys.getUuid(), wallSwitch.uuid, new int[]{second}, cb));
        assertEquals(keys.getUuid(), member.getGroupId());
        assertArrayEquals(new int[]{second}, member.getElms());
        assertEquals(member.getUuid(), SmartSdk.groupHandler().getGroupCtlMember(member.getUuid()).getUuid());
        // The member is found by its own id, by its group and by its device's groups, and each
        // list holds exactly this one entry.
        assertEquals(List.of(member.getUuid()), SmartSdk.groupHandler().getGroupCtlMembers(keys.getUuid()).stream().map(IoTGroupMember::getUuid).toList());
        assertEquals(List.of(keys.getUuid()), SmartSdk.groupHandler().getCtlGroupByDevice(wallSwitch.uuid).stream().map(IoTGroup::getUuid).toList());

        // Permits left by earlier state changes are drained first, so the await below returns on
        // the change this group control causes and not on an older one.
        signal("state:" + wallSwitch.uuid).drainPermits();
        SmartSdk.controlHandler().controlGroupPower(keys.getUuid(), true, 0, null);
        await("state:" + wallSwitch.uuid);
        // Turning the group on switches on the bound second element, while the first element stays
        // off.
        assertTrue(SmartSdk.stateHandler().getObjState(wallSwitch.uuid).isOn(second));
        assertFalse(SmartSdk.stateHandler().getObjState(wallSwitch.uuid).isOn(first));

        CompletableFuture<Boolean> unbound = new CompletableFuture<>();
        SmartSdk.groupHandler().unboundGroupCtlMember(keys.getUuid(), wallSwitch.uuid, unbound::complete);
        assertTrue(unbound.get(SdkSession.TIMEOUT, TimeUnit.SECONDS));
        // After unbinding, the lookup by device and group returns null and the device's member
        // list is empty.
        assertNull(SmartSdk.groupHandler().getGroupCtlMember(wallSwitch.uuid, keys.getUuid()));
        assertTrue(SmartSdk.groupHandler().getGroupCtlMembersByDevice(wallSwitch.uuid).isEmpty());

        // the group's off no longer reaches the element; the device control sent after it does
        signal("state:" + wallSwitch.uuid).drainPermits();
        SmartSdk.controlHandler().controlGroupPower(keys.getUuid(), false, 0, null);
        SmartSdk.controlHandler().controlDevicePower(wallSwitch.uuid, first, true, null);
        await("state:" + wallSwitch.uuid);
        // Only the device control changes the state, so the second element keeps what the group's
        // earlier on gave it, which shows the later off was not applied.
        assertArrayEquals(new int[]{1, 1}, wallSwitch.get(second, 1));
    }

    /** The cloud member is written only once the device has bound: an element it lacks is refused and nothing is stored. */
    @Test
    void bindRefusedByTheDeviceStoresNoMember() throws Exception {
        // A fresh group is used, so a member left over from the other test cannot satisfy the null
        // check below.
        IoTGroup keys = SdkSession.result(cb -> SmartSdk.groupHandler().createGroupCtl("Spare keys", cb));
        ExecutionException refused = assertThrows(ExecutionException.class, () -> SdkSession.<IoTGroupMember>result(
                cb -> SmartSdk.groupHandler().bindGroupCtlMember(keys.getUuid(), wallSwitch.uuid, new int[]{0x7FFF}, cb)));
        assertEquals("-1 failure by reason unknown", refused.getCause().getMessage());
        // The null lookup shows that the refusal also stopped the cloud write.
        assertNull(SmartSdk.groupHandler().getGroupCtlMember(wallSwitch.uuid, keys.getUuid()));
    }
}
