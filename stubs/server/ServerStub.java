package server;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's server, which is not to be had here. It takes one packet per TCP
 * connection (the app closes its side once the packet is written), prints the header and one line
 * per record, all computed from the bytes it got, and acknowledges by sending the packet's 15-byte
 * header back. Run: java stubs/server/ServerStub.java [port], 8926 by default.
 */
public class ServerStub {

    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8926), System.out);
    }

    /** Serves until the socket is closed. */
    public static void serve(ServerSocket server, PrintStream out) throws IOException {
        while (true) {
            try (Socket socket = server.accept()) {
                byte[] packet = socket.getInputStream().readAllBytes();
                if (packet.length < 15) continue;
                print(packet, out);
                socket.getOutputStream().write(packet, 0, 15);
            }
        }
    }

    private static void print(byte[] p, PrintStream out) {
        int kind = p[2] & 0xff;
        StringBuilder imei = new StringBuilder();
        for (int i = 7; i < 15; i++) imei.append(String.format("%02X", p[i]));
        out.println("packet id=" + ((p[0] & 0xff) << 24 | (p[1] & 0xff) << 16 | (p[3] & 0xff) << 8 | p[4] & 0xff)
                + " kind=" + kind + " length=" + p.length + " imei=" + imei.substring(0, 15));
        if (kind == 65) {
            for (int i = 15; i + 22 <= p.length; i += 22) {
                out.println("gps " + time(p, i) + " lat=" + coordinate(p, i + 7) + " lng=" + coordinate(p, i + 11));
            }
        } else if (kind == 70 || kind == 82) {
            // Each record starts with its own length, counting those two bytes; a message (70)
            // has 22 bytes of times and position before its text.
            int textStart = (kind == 70) ? 24 : 2;
            for (int i = 15, n; i + textStart <= p.length; i += n) {
                n = (p[i] & 0xff) << 8 | p[i + 1] & 0xff;
                out.println((kind == 70 ? "message " : "personal info ")
                        + new String(p, i + textStart, n - textStart, StandardCharsets.UTF_8));
            }
        } else if (kind == 74 || kind == 75) {
            // 26 bytes of times, position and id, then the description's length (counting its own
            // two bytes), the description and the photo.
            int n = (p[41] & 0xff) << 8 | p[42] & 0xff;
            out.println("photo " + new String(p, 43, n - 2, StandardCharsets.UTF_8) + " bytes=" + (p.length - 41 - n));
        }
    }

    // Seven bytes: 20, year, month, day, hour, minute, second.
    private static String time(byte[] p, int i) {
        return String.format("%d%02d-%02d-%02d %02d:%02d:%02d", p[i], p[i + 1], p[i + 2], p[i + 3], p[i + 4], p[i + 5], p[i + 6]);
    }

    // Four bytes of two decimal digits each, tens first; 128 in the first byte marks a negative value.
    private static String coordinate(byte[] p, int i) {
        double value = (p[i] & 0x7f) * 10 + (p[i + 1] & 0xff) / 10.0 + (p[i + 2] & 0xff) / 1000.0 + (p[i + 3] & 0xff) / 100000.0;
        return String.format("%.5f", (p[i] & 0x80) != 0 ? -value : value);
    }
}
