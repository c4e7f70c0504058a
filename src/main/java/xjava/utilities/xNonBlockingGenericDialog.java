package xjava.utilities;

import ij.gui.NonBlockingGenericDialog;

/**
 * ImageJ's non-modal GenericDialog: the user can go on working in ImageJ while it is open.
 */
public class xNonBlockingGenericDialog extends NonBlockingGenericDialog {

   /**
    * Adds nothing: the title goes straight to NonBlockingGenericDialog.
    */
   public xNonBlockingGenericDialog(String title) {
      super(title);
   }
   
}
