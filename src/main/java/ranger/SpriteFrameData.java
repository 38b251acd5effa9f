/*
 * Plain field holder with no behaviour: a rectangle, offsets, four int flags and visibility.
 */
package ranger;

final class SpriteFrameData {
   short srcX;
   short srcY;
   short width;
   short height;
   short offsetX;
   short offsetY;
   int flagA;
   int flagB;
   int flagC;
   int flagD;
   boolean visible;
}
