/*
 * Text dialog for renaming the headphones that acts as its own submit listener. Input is checked
 * twice. An InputFilter rejects any keystroke whose resulting text DeviceNameConverter does not
 * accept, and isInputValid flags a blank or invalid trimmed name with an error on the field.
 * Submitted text is forwarded by onSubmit to the registered OnNameEnteredListener, if there is
 * one.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;

import com.a.equalizer.DeviceNameConverter;
import com.quarinia.audio.util.Logger;
import org.apache.commons.lang3.StringUtils;
import com.quarinia.audio.util.TextSplicer;
import com.quarinia.audio.R;

/**
 * Dialog for renaming the headphones
 */
public class RenameHeadphonesDialog extends TextInputDialog implements TextInputDialog.TextSubmitListener {

    private OnNameEnteredListener listener;

    public RenameHeadphonesDialog(Context context) {
        super(context);

        setListener(this);
        setTitle(this.context.getString(R.string.settings_option_rename_headphones));
        setHint(this.context.getString(R.string.settings_option_rename_headphones_dialog_field_hint));
        // The visible-password variation alongside no-suggestions keeps the text readable while
        // stopping keyboard suggestions.
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        setFilter(new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Logger.debug("HeadphoneNameEditorFormDialog", "TextInputFilter.filter - source: " + source + ", dest: " + dest +
                        ", start: " + start + ", end: " + end + ", dStart: " + dstart + ", dEnd: " + dend);
                // Builds the text the field would hold if this edit were applied, so that the
                // whole candidate name is validated rather than only the typed characters.
                String destString = TextSplicer.splice(source, start, end, dest.toString(), dstart, dend);
                if (!DeviceNameConverter.isValidDeviceName(destString)) {
                    // Returning an empty string drops the inserted characters. A deletion already
                    // has an empty source, so deletions always go through.
                    source = "";
                    Logger.debug("HeadphoneNameEditorFormDialog", "Text is not valid: " + destString);
                }
                return source;
            }
        });
    }

    public void setOnNameEnteredListener(OnNameEnteredListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isInputValid() {
        // The blank check comes first and uses the localized error; the validity check afterwards
        // uses a fixed message.
        String text = editText.getText().toString().trim();
        if (StringUtils.isBlank(text)) {
            inputLayout.setError(context.getString(R.string.settings_option_rename_headphones_dialog_error));
            editText.requestFocus();
            return false;
        }
        if (!DeviceNameConverter.isValidDeviceName(text)) {
            inputLayout.setError("Not a valid device name!!");
            editText.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void onSubmit(String text) {
        if (listener != null) {
            listener.onNameEntered(text);
        }
    }

    public interface OnNameEnteredListener {
        void onNameEntered(String text);
    }
}
