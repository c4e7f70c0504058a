package xjava.utilities;

import ij.gui.GenericDialog;

/**
 * A Help button for a GenericDialog that shows a plain help text with its line breaks kept.
 */
public class xImageJhelp {
    
   private GenericDialog gd;
   private String text;
   
   /**
    * Only stores both. gd gets no Help button until createHelpButton runs.
    */
   public xImageJhelp(GenericDialog gd, String text) {
      this.gd = gd;
      this.text = text;
   }
   
   /**
    * Call before showDialog. GenericDialog shows a help argument that starts with <html> as HTML,
    * and the <pre> block keeps the text's line breaks.
    */
   public void createHelpButton() {
      gd.addHelp("<html><pre>" + text + "</pre></html>");
   }
   
}
