/*
 * Ties each button the UI can show to the string resource id of its label, which getLabelResId
 * hands back.
 */
package com.quarinia.audio.ui;

import com.quarinia.audio.R;

public enum ButtonLabel {
   SCAN(R.string.scan_button),
   PAIR_NEW_DEVICE(R.string.pair_new_device_button),
   RETRY_PAIRING(R.string.retry_button);

   private int labelResId;

   ButtonLabel(int labelResId) {
      this.labelResId = labelResId;
   }

   public int getLabelResId() {
      return labelResId;
   }
}
