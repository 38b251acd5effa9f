package ranger;

/**
 * Groups a sheet's frames and tiles with head and tail records and a count.
 */
final class SpriteSheetData {
   public SpriteFrameData head;
   public SpriteFrameData tail;
   public Frame[] frames;
   public SpriteFrameData[] tiles;
   public int count;
}
