package ranger;

/**
 * A stage script: commands in ScriptCommandRunner's name(arg,...) form, run one per game loop.
 */
final class Script {
   public String[] commands;

   /**
    * The id is not kept, and the command array is held as given.
    */
   public Script(int id, String[] commands) {
      this.commands = commands;
   }
}
