package ranger;

/**
 * Groups a sheet's frames and tiles with head and tail records and a count.
 */
final class SpriteSheetData {
   public SpriteFrameData area;
   public SpriteFrameData exitArea;
   public SkillDef[] spawners;
   public SpriteFrameData[] scripts;
   public int state;
}
