package lib.util.math.fixed;

/**
 * 16.16 fixed-point arithmetic.
 */
public final class FixedMath {
   private FixedMath() {
   }

   // a divided by b in 16.16 fixed point; division by zero gives 0
   public static int div(int a, int b) {
      if(b == 0) {
         return 0;
      }

      return (int)(((long)a << 16) / b);
   }
}
