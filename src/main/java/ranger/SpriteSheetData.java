package ranger;

/**
 * A battle group: its area, exit area, spawners and scripts, and its state.
 */
final class SpriteSheetData {
   public SpriteFrameData area;
   public SpriteFrameData exitArea;
   public SkillDef[] spawners;
   public SpriteFrameData[] scripts;
   public int state;
}
