// Stand-in for the heat pump's controller (a device): a small TCP server on 127.0.0.1 that holds
// the conf and calc parameter arrays and answers requests as LuxConnector writes and reads them,
// every field a 4-byte big-endian int:
//   3003, 0          -> 3003, count, conf values
//   3004, 0          -> 3004, 0, count, calc values
//   3002, para, value -> stores conf[para] = value, then 3002, para
// Run by itself: java stubs/controller/HeatPumpController.java [port]   (default 8888)
package controller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HeatPumpController implements Runnable {

    /** Configuration parameters; readings are in tenths of a degree. */
    public final int[] conf = new int[701];
    /** Calculated values; readings are in tenths of a degree. */
    public final int[] calc = new int[121];

    private final ServerSocket server;

    public HeatPumpController(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        conf[1] = 10;    // heating difference 1.0
        conf[2] = 480;   // water target 48.0
        conf[3] = 0;     // heating mode automatic
        conf[4] = 0;     // water mode automatic
        conf[700] = 180; // heating threshold 18.0
        calc[10] = 312;  // preflow
        calc[11] = 305;  // postflow
        calc[12] = 310;  // postflow target
        calc[15] = 65;   // outdoor
        calc[16] = 48;   // outdoor median
        calc[17] = 472;  // water
        calc[44] = 1;    // compressor running
        calc[119] = 0;   // compressor mode heating
        calc[120] = 3725; // compressor run time in seconds
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public HeatPumpController start() {
        Thread t = new Thread(this, "controller");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "controller-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(s.getInputStream());
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            while (true) {
                int request = in.readInt();
                if (request == 3002) {
                    int para = in.readInt();
                    int value = in.readInt();
                    synchronized (this) {
                        conf[para] = value;
                    }
                    out.writeInt(3002);
                    out.writeInt(para);
                } else {
                    in.readInt();
                    out.writeInt(request);
                    int[] values = request == 3003 ? conf : request == 3004 ? calc : new int[0];
                    if (request == 3004) {
                        out.writeInt(0);
                    }
                    synchronized (this) {
                        out.writeInt(values.length);
                        for (int v : values) {
                            out.writeInt(v);
                        }
                    }
                }
                out.flush();
            }
        } catch (EOFException e) {
            // client done
        } catch (IOException e) {
            System.err.println("controller: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        HeatPumpController controller = new HeatPumpController(port);
        System.out.println("controller listening on 127.0.0.1:" + controller.getPort());
        controller.run();
    }
}
