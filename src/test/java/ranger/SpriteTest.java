package ranger;

import static org.junit.Assert.*;

import org.junit.Test;

import app.sprite.TileSheet;

/** The rules the menus rest on: the .anu loader and player, text wrapping, random numbers. */
public class SpriteTest {
   static TileSheet hero() throws Exception {
      return TileSheet.load("/401_128x160_N6101/mp1001.anu", false, ResourceLoader.getDefault());
   }

   @Test
   public void anuLoadsIntoTheTablesTheSpriteReads() throws Exception {
      TileSheet sheet = hero();
      // 16 animations; the first attack holds steps 15 to 17
      assertEquals(32, sheet.animRanges.length);
      // Two entries per animation, first and last step: 16 animations make 32, and the 8th sits at
      // 14 and 15.
      assertEquals(15, sheet.animRanges[14]);
      assertEquals(17, sheet.animRanges[15]);
      // its step 1 shows frame 15 for a tenth of a second: items 300 to 344, the marker first, then the box
      assertEquals(15, sheet.frameTable[16 << 2]);
      assertEquals(1, sheet.frameTable[(16 << 2) + 1]);
      assertEquals(300, sheet.frameRanges[30]);
      assertEquals(344, sheet.frameRanges[31]);
      // Items are four shorts each; item 300's last value, at 303, is the marker's kind value.
      assertEquals(13, sheet.frameItems[303]);
      assertEquals(15, sheet.frameItems[307]);
      assertArrayEquals(new short[] { 32, 24, 80, 40 }, sheet.boxSizes);
      assertEquals(0x030100, sheet.markers[4]);
   }

   @Test
   public void theAttackStepGivesHitTypeAndAMirroredBox() throws Exception {
      // the third attack: step 1 has a kind-3 marker (hitType 2) and a box at x 4, 32 wide
      Animator attack = new Animator(hero(), 9, 1);
      assertEquals(0, attack.sprite.countHitBoxes());
      assertEquals(0, attack.hitType);
      // 150 ms passes the 100 ms step, so update moves on to step 1.
      Thread.sleep(150);
      attack.update();
      assertEquals(2, attack.hitType);
      assertEquals(1, attack.sprite.countHitBoxes());
      // flip 1 mirrors x: the box ends at -4
      assertArrayEquals(new int[] { -36, -12, 32, 24 }, attack.sprite.getHitBox(0));
      Thread.sleep(150);
      attack.update();
      Thread.sleep(150);
      attack.update();
      // Three steps run the animation out once.
      assertEquals(1, attack.sprite.loopCount);
   }

   @Test
   public void aMarkerAfterTheHitBoxAndClipsIsStillRead() throws Exception {
      // the third attack's step 1 with its marker, the frame's first item, moved to the end
      TileSheet sheet = hero();
      // Animation 9 starts at animRanges[18]; +1 is its step 1 and << 2 its row in frameTable.
      int frame = sheet.frameTable[(sheet.animRanges[18] + 1) << 2];
      int start = sheet.frameRanges[frame << 1];
      int end = sheet.frameRanges[(frame << 1) + 1];
      short[] marker = new short[4];
      System.arraycopy(sheet.frameItems, start, marker, 0, 4);
      // Shifts the frame's remaining items four shorts left and puts the marker last; the frame
      // keeps its length.
      System.arraycopy(sheet.frameItems, start + 4, sheet.frameItems, start, end - start - 4);
      System.arraycopy(marker, 0, sheet.frameItems, end - 4, 4);
      assertEquals(13, marker[3]);
      Animator attack = new Animator(sheet, 9, 1);
      Thread.sleep(150);
      attack.update();
      assertEquals(2, attack.hitType);
   }

   @Test
   public void textWrapsAtNewlinesAndLineLength() {
      assertEquals(2, DrawUtil.countLines("Titan:You\u2019d\nbetter go hang\n", 8, 14));
      // Empty text has no lines, a trailing newline adds none, and an empty line between two
      // others counts.
      assertEquals(0, DrawUtil.countLines("", 8, 14));
      assertEquals(3, DrawUtil.countLines("a\n\nb", 8, 14));
      assertEquals(2, DrawUtil.countLines("fifteen letters", 8, 14));
   }

   @Test
   public void randomIncludesBothEnds() {
      // 500 draws from four values miss an end with chance (3/4)^500, far too small to fail by
      // chance.
      boolean low = false;
      boolean high = false;
      for(int i = 0; i < 500; ++i) {
         int r = DrawUtil.random(1, 4);
         assertTrue(r >= 1 && r <= 4);
         low |= r == 1;
         high |= r == 4;
      }
      assertTrue(low && high);
   }
}
