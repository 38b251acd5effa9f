package ranger;

/**
 * One end of a gate link: its own end id, the map and end it leads to, and the side and distance
 * the player arrives at.
 */
final class FrameList {
   public int linkId;
   public int targetMapId;
   public int targetLinkId;
   public int direction;
   public int distance;
}
