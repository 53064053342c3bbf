/*
 * Stand-in for the MPT5 taximeter and its FP5 printer part, a device that is not rebuilt here.
 * It pairs over Robolectric's shadow Bluetooth as "BT-MPT5", holds the socket that the app connects to,
 * checks each frame the app sends (mark, length, CRC) and answers it from the state it keeps: the ride,
 * its parameters, the driver, the tariffs, the switches, GPS positions and ride texts, the memory areas and
 * the printout, the lists, and the work shifts with their rides. It sends the taximeter's state regularly.
 * A run or test gives it its data through its fields and methods, or load(Properties).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaximeterStandIn {
    public static final String NAME = "BT-MPT5";
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final Charset TEXT = Charset.forName("windows-1250");
    static final int MARK = 0xA7, ADDRESS = 0x06, MAX_FRAME = 255;
    static final long KEY = -1407459754L; // the protocol's key for parameter writes

    // request types (the protocol's command numbers)
    static final int PARAM_GET = 1, PARAM_SET = 3, TAXIMETER = 7, TAXIMETER_ANSWER = 8, WRITE_BMP_AND_UT = 13,
            READ_LIST_ROW = 21, GET_LIST_INFO = 35, DRIVER_LOGIN = 48, DRIVER_LOGOUT = 50, PRINT_EXTERNAL = 56,
            SET_GPS = 74, SET_RIDE_TEXT = 76, WAKEUP = 78, LIST_ROW_EVENT = 81, PRINT_SET = 83,
            START_CONTRACT = 86, PRINT_EXTERNAL_WITH_HEAD = 90, START_TARIFF = 92;
    // taximeter commands
    static final int CONFIG_PARAM = 0x04, TARIFF_ITEM = 0x14, RIDE_PARAM = 0x1A, STATE_CHANGE = 0x20, SYSTEM_PARAM = 0x24;
    // taximeter states
    public static final int ASLEEP = 1, FREE = 2, OFF = 3, HIRED = 10, KASA = 11, HIRED_FIXED = 20, KASA_FIXED = 21;
    // individual parameters
    public static final int DRIVER_IDENTIFICATION = 21, FP5_ACTUAL_STATE = 58, MULTI_DRIVER_SYSTEM_ENABLE = 66,
            CAB_COMPANY_BODY = 70, ACTUAL_GPS = 82, START_RIDE_GPS = 83, END_RIDE_GPS = 84, PARAMETER_COUNT = 101;
    // lists
    public static final int SMART_TARIFF_LIST = 0, SMART_TARIFF_GROUP_LIST = 1, RELATIVE_DISCOUNT_LIST = 4,
            RIDES_LIST = 6, WORK_SHIFT_LIST = 10, VAT_LIST = 11;
    static final int MEMORY_SIZE = 16384, EXTERNAL_PRINTOUT = 3;

    public static class Tariff {
        public boolean enabled;
        public String name = "";
        public int initialCharge, initialDistanceM, initialTimeS, pricePerKm, pricePerMin; // money in hundredths
    }

    public static class Ride {
        public int number, distance, price, supplement, fareVatPromile, supplementVatPromile, paymentType, customerNumber;
        public boolean storno;
        public int[] begin = {1, 1, 26, 8, 0, 0}, end = {1, 1, 26, 8, 30, 0}; // day, month, year, hour, minute, second
        public int[] tariffs = {1};
    }

    public static class Shift {
        public int number;
        public String driverNumber = "1", plate = "";
        public int[] begin = {1, 1, 26, 6, 0, 0}, end = {1, 1, 26, 14, 0, 0};
        public int[] beginTotalizers = new int[16], endTotalizers = new int[16];
        public List<Ride> rides = new ArrayList<>();
    }

    // what a run or test gives it, and what the app changes
    public int serial = 1001;
    public String plate = "ABC123";
    public int state = FREE;
    public boolean wakeable = true, woken, paperOut, printerBusy;
    public String driver = "";
    public int driverBirthYear;
    public final Tariff[] tariffs = new Tariff[100];
    public int tariffVersion = 1;
    public final byte[] tariffChange = new byte[10];
    public final int[] parameters = new int[PARAMETER_COUNT];
    public String[] company = {"", "", "", "", ""};
    public int[] sealBroken;
    public final List<Shift> shifts = new ArrayList<>();
    public int shiftCapacity = 20, rideCapacity = 200;

    // the ride
    public int tariff = 1, fare, supplement, discountAbsolute, discountPercent;
    public byte[] tariffName = new byte[11], fareName = new byte[11], supplementName = new byte[11],
            discountAbsoluteName = new byte[11], discountPercentName = new byte[11];
    public byte[] actualGps = new byte[11], startGps = new byte[11], endGps = new byte[11];
    public String startText = "", endText = "";
    int[] rideBegin = new int[6], rideEnd = new int[6];

    public final Map<Integer, byte[]> memories = new HashMap<>();
    public final List<String> printout = Collections.synchronizedList(new ArrayList<>());
    final Map<Integer, Map<Integer, byte[]>> listRows = new HashMap<>();

    BluetoothDevice device;
    volatile BluetoothSocket socket;
    volatile boolean running;
    final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    Thread reader, writer;

    public TaximeterStandIn() {
        for (int i = 1; i < tariffs.length; i++) tariffs[i] = new Tariff();
    }

    /** Pairs the taximeter with Robolectric's Bluetooth adapter and starts answering. */
    public void pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        newSocket();
        running = true;
        reader = new Thread(this::readLoop, "taximeter-read");
        writer = new Thread(this::writeLoop, "taximeter-write");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        if (writer != null) writer.join(2000);
    }

    // the shared socket that the app connects to; after the app closed it, a new one for its next connect
    void newSocket() throws IOException {
        ShadowBluetoothDevice.reset();
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    // polls what the app wrote (the app does not flush, so a blocking read would wake only once a second);
    // after the app closed the socket, makes a new one for its next connect
    void readLoop() {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        boolean connected = false;
        while (running) {
            BluetoothSocket s = socket;
            try {
                InputStream in = shadowOf(s).getOutputStreamSink();
                int n = in.available();
                if (n > 0) {
                    n = in.read(buffer, 0, Math.min(n, buffer.length));
                    received.write(buffer, 0, n);
                    byte[] rest = takeFrames(received.toByteArray());
                    received.reset();
                    received.write(rest, 0, rest.length);
                    continue;
                }
                if (s.isConnected()) {
                    connected = true;
                } else if (connected) {
                    connected = false;
                    received.reset();
                    newSocket();
                }
                Thread.sleep(5);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    // handles each whole frame at the front; returns the bytes not yet handled
    byte[] takeFrames(byte[] bytes) {
        int at = 0;
        while (at < bytes.length) {
            if ((bytes[at] & 0xFF) != MARK) {
                at++;
                continue;
            }
            if (bytes.length - at < 2) break;
            int length = bytes[at + 1] & 0xFF;
            if (length < 7) {
                at++;
                continue;
            }
            if (bytes.length - at < length) break;
            byte[] frame = Arrays.copyOfRange(bytes, at, at + length);
            if (frameIsValid(frame)) {
                handle(frame);
                at += length;
            } else {
                at++;
            }
        }
        return Arrays.copyOfRange(bytes, at, bytes.length);
    }

    static boolean frameIsValid(byte[] frame) {
        int n = frame.length;
        return n >= 7 && (frame[0] & 0xFF) == MARK && (frame[1] & 0xFF) == n && frame[2] == ADDRESS
                && crc(frame, 0, n - 2, 0xFFFF) == u16(frame, n - 2);
    }

    static int crc(byte[] data, int from, int to, int start) {
        int crc = start;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }

    static byte[] frame(int type, byte[] data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) MARK;
        frame[1] = (byte) frame.length;
        frame[2] = ADDRESS;
        frame[3] = (byte) type;
        System.arraycopy(data, 0, frame, 4, data.length);
        int crc = crc(frame, 0, frame.length - 2, 0xFFFF);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    void writeLoop() {
        long nextState = 0;
        while (running) {
            try {
                byte[] frame = outgoing.poll(50, TimeUnit.MILLISECONDS);
                if (frame != null) write(frame);
            } catch (InterruptedException e) {
                return;
            }
            if (System.currentTimeMillis() >= nextState) {
                write(frame(TAXIMETER_ANSWER, concat(new byte[] {1, 0}, stateBytes())));
                nextState = System.currentTimeMillis() + 500;
            }
        }
    }

    void write(byte[] frame) {
        BluetoothSocket s = socket;
        if (!s.isConnected()) return;
        try {
            OutputStream out = shadowOf(s).getInputStreamFeeder();
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            // the app closed the socket or stopped reading: nothing to deliver to
        }
    }

    void send(int type, int telId, byte... data) {
        outgoing.add(frame(type, concat(new byte[] {(byte) telId}, data)));
    }

    void answer(int request, int telId, byte... data) {
        send(request + 1, telId, data);
    }

    void taximeterAnswer(int command, int telId, byte... data) {
        outgoing.add(frame(TAXIMETER_ANSWER, concat(new byte[] {(byte) (command + 1), (byte) telId}, data)));
    }

    synchronized void handle(byte[] frame) {
        int type = frame[3] & 0xFF;
        int end = frame.length - 2;
        if (type == TAXIMETER) {
            taximeterRequest(frame[4] & 0xFF, frame[5], Arrays.copyOfRange(frame, 6, end));
            return;
        }
        int telId = frame[4];
        if (type == PARAM_SET) {
            int seed = u16(frame, 9);
            boolean keyOk = (int) ((((long) seed << 16) | seed) ^ KEY) == s32(frame, 5);
            byte[] data = Arrays.copyOfRange(frame, 11, end);
            if (keyOk && u16(data, 0) < PARAMETER_COUNT) {
                parameters[u16(data, 0)] = s32(data, 2);
                answer(type, telId, (byte) 0);
            } else {
                answer(type, telId, (byte) 0xFF);
            }
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 5, end);
        switch (type) {
            case PARAM_GET: {
                byte[] value = parameter(u16(data, 0));
                if (value == null) answer(type, telId, (byte) 1, data[0], data[1]);
                else answer(type, telId, concat(new byte[] {0, data[0], data[1]}, value));
                break;
            }
            case WRITE_BMP_AND_UT: {
                int address = u16(data, 7);
                byte[] memory = memories.computeIfAbsent(data[0] & 0xFF, id -> new byte[MEMORY_SIZE]);
                int length = data.length - 9;
                if (address + length > MEMORY_SIZE) {
                    answer(type, telId, (byte) 1);
                } else {
                    System.arraycopy(data, 9, memory, address, length);
                    answer(type, telId, (byte) 0);
                }
                break;
            }
            case PRINT_EXTERNAL:
            case PRINT_EXTERNAL_WITH_HEAD:
                answer(type, telId, printExternalMemory());
                break;
            case PRINT_SET:
                answer(type, telId, printSet(data));
                break;
            case GET_LIST_INFO:
                answer(type, telId, listInfo(u16(data, 0)));
                break;
            case READ_LIST_ROW:
                readListRow(telId, u16(data, 0), u16(data, 2));
                break;
            case DRIVER_LOGIN:
                answer(type, telId, login(text(data, 0, 30), u16(data, 31)));
                break;
            case DRIVER_LOGOUT:
                answer(type, telId, logout());
                break;
            case SET_GPS:
                actualGps = Arrays.copyOf(data, 11);
                answer(type, telId, (byte) 0);
                break;
            case SET_RIDE_TEXT:
                startText = text(data, 0, 25);
                endText = text(data, 25, 25);
                answer(type, telId, (byte) 0);
                break;
            case WAKEUP:
                if (state == ASLEEP && wakeable) woken = true;
                break;
            case START_CONTRACT:
                answer(type, telId, startFixedPrice(Arrays.copyOf(data, 11), s32(data, 11)));
                break;
            case START_TARIFF:
                answer(type, telId, startTariffRide(data[0] & 0xFF));
                break;
            default:
                send(0, telId, (byte) type);
        }
    }

    void taximeterRequest(int command, byte telId, byte[] data) {
        switch (command) {
            case STATE_CHANGE:
                taximeterAnswer(command, telId, changeState(data[0]));
                break;
            case RIDE_PARAM:
                taximeterAnswer(command, telId, rideParameter(u16(data, 0), data));
                break;
            case TARIFF_ITEM: {
                int id = data[0] & 0xFF;
                if (id < 1 || id > 99) taximeterAnswer(command, telId, (byte) 1, data[0]);
                else taximeterAnswer(command, telId, concat(new byte[] {0, data[0]}, tariffItem(tariffs[id])));
                break;
            }
            case SYSTEM_PARAM:
            case CONFIG_PARAM: {
                byte[] value = command == SYSTEM_PARAM ? systemParameter(u16(data, 0)) : configParameter(u16(data, 0));
                if (value == null) taximeterAnswer(command, telId, (byte) 1, data[0], data[1]);
                else taximeterAnswer(command, telId, concat(new byte[] {0, data[0], data[1]}, value));
                break;
            }
            default:
                taximeterAnswer(command, telId, (byte) 0xFF);
        }
    }

    // ---- the ride ----

    byte changeState(int newState) {
        boolean allowed;
        switch (newState) {
            case HIRED: allowed = state == FREE; break;
            case KASA: allowed = state == HIRED; break;
            case KASA_FIXED: allowed = state == HIRED_FIXED; break;
            case FREE: allowed = state == KASA || state == KASA_FIXED || (state == ASLEEP && woken); break;
            default: allowed = false;
        }
        if (!allowed) return 1;
        if (newState == HIRED) startRide(tariffs[tariff].initialCharge, tariffName);
        if (newState == KASA || newState == KASA_FIXED) {
            endGps = actualGps.clone();
            rideEnd = now();
        }
        if (newState == FREE) {
            woken = false;
            fare = 0;
        }
        state = newState;
        return 0;
    }

    void startRide(int price, byte[] name) {
        fare = price;
        fareName = name.clone();
        startGps = actualGps.clone();
        rideBegin = now();
        rideEnd = new int[6];
    }

    byte rideParameter(int id, byte[] data) {
        switch (id) {
            case 1: {
                int number = data[2] & 0xFF;
                if (number < 1 || number > 99 || !tariffs[number].enabled) return 1;
                tariff = number;
                tariffName = Arrays.copyOfRange(data, 3, 14);
                return 0;
            }
            case 2:
                supplement = s32(data, 2);
                supplementName = Arrays.copyOfRange(data, 6, 17);
                return 0;
            case 3:
                discountAbsolute = s32(data, 2);
                discountAbsoluteName = Arrays.copyOfRange(data, 6, 17);
                return 0;
            case 4:
                if ((data[2] & 0xFF) > 100) return 1;
                discountPercent = data[2] & 0xFF;
                discountPercentName = Arrays.copyOfRange(data, 3, 14);
                return 0;
            default:
                return 1;
        }
    }

    byte startFixedPrice(byte[] name, int price) {
        if (state != FREE) return 2;
        if (price <= 0) return 3;
        startRide(price, name);
        state = HIRED_FIXED;
        return 0;
    }

    byte startTariffRide(int number) {
        if (parameters[MULTI_DRIVER_SYSTEM_ENABLE] != 0 && driver.isEmpty()) return 2;
        if (state != FREE) return 3;
        if (number < 1 || number > 99 || !tariffs[number].enabled) return 4;
        tariff = number;
        tariffName = Arrays.copyOf(tariffs[number].name.getBytes(TEXT), 11);
        startRide(tariffs[number].initialCharge, tariffName);
        state = HIRED;
        return 0;
    }

    byte login(String number, int birthYear) {
        if (state != FREE) return 1;
        if (!driver.isEmpty()) return 5;
        if (!number.matches("[0-9]{1,6}")) return 7;
        driver = number;
        driverBirthYear = birthYear;
        return 0;
    }

    byte logout() {
        if (state != FREE) return 1;
        if (driver.isEmpty()) return 5;
        driver = "";
        return 0;
    }

    /** The 133 bytes of the state broadcast. */
    synchronized byte[] stateBytes() {
        byte[] s = new byte[133];
        putDate(s, 0, now());
        put32(s, 6, serial);
        s[10] = (byte) state;
        putDate(s, 13, rideBegin);
        putDate(s, 19, rideEnd);
        s[54] = (byte) tariff;
        System.arraycopy(tariffName, 0, s, 55, 11);
        put32(s, 66, tariffs[tariff].initialCharge);
        put32(s, 70, fare);
        System.arraycopy(fareName, 0, s, 74, 11);
        put32(s, 85, supplement);
        System.arraycopy(supplementName, 0, s, 89, 11);
        put32(s, 100, discountAbsolute);
        System.arraycopy(discountAbsoluteName, 0, s, 104, 11);
        put32(s, 115, fare * discountPercent / 100);
        s[119] = (byte) discountPercent;
        System.arraycopy(discountPercentName, 0, s, 120, 11);
        return s;
    }

    public synchronized void setState(int newState) {
        state = newState;
    }

    // ---- parameters ----

    byte[] parameter(int id) {
        switch (id) {
            case DRIVER_IDENTIFICATION:
                return concat(Arrays.copyOf(driver.getBytes(TEXT), 31), new byte[] {(byte) (driverBirthYear >> 8), (byte) driverBirthYear});
            case FP5_ACTUAL_STATE:
                return int32(state != ASLEEP ? 1 : woken ? 9 : 8);
            case CAB_COMPANY_BODY: {
                byte[] body = new byte[176];
                for (int i = 0; i < 5; i++) {
                    byte[] line = company[i].getBytes(TEXT);
                    System.arraycopy(line, 0, body, i * 40, Math.min(line.length, i < 4 ? 39 : 15));
                }
                return body;
            }
            case ACTUAL_GPS: return actualGps.clone();
            case START_RIDE_GPS: return startGps.clone();
            case END_RIDE_GPS: return endGps.clone();
            default:
                return id < PARAMETER_COUNT ? int32(parameters[id]) : null;
        }
    }

    byte[] systemParameter(int id) {
        switch (id) {
            case 20: return int32(tariffVersion);
            case 14: return tariffChange.clone();
            case 10: {
                byte[] seal = new byte[10];
                if (sealBroken != null) {
                    seal[1] = 1;
                    putDate(seal, 4, sealBroken);
                }
                return seal;
            }
            default: return null;
        }
    }

    byte[] configParameter(int id) {
        return id == 2017 ? concat(plate.getBytes(TEXT), new byte[1]) : null;
    }

    static byte[] tariffItem(Tariff t) {
        byte[] item = new byte[13];
        item[0] = (byte) (t.enabled ? 1 : 0);
        put32(item, 1, t.initialCharge);
        put16(item, 5, t.initialDistanceM);
        put16(item, 7, t.initialTimeS);
        put16(item, 9, t.pricePerKm);
        put16(item, 11, t.pricePerMin);
        return item;
    }

    // ---- memories and printing ----

    /** The elements stored in a memory area up to the end-of-print command, each [id, data...]. */
    public synchronized List<byte[]> elements(int memoryId) {
        byte[] memory = memories.getOrDefault(memoryId, new byte[MEMORY_SIZE]);
        List<byte[]> elements = new ArrayList<>();
        int at = 0;
        while (true) {
            int length = memory[at + 1] & 0xFF;
            if ((memory[at] & 0xFF) != 0xA5 || length < 4 || at + length > MEMORY_SIZE)
                throw new IllegalStateException("no element at " + at);
            byte check = (byte) 0xCA;
            for (int i = at; i < at + length - 1; i++) check ^= memory[i];
            if (check != memory[at + length - 1]) throw new IllegalStateException("bad check byte at " + at);
            byte[] element = Arrays.copyOfRange(memory, at + 2, at + length - 1);
            if (element[0] == 2 && element[1] == 0) return elements; // the end-of-print command
            elements.add(element);
            at += length;
        }
    }

    byte printExternalMemory() {
        if (paperOut || printerBusy) return 1;
        List<byte[]> elements;
        try {
            elements = elements(EXTERNAL_PRINTOUT);
        } catch (IllegalStateException e) {
            return (byte) 0xFF;
        }
        for (byte[] e : elements) printout.add(printLine(e));
        return 0;
    }

    /** A text row as "align font: text", a bitmap line as "align offset: #### " with one mark per bit. */
    public static String printLine(byte[] element) {
        String[] align = {"?", "left", "center", "right"};
        if (element[0] == 0) {
            int end = 7;
            while (end < element.length && element[end] != 0) end++;
            return align[element[4] & 3] + " font" + element[1] + ": " + new String(element, 7, end - 7, TEXT);
        }
        StringBuilder line = new StringBuilder(align[element[1] & 3] + " " + u16(element, 2) + ": ");
        for (int i = 7; i < 7 + u16(element, 5) / 8 && i < element.length; i++)
            for (int bit = 7; bit >= 0; bit--) line.append((element[i] >> bit & 1) != 0 ? '#' : ' ');
        return line.toString();
    }

    byte printSet(byte[] data) {
        if (paperOut) return 1;
        if (printerBusy) return 3;
        if (data[0] < 0 || data[0] > 11) return 4;
        printout.add("print set " + data[0] + (data.length >= 3 ? " id " + u16(data, 1) : ""));
        return 0;
    }

    // ---- lists ----

    public synchronized void putListRow(int list, int item, byte[] row) {
        listRows.computeIfAbsent(list, l -> new HashMap<>()).put(item, row);
    }

    /** A contract, discount, surcharge or VAT list item: name, then the value as that list holds it. */
    public void putListItem(int list, int item, String name, int value) {
        byte[] row = Arrays.copyOf(name.getBytes(TEXT), 15);
        if (list == RELATIVE_DISCOUNT_LIST) row[11] = (byte) value;
        else if (list == VAT_LIST) put16(row, 11, value);
        else put32(row, 11, value);
        putListRow(list, item, row);
    }

    public void putSmartTariff(int item, String name, int group, int physicTariff, int nextSmartTariff, int limit, int condition) {
        byte[] row = Arrays.copyOf(name.getBytes(TEXT), 19);
        row[11] = (byte) group;
        row[12] = (byte) physicTariff;
        row[13] = (byte) nextSmartTariff;
        put32(row, 14, limit);
        row[18] = (byte) condition;
        putListRow(SMART_TARIFF_LIST, item, row);
    }

    static int listSize(int list) {
        return list == SMART_TARIFF_LIST ? 99 : list == SMART_TARIFF_GROUP_LIST ? 10 : 5;
    }

    static int emptyRowLength(int list) {
        return list == SMART_TARIFF_LIST ? 19 : list == SMART_TARIFF_GROUP_LIST ? 21 : 15;
    }

    /** The rows of the work-shift or ride list in their circular buffer, oldest first, and its capacity. */
    List<byte[]> bufferRows(int list) {
        List<byte[]> rows = new ArrayList<>();
        for (Shift shift : shifts) {
            if (list == WORK_SHIFT_LIST) rows.add(shiftRow(shift));
            else for (Ride ride : shift.rides) rows.add(rideRow(ride, shift));
        }
        return rows;
    }

    byte[] listInfo(int list) {
        byte[] info = new byte[16];
        info[1] = (byte) (list >> 8);
        info[2] = (byte) list;
        if (list != WORK_SHIFT_LIST && list != RIDES_LIST) {
            info[0] = 1;
            return info;
        }
        int capacity = list == WORK_SHIFT_LIST ? shiftCapacity : rideCapacity;
        int count = bufferRows(list).size();
        put16(info, 8, capacity);
        put16(info, 10, Math.min(count, capacity));
        put16(info, 12, Math.max(0, count - capacity) % capacity);
        put16(info, 14, Math.max(0, count - 1) % capacity);
        return info;
    }

    byte[] listRow(int list, int item) {
        if (list == WORK_SHIFT_LIST || list == RIDES_LIST) {
            List<byte[]> rows = bufferRows(list);
            int capacity = list == WORK_SHIFT_LIST ? shiftCapacity : rideCapacity;
            for (int k = Math.max(0, rows.size() - capacity); k < rows.size(); k++)
                if (k % capacity == item) return rows.get(k);
            return null;
        }
        if (item >= listSize(list)) return null;
        return listRows.getOrDefault(list, Map.of()).getOrDefault(item, new byte[emptyRowLength(list)]);
    }

    // the first part of a row in the answer, the rest in READ_LIST_ROW_EVENT packets counting down to 0
    void readListRow(int telId, int list, int item) {
        byte[] head = {0, (byte) (list >> 8), (byte) list, (byte) (item >> 8), (byte) item, 0};
        byte[] row = listRow(list, item);
        if (row == null) {
            head[0] = 1;
            answer(READ_LIST_ROW, telId, head);
            return;
        }
        int first = MAX_FRAME - 13, part = MAX_FRAME - 12;
        if (row.length <= first) {
            answer(READ_LIST_ROW, telId, concat(head, row));
            return;
        }
        head[5] = 1;
        answer(READ_LIST_ROW, telId, concat(head, Arrays.copyOf(row, first)));
        int parts = (row.length - first + part - 1) / part;
        for (int i = 0; i < parts; i++) {
            byte[] chunk = Arrays.copyOfRange(row, first + i * part, Math.min(row.length, first + (i + 1) * part));
            send(LIST_ROW_EVENT, telId, concat(new byte[] {(byte) (list >> 8), (byte) list, 0, 0, (byte) (parts - 1 - i)}, chunk));
        }
    }

    // ---- work shifts and rides, laid out as the taximeter stores them, each row ending in its CRC ----

    static byte[] shiftRow(Shift s) {
        byte[] row = new byte[249];
        put32(row, 30, s.number);
        putText(row, 34, s.driverNumber, 30);
        putText(row, 75, s.plate, 15);
        putDate(row, 91, s.begin);
        putDate(row, 97, s.end);
        put32(row, 103, s.rides.isEmpty() ? 0 : s.rides.get(0).number);
        put32(row, 107, s.rides.isEmpty() ? 0 : s.rides.get(s.rides.size() - 1).number);
        for (int i = 0; i < 16; i++) {
            put32(row, 111 + 4 * i, s.beginTotalizers[i]);
            put32(row, 179 + 4 * i, s.endTotalizers[i]);
        }
        return withCrc(row);
    }

    static byte[] rideRow(Ride r, Shift s) {
        byte[] row = new byte[863];
        putText(row, 0, s.driverNumber, 30);
        put32(row, 54, r.number);
        putDate(row, 58, r.begin);
        putDate(row, 64, r.end);
        for (int t : r.tariffs) row[70 + (t - 1) / 8] |= (byte) (0x80 >> ((t - 1) % 8));
        put32(row, 83, r.distance);
        put32(row, 87, r.price - r.supplement);
        put32(row, 91, r.price);
        put32(row, 106, r.supplement);
        row[157] = (byte) (r.storno ? 0 : 1);
        putText(row, 158, s.plate, 15);
        put32(row, 178, r.customerNumber);
        row[182] = (byte) r.paymentType;
        put16(row, 183, r.fareVatPromile);
        put16(row, 185, r.supplementVatPromile);
        return withCrc(row);
    }

    static byte[] withCrc(byte[] row) {
        put16(row, row.length - 2, crc(row, 0, row.length - 2, 0));
        return row;
    }

    // ---- the run's data ----

    /**
     * Reads the taximeter's data from properties: serial, plate, driver, tariff.N (enabled,name,initial charge,
     * initial distance m,initial time s,price per km,price per minute; money in hundredths) and
     * parameter.ID (a switch or other individual parameter).
     */
    public synchronized void load(Properties p) {
        serial = Integer.parseInt(p.getProperty("serial", String.valueOf(serial)));
        plate = p.getProperty("plate", plate);
        driver = p.getProperty("driver", driver);
        for (String key : p.stringPropertyNames()) {
            String[] v = p.getProperty(key).split(",");
            if (key.startsWith("tariff.")) {
                Tariff t = tariffs[Integer.parseInt(key.substring(7))];
                t.enabled = Boolean.parseBoolean(v[0]);
                t.name = v[1];
                t.initialCharge = Integer.parseInt(v[2]);
                t.initialDistanceM = Integer.parseInt(v[3]);
                t.initialTimeS = Integer.parseInt(v[4]);
                t.pricePerKm = Integer.parseInt(v[5]);
                t.pricePerMin = Integer.parseInt(v[6]);
            } else if (key.startsWith("parameter.")) {
                parameters[Integer.parseInt(key.substring(10))] = Integer.parseInt(v[0]);
            }
        }
        tariffName = Arrays.copyOf(tariffs[tariff].name.getBytes(TEXT), 11);
    }

    // ---- bytes ----

    static int[] now() {
        LocalDateTime t = LocalDateTime.now();
        return new int[] {t.getDayOfMonth(), t.getMonthValue(), t.getYear() % 100, t.getHour(), t.getMinute(), t.getSecond()};
    }

    static void putDate(byte[] b, int at, int[] date) {
        for (int i = 0; i < 6; i++) b[at + i] = (byte) date[i];
    }

    static void putText(byte[] b, int at, String text, int max) {
        byte[] t = text.getBytes(TEXT);
        System.arraycopy(t, 0, b, at, Math.min(t.length, max));
    }

    static String text(byte[] b, int at, int max) {
        int end = at;
        while (end < at + max && end < b.length && b[end] != 0) end++;
        return new String(b, at, end - at, TEXT);
    }

    static byte[] int32(int v) {
        byte[] b = new byte[4];
        put32(b, 0, v);
        return b;
    }

    static void put32(byte[] b, int at, int v) {
        put16(b, at, v >> 16);
        put16(b, at + 2, v);
    }

    static void put16(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    static int s32(byte[] b, int at) {
        return u16(b, at) << 16 | u16(b, at + 2);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
