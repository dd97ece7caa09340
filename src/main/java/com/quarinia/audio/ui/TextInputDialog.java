/*
 * Asks for one line of text in an AlertDialog built from a stored title, hint, initial text,
 * filter and input type. Setters only store values; show inflates the form, applies them and
 * builds the dialog, whose positive button is re-wired in onShowListener so that isInputValid can
 * keep the dialog open. Subclasses can override isInputValid and getMaxLength. A valid submit
 * passes the text to the listener and then closes the dialog.
 */
package com.quarinia.audio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quarinia.audio.R;

/**
 * Base class for a dialog that prompts the user for text input.
 */
public abstract class TextInputDialog {

    public interface TextSubmitListener {

        void onSubmit(String text);
    }

    /**
     * The title for this form.
     */
    private String title;
    /**
     * The hint for this form.
     */
    private String hint;
    /**
     * The initial text for this form.
     */
    private String initialText;
    /**
     * Input filter that will be applied to the EditText
     * when entering text.
     */
    private InputFilter filter;
    /**
     * The {@link android.content.Context}.
     */
    protected Context context;
    /**
     * The text input layout.
     */
    protected TextInputLayout inputLayout;
    /**
     * The edit text.
     */
    protected EditText editText;
    /**
     * The input type for this form.
     */
    private int inputType = -1;
    /**
     * The listener for text submission.
     */
    private TextSubmitListener listener;
    /**
     * The dialog being shown.
     */
    private AlertDialog dialog;

    public TextInputDialog(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setFilter(InputFilter filter) {
        this.filter = filter;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    public void setListener(TextSubmitListener listener) {
        this.listener = listener;
    }

    public void dismiss() {
        // Does nothing if show was never called or the dialog is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        // Each show builds new views and a new dialog, replacing editText, inputLayout and the
        // stored dialog.
        ViewGroup container =
                (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_simple_form_dialog, null);

        inputLayout = (TextInputLayout) container.findViewById(R.id.text_input_layout_form);
        inputLayout.setHint(getHint());
        editText = (EditText) container.findViewById(R.id.edit_text_form);
        editText.setText(initialText);

        int maxLength = getMaxLength();
        // -1 means no limit; e.g. a subclass returning 20 with a filter set gets LengthFilter(20)
        // followed by that filter, and with neither set the EditText keeps its default filters.
        if (maxLength != -1) {
            if (filter == null) {
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(maxLength)
                });
            } else {
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(maxLength),
                        filter
                });
            }
        } else {
            if (filter != null) {
                editText.setFilters(new InputFilter[]{filter});
            }
        }

        // -1 is the unset marker, so any value from 0 up replaces the layout's input type.
        if (inputType > -1) {
            editText.setInputType(inputType);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(container);
        builder.setCancelable(true);
        builder.setTitle(getTitle());
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        // No listener here, because the default button handler would close the dialog on every
        // tap; the real handler is installed in onShow.
        builder.setPositiveButton(R.string.dialog_button_save, null);

        dialog = builder.create();
        dialog.setOnShowListener(onShowListener);
        dialog.show();
    }

    /**
     * Hook for subclasses; every input counts as valid by default.
     */
    public boolean isInputValid() {
        return true;
    }

    private final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // getButton only returns the buttons once the dialog is shown, which is why this is
            // done in the show listener.
            Button button = TextInputDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An invalid input leaves the dialog open with the text kept.
                    if (isInputValid()) {
                        if (listener != null) {
                            listener.onSubmit(editText.getText().toString());
                        }

                        TextInputDialog.this.dialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Hook for subclasses; -1 means no length filter.
     */
    public int getMaxLength() {
        return -1;
    }
}
