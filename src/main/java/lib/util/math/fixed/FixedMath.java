package lib.util.math.fixed;

/**
 * 16.16 fixed-point arithmetic.
 */
public final class FixedMath {
   private FixedMath() {
   }

   // a divided by b in 16.16 fixed point
   public static int div(int a, int b) {
      // Shifted as a long so the high bits of a survive; b of 0 throws.
      return (int)(((long)a << 16) / b);
   }
}
