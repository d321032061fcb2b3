package cz.ralvebex.sunny;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A j2mod Modbus TCP slave on a free port of 127.0.0.1 for the tests of Modbus inverters: unit 1 answers from the
 * given process image; its port is the slave's getPort(), and ModbusSlaveFactory.close stops it.
 */
public final class LoopbackModbusSlave {

    private LoopbackModbusSlave() {
    }

    public static ModbusSlave start(SimpleProcessImage image) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again so the slave can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), port, 2, false);
        slave.addProcessImage(1, image);
        slave.open();
        return slave;
    }
}
