package ranger;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service called on the quit path: it shows no ad and ends the MIDlet.
 */
public final class VservManager {
   private MIDlet midlet;

   public VservManager(MIDlet midlet, Hashtable config) {
      this.midlet = midlet;
   }

   public final void showAtEnd() {
      this.midlet.notifyDestroyed();
   }
}
