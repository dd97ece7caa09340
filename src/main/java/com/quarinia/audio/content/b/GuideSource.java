/*
 * Abstract source for a two-level list of titled, selectable groups and children, addressed by
 * position and carrying ids. Groups are not selectable unless a subclass overrides
 * isGroupSelectable.
 */
package com.quarinia.audio.content.b;

public abstract class GuideSource {

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract ChildItem getChild(int groupPosition, int childPosition);

    public boolean isGroupSelectable(int groupPosition) {
        return false;
    }

    public abstract GroupItem getGroup(int groupPosition);

    public static abstract class GroupItem extends Item {
        public abstract long getId();
    }

    public static abstract class ChildItem extends Item {
        public abstract long getId();
    }

    public static abstract class Item {
        public abstract boolean isSelected();

        public abstract void setSelected(boolean selected);

        public abstract String getTitle();
    }
}
