package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ranger.ResourceLoader;

/**
 * Sprite sheet data read from a .anu file: image layers with their clips, drawable shapes, hit
 * boxes, markers, frames and animations, in the array layouts AnimatedSprite reads.
 */
public final class TileSheet {
   // two per animation: first and last step index into frameTable
   public short[] animRanges;
   // four per animation step: frame id, duration, dx, dy
   public short[] frameTable;
   // two per frame: start and end (exclusive) offsets into frameItems
   public short[] frameRanges;
   // four per item: index, x, y, type
   public short[] frameItems;
   // two per hit box: width, height
   public short[] boxSizes;
   // five per marker; only the fifth, kind << 16 | param << 8 | extra, is read
   public int[] markers;
   // four per clip: x, y, width, height; the index runs across all layers
   public short[] clips;
   // five per arc: width, height, start angle, arc angle, rgb
   public int[] arcs;
   // three per line: end x, end y, rgb
   public int[] lines;
   // three per rectangle: width, height, rgb
   public int[] rects;
   // one per layer: Image[] {layer image}, or Image[clipCount][] {{clip image}} when split
   public Vector images;
   public boolean splitImages;
   // per layer: the index of its first clip
   public int[] clipBase;

   /**
    * Reads the sheet at path; layer images are looked up in the sheet's folder, and with
    * splitImages every clip is cut into its own image. A layer named "" has no image.
    */
   public static TileSheet load(String path, boolean splitImages, ResourceLoader loader) throws IOException {
      InputStream stream = loader.open(path);
      try {
         // The folder keeps its trailing '/', so layer names are appended to it directly; a path
         // without '/' uses the names as given.
         return read(new DataInputStream(stream), path.substring(0, path.lastIndexOf('/') + 1), splitImages, loader);
      } finally {
         // Closed even when reading throws.
         stream.close();
      }
   }

   private static TileSheet read(DataInputStream in, String folder, boolean splitImages, ResourceLoader loader) throws IOException {
      // the magic number
      in.readInt();
      TileSheet sheet = new TileSheet();
      sheet.splitImages = splitImages;
      sheet.images = new Vector();
      // At most 255 layers; each layer's name and clip list come before every other table.
      int layerCount = in.readUnsignedByte();
      sheet.clipBase = new int[layerCount];
      String[] names = new String[layerCount];
      short[] clips = new short[0];

      for(int layer = 0; layer < layerCount; ++layer) {
         names[layer] = in.readUTF();
         // Counted in clips, not shorts: a first layer of 3 clips (12 shorts) gives the second
         // layer base 3.
         sheet.clipBase[layer] = clips.length >> 2;
         short[] layerClips = readShorts(in, in.readUnsignedShort() * 4);
         short[] joined = new short[clips.length + layerClips.length];
         System.arraycopy(clips, 0, joined, 0, clips.length);
         System.arraycopy(layerClips, 0, joined, clips.length, layerClips.length);
         clips = joined;
      }

      sheet.clips = clips;
      sheet.boxSizes = readShorts(in, in.readUnsignedShort() * 2);
      sheet.markers = readInts(in, in.readUnsignedShort() * 5);
      sheet.arcs = readInts(in, in.readUnsignedShort() * 5);
      sheet.lines = readInts(in, in.readUnsignedShort() * 3);
      sheet.rects = readInts(in, in.readUnsignedShort() * 3);
      // frames: item lists are concatenated, frameRanges keeps each frame's span
      int frameCount = in.readUnsignedShort();
      sheet.frameRanges = new short[frameCount * 2];
      Vector frames = new Vector();
      int itemTotal = 0;

      for(int frame = 0; frame < frameCount; ++frame) {
         short[] items = readShorts(in, in.readUnsignedShort() * 4);
         frames.addElement(items);
         // Offsets count shorts, four per item: frames of 2 and 3 items give ranges 0..8 and
         // 8..20. Stored as short, so totals past 32767 do not fit.
         sheet.frameRanges[frame * 2] = (short)itemTotal;
         itemTotal += items.length;
         sheet.frameRanges[frame * 2 + 1] = (short)itemTotal;
      }

      sheet.frameItems = new short[itemTotal];
      for(int frame = 0; frame < frameCount; ++frame) {
         short[] items = (short[])frames.elementAt(frame);
         System.arraycopy(items, 0, sheet.frameItems, sheet.frameRanges[frame * 2], items.length);
      }

      // animations: steps are concatenated, animRanges keeps each animation's first and last step
      int animCount = in.readUnsignedShort();
      sheet.animRanges = new short[animCount * 2];
      Vector anims = new Vector();
      int stepTotal = 0;

      for(int anim = 0; anim < animCount; ++anim) {
         short[] steps = readShorts(in, in.readUnsignedShort() * 4);
         anims.addElement(steps);
         // Step indices, the last inclusive: animations of 3 and 2 steps give 0..2 and 3..4; an
         // empty one gets a last index one below its first.
         sheet.animRanges[anim * 2] = (short)stepTotal;
         stepTotal += steps.length >> 2;
         sheet.animRanges[anim * 2 + 1] = (short)(stepTotal - 1);
      }

      sheet.frameTable = new short[stepTotal * 4];
      for(int anim = 0; anim < animCount; ++anim) {
         short[] steps = (short[])anims.elementAt(anim);
         // A step index times 4 is its offset in frameTable.
         System.arraycopy(steps, 0, sheet.frameTable, sheet.animRanges[anim * 2] * 4, steps.length);
      }

      // Images are loaded only after the whole stream is read; the names were kept from the first
      // pass.
      for(int layer = 0; layer < layerCount; ++layer) {
         Image image = names[layer].length() == 0 ? null : loader.image(folder + names[layer]);
         if(splitImages) {
            int first = sheet.clipBase[layer];
            // Clips of this layer: the next layer's base minus this one, with the last layer
            // running to the end of clips.
            int count = (layer + 1 < layerCount ? sheet.clipBase[layer + 1] : clips.length >> 2) - first;
            Image[][] parts = new Image[count][];
            for(int i = 0; i < count; ++i) {
               // Each clip gets its own one-element array, the same shape as an unsplit layer's
               // entry.
               parts[i] = new Image[] {cut(image, clips, first + i)};
            }

            sheet.images.addElement(parts);
         } else {
            sheet.images.addElement(new Image[] {image});
         }
      }

      return sheet;
   }

   // the clip's own image, or null when the layer has no image
   private static Image cut(Image image, short[] clips, int clip) {
      if(image == null) {
         return null;
      }

      // Region x, y, width and height come from the clip, with transform 0 (none); a region
      // outside the image makes createImage throw.
      return Image.createImage(image, clips[clip * 4], clips[clip * 4 + 1], clips[clip * 4 + 2], clips[clip * 4 + 3], 0);
   }

   private static short[] readShorts(DataInputStream in, int count) throws IOException {
      short[] values = new short[count];
      for(int i = 0; i < count; ++i) {
         // Big-endian signed values; a stream ending early throws EOFException.
         values[i] = in.readShort();
      }

      return values;
   }

   private static int[] readInts(DataInputStream in, int count) throws IOException {
      int[] values = new int[count];
      for(int i = 0; i < count; ++i) {
         values[i] = in.readInt();
      }

      return values;
   }
}
