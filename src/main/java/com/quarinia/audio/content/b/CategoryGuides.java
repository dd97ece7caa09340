/*
 * Builds a two-level guide list from string-array resources. Each entry of the category array
 * becomes a group, and the arrays named by the subcategory and keywords prefixes plus the group
 * index give that group's child titles and search keywords. The list is built in the constructor
 * and rebuilt by filter, which keeps only children whose keywords contain the criteria and drops
 * groups left empty. Group and child ids stay the indexes from the resources rather than list
 * positions, so getChildResourceId can map them to a layout through the array named by the layout
 * prefix.
 */
package com.quarinia.audio.content.b;

import android.content.Context;
import android.support.v4.util.Pair;

import com.quarinia.audio.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public abstract class CategoryGuides extends GuideSource {

    private List<Pair<GroupItem, List<ChildItem>>> groups;
    private int selectedGroup = -1;
    private long selectedId = -1;
    private int selectedChild = -1;
    private Context context;

    public CategoryGuides(Context context) {
        this.context = context;
        groups = new LinkedList<Pair<GroupItem, List<ChildItem>>>();
        // Runs during construction, so a subclass's prefix and resource-id methods must not rely
        // on that subclass's own fields, which are not yet set at this point.
        loadGroups(groups);
    }

    public Context getContext() {
        return context;
    }

    public void filter(String criteria) {
        groups.clear();
        loadGroupsFiltered(groups, criteria);
    }

    public void loadGroups(List<Pair<GroupItem, List<ChildItem>>> groups) {
        // A null criteria keeps every child.
        loadGroupsFiltered(groups, null);
    }

    public void loadGroupsFiltered(List<Pair<GroupItem, List<ChildItem>>> groups, String criteria) {
        String[] groupArray = getContext().getResources().getStringArray(getCategoryArrayResId());
        for (int i = 0; i < groupArray.length; i++) {
            GuideGroup group = new GuideGroup(i, groupArray[i]);
            List<ChildItem> children = new ArrayList<ChildItem>();
            int arrayId = AndroidUtils.getArrayId(getContext(), getSubcategoryPrefix() + i);

            String[] titles = getContext().getResources().getStringArray(arrayId);

            arrayId = AndroidUtils.getArrayId(getContext(), getKeywordsPrefix() + i);
            String[] keywords = getContext().getResources().getStringArray(arrayId);
            // The keywords array must be at least as long as the titles array, since keywords[j]
            // is read for each title.
            for (int j = 0; j < titles.length; j++) {
                // The id is taken before the filter test, so a child keeps its index in the titles
                // array: with titles A, B, C and only C matching, C gets id 2.
                long id = group.nextChildId();
                if (null == criteria || matches(keywords[j], criteria)) {
                    children.add(new GuideChild(id, titles[j]));

                }
            }
            // Groups with no matching children are left out, so a group's list position can differ
            // from its id.
            if (children.size() > 0) {
                groups.add(new Pair<GroupItem, List<ChildItem>>(group, children));
            }
        }
    }

    private boolean matches(String keywordString, String criteria) {
        // Splits on commas while trimming the whitespace around them, then tests for a
        // case-insensitive substring: keywords "Bass, Treble" with criteria "TRE" match through
        // "treble".
        List<String> keywords = Arrays.asList(keywordString.split("\\s*,\\s*"));
        for (String keyword : keywords) {
            if (keyword.toLowerCase().contains(criteria.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public int getChildResourceId(long groupId, long childId) {
        String[] types = getContext().getResources().getStringArray(AndroidUtils.getArrayId(getContext(),
                getLayoutPrefix() + groupId));
        // childId indexes the array of layout names, which lines up because child ids are title
        // indexes, so id 2 reads types[2] whatever its filtered position.
        String type = types[(int) childId];
        return AndroidUtils.getLayoutId(getContext(), type);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // There is no explicit bounds check here; an out-of-range position fails inside List.get.
        return groups.get(groupPosition).second.size();
    }

    @Override
    public GroupItem getGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }
        return this.groups.get(groupPosition).first;
    }

    @Override
    public ChildItem getChild(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        List<ChildItem> group = this.groups.get(groupPosition).second;
        if (childPosition < 0 || childPosition >= group.size()) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        return group.get(childPosition);
    }

    public abstract int getCategoryArrayResId();

    public abstract String getSubcategoryPrefix();

    public abstract String getKeywordsPrefix();

    public abstract String getLayoutPrefix();

    public final static class GuideGroup extends GroupItem {

        private boolean selected;
        private final long id;
        private final String title;
        private long childCounter;

        GuideGroup(long id, String title) {
            this.id = id;
            this.title = title;
            childCounter = 0;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        /**
         * Post-increments, so successive calls give 0, 1, 2 within a group.
         */
        public long nextChildId() {
            return childCounter++;
        }
    }

    public final static class GuideChild extends ChildItem {

        private long id;
        private boolean selected;
        private final String title;

        GuideChild(long id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }
    }
}
