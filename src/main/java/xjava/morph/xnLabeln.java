package xjava.morph;

import java.util.Arrays;

/**
 * Labeling of connected regions in a 2D or 3D mask. The mask and the labels keep one array per
 * slice, so a volume may hold more than 2^31 voxels.
 */
public class xnLabeln {
    
   /**
    * msk has d rows, one per slice, of w*h values; pixel (x, y) is at y*w + x and true marks
    * material. Returns int[d][w*h] with 0 on void and labels 1..n numbered in the order in which
    * each region's first pixel is met, scanning slice by slice and row by row. d == 1 labels one
    * slice in 2D; with d > 1 regions connect across slices. With full false regions connect
    * through faces only (4 neighbours in 2D, 6 in 3D), with full true also through edges and
    * corners (8 in 2D, 26 in 3D).
    */
   public static int[][] labeln(int w, int h, int d, boolean[][] msk, boolean full) {
      // The neighbours that the scan meets before a pixel, as offsets in z, y and x.
      int[][] nb = new int[13][];
      int n = 0;
      for (int dz=-1; dz<=0; dz++) 
         for (int dy=-1; dy<=1; dy++) 
            for (int dx=-1; dx<=1; dx++) {
               // Skips the pixel itself and the pixels the scan has not reached yet.
               if (dz == 0 && (dy > 0 || (dy == 0 && dx >= 0))) continue;
               // Faces only: 3 of the 13 offsets remain.
               if (!full && Math.abs(dx)+Math.abs(dy)+Math.abs(dz) > 1) continue;
               nb[n++] = new int[] { dz, dy, dx };
               }
      // First pass: provisional labels; eq links each provisional label towards the smallest one
      // of its region and grows as needed.
      int[][] lab = new int[d][w*h];
      int[] eq = new int[1024];
      int next = 1;
      for (int z=0; z<d; z++) 
         for (int y=0; y<h; y++) 
            for (int x=0; x<w; x++) {
               if (!msk[z][y*w+x]) continue;
               int l = 0;
               for (int j=0; j<n; j++) {
                  int nz = z+nb[j][0];
                  int ny = y+nb[j][1];
                  int nx = x+nb[j][2];
                  // nz never exceeds z because dz <= 0. With d == 1, every dz = -1 offset ends
                  // here.
                  if (nz < 0 || ny < 0 || ny >= h || nx < 0 || nx >= w) continue;
                  int m = lab[nz][ny*w+nx];
                  if (m == 0) continue;
                  // Both labels are roots. Pointing the larger at the smaller keeps each root the
                  // smallest label of its region.
                  m = root(eq, m);
                  if (l == 0) l = m;
                  else if (m < l) { eq[l] = m; l = m; }
                  else if (m > l) eq[m] = l;
                  }
               if (l == 0) {
                  // eq[0] stays unused, as 0 marks void.
                  if (next == eq.length) eq = Arrays.copyOf(eq, 2*next);
                  eq[next] = next;
                  l = next++;
                  }
               lab[z][y*w+x] = l;
               }
      // Second pass: each region's final label, counted up as its first pixel is met.
      int[] fin = new int[next];
      int nl = 0;
      for (int z=0; z<d; z++) 
         for (int k=0; k<lab[z].length; k++) {
            if (lab[z][k] == 0) continue;
            int r = root(eq, lab[z][k]);
            // Numbering in scan order rather than by root value gives 1..n without gaps.
            if (fin[r] == 0) fin[r] = ++nl;
            lab[z][k] = fin[r];
            }
      return lab;
   }

   /**
    * Path halving: each step points a label at its grandparent. A root maps to itself.
    */
   private static int root(int[] eq, int l) {
      while (eq[l] != l) {
         eq[l] = eq[eq[l]];
         l = eq[l];
         }
      return l;
   }
   
}
