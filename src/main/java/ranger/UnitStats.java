package ranger;

/**
 * Per-stage fighting values of an enemy type: reach, defense, tenths of a
 * second between attacks and attack damage.
 */
final class UnitStats {
   public int reach;
   public int defense;
   public int cooldown;
   public int attack;

   /**
    * The id and the two unused values are dropped; only these four fields are kept.
    */
   public UnitStats(int id, int reach, int defense, int cooldown, int unusedA, int attack, int unusedB) {
      this.reach = reach;
      this.defense = defense;
      this.cooldown = cooldown;
      this.attack = attack;
   }
}
