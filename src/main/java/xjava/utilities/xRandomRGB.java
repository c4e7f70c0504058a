package xjava.utilities;

import java.util.Random;

/**
 * Random colours for label images.
 */
public class xRandomRGB {
    
   /**
    * lab holds one row of labels per slice, 0 on void. Returns packed RGB pixels (0xRRGGBB) of the
    * same shape: void stays black and each label gets one random colour on every slice. Each
    * channel of a label's colour lies between minLevel*255 and 255, so no label is as dark as the
    * void.
    */
   public static int[][] colorizeLabels(int[][] lab, double minLevel) {
      int maxl = 0;
      for (int k=0; k<lab.length; k++) 
         for (int l=0; l<lab[k].length; l++) 
            maxl = (lab[k][l] > maxl) ? lab[k][l] : maxl;
      // minLevel 0.3 gives low = 76 and channels of 76 + nextInt(180), so 76..255. A minLevel
      // above 1 throws.
      int low = (int) (minLevel*255);
      // Unseeded, so colours differ from one call to the next.
      Random rnd = new Random();
      // col[0] stays 0, which keeps void black.
      int[] col = new int[maxl+1];
      for (int j=1; j<=maxl; j++) {
         int r = low + rnd.nextInt(256-low);
         int g = low + rnd.nextInt(256-low);
         int b = low + rnd.nextInt(256-low);
         col[j] = (r << 16) | (g << 8) | b;
         }
      int[][] rgb = new int[lab.length][];
      for (int k=0; k<lab.length; k++) {
         rgb[k] = new int[lab[k].length];
         for (int l=0; l<lab[k].length; l++) 
            rgb[k][l] = col[lab[k][l]];
         }
      return rgb;
   }
   
}
