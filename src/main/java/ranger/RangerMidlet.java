package ranger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: creates the one GameCanvas on first start, shows it and starts its loop.
 */
public final class RangerMidlet extends MIDlet {
   public GameCanvas canvas;

   protected void startApp() {
      // startApp runs again after a pause. Only the first call builds the canvas and starts its
      // loop; later calls just show it again.
      if(this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.start();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }
}
