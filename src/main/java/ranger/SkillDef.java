package ranger;

/**
 * A spawner of a battle group: which soldiers it sends, from where they walk in, and the kill
 * counts at which its waves come. MapScene copies one per map entry, so the counters restart.
 */
final class SkillDef {
   public int maxSpawn;
   public int[] unitIds;
   public int[] unitTypes;
   public int direction;
   public int distance;
   public int[] waveKills;
   public int[] waveSpawns;
   public int x;
   public int y;
   public int width;
   public int height;
   public int waveIndex;
   public int killCount;
   // no respawn per kill until a negative wave entry sets it
   public int respawnAt = Integer.MAX_VALUE;
   public int spawnCount;
   public int nextUnit;

   public SkillDef(int id, int maxSpawn, int[] unitIds, int[] unitTypes, int direction, int distance, int[] waveKills, int[] waveSpawns) {
      this.maxSpawn = maxSpawn;
      this.unitIds = unitIds;
      this.unitTypes = unitTypes;
      this.direction = direction;
      this.distance = distance;
      this.waveKills = waveKills;
      this.waveSpawns = waveSpawns;
   }

   /**
    * The copy shares the definition arrays. Its wave, kill and spawn counters and its area start
    * at zero, and respawnAt starts at Integer.MAX_VALUE.
    */
   public SkillDef(SkillDef def) {
      this(0, def.maxSpawn, def.unitIds, def.unitTypes, def.direction, def.distance, def.waveKills, def.waveSpawns);
   }
}
