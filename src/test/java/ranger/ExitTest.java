package ranger;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; OK ends the MIDlet through the ad stand-in. */
public class ExitTest {
   @Test
   public void exitAsksThenEndsTheMidlet() throws Exception {
      Play.start();
      Play.choose("Exit");
      Play.waitState("STATE_QUIT_ASK", 2000);
      assertTrue(Play.text().indexOf("want to quit?") >= 0);
      // The right soft key declines and returns to the menu; the left one accepts.
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);

      Play.choose("Exit");
      Play.waitState("STATE_QUIT_ASK", 2000);
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof RangerMidlet);
      Play.key(Play.LEFT_SOFT);
      // the host's launcher takes over once the MIDlet is destroyed
      Play.waitFor(new Play.Check() { public boolean ok() { return !(MIDletBridge.getCurrentMIDlet() instanceof RangerMidlet); } }, 3000);
      // The game loop's running flag is cleared once the MIDlet ends.
      assertFalse(((Boolean)Play.field(Play.game, "running")).booleanValue());
   }
}
