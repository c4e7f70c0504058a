/*
 * Runs the labeling plugin end to end through ImageJ and checks the image it leaves current. Each
 * test builds an input image, passes macro options to a helper that runs the plugin on its own
 * thread in batch mode, and then checks the result's pixels, type and layout. Pixels are read
 * masked to 24 bits, so 8-bit, 16-bit and RGB results compare the same way.
 */
import static org.junit.Assert.*;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Roi;
import ij.macro.Interpreter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.Test;

/**
 * Runs the plugin as ImageJ does, with macro options in batch mode; needs a display (Xvfb).
 */
public class xLabeling_2D_3DTest {

   /**
    * Runs the plugin under test by its class name.
    */
   private static ImagePlus label(ImagePlus input, String options) throws Exception {
      return label("xLabeling_2D_3D", input, options);
   }

   /** Runs the named plugin on input (null: no image); returns the new current image, or null. */
   private static ImagePlus label(final String plugin, final ImagePlus input, final String options)
         throws Exception {
      // The one-slot array carries either the result image or the thrown error out of the
      // anonymous Runnable, which can only capture final locals.
      final Object[] out = new Object[1];
      Thread t = new Thread(new Runnable() {
         public void run() {
            try {
               // ImageJ keeps macro options for the current thread when its name starts with Run$,
               // so the thread name matters, and the options must be set before the plugin's
               // dialog reads them.
               Macro.setOptions(options);
               Interpreter.batchMode = true;
               WindowManager.setTempCurrentImage(input);
               IJ.runPlugIn(plugin, "");
               out[0] = WindowManager.getCurrentImage();
               // Takes the result out of the interpreter's batch-mode image list, so it does not
               // carry over into later runs.
               Interpreter.removeBatchModeImage((ImagePlus) out[0]);
               }
            catch (Throwable e) { out[0] = e; }
            }
         }, "Run$_test");
      t.start();
      // join makes sure out[0] has been written before it is read.
      t.join();
      // A failure on the plugin thread is rethrown here so that JUnit reports it against the test.
      if (out[0] instanceof Throwable) throw new AssertionError(out[0]);
      ImagePlus res = (ImagePlus) out[0];
      // Getting nothing back, or getting the input itself back, counts as no result;
      // noImageGivesNoResult relies on this.
      if (res == null || res == input) return null;
      assertEquals("Labeled", res.getTitle());
      return res;
   }

   private static ImagePlus stack(int w, int h, int[][] slices) {
      ImageStack st = new ImageStack(w, h);
      for (int k=0; k<slices.length; k++) {
         ByteProcessor bp = new ByteProcessor(w, h);
         // Each slice is named s1, s2 and so on; sliceWiseStack checks that these names are kept.
         for (int i=0; i<w*h; i++) bp.set(i, slices[k][i]);
         st.addSlice("s" + (k+1), bp);
         }
      return new ImagePlus("in", st);
   }

   private static void assertLabels(int[] expected, ImageProcessor ip) {
      int[] got = new int[expected.length];
      // The mask drops the alpha byte of RGB pixels and leaves gray values unchanged.
      for (int i=0; i<got.length; i++) got[i] = ip.get(i) & 0xffffff;
      assertArrayEquals(expected, got);
   }

   /**
    * This is a 6x4 image. With lower=10 upper=200, the 9 and the 201 fall outside the range. The
    * two 50s touch only diagonally, so the expected result gives them separate labels 3 and 4.
    */
   private static final int[] BLOBS = {
      10, 10,  0,  0,  0, 200,
      10,  0,  9,  0,  0,   0,
       0,  0,  0, 50,  0, 201,
       0,  0,  0,  0, 50,   0 };

   @Test
   public void grayLabelsOfOneImage() throws Exception {
      ImagePlus res = label(stack(6, 4, new int[][] { BLOBS }), "lower=10 upper=200");
      assertEquals(ImagePlus.GRAY8, res.getType());
      assertLabels(new int[] {
         1, 1, 0, 0, 0, 2,
         1, 0, 0, 0, 0, 0,
         0, 0, 0, 3, 0, 0,
         0, 0, 0, 0, 4, 0 }, res.getProcessor());
   }

   @Test
   public void selectionIsWhatGetsLabeled() throws Exception {
      // a stack without "Entire stack processing", as a single image may still have it on from
      // an earlier run
      ImagePlus in = stack(6, 4, new int[][] { BLOBS, BLOBS });
      // The rectangle covers x 3..5 and y 2..3, which holds 50,0,201 / 0,50,0. The result is 3
      // pixels wide and labels the two diagonal 50s as 1 and 2.
      in.setRoi(new Roi(3, 2, 3, 2));
      ImagePlus res = label(in, "lower=10 upper=200 labeling=Slice-wise");
      assertEquals(3, res.getWidth());
      assertLabels(new int[] { 1, 0, 0, 0, 2, 0 }, res.getProcessor());
      // with "Entire stack processing", which a single image then keeps from the run on a stack
      res = label(in, "lower=10 upper=200 entire labeling=Slice-wise");
      assertLabels(new int[] { 1, 0, 0, 0, 2, 0 }, res.getStack().getProcessor(2));
      in = stack(6, 4, new int[][] { BLOBS });
      in.setRoi(new Roi(3, 2, 3, 2));
      assertLabels(new int[] { 1, 0, 0, 0, 2, 0 }, label(in, "lower=10 upper=200").getProcessor());
   }

   /** Makes another image current once the dialog is closed, as a click on it may do. */
   public static class OtherImageMadeCurrent extends xLabeling_2D_3D {
      /**
       * This field is static because ImageJ creates the plugin instance from its class name, so
       * the test sets it before the run.
       */
      static ImagePlus other;
      public int setup(String arg, ImagePlus imp) {
         int flags = super.setup(arg, imp);
         WindowManager.setTempCurrentImage(other);
         return flags;
      }
   }

   @Test
   public void labelsTheImageTheDialogWasFor() throws Exception {
      OtherImageMadeCurrent.other = stack(2, 1, new int[][] { {1, 1}, {1, 1}, {1, 1} });
      ImagePlus res = label("xLabeling_2D_3DTest$OtherImageMadeCurrent",
         stack(6, 4, new int[][] { BLOBS }), "lower=10 upper=200");
      // A width of 6 shows that the 6x4 input was labeled, not the 2x1 image made current after
      // setup.
      assertEquals(6, res.getWidth());
   }

   @Test
   public void noImageGivesNoResult() throws Exception {
      assertNull(label(null, "lower=1 upper=255"));
   }

   @Test
   public void sliceWiseStack() throws Exception {
      // Slice-wise labeling starts again from 1 on every slice. Slice 1 gets labels 1 and 2, and
      // slice 2 gets label 1 again.
      ImagePlus res = label(stack(3, 1, new int[][] { {1, 0, 1}, {0, 1, 0}, {1, 1, 0} }),
         "lower=1 upper=255 entire labeling=Slice-wise");
      assertEquals(3, res.getStackSize());
      int[][] expected = { {1, 0, 2}, {0, 1, 0}, {1, 1, 0} };
      for (int k=1; k<=3; k++) {
         assertLabels(expected[k-1], res.getStack().getProcessor(k));
         assertEquals("s" + k, res.getStack().getSliceLabel(k));
         }
   }

   @Test
   public void volumetricStack() throws Exception {
      // Pixels connect across slices. x=2 on slices 1 and 2 is met first and becomes label 1, and
      // x=0 on slices 2 and 3 becomes label 2.
      ImagePlus res = label(stack(3, 1, new int[][] { {0, 0, 1}, {1, 0, 1}, {1, 0, 0} }),
         "lower=1 upper=255 entire labeling=Volumetric");
      int[][] expected = { {0, 0, 1}, {2, 0, 1}, {2, 0, 0} };
      for (int k=1; k<=3; k++) assertLabels(expected[k-1], res.getStack().getProcessor(k));
   }

   @Test
   public void inputTypesGiveTheirMasks() throws Exception {
      ImagePlus res = label(new ImagePlus("in", new ShortProcessor(3, 1,
         new short[] { (short) 40000, 100, (short) 39999 }, null)), "lower=40000 upper=50000");
      assertLabels(new int[] { 1, 0, 0 }, res.getProcessor());
      res = label(new ImagePlus("in", new FloatProcessor(3, 1,
         new float[] { 0.5f, 1.5f, 2.5f })), "lower=1 upper=2");
      assertLabels(new int[] { 0, 1, 0 }, res.getProcessor());
      // With ImageJ's default (r+g+b)/3 conversion, pure red gives 85, which lies inside 80..90.
      // 0x010000 gives 0 and white gives 255.
      res = label(new ImagePlus("in", new ColorProcessor(3, 1,
         new int[] { 0xff0000, 0x010000, 0xffffff })), "lower=80 upper=90");
      assertLabels(new int[] { 1, 0, 0 }, res.getProcessor());
   }

   @Test
   public void labelDepthFollowsTheLargestLabel() throws Exception {
      // 128 single pixels need 16 bits; a 256 x 256 checkerboard has 32768 and needs int labels
      int[] row = new int[256];
      // Isolated pixels sit at even x, so the pixel at x=254 is the 128th one met.
      for (int x=0; x<256; x+=2) row[x] = 1;
      ImagePlus res = label(stack(256, 1, new int[][] { row }), "lower=1 upper=255");
      assertEquals(ImagePlus.GRAY16, res.getType());
      assertEquals(128, res.getProcessor().get(254, 0));
      int[] board = new int[256*256];
      // Under face connectivity each of the 32768 cells is its own region. (255,255) has an even
      // sum, so it is the last cell met and gets label 32768.
      for (int i=0; i<board.length; i++) board[i] = (i/256 + i%256) % 2 == 0 ? 1 : 0;
      res = label(stack(256, 256, new int[][] { board }), "lower=1 upper=255");
      assertEquals(ImagePlus.COLOR_RGB, res.getType());
      assertEquals(32768, res.getProcessor().get(255, 255) & 0xffffff);
   }

   @Test
   public void hyperstackKeepsItsLayout() throws Exception {
      int[][] slices = new int[6][];
      for (int k=0; k<6; k++) slices[k] = new int[] { 1, 0, k % 2 };
      ImagePlus in = stack(3, 1, slices);
      // The six slices become 2 channels by 3 z-slices by 1 frame.
      in.setDimensions(2, 3, 1);
      in = new CompositeImage(in, IJ.COMPOSITE);
      ImagePlus res = label(in, "lower=1 upper=255 entire labeling=Volumetric");
      assertEquals(2, res.getNChannels());
      assertEquals(3, res.getNSlices());
      assertTrue(res.isComposite());
      res = label(in, "lower=1 upper=255 color entire labeling=Slice-wise");
      assertEquals(ImagePlus.COLOR_RGB, res.getType());
      assertEquals(2, res.getNChannels());
      assertEquals(3, res.getNSlices());
   }

   @Test
   public void colorLabels() throws Exception {
      ImagePlus res = label(stack(4, 2, new int[][] { {1, 1, 0, 1, 0, 0, 0, 1} }),
         "lower=1 upper=255 color");
      assertEquals(ImagePlus.COLOR_RGB, res.getType());
      ImageProcessor ip = res.getProcessor();
      int a = ip.get(0) & 0xffffff;
      int b = ip.get(3) & 0xffffff;
      assertLabels(new int[] { a, a, 0, b, 0, 0, 0, b }, ip);
      for (int c : new int[] { a, b }) 
         for (int s=0; s<24; s+=8) assertTrue((c >> s & 0xff) >= 76);
      res = label(stack(1, 1, new int[][] { {1}, {1}, {1} }),
         "lower=1 upper=255 color entire labeling=Volumetric");
      // One voxel column forms a single region, so every slice must show the same colour.
      for (int k=2; k<=3; k++) 
         assertEquals(res.getStack().getProcessor(1).get(0), res.getStack().getProcessor(k).get(0));
   }

}
