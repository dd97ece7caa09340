/*
 * Binds CategoryGuides to the freedom guide resources: for group 0, the child titles, keywords and
 * layouts come from arrays named by these prefixes followed by "0".
 */
package com.quarinia.audio.content.b;

import android.content.Context;

import com.quarinia.audio.R;

public class FreedomGuides extends CategoryGuides {

    public FreedomGuides(Context context) {
        super(context);
    }

    @Override
    public String getSubcategoryPrefix() {
        return "guides_guide_freedom_subcategory_";
    }

    @Override
    public String getKeywordsPrefix() {
        return "guides_guide_freedom_subcategory_keywords_";
    }

    @Override
    public String getLayoutPrefix() {
        return "guides_guide_freedom_subcategory_layout_";
    }

    @Override
    public int getCategoryArrayResId() {
        return R.array.guides_guide_freedom_categories;
    }

}
