/*
 * Starts the game with the licence check pointed at a local port and checks that each refusal
 * shows a message and then ends the MIDlet without building a menu. The port is left unbound for
 * test a, so the connection fails. Test b binds an HTTP server on the same port that answers
 * "expired" and restarts the MIDlet. The tests must run in name order.
 */
import static org.junit.Assert.*;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// The licence check refused, with nothing listening at the licence address, then with an answer other than
// "valid": a message, then the end, with no menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest {
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system choose a free port, which is released at once so that
        // nothing listens on it during test a.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GameHarness.start("/full.jad", "EnableMRC: ON\nMRC-URL: http://127.0.0.1:" + port + "/mrc?app=program\n");
    }

    private static void endsAfter(String message) throws Exception {
        // popupLines is a private static field, read by reflection with a null receiver.
        java.lang.reflect.Field popup = GameBase.class.getDeclaredField("popupLines");
        popup.setAccessible(true);
        GameHarness.waitFor("message", () -> {
            String[] lines = (String[]) popup.get(null);
            // The popup lines are joined with single spaces before being compared with the whole
            // message.
            return lines != null && message.equals(String.join(" ", lines));
        });
        GameHarness.press(Play.FIRE, "ended", () -> MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance);
        // A null main menu shows the program ended without building a menu.
        assertNull(GameBase.mainMenu);
    }

    @Test
    public void a_noAnswerEndsTheProgram() throws Exception {
        endsAfter("License: connection failed");
    }

    @Test
    public void b_refusalEndsTheProgram() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            // The length 7 matches the 7 bytes of "expired".
            x.sendResponseHeaders(200, 7);
            x.getResponseBody().write("expired".getBytes());
            x.close();
        });
        server.start();
        // the game again, as a user starts it a second time
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        endsAfter("License: expired");
        server.stop(0);
    }
}
