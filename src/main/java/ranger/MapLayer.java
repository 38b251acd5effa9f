package ranger;

/**
 * A drop group: what a broken container scatters. Entry i is a drop with frame kinds[i] - 1,
 * effect types[i] and amount amounts[i].
 */
final class MapLayer {
   public int id;
   public int count;
   public int[] kinds;
   public int[] types;
   public int[] amounts;

   /**
    * The third argument is ignored, and the three arrays are kept as given; entry i of each
    * describes the same drop.
    */
   public MapLayer(int id, int count, Object unused, int[] kinds, int[] types, int[] amounts) {
      this.id = id;
      this.count = count;
      this.kinds = kinds;
      this.types = types;
      this.amounts = amounts;
   }
}
