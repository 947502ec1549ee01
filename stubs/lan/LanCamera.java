// Stand-in for cameras on the LAN: answers util/SearchDeviceHelper's UDP search on port 5050 from one address, one reply per camera.
package lan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class LanCamera {
    public static final int PORT = 5050;
    private final InetAddress address;
    private final List<byte[]> replies = new ArrayList<byte[]>();
    private DatagramSocket socket;
    private Thread thread;

    public LanCamera(String bindAddress, String... serials) throws IOException {
        address = InetAddress.getByName(bindAddress);
        for (String serial : serials) {
            byte[] info = ("SerialNo:" + serial).getBytes(Charset.forName("UTF-8"));
            // reply: 32-byte header (0xB3, UUID length 0 at [2], extension length at [4], after-info length at [20]),
            // 64-byte extension holding the IPv4 address at offset 56, then "SerialNo:<serial>"
            byte[] reply = new byte[32 + 64 + info.length];
            reply[0] = (byte) 0xB3;
            reply[1] = 0x01;
            reply[4] = 64;
            reply[20] = (byte) info.length;
            System.arraycopy(address.getAddress(), 0, reply, 56, 4);
            System.arraycopy(info, 0, reply, 96, info.length);
            replies.add(reply);
        }
    }

    public synchronized void start() throws IOException {
        if (socket != null) return;
        final DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true); // the app's socket holds 0.0.0.0:5050 with SO_REUSEADDR too
        s.bind(new InetSocketAddress(address, PORT));
        socket = s;
        thread = new Thread(new Runnable() {
            public void run() {
                serve(s);
            }
        }, "LanCamera-" + address.getHostAddress());
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(DatagramSocket s) {
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                if (p.getLength() >= 32 && buf[0] == (byte) 0xA3) {
                    for (byte[] reply : replies) {
                        s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                if (!s.isClosed()) e.printStackTrace();
            }
        }
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            if (socket == null) return;
            socket.close();
            socket = null;
            t = thread;
            thread = null;
        }
        try {
            t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
