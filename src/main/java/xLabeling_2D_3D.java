/*
 * Thresholds the image into a material mask, labels its connected regions with xnLabeln.labeln and
 * shows the labels in a new window, either colorized or as gray values in the smallest type that
 * fits. setup stores the image and shows the dialog; the dialog listener writes the settings into
 * static fields. ImageJ then calls run, once per slice when the whole stack is processed. Each
 * call has imageInput turn one cropped slice into a row of the shared mask msk. Slice-wise mode
 * labels and outputs each slice at once; volumetric mode fills one row per slice and labels the
 * whole volume after the last slice arrives.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.morph.xnLabeln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xRandomRGB;

public class xLabeling_2D_3D implements PlugInFilter, DialogListener {
    
   /**
    * Dialog choices; modeIndex 0 is slice-wise. Static settings keep the last dialog values for
    * later runs while the class stays loaded.
    */
   private static String[] mode = { "Slice-wise", "Volumetric" };
   private static int modeIndex = 0;
   private static int lthres = 0;
   private static int hthres = 128;
   private static boolean doColor = true;
   private static boolean processStack = false;
   /**
    * Kept so the listener thread can reach the dialog's Choice controls.
    */
   private GenericDialog gd;
   private int stackSize = 1;
   /**
    * Counts imageInput calls. With a stack this is the 1-based slice just read.
    */
   private int stackID = 0;
   private ImagePlus ima = null;
   private ImageStack stack = null;
   private ImageStack nstack = null;
   /**
    * Width, height and depth fixed by the first slice. Any later slice must match them or the
    * input is rejected.
    */
   private int[] mxyz = null;
   /**
    * In volumetric mode this holds one row per slice, filled across calls. Otherwise it is a
    * single row that is allocated again for each slice.
    */
   private boolean[][] msk = null;
   private String imageTitle = null;
   private xImageJhelp hlp;
	private String hlpText = 
	 "This program provides labeling of 2D image masks or of a 3D volumetric \n" + 
	 "mask.  The image masks must be prepared beforehand such that a simple \n" + 
	 "thresholding procedure is capable to separate the locations of material \n" + 
	 "and voids.  The labeling will be running on the material phase.  \n\n" + 
	 "The plugin also allows correct processing for data volumes larger \n" + 
	 "than 2^31 voxels (i.e. data larger than the array size limit of java).  \n\n" +
	 "The following arguments are available:\n" + 
    "1 - Lower threshold of the phase to be labeled\n" +
    "2 - Upper threshold of the phase to be labeled\n" +
    "3 - Color instead of gray value labels?  If this switch is turned on, \n" + 
    "    each label is attached to a color and the resulting image will be a \n" + 
    "    RGB image with colored labels.  If gray value labels are selected, \n" + 
    "    the image values are given by the label numbers starting from 1 (void \n" + 
    "    regions will get a value of 0).\n" + 
    "4 - Entire stack processing (only if operation was performed on an image \n" +
    "    stack)?\n" + 
    "5 - Labeling mode: either each slice separately in 2D, or entire volume \n" + 
    "    in 3D (only if operation was performed on an image stack).\n";
   
   /**
    * Returns DONE when there is no image or the dialog is cancelled. NO_CHANGES and NO_UNDO apply
    * because the result always goes to a new window and the source pixels are left untouched.
    */
   public int setup(String arg, ImagePlus imp) {	
      if (imp==null) {
         IJ.noImage();
         return DONE;
      }
      imageTitle = imp.getTitle();
      ima = imp;
      stackSize = imp.getStackSize();	
      if (!showDialog()) return DONE;
      int flags = NO_UNDO+NO_CHANGES;
      // DOES_STACKS makes ImageJ call run once for every slice.
      if (processStack) flags = flags+DOES_ALL+DOES_STACKS;
      else flags = flags+DOES_ALL;
      return flags;
   }
   
   public void run(ImageProcessor ip) {
      IJ.showProgress(0, 100);
      Object[] dta = imageInput(ip);
      if (dta == null) return;
      boolean[][] msk = (boolean[][]) dta[0];
      if (msk == null) return;
      // Info layout from imageInput: width, height, depth, slice count, image type, bit depth.
      int w = ((int[]) dta[1])[0];
      int h = ((int[]) dta[1])[1];
      int d = ((int[]) dta[1])[2];
      int nslices = ((int[]) dta[1])[3];
      int type = ((int[]) dta[1])[4];
      int bitDepth = ((int[]) dta[1])[5];
      Object lab = null;
      // Depth is 1 whenever the stack is not processed as a whole, so volumetric mode then falls
      // back to 2D.
      if (modeIndex <= 0 || d <= 1) {
         IJ.showStatus("Perform 2D labeling...");
         lab = labeling(w, h, 1, type, bitDepth, msk);
         imageOutput(w, h, 1, nslices, lab);
         }
      else {
         // volumetric labeling runs once all slices have been collected
         if (stackID == d) {
            IJ.showProgress(50, 100);
            IJ.showStatus("Perform 3D labeling...");
            lab = labeling(w, h, d, type, bitDepth, msk);
            imageOutput(w, h, d, nslices, lab);
            }
         }
      IJ.showStatus("");
      IJ.showProgress(100, 100);
   }
   
   /**
    * maxl is found by scanning every label and then picks the output type. Fewer than 128 labels
    * fit in a byte, e.g. 300 labels need short and 40000 need int. Rows are allocated with the
    * length of row 0.
    */
   public Object labeling(int w, int h, int d, int type, int bitDepth, boolean[][] msk) {
      int[][] lab = null;
      IJ.showStatus("Process labeling...");
      lab = xnLabeln.labeln(w, h, d, msk, false);
      int maxl = 0;
      for (int k=0; k<lab.length; k++) 
         for (int l=0; l<lab[k].length; l++) 
            maxl = (lab[k][l] > maxl) ? lab[k][l] : maxl;
      if (doColor) {
         IJ.showStatus("Colorize labels...");
         // The colorized result goes straight to imageOutput, which chooses its processor by the
         // array type.
         return xRandomRGB.colorizeLabels(lab, 0.3);
         }
      else {
         IJ.showStatus("Gray level labels...");
         if (maxl < 128) {
            byte[][] gl = new byte[lab.length][lab[0].length];
            for (int k=0; k<lab.length; k++) 
               for (int l=0; l<lab[k].length; l++) 
                  gl[k][l] = (byte) lab[k][l];
            return gl;
            }
         if (maxl < 32768) {
            short[][] gl = new short[lab.length][lab[0].length];
            for (int k=0; k<lab.length; k++) 
               for (int l=0; l<lab[k].length; l++) 
                  gl[k][l] = (short) lab[k][l];
            return gl;
            }
         else {
            int[][] gl = new int[lab.length][lab[0].length];
            for (int k=0; k<lab.length; k++) 
               for (int l=0; l<lab[k].length; l++) 
                  gl[k][l] = lab[k][l];
            return gl;
            }
         }
   }

   /**
    * Called once per slice. stackID counts the calls, so with a stack it is the 1-based slice
    * index. The first call caches the stack of the image given to setup, which stays the one to
    * label while the non-blocking dialog lets another image become current.
    */
   public Object[] imageInput(ImageProcessor ip) {
      if (processStack) {
         if (stack == null) stack = ima.getStack();
      }
      // Incremented before use, so the first call reads slice 1.
      stackID++;
      ImageProcessor pr = null;
      if (processStack) {
         pr = stack.getProcessor(stackID);
         // ImageJ sets the selection on ip; a processor taken from the stack has none
         pr.setRoi(ip.getRoi());
         }
      else {
         pr = ima.getProcessor();
         }
      // The crop is the ROI bounding rectangle, so w and h are the selection's size, not the
      // image's.
      ImageProcessor prc = pr.crop();
      int w = prc.getWidth();
      int h = prc.getHeight();
      int wh = w*h;
      int type = ima.getType();
      int d = ima.getStackSize();
      int nslices = d;
      // Without whole-stack processing each call treats its slice as a single 2D image of depth 1.
      if (!processStack) d = 1;
      if (mxyz == null) mxyz = new int[3];
      mxyz[0] = (mxyz[0] == 0) ? w : mxyz[0];
      mxyz[1] = (mxyz[1] == 0) ? h : mxyz[1];
      mxyz[2] = (mxyz[2] == 0) ? d : mxyz[2];
      // A mismatch, e.g. a different selection on a later slice, shows an error and returns null,
      // and run then stops for that call.
      if (mxyz[0] != w || mxyz[1] != h || mxyz[2] != d) {
         IJ.error("Error", 
            "Image size " + w + " x " + h + " x " + d + 
            " does not agree with " + mxyz[0] + " x " + mxyz[1] + " x " + mxyz[2]);
         return null;
         }
      if (modeIndex > 0 && d > 1) {
         // The volume mask is created only on the first slice, so later slices fill rows of the
         // same array.
         if (stackID == 1) msk = new boolean[d][wh];
         }
      else 
         msk = new boolean[1][wh];   
      int bitDepth = 0;
      switch (type) {
         case ImagePlus.GRAY8: 
         case ImagePlus.COLOR_256:
            bitDepth = 8;
            // Java bytes are signed, so negative values are shifted into 0..255, e.g. -56 becomes
            // 200.
            byte dtb[] = (byte[]) prc.getPixelsCopy();
            for (int k=0; k<wh; k++) {
               int j = 0;
               if (dtb[k] >= 0) j = dtb[k];
               else j = 256 + dtb[k];
               if (modeIndex > 0 && d > 1) 
                  msk[stackID-1][k] = (lthres <= j && j <= hthres);
               else 
                  msk[0][k] = (lthres <= j && j <= hthres);
               }
            break;
         case ImagePlus.GRAY16: 
            bitDepth = 16;
            // The same shift for 16-bit data: -1 becomes 65535.
            short dts[] = (short[]) prc.getPixelsCopy();
            for (int k=0; k<wh; k++) {
               int j = 0;
               if (dts[k] >= 0) j = dts[k];
               else j = 65536 + dts[k];
               if (modeIndex > 0 && d > 1) 
                  msk[stackID-1][k] = (lthres <= j && j <= hthres);
               else 
                  msk[0][k] = (lthres <= j && j <= hthres);
               }
            break;
         case ImagePlus.GRAY32: 
            bitDepth = 32;
            // Float pixels are compared directly against the integer thresholds.
            float dtf[] = (float[]) prc.getPixelsCopy();
            for (int k=0; k<wh; k++) {
               if (modeIndex > 0 && d > 1) 
                  msk[stackID-1][k] = (lthres <= dtf[k] && dtf[k] <= hthres);
               else 
                  msk[0][k] = (lthres <= dtf[k] && dtf[k] <= hthres);
               }
            break;
         case ImagePlus.COLOR_RGB: 
            bitDepth = 8;
            int dti[] = (int[])prc.getPixelsCopy();
            for (int k=0; k<wh; k++) {
               // RGB pixels are thresholded on the mean of the three channels, e.g. pure red
               // (255,0,0) gives 85.
               Color c = new Color(dti[k]);
               int j = (c.getRed()+c.getGreen()+c.getBlue())/3;
               if (modeIndex > 0 && d > 1) 
                  msk[stackID-1][k] = (lthres <= j && j <= hthres);
               else 
                  msk[0][k] = (lthres <= j && j <= hthres);
               }
            break;
         // Any other type leaves every mask entry false.
         default: break;
         }
      int[] info = new int[] { w, h, d, nslices, type, bitDepth };
      return new Object[] {msk, info};
   }

   /**
    * Builds one processor per label row; im walks the rows while lz walks the output slices. In
    * 2D, d is 1 and the slice number is the current stackID; in 3D it is lz.
    */
   public void imageOutput(int w, int h, int d, int nslices, Object lbl) {
      int im = 0;
      int truesliceID = 0;
      ImageProcessor nip = null;
      for (int lz=1; lz<=d; lz++) {
         truesliceID = stackID;
         if (d > 1) truesliceID = lz;
         int wh = w*h;
         nip = null;
         if (lbl instanceof byte[][]) {
            byte[] dt = new byte[wh]; 
            for (int k=0; k<wh; k++) {
               double x = Math.round(((byte[][]) lbl)[im][k]);
               if (x >= 128) x -= 256;
               dt[k] = (byte) x;
               }
            // Gray values are displayed through a linear gray lookup table.
            ColorModel cl = makeDefaultColorModel();
            nip = new ByteProcessor(w, h, dt, cl);
            nip.setPixels(dt);
            }
         else if (lbl instanceof short[][]) {
            short[] dt = new short[wh]; 
            for (int k=0; k<wh; k++) {
               double x = Math.round(((short[][]) lbl)[im][k]);
               if (x >= 32768) x -= 65536;
               dt[k] = (short) x;
               }
            ColorModel cl = makeDefaultColorModel();
            nip = new ShortProcessor(w, h, dt, cl);
            nip.setPixels(dt);
            }
         else if (lbl instanceof float[][]) {
            float[] dt = new float[wh]; 
            for (int k=0; k<wh; k++) dt[k] = ((float[][]) lbl)[im][k];
            ColorModel cl = makeDefaultColorModel();
            nip = new FloatProcessor(w, h, dt, cl);
            nip.setPixels(dt);
            }
         else if (lbl instanceof int[][]) {
            int[] dt = new int[wh]; 
            System.arraycopy(((int[][]) lbl)[im], 0, dt, 0, wh);
            // Int rows are shown as packed RGB pixels.
            nip = new ColorProcessor(w, h, dt);
            nip.setPixels(dt);
            }
         im++;
         if (processStack) {
            // The output stack is started on slice 1 and takes that processor's color model, so
            // slices must arrive in ascending order.
            if (truesliceID == 1) {
               nstack = new ImageStack(w, h, nip.getColorModel());
               }
            // Each output slice keeps the source slice's label.
            nstack.addSlice(stack.getSliceLabel(truesliceID), nip);
            // The result appears only after the last slice has been added, in both 2D and 3D stack
            // modes.
            if (truesliceID == nslices) {
               // Finish processing - create image
               ImagePlus nima = ima.createImagePlus();
               nima.setStack("Labeled", nstack);
               // getDimensions gives width, height, channels, slices and frames; the last three
               // carry over the source's hyperstack layout.
               int[] dims = ima.getDimensions();
               nima.setDimensions(dims[2], dims[3], dims[4]);
               if (ima.isHyperStack()) nima.setOpenAsHyperStack(true);
               // The cast is only reached when the source is a CompositeImage, whose display mode
               // is carried over unless the result is RGB, which a CompositeImage cannot hold.
               if (ima.isComposite() && nima.getBitDepth() != 24) 
                  nima = new CompositeImage(nima, ((CompositeImage) ima).getMode());
               nima.show();
               }
            }
         else {
            // Without stack processing every call opens its own result window.
            ImagePlus nima = new ImagePlus("Labeled", nip);
            nima.show();
            }
         }
   }

   /**
    * Identity 256-entry gray ramp: index j maps to red, green and blue all equal to j.
    */
   private static ColorModel makeDefaultColorModel() {
      byte[] reds = new byte[256];
      byte[] greens = new byte[256];
      byte[] blues = new byte[256];
      for (int j=0; j<256; j++) {
         reds[j]=(byte) j;
         greens[j]=(byte) j;
         blues[j]=(byte) j;
         }
      ColorModel cm = new IndexColorModel(8, 256, reds, greens, blues);
      return cm;
   }
	
   private boolean showDialog() {  
      // A blocking dialog is used while recording or running a macro; otherwise the dialog is
      // non-blocking.
      if (Recorder.record || IJ.macroRunning()) {
         gd = new GenericDialog("Labeling of " + imageTitle);
         }
      else
         gd = new xNonBlockingGenericDialog("Labeling of " + imageTitle);
      // Controls must be added in the same order that dialogItemChanged reads them back.
      gd.addNumericField("Lower threshold", lthres, 0, 8, "");
      gd.addNumericField("Upper threshold", hthres, 0, 8, "");
      gd.addCheckbox("Color instead of gray value labels?", doColor);
      // The stack checkbox and mode choice exist only for stacks, and the listener checks the same
      // condition before reading them.
      if (stackSize > 1 ) {
         gd.addCheckbox("Entire stack processing?", processStack);
         gd.addChoice("Labeling mode", mode, mode[modeIndex]);
         }
      hlp = new xImageJhelp(gd, hlpText);
      hlp.createHelpButton();
      gd.addDialogListener(this);
      gd.showDialog();
      if (gd.wasCanceled()) return false;
      if (gd.invalidNumber()) {
         IJ.error("Error", "Invalid input number");
         return false;
         }
      // Registering the class keeps it loaded, so the static settings persist between runs.
      IJ.register(this.getClass());
      return true;
   }
	
   public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) {
      // Casts truncate fractional thresholds, e.g. 127.9 becomes 127. The method always returns
      // true, so every input is accepted.
      lthres = (int) gd.getNextNumber();
      hthres = (int) gd.getNextNumber();
      doColor = gd.getNextBoolean();
      if (stackSize > 1 ) {
			processStack = gd.getNextBoolean();
         modeIndex = gd.getNextChoiceIndex();
			}
      // A new thread is started for each change; it gets the dialog stored in the field, not the
      // parameter.
      EnableDisableThread tdsth = new 
         EnableDisableThread(stackSize, processStack, this.gd);
      tdsth.start();
      return true;
   }

   /**
    * Enables the Labeling mode choice only while whole-stack processing is checked. Choice 0 is
    * the only Choice the dialog adds.
    */
   private static class EnableDisableThread extends Thread {
      private int stackSize = 0;
      private boolean processStack = false;
      private GenericDialog gd = null;
      public EnableDisableThread(int ss, boolean ps, GenericDialog g) {
         stackSize = ss; processStack = ps; gd = g;
         }
      public void run() {
         Vector choices = gd.getChoices();
         if (stackSize > 1 ) {
            if (processStack) {
               ((Choice) choices.elementAt(0)).setEnabled(true);
               }
            else {
               // When whole-stack processing is off, the choice is reset to Slice-wise and
               // disabled; the reset is skipped while a macro runs.
               if (!IJ.macroRunning()) 
                  ((Choice) choices.elementAt(0)).select(0);
               ((Choice) choices.elementAt(0)).setEnabled(false);
               }
            }
         }
      }
   
}
