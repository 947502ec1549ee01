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
            // what a camera tells of itself: key:value lines, the C string's NUL at the end
            byte[] info = ("Version:2.420.0000.0.R\r\nDeviceType:IPC-KW12W\r\nDeviceClass:IPC\r\n"
                    + "SerialNo:" + serial + "\r\nMachineName:" + serial + "\r\nVendor:General\r\n"
                    + "Mac:3c:ef:8c:00:00:01\r\nIPv4Address:" + address.getHostAddress() + "\r\n"
                    + "SubnetMask:255.0.0.0\r\nHttpPort:80\r\nHttpsPort:443\r\nTcpPort:37777\r\n"
                    + "UdpPort:37778\r\nRtspPort:554\r\nWebVersion:3.2.1.0\r\n\0").getBytes(Charset.forName("UTF-8"));
            // reply: 32-byte header (0xB3, UUID length 0 at [2], extension length at [4..7] and
            // after-info length at [20..21], little-endian), 64-byte extension holding the IPv4
            // address at offset 56, then the after-info
            byte[] reply = new byte[32 + 64 + info.length];
            reply[0] = (byte) 0xB3;
            reply[1] = 0x01;
            reply[4] = 64;
            reply[20] = (byte) info.length;
            reply[21] = (byte) (info.length >> 8);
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
