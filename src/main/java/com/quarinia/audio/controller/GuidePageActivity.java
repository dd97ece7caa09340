/*
 * Shows one guide page: a layout chosen by the caller is inflated into the content container under
 * a styled toolbar whose action closes the page. After inflation, description views found in that
 * layout get HTML-formatted strings, button-press tokens in some texts are replaced by inline
 * icons, and some images are mirrored. Each step looks views up by id and skips any that the
 * chosen layout lacks, so one activity serves many guide layouts.
 */
package com.quarinia.audio.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.audio.ui.DrawableSpan;
import com.quarinia.audio.ui.feedback.ToolbarStyler;
import com.quarinia.audio.util.AndroidUtils;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

public class GuidePageActivity extends BaseAudioActivity {
    /**
     * Images mirrored through AndroidUtils when the inflated layout contains them.
     */
    private static final int[] audioImageIds = new int[]{
            R.id.ic_small_no_fin_audio_image,
            R.id.ic_additional_controls_image
    };

    /**
     * Each token's index selects the icon at the same index in buttonPressIcons, so the two arrays
     * must stay aligned and equally long.
     */
    private static final String[] buttonPressTokens = new String[]{
            "-button_push-",
            "-button_push_1_sec-",
            "-button_push_4_sec-",
            "-button_double_tap-"
    };

    private static final int[] buttonPressIcons = new int[]{
            R.drawable.ic_push,
            R.drawable.ic_push_1_sec,
            R.drawable.ic_push_4_sec,
            R.drawable.ic_double_tap
    };

    /**
     * Text views scanned for button tokens; two of them are also filled by setDescriptionTexts,
     * which runs first.
     */
    private static final int[] descriptionTextIds = new int[]{
            R.id.controls_description1_1_text,
            R.id.controls_description2_1_text,
            R.id.guide_page_troubleshooting_step1_text,
            R.id.guide_page_troubleshooting_step2_text
    };

    /**
     * The string at each index goes into the view at the same index of descriptionViewIds, so the
     * two arrays must keep the same order and length.
     */
    private static final int[] descriptionStringIds = new int[]{
            R.string.guide_page_pairing_description1,
            R.string.guide_page_pairing_description2,
            R.string.guide_page_pairing_description3,
            R.string.guide_page_pairing_description4,
            R.string.guide_page_multipoint_step1,
            R.string.guide_page_multipoint_step2,
            R.string.guide_page_multipoint_step3,
            R.string.guide_page_troubleshooting_step1,
            R.string.guide_page_troubleshooting_step2_1
    };

    private static final int[] descriptionViewIds = new int[]{
            R.id.guide_page_pairing_description1_text,
            R.id.guide_page_pairing_description2_text,
            R.id.guide_page_pairing_description3_text,
            R.id.guide_page_pairing_description4_text,
            R.id.guide_page_multipoint_step1_text,
            R.id.guide_page_multipoint_step2_text,
            R.id.guide_page_multipoint_step3_text,
            R.id.guide_page_troubleshooting_step1_text,
            R.id.guide_page_troubleshooting_step2_text
    };

    ViewGroup rootView;
    Toolbar toolbar;
    ViewGroup contentContainer;
    int layoutResId;
    String title;

    /**
     * Starts the GuidePageActivity
     *
     * @param context          the context from which to start the activity
     * @param headerText       the text to display in the header bar
     * @param resourceLayoutId the layout id of the resource to apply to the content container
     */
    public static void start(Context context, String headerText, int resourceLayoutId) {
        GuidePageActivity_.builder(context)
                .setPageTitle(headerText)
                .setPageLayout(resourceLayoutId)
                .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("GuidePageActivity", "onCreate");
    }

    void initViews() {
        Logger.info("GuidePageActivity", "initViews");

        ToolbarStyler.applyStyle(this, toolbar, title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePage();
            }
        });

        // Content must be inflated before the lookups can find its views, and descriptions are set
        // before token replacement so that tokens inside those strings become icons.
        inflateContent();
        setDescriptionTexts();
        applyButtonSpans();
        applyImageIcons();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void closePage() {
        // The keyboard is hidden before the page finishes.
        AndroidUtils.hideKeyboard(this);

        finish();
    }

    @Override
    public View getSnackbarView() {
        return rootView;
    }

    protected void inflateContent() {
        // The inflated views are attached to contentContainer, so the later findViewById calls
        // reach them.
        getLayoutInflater().inflate(layoutResId, contentContainer);
    }

    private void setDescriptionTexts() {
        for (int i = 0; i < descriptionViewIds.length; i++) {
            TextView textView = (TextView) findViewById(descriptionViewIds[i]);

            // Views missing from the chosen layout are skipped.
            if (textView != null) {
                textView.setText(AndroidUtils.fromHtml(getString(descriptionStringIds[i])));
            }
        }
    }

    private void applyButtonSpans() {
        for (int id : descriptionTextIds) {
            TextView textView = (TextView) findViewById(id);

            if (textView != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
                String text = builder.toString();

                // Find token in string and replace with image span
                for (int i = 0; i < buttonPressTokens.length; i++) {
                    String buttonPressToken = buttonPressTokens[i];

                    // Only the first occurrence of each token is replaced. Example: in "Press
                    // -button_push- then x" the token starts at index 6, becomes a single space
                    // carrying the push icon over 6 to 7, and every later position shifts left by
                    // the token length minus one.
                    if (text.contains(buttonPressToken)) {
                        DrawableSpan span = new DrawableSpan(this, buttonPressIcons[i]);
                        int loc = text.indexOf(buttonPressToken);

                        // Must use blank space as the replacement string
                        text = text.replaceFirst(buttonPressToken, " ");
                        // The plain string and the builder lose the same characters, so indexes
                        // taken from the string keep matching the builder for later tokens;
                        // replaceFirst reads the token as a regular expression, and these tokens
                        // contain no special characters.
                        builder.replace(loc, loc + buttonPressToken.length(), " ");
                        // The span covers only the single space that replaced the token.
                        builder.setSpan(span, loc, loc + 1, 0);
                        // The text is set again after each replacement, so the last call leaves
                        // every icon in place.
                        textView.setText(builder, TextView.BufferType.SPANNABLE);
                    }
                }
            }
        }
    }

    private void applyImageIcons() {
        for (int viewId : audioImageIds) {
            ImageView imageView = (ImageView) findViewById(viewId);

            if (imageView != null) {
                // Each image found in the layout is mirrored through AndroidUtils.
                AndroidUtils.mirrorImageView(imageView);
            }
        }
    }
}
