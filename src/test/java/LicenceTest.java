import static org.junit.Assert.*;
import java.net.ServerSocket;
import org.junit.*;
import org.microemu.MIDletBridge;

// The licence check with nothing listening at the licence address: a message, then the end.
public class LicenceTest {
    @Test
    public void noAnswerEndsTheProgram() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GameHarness.start("/full.jad", "EnableMRC: ON\nMRC-URL: http://127.0.0.1:" + port + "/mrc?app=program\n");
        java.lang.reflect.Field popup = GameBase.class.getDeclaredField("popupLines");
        popup.setAccessible(true);
        GameHarness.waitFor("message", () -> {
            String[] lines = (String[]) popup.get(null);
            return lines != null && "License: connection failed".equals(String.join(" ", lines));
        });
        GameHarness.press(Play.FIRE, "ended", () -> MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance);
        assertNull(GameBase.mainMenu);
    }
}
