package ranger;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import app.sprite.TileSheet;
import lib.util.math.fixed.FixedMath;

/** The rules the menus rest on: the .anu loader and player, text wrapping, bar lengths. */
public class SpriteTest {
   // one attack animation: step 0 plain, step 1 a kind-3 marker (hitType 2) and a hit box
   static byte[] attackSheet() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(0x414E5531);
      out.writeByte(0);
      out.writeShort(1);
      out.writeShort(10);
      out.writeShort(20);
      out.writeShort(1);
      out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(0x030200);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(1);
      out.writeInt(8); out.writeInt(8); out.writeInt(0xFF0000);
      out.writeShort(2);
      out.writeShort(1);
      out.writeShort(0); out.writeShort(-4); out.writeShort(-8); out.writeShort(9);
      out.writeShort(2);
      out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeShort(13);
      out.writeShort(0); out.writeShort(2); out.writeShort(3); out.writeShort(15);
      out.writeShort(1);
      out.writeShort(2);
      out.writeShort(0); out.writeShort(1); out.writeShort(0); out.writeShort(0);
      out.writeShort(1); out.writeShort(1); out.writeShort(0); out.writeShort(0);
      return bytes.toByteArray();
   }

   static TileSheet load(final byte[] data) throws IOException {
      return TileSheet.load("/x/a.anu", false, new ResourceLoader() {
         public InputStream open(String path) {
            return data == null ? null : new ByteArrayInputStream(data);
         }
      });
   }

   @Test
   public void anuLoadsIntoTheTablesTheSpriteReads() throws Exception {
      TileSheet sheet = load(attackSheet());
      assertArrayEquals(new short[] { 0, 1 }, sheet.animRanges);
      assertArrayEquals(new short[] { 0, 1, 0, 0, 1, 1, 0, 0 }, sheet.frameTable);
      assertArrayEquals(new short[] { 0, 4, 4, 12 }, sheet.frameRanges);
      assertArrayEquals(new short[] { 10, 20 }, sheet.boxSizes);
      assertEquals(0x030200, sheet.markers[4]);
      assertArrayEquals(new int[] { 8, 8, 0xFF0000 }, sheet.rects);
   }

   @Test(expected = IOException.class)
   public void aForeignFileFailsToLoad() throws Exception {
      byte[] data = attackSheet();
      data[0] = 0;
      load(data);
   }

   @Test
   public void theAttackStepGivesHitTypeAndAMirroredBox() throws Exception {
      Animator attack = new Animator(load(attackSheet()), 0, 1);
      assertEquals(0, attack.sprite.countEvents());
      assertEquals(0, attack.hitType);
      Thread.sleep(150);
      attack.update();
      assertEquals(2, attack.hitType);
      assertEquals(1, attack.sprite.countEvents());
      // flip 1 mirrors x: the box at x 2, 10 wide ends at -2
      assertArrayEquals(new int[] { -12, 3, 10, 20 }, attack.sprite.findEvent(0));
      Thread.sleep(150);
      attack.update();
      assertEquals(1, attack.sprite.loopCount);
   }

   @Test
   public void anAnimationTheSheetLacksDrawsNothing() throws Exception {
      Animator missing = new Animator(load(attackSheet()), 5, 0);
      missing.update();
      missing.paint(null, 0, 0);
   }

   @Test
   public void textWrapsAtNewlinesAndLineLength() {
      assertEquals(2, DrawUtil.countLines("Titan:You\u2019d\nbetter go hang\n", 8, 14));
      assertEquals(0, DrawUtil.countLines("", 8, 14));
      assertEquals(3, DrawUtil.countLines("a\n\nb", 8, 14));
      assertEquals(2, DrawUtil.countLines("fifteen letters", 8, 14));
   }

   @Test
   public void barLengthsScaleValueToPixels() {
      // loading bar: 100 steps over the 128 px screen
      assertEquals(128, FixedMath.div(100, FixedMath.div(100, 128)));
      assertEquals(64, FixedMath.div(50, FixedMath.div(100, 128)));
      // HP bar of 55 px
      assertEquals(27, FixedMath.div(500, FixedMath.div(1000, 55)));
      assertEquals(55, FixedMath.div(40000, FixedMath.div(40000, 55)));
      assertEquals(0, FixedMath.div(5, 0));
   }

   @Test
   public void randomIncludesBothEnds() {
      boolean low = false;
      boolean high = false;
      for(int i = 0; i < 500; ++i) {
         int r = DrawUtil.random(1, 4);
         assertTrue(r >= 1 && r <= 4);
         low |= r == 1;
         high |= r == 4;
      }
      assertTrue(low && high);
      assertEquals(7, DrawUtil.random(7, 3));
   }
}
