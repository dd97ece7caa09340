/*
 * Builds a bottom sheet of tappable menu rows plus an optional custom view, and shows or hides it
 * by switching its own visibility. Each addMenuItem inflates a row into itemContainer and records
 * the row's id in itemIds at the same position, so a lookup by id goes through indexOfItem to a
 * child index. A row tap reports its id to the listener and then hides the sheet. The view fields
 * are package-private and are not assigned here: itemContainer must be set before rows are added,
 * looked up or cleared, and closeButton must be set before a sheet tap.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.audio.R;

import java.util.ArrayList;

public class BottomSheetMenu extends RelativeLayout {

    public interface MenuItemClickListener {
        void onMenuItemClick(int id);
    }

    ImageView closeButton;
    TextView titleView;
    ViewGroup itemContainer;
    ViewGroup customContainer;
    private MenuItemClickListener menuListener;
    /**
     * Parallel to the children of itemContainer, so entry i is the id of child i; this holds only
     * while rows change through addMenuItem and clearMenuItems.
     */
    private final ArrayList<Integer> itemIds = new ArrayList<>();

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        menuListener = listener;
    }

    public BottomSheetMenu(Context context) {
        this(context, null);
    }

    public BottomSheetMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts hidden. A tap on the sheet hides it only while the close button is not visible.
     */
    void setupSheetClick() {
        hide();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeButton.getVisibility() == VISIBLE) {
                    return;
                }

                hide();
            }
        });
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    public void setCustomView(int resId) {
        // Inflated against customContainer without attaching, so the view gets that container's
        // layout params; the overload below attaches it, and does nothing if customContainer is
        // null.
        View view = LayoutInflater.from(getContext()).inflate(resId, customContainer, false);
        setCustomView(view);
    }

    public void setCustomView(View view) {
        if (customContainer != null) {
            customContainer.removeAllViews();
            customContainer.addView(view);
        }
    }

    public void addMenuItem(final int id, String title) {
        ViewGroup container = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.item_full_dialog_menu_item, itemContainer, false);
        TextView textView = (TextView) container.findViewById(R.id.full_dialog_menu_item_label);
        textView.setText(title);

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuListener != null) {
                    menuListener.onMenuItemClick(id);
                }

                // The sheet hides after every row tap, with or without a listener.
                hide();
            }
        });

        itemContainer.addView(container);
        itemIds.add(id);
    }

    public void clearMenuItems() {
        itemContainer.removeAllViews();
        itemIds.clear();
    }

    void dismiss() {
        hide();
    }

    public void showItem(int id) {
        View view = getItemView(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An id with no row reads as GONE.
     */
    public int getItemVisibility(int id) {
        View view = getItemView(id);
        return view != null ? view.getVisibility() : View.GONE;
    }

    public void hideItem(int id) {
        View view = getItemView(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the sheet's layout space, unlike the GONE used for single rows.
        setVisibility(View.INVISIBLE);
    }

    private View getItemView(int id) {
        int index = indexOfItem(id);
        return itemContainer.getChildAt(index);
    }

    private int indexOfItem(int id) {
        for (int i = 0; i < itemIds.size(); ++i) {
            Integer itemId = itemIds.get(i);

            // Unboxes itemId for the compare; with duplicate ids the first row wins, e.g. ids 5,
            // 7, 5 give index 0 for id 5.
            if (itemId == id) {
                return i;
            }
        }

        // An unknown id gives -1, for which getChildAt returns null.
        return -1;
    }
}
