/*
 * Stand-in for a Solax inverter reached over Modbus: an X3 Hybrid G4 (default serial H34...) or,
 * given a serial starting with MC/MP/MU, an X3 MIC/PRO G2 without battery. It serves Modbus TCP on
 * 127.0.0.1:PORT, or Modbus RTU on a serial device such as one end of a socat pseudo-terminal pair.
 *
 * Input registers 0..799 (function 4) carry live values that follow a sun curve over the local
 * time of day, a wandering house load, the battery and the export limit; holding registers 0..399
 * (function 3) carry the serial number, firmware and settings. Writes (functions 6 and 16) land on
 * the Solax write registers: unlock 0, system on/off 28, charger use mode 31, manual mode 32,
 * export limit 66 and the remote-control block 124..136, whose settings read back at their holding
 * addresses; a write to any other address up to 399 is stored in the holding image as it is.
 * The layout is the one of src/main/resources/config/sunny_modbus_solax.properties.
 *
 * Usage: java -cp <j2mod, jSerialComm, slf4j-api jars> stubs/SolaxModbusStub.java PORT [SERIAL]
 *        java -cp <same> stubs/SolaxModbusStub.java rtu DEVICE [SERIAL]
 */

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.net.InetAddress;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SolaxModbusStub extends SimpleProcessImage {

    static final int INPUT_COUNT = 800;
    static final int HOLDING_COUNT = 400;
    static final double BATTERY_WH = 10000;
    static final double BATTERY_MAX_W = 5000;

    final int[] input = new int[INPUT_COUNT];
    final int[] holding = new int[HOLDING_COUNT];
    final int[] control = new int[13]; // remote-control block written at 124..136
    final boolean hybrid;
    final double pvPeak;
    final Random random = new Random();

    boolean systemOn = true;
    long controlWrittenAt;
    double soc = 55, load = 600, cloud = 0.9;
    LocalDate day = LocalDate.now();
    // energies in Wh
    double yieldToday, yieldTotal = 8_450_000, solarToday, solarTotal = 9_120_000;
    double feedToday, feedTotal = 3_910_000, importToday, importTotal = 2_270_000;
    double chargeToday, chargeTotal = 1_480_000, dischargeToday, dischargeTotal = 1_390_000, gridChargeToday;

    SolaxModbusStub(String serial) {
        hybrid = !serial.startsWith("M");
        pvPeak = hybrid ? 10000 : 15000;
        putChars(0, 7, serial);
        putChars(7, 7, "SOLAX");
        putChars(14, 7, hybrid ? "X3-Hybrid-G4" : "X3-MIC-G2");
        holding[125] = 1;    // DSP 1.38
        holding[126] = 38;
        holding[131] = 1;    // ARM 1.45
        holding[132] = 45;
        holding[139] = 0;    // charger use mode: self use
        holding[144] = 250;  // battery charge max current 25.0 A
        holding[145] = 250;
        holding[148] = 10;   // self-use discharge min SoC
        holding[150] = 80;
        holding[151] = 80;
        holding[152] = 10;
        holding[153] = 100;
        holding[154] = 30;
        holding[156] = 6;               // charge period 1 00:00-06:00
        holding[158] = 23 | (59 << 8);  // discharge period 1 00:00-23:59
        holding[165] = 20;
        holding[166] = 10;
        holding[167] = 100;  // battery charge max SoC
        holding[182] = 10000; // export control user limit, W
        holding[336] = 90;
        holding[337] = 50;
        // today's counters as if the day had run so far under the same sun curve
        double sunHours = Math.max(0, Math.min(LocalTime.now().toSecondOfDay() / 3600.0, 20) - 6);
        solarToday = pvPeak * cloud * 14 / Math.PI * (1 - Math.cos(Math.PI * sunHours / 14));
        yieldToday = solarToday * 0.97;
        feedToday = solarToday * 0.45;
        importToday = 400 * LocalTime.now().getHour();
        tick(0);
    }

    void putChars(int address, int length, String text) {
        for (int i = 0; i < length; i++) {
            int hi = 2 * i < text.length() ? text.charAt(2 * i) : 0;
            int lo = 2 * i + 1 < text.length() ? text.charAt(2 * i + 1) : 0;
            holding[address + i] = (hi << 8) | lo;
        }
    }

    void put16(int address, double value) {
        input[address] = ((int) Math.round(value)) & 0xFFFF;
    }

    void put32(int address, double value) { // low word first
        long v = Math.round(value);
        input[address] = (int) (v & 0xFFFF);
        input[address + 1] = (int) ((v >> 16) & 0xFFFF);
    }

    synchronized void write(int address, int value) {
        System.out.println("write register " + address + " = " + value);
        if (address >= 124 && address <= 136) {
            control[address - 124] = value;
            controlWrittenAt = System.currentTimeMillis();
            return;
        }
        switch (address) {
            case 0 -> { } // unlock password, accepted and not stored
            case 28 -> systemOn = value != 0;
            case 31 -> holding[139] = value;
            case 32 -> holding[140] = value;
            case 66 -> holding[182] = value;
            default -> holding[address] = value;
        }
    }

    static int signed32(int low, int high) {
        return (high << 16) | (low & 0xFFFF);
    }

    /**
     * Moves the simulation on by seconds and lays the result out in the input registers.
     */
    synchronized void tick(double seconds) {
        if (!LocalDate.now().equals(day)) {
            day = LocalDate.now();
            yieldToday = solarToday = feedToday = importToday = chargeToday = dischargeToday = gridChargeToday = 0;
        }
        LocalTime now = LocalTime.now();
        double hour = now.getHour() + now.getMinute() / 60.0;
        double sun = Math.max(0, Math.sin(Math.PI * (hour - 6) / 14));
        cloud = Math.min(1, Math.max(0.3, cloud + 0.02 * (0.85 - cloud) + random.nextGaussian() * 0.02));
        load = Math.min(4000, Math.max(250, load + random.nextGaussian() * 60));
        double pv = systemOn ? pvPeak * sun * cloud : 0;

        // battery power, positive while charging
        double battery = 0;
        if (hybrid && systemOn) {
            int mode = control[0];
            boolean remote = mode != 0 && System.currentTimeMillis() - controlWrittenAt < Math.max(control[6], 1) * 1000L;
            double maxSoc = holding[167] > 0 ? holding[167] : 100;
            double minSoc = holding[139] == 2 ? holding[154] : holding[148];
            if (remote && mode == 3) {          // charge to the target SoC
                double power = Math.min(BATTERY_MAX_W, Math.max(0, signed32(control[10], control[11])));
                battery = soc < Math.min(control[7], maxSoc) ? power : 0;
            } else if (remote && mode == 1) {   // active power, negative discharges
                double power = Math.max(-BATTERY_MAX_W, Math.min(BATTERY_MAX_W, signed32(control[2], control[3])));
                battery = power < 0 && soc <= Math.max(control[7], minSoc) ? 0 : power;
            } else if (holding[139] == 3) {     // manual: 1 force charge, 2 force discharge
                battery = holding[140] == 1 ? BATTERY_MAX_W : holding[140] == 2 ? -BATTERY_MAX_W : 0;
            } else if (holding[139] == 1) {     // feed-in priority: only the surplus above the limit
                battery = pv > load ? Math.max(0, pv - load - holding[182]) : pv - load;
            } else {                            // self use and backup
                battery = pv - load;
            }
            battery = Math.max(-BATTERY_MAX_W, Math.min(BATTERY_MAX_W, battery));
            if ((battery > 0 && soc >= maxSoc) || (battery < 0 && soc <= minSoc)) {
                battery = 0;
            }
        }

        // the export limit curtails PV first, then the discharge
        double feedIn = pv - battery - load;
        double excess = feedIn - holding[182];
        if (excess > 0) {
            double cut = Math.min(excess, pv);
            pv -= cut;
            battery += excess - cut;
            feedIn = holding[182];
        }
        double ac = pv - battery;

        double hours = seconds / 3600;
        soc = Math.min(100, Math.max(0, soc + battery * hours / BATTERY_WH * 100));
        yieldToday += Math.max(ac, 0) * hours;
        yieldTotal += Math.max(ac, 0) * hours;
        solarToday += pv * hours;
        solarTotal += pv * hours;
        feedToday += Math.max(feedIn, 0) * hours;
        feedTotal += Math.max(feedIn, 0) * hours;
        importToday += Math.max(-feedIn, 0) * hours;
        importTotal += Math.max(-feedIn, 0) * hours;
        chargeToday += Math.max(battery, 0) * hours;
        chargeTotal += Math.max(battery, 0) * hours;
        dischargeToday += Math.max(-battery, 0) * hours;
        dischargeTotal += Math.max(-battery, 0) * hours;
        gridChargeToday += Math.max(battery - pv, 0) * hours;

        // PV strings: two on the hybrid, three on the MIC/PRO G2
        double[] share = hybrid ? new double[]{0.55, 0.45} : new double[]{0.4, 0.35, 0.25};
        for (int i = 0; i < share.length; i++) {
            double power = pv * share[i];
            double voltage = pv > 0 ? 560 + 60 * sun + random.nextGaussian() * 2 : 0;
            if (i < 2) {
                put16(3 + i, voltage * 10);
                put16(5 + i, voltage > 0 ? power / voltage * 10 : 0);
            }
            put16(10 + i, power);
        }
        double inverterTemperature = 28 + Math.abs(ac) / 400 + random.nextGaussian() * 0.2;
        put16(8, inverterTemperature);
        put16(65, inverterTemperature + 6);
        put16(9, !systemOn ? 10 : (pv == 0 && battery == 0 ? 9 : 2));

        if (hybrid) {
            double batteryVoltage = 380 + soc * 0.4;
            put16(20, batteryVoltage * 10);
            put16(21, battery / batteryVoltage * 10);
            put16(22, battery);
            put16(24, 24 + Math.abs(battery) / 1000);
            put16(28, soc);
            put32(29, dischargeTotal / 100);
            put16(32, dischargeToday / 100);
            put32(33, chargeTotal / 100);
            put16(35, chargeToday / 100);
            put16(38, soc / 100 * BATTERY_WH / 100);
            put16(145, gridChargeToday / 100);
        }

        put32(70, feedIn);
        put32(72, feedTotal / 10);
        put32(74, importTotal / 10);
        put16(80, yieldToday / 100);
        put32(82, yieldTotal / 100);
        for (int phase = 0; phase < 3; phase++) {
            double voltage = 230 + random.nextGaussian() * 1.5;
            put16(106 + 4 * phase, voltage * 10);
            put16(107 + 4 * phase, ac / 3 / voltage * 10);
            put16(108 + 4 * phase, ac / 3);
            put16(109 + 4 * phase, 5000 + random.nextGaussian() * 2);
        }
        put32(148, solarTotal / 100);
        put16(150, solarToday / 100);
        put32(152, feedToday / 10);
        put32(154, importToday / 10);
    }

    // ---- process image: input registers from the simulation, holding registers that take writes

    synchronized int read(int[] registers, int address) {
        return registers[address];
    }

    static void check(int address, int count, int size) {
        if (address < 0 || count < 1 || address + count > size) {
            throw new IllegalAddressException();
        }
    }

    @Override
    public InputRegister[] getInputRegisterRange(int address, int count) {
        check(address, count, INPUT_COUNT);
        InputRegister[] result = new InputRegister[count];
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                result[i] = new SimpleInputRegister(input[address + i]);
            }
        }
        return result;
    }

    @Override
    public InputRegister getInputRegister(int address) {
        return getInputRegisterRange(address, 1)[0];
    }

    @Override
    public int getInputRegisterCount() {
        return INPUT_COUNT;
    }

    @Override
    public Register[] getRegisterRange(int address, int count) {
        check(address, count, HOLDING_COUNT);
        Register[] result = new Register[count];
        for (int i = 0; i < count; i++) {
            result[i] = new HoldingRegister(address + i);
        }
        return result;
    }

    @Override
    public Register getRegister(int address) {
        return getRegisterRange(address, 1)[0];
    }

    @Override
    public int getRegisterCount() {
        return HOLDING_COUNT;
    }

    class HoldingRegister implements Register {
        final int address;

        HoldingRegister(int address) {
            this.address = address;
        }

        public int getValue() {
            return read(holding, address);
        }

        public int toUnsignedShort() {
            return getValue();
        }

        public short toShort() {
            return (short) getValue();
        }

        public byte[] toBytes() {
            int value = getValue();
            return new byte[]{(byte) (value >> 8), (byte) value};
        }

        public void setValue(int value) {
            write(address, value & 0xFFFF);
        }

        public void setValue(short value) {
            write(address, value & 0xFFFF);
        }

        public void setValue(byte[] bytes) {
            write(address, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        }
    }

    public static void main(String[] args) throws Exception {
        boolean rtu = args.length > 1 && args[0].equals("rtu");
        if (args.length < 1 || (args[0].equals("rtu") && !rtu)) {
            System.err.println("usage: SolaxModbusStub PORT [SERIAL] | rtu DEVICE [SERIAL]");
            System.exit(2);
        }
        String serial = args.length > (rtu ? 2 : 1) ? args[rtu ? 2 : 1] : "H34A10I1234567";
        SolaxModbusStub inverter = new SolaxModbusStub(serial);

        ModbusSlave slave;
        if (rtu) {
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(args[1]);
            parameters.setBaudRate(9600);
            parameters.setDatabits(8);
            parameters.setParity("None");
            parameters.setStopbits(1);
            parameters.setEncoding(Modbus.SERIAL_ENCODING_RTU);
            parameters.setEcho(false);
            slave = ModbusSlaveFactory.createSerialSlave(parameters);
        } else {
            slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]), 5, false);
        }
        // ModbusTCPMaster reads with unit 0, Sunny's writes and RTU requests use unit 1
        slave.addProcessImage(0, inverter);
        slave.addProcessImage(1, inverter);
        slave.open();

        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> inverter.tick(1), 1, 1, TimeUnit.SECONDS);
        System.out.println("Solax " + (inverter.hybrid ? "X3 Hybrid G4" : "X3 MIC/PRO G2") + " stand-in, serial " + serial
                + ", Modbus " + (rtu ? "RTU on " + args[1] : "TCP on 127.0.0.1:" + args[0]));
    }
}
