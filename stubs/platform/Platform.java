/*
 * Third platform stand-in: a small JT/T 808 (2013) server for running the service here, not a real
 * third platform. It accepts links, cuts and unescapes frames, prints each frame's ID, mobile and
 * hex, and answers from what it received: 0x0100 with a 0x8100 (result 0 and an auth code that it
 * makes per mobile), 0x0102 with a 0x8001 (result 0 when the code is the one it gave that mobile,
 * else 1), any other message with a 0x8001 (result 0 once that mobile is authenticated, else 1).
 * Run: java stubs/platform/Platform.java <port>
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Platform {
    private static final Charset GBK = Charset.forName("GBK");
    private static final Map<String, String> AUTH_CODES = new ConcurrentHashMap<>();
    private static final Set<String> AUTHENTICATED = ConcurrentHashMap.newKeySet();
    private static final Random RANDOM = new Random();
    private static int serialNumber;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("platform stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        System.out.println("link from " + socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream frame = null;
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b != 0x7e) {
                    if (frame != null) {
                        frame.write(b);
                    }
                } else if (frame == null || frame.size() == 0) {
                    frame = new ByteArrayOutputStream();
                } else {
                    answer(unescape(frame.toByteArray()), out);
                    frame = null;
                }
            }
        } catch (IOException e) {
            System.out.println("link error: " + e.getMessage());
        }
        System.out.println("link closed " + socket.getRemoteSocketAddress());
    }

    private static byte[] unescape(byte[] escaped) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < escaped.length; i++) {
            if (escaped[i] == 0x7d && i + 1 < escaped.length) {
                data.write(escaped[++i] == 0x01 ? 0x7d : 0x7e);
            } else {
                data.write(escaped[i]);
            }
        }
        return data.toByteArray();
    }

    /**
     * data is head, body and check code, unescaped.
     */
    private static void answer(byte[] data, OutputStream out) throws IOException {
        int check = 0;
        for (int i = 0; i < data.length - 1; i++) {
            check ^= data[i];
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        if (data.length < 13 || (byte) check != data[data.length - 1]) {
            System.out.println("bad frame " + hex);
            return;
        }
        int msgId = word(data, 0);
        // Subpackaged frames only get their longer head skipped; this stub answers each part alone
        // and never joins the parts or asks for lost parts with 0x8003, as the standard allows a
        // platform to do.
        int bodyStart = (word(data, 2) & 0x2000) != 0 ? 16 : 12;
        String mobile = hex.substring(8, 20);
        System.out.printf("frame 0x%04x mobile %s: %s%n", msgId, mobile, hex);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(data, 10, 2);
        if (msgId == 0x0100) {
            String authCode = AUTH_CODES.computeIfAbsent(mobile, m -> Integer.toHexString(RANDOM.nextInt()));
            // The registration result here is always 0, and the same mobile always gets the same
            // code again; the standard also defines results 1 to 4 for a vehicle or terminal that
            // is already registered or not found, which this stub never sends.
            body.write(0);
            body.write(authCode.getBytes(GBK));
            send(0x8100, data, body.toByteArray(), out);
            return;
        }
        if (msgId == 0x0102) {
            String authCode = new String(data, bodyStart, data.length - 1 - bodyStart, GBK);
            if (authCode.equals(AUTH_CODES.get(mobile))) {
                AUTHENTICATED.add(mobile);
            } else {
                AUTHENTICATED.remove(mobile);
            }
        }
        body.write(data, 0, 2);
        // Only results 0 and 1 are given here; the standard's 2 (message error), 3 (unsupported)
        // and 4 (alarm confirmation) never come, so even an unknown message ID gets 0 once its
        // mobile is authenticated.
        body.write(AUTHENTICATED.contains(mobile) ? 0 : 1);
        send(0x8001, data, body.toByteArray(), out);
    }

    /**
     * Frames an answer to the same mobile: head, body, check code, escaping and flags.
     */
    private static synchronized void send(int msgId, byte[] received, byte[] body, OutputStream out) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(msgId >> 8);
        content.write(msgId);
        content.write(body.length >> 8);
        content.write(body.length);
        content.write(received, 4, 6);
        serialNumber++;
        content.write(serialNumber >> 8);
        content.write(serialNumber);
        content.write(body);
        int check = 0;
        for (byte b : content.toByteArray()) {
            check ^= b;
        }
        content.write(check);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7e);
        for (byte b : content.toByteArray()) {
            if (b == 0x7e || b == 0x7d) {
                frame.write(0x7d);
                frame.write(b == 0x7e ? 0x02 : 0x01);
            } else {
                frame.write(b);
            }
        }
        frame.write(0x7e);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static int word(byte[] data, int index) {
        return (data[index] & 0xff) << 8 | (data[index + 1] & 0xff);
    }
}
