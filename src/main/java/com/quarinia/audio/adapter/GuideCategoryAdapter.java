/*
 * Expandable guide adapter that uses the category row layout for groups and the subcategory row
 * layout for children, with all binding and click behavior taken from ExpandableGuideAdapter.
 */
package com.quarinia.audio.adapter;

import android.content.Context;

import com.quarinia.audio.content.b.GuideSource;
import com.quarinia.audio.R;

public class GuideCategoryAdapter extends ExpandableGuideAdapter {

	public GuideCategoryAdapter(Context context, GuideSource source) {
		super(context, source);
	}

	@Override
	public int getGroupLayoutId() {
		return R.layout.item_guide_category;
	}

	@Override
	public int getChildLayoutId() {
		return R.layout.item_guide_subcategory;
	}
}
