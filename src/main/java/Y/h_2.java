/*
 * Static table mapping positions in the array returned by SenseCodes.values(9) to the numbers 1 to
 * 9. Positions 0 and 1 get 1 and 2, position 6 gets 3, positions 2 to 5 get 4 to 7, and 7 and 8
 * get 8 and 9.
 */
package Y;

public abstract class h_2 {
   public static final int[] a;

   static {
      int[] ordinals = new int[app.scsi.SenseCodes.values(9).length];

      try {
         ordinals[0] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[1] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[6] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[2] = 4;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[3] = 5;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[4] = 6;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[5] = 7;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[7] = 8;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[8] = 9;
      } catch (NoSuchFieldError e) {
      }

      a = ordinals;
   }
}
