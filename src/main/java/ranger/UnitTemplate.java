package ranger;

/**
 * A soldier type: its id, maximum health and magic, the soul it drops, its drop group and name, and the
 * UnitStats ids it fights with. It is the unit's stats record.
 */
final class UnitTemplate {
   public int typeId;
   public int maxHp;
   public int maxMp;
   public int reward;
   public int dropGroupId;
   public String name;
   public int[] statIds;

   /**
    * Only maxHp and maxMp are stored. The hp and mp arguments are dropped, like the unused ones.
    */
   public UnitTemplate(int typeId, int unused, int hp, int mp, int maxHp, int maxMp, int reward, int unusedA, int unusedB, int dropGroupId, String name, int[] statIds) {
      this.typeId = typeId;
      this.maxHp = maxHp;
      this.maxMp = maxMp;
      this.reward = reward;
      this.dropGroupId = dropGroupId;
      this.name = name;
      this.statIds = statIds;
   }
}
