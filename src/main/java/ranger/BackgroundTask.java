/*
 * Runs a loading job on a new thread: action 1 loads the canvas resources, action 2 loads the
 * world stage, and other values do nothing.
 */
package ranger;

final class BackgroundTask implements Runnable {
   private RangerMidlet owner;
   private int action;

   public BackgroundTask(RangerMidlet owner, int action) {
      this.owner = owner;
      this.action = action;
   }

   public final void launch() {
      (new Thread(this)).start();
   }

   public final void run() {
      switch(this.action) {
      case 1:
         this.owner.canvas.loadResources();
         return;
      case 2:
         this.owner.canvas.world.loadStage();
         break;
      default:
         break;
      }
   }
}
