/*
 * Stand-in for the remote access (SAA) relay server, run on this machine in place of the real one.
 *
 * Start: java stubs/saa-relay/SaaRelay.java PORT CODE=HOST,EXPIRY_MILLIS[,VNC_BAR_INFO_JSON] ...
 * e.g.   java stubs/saa-relay/SaaRelay.java 47800 0123456789=localhost,1893456000000
 *
 * Per connection it reads one JSON line, {"saaCode": code, "targetPort": port}, refuses unknown
 * and expired codes with {"error": reason}, else connects to HOST:targetPort, answers
 * {"saaCodeExpiryTime": millis, "vncBarInfo": [...]} and relays the bytes both ways.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaaRelay {
    record Target(String host, long expiryTime, String vncBarInfo) {}

    private static final Pattern CODE = Pattern.compile("\"saaCode\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PORT = Pattern.compile("\"targetPort\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        Map<String, Target> codes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] code = args[i].split("=", 2);
            String[] target = code[1].split(",", 3);
            codes.put(code[0].toLowerCase(), new Target(target[0], Long.parseLong(target[1]), target.length > 2 ? target[2] : null));
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("SAA relay listening on " + server.getLocalPort());
            while (true) {
                Socket app = server.accept();
                new Thread(() -> serve(app, codes)).start();
            }
        }
    }

    private static void serve(Socket app, Map<String, Target> codes) {
        try {
            String request = readLine(app.getInputStream());
            Matcher code = CODE.matcher(request);
            Matcher port = PORT.matcher(request);
            Target target = code.find() && port.find() ? codes.get(code.group(1).toLowerCase()) : null;
            String error = target == null ? "Unknown SAA code"
                    : target.expiryTime() < System.currentTimeMillis() ? "SAA code expired" : null;
            Socket instrument = null;
            if (error == null) {
                try {
                    instrument = new Socket(target.host(), Integer.parseInt(port.group(1)));
                } catch (IOException e) {
                    error = "Instrument unreachable";
                }
            }
            if (error != null) {
                app.getOutputStream().write(("{\"error\":\"" + error + "\"}\n").getBytes(StandardCharsets.UTF_8));
                app.close();
                return;
            }
            String answer = "{\"saaCodeExpiryTime\":" + target.expiryTime()
                    + (target.vncBarInfo() == null ? "" : ",\"vncBarInfo\":" + target.vncBarInfo()) + "}\n";
            app.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            Socket finalInstrument = instrument;
            new Thread(() -> pump(finalInstrument, app)).start();
            pump(app, finalInstrument);
        } catch (IOException e) {
            System.err.println("SAA relay: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Copies until either side ends, then closes both, which ends the other direction too. */
    private static void pump(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }
}
