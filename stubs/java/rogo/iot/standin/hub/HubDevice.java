package rogo.iot.standin.hub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

/**
 * Stand-in for one device of a location's hub ({@link HubStandIn}): the gateway itself or an end
 * device behind it, as the cloud stand-in stores it (uuid, eid, elements), with the state of each
 * element (attribute value arrays {attr, v...}, the ids of IoTElmStateBlock), the group elements
 * it is bound to, a log of the values each attribute took, the smarts it holds and its firmware.
 */
public final class HubDevice {
    /** One element of a device. */
    public record Element(HubDevice device, int elm) {
    }

    /** One logged value: when, and the attribute value array. */
    public static final class Reading {
        public final long time;
        public final int[] value;

        Reading(long time, int[] value) {
            this.time = time;
            this.value = value;
        }
    }

    public final String uuid;
    public final int eid;
    public final String mac;
    public final String productId;
    public final int protocol;
    public final int devType;
    /** Its elements; an element that joins or leaves later ({@link #addElement}) gives a new array. */
    public volatile int[] elements;
    /** The attributes its elements support (the product model's). */
    private final Set<Integer> attrs = new HashSet<>();
    private final Map<Integer, Map<Integer, int[]>> states = new HashMap<>();
    /** Group element to the elements of this device bound to it. */
    private final Map<Integer, Set<Integer>> groups = new HashMap<>();
    private final Map<Long, List<Reading>> logs = new HashMap<>();
    /** The firmware every stand-in device leaves the factory with. */
    public static final String FACTORY_FIRMWARE = "1.0.0";
    /** The firmware it runs (OtaAnswers). */
    public volatile String firmVer = FACTORY_FIRMWARE;
    /** By smid: the commands of the smarts it runs (SmartAnswers). */
    public final Map<Integer, SmartCmd> smartCmds = new ConcurrentHashMap<>();
    /** By smid: the trigger (block 5A: type, smid, smart type, subtype, eid, elm, condition, cfm) of the smarts watching it. */
    public final Map<Integer, int[]> triggers = new ConcurrentHashMap<>();
    /** On the gateway, by schedule uuid: the smid, then the day-week times (block 7D). */
    public final Map<String, int[]> schedules = new ConcurrentHashMap<>();

    /** A smart's commands on a device: element to attribute value array, and how many binds it took (its cfm). */
    public static final class SmartCmd {
        public final Map<Integer, int[]> cmds = new ConcurrentHashMap<>();
        public volatile int cfm;
    }
    /**
     * A command the device answers later, when its user acts (an IR learn, a Spotify pairing),
     * and the code the user must give back (the pairing code); null if none. Hub thread only.
     */
    HubCommand waiting;
    String waitingCode;

    public HubDevice(String uuid, int eid, String mac, String productId, int protocol, int devType, int[] elements, int[] attrs) {
        this.uuid = uuid;
        this.eid = eid;
        this.mac = mac;
        this.productId = productId;
        this.protocol = protocol;
        this.devType = devType;
        this.elements = elements;
        for (int attr : attrs) {
            this.attrs.add(attr);
        }
        for (int elm : elements) {
            states.put(elm, new LinkedHashMap<>());
        }
    }

    /** An element joins the device (a gateway takes an RF device as an element) with its attributes. */
    public synchronized void addElement(int elm, int... attrs) {
        if (states.putIfAbsent(elm, new LinkedHashMap<>()) == null) {
            elements = IntStream.concat(IntStream.of(elements), IntStream.of(elm)).toArray();
        }
        for (int attr : attrs) {
            this.attrs.add(attr);
        }
    }

    /** The element leaves the device; false if it had none such. */
    public synchronized boolean removeElement(int elm) {
        if (states.remove(elm) == null) {
            return false;
        }
        elements = IntStream.of(elements).filter(e -> e != elm).toArray();
        return true;
    }

    public boolean hasElement(int elm) {
        return states.containsKey(elm);
    }

    public boolean supports(int attr) {
        return attrs.contains(attr);
    }

    /** The device changes by itself (a button, a reading): stored and logged, reported to no one. */
    public synchronized void set(int elm, int... value) {
        states.get(elm).put(value[0], value.clone());
        logs.computeIfAbsent(key(elm, value[0]), k -> new ArrayList<>()).add(new Reading(System.currentTimeMillis(), value.clone()));
    }

    /** The value array of the attribute, or null. */
    public synchronized int[] get(int elm, int attr) {
        int[] value = states.get(elm).get(attr);
        return value != null ? value.clone() : null;
    }

    /** Every attribute value array of the element. */
    public synchronized List<int[]> state(int elm) {
        return new ArrayList<>(states.get(elm).values());
    }

    /** The values the attribute took on that day (year, day of year, local calendar), oldest first. */
    public synchronized List<Reading> log(int elm, int attr, int year, int dayOfYear) {
        List<Reading> day = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        for (Reading reading : logs.getOrDefault(key(elm, attr), List.of())) {
            calendar.setTimeInMillis(reading.time);
            if (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.DAY_OF_YEAR) == dayOfYear) {
                day.add(reading);
            }
        }
        return day;
    }

    /** Binds elements to a group element (replacing what was bound to it); none unbinds. */
    public synchronized void bindGroup(int groupElm, int... elms) {
        if (elms.length == 0) {
            groups.remove(groupElm);
        } else {
            Set<Integer> bound = new HashSet<>();
            for (int elm : elms) {
                bound.add(elm);
            }
            groups.put(groupElm, bound);
        }
    }

    /** The elements bound to the group element, in element order. */
    public synchronized List<Integer> groupElements(int groupElm) {
        List<Integer> bound = new ArrayList<>();
        for (int elm : elements) {
            if (groups.getOrDefault(groupElm, Set.of()).contains(elm)) {
                bound.add(elm);
            }
        }
        return bound;
    }

    private static long key(int elm, int attr) {
        return ((long) elm << 32) | attr;
    }
}
