package ranger;

/**
 * A dialog text; speaker 0 is narration, otherwise the speaking unit's sprite code.
 */
final class Dialog {
   public String text;
   public int speaker;

   /**
    * id is not stored; only text and speaker are kept.
    */
   public Dialog(int id, String text, int speaker) {
      this.text = text;
      this.speaker = speaker;
   }
}
