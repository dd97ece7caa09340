/*
 * Maps positions in the headset guide's expandable menu to named screens and events for analytics.
 * Names resolve only for product id 0. For any other product, or for a position outside the table,
 * the name is empty. trackGuideHit drops and logs hits with an empty name, while menu and search
 * events are always sent, with the product id as the event value.
 */
package com.quarinia.audio.analytics;

import com.quarinia.audio.util.Logger;

public class GuideAnalytics {
    private static final String TAG = GuideAnalytics.class.getSimpleName();

    /**
     * Sends a screen view only for a resolved name, so an unknown position never produces a screen
     * with an empty name.
     */
    public static void trackGuideHit(int productId, final int groupPosition, final int childPosition) {
        final String guideName = getGuideName(productId, groupPosition, childPosition);
        if (!guideName.isEmpty()) {
            AnalyticsTracker.sendScreenHit(guideName);
        } else {
            Logger.info(TAG, "Unresolved screen hit guide: " + productId + " groupPosition: " + groupPosition + " childPosition: " + childPosition);
        }
    }

    /**
     * Groups 0 to 2 choose by child position, and groups 3 to 6 have one name each whatever the
     * child. For example, (0, 1, 2) gives "Guide Ear Fins" and (0, 3, 9) gives "Guide Controls",
     * while (0, 0, 4) and (1, 0, 0) give "".
     */
    public static String getGuideName(int productId, final int groupPosition, final int childPosition) {
        String guideName = "";

        if (productId == 0) {
            switch (groupPosition) {
                case 0:
                    if (childPosition == 0) {
                        guideName = "Guide Charging";
                    } else if (childPosition == 1) {
                        guideName = "Guide Button Controls";
                    } else if (childPosition == 2) {
                        guideName = "Guide Pairing";
                    } else if (childPosition == 3) {
                        guideName = "Guide Fit";
                    }
                    break;
                case 1:
                    if (childPosition == 0) {
                        guideName = "Guide Ear Tips";
                    } else if (childPosition == 1) {
                        guideName = "Guide Comply Tips";
                    } else if (childPosition == 2) {
                        guideName = "Guide Ear Fins";
                    } else if (childPosition == 3) {
                        guideName = "Guide Cord Clips";
                    } else if (childPosition == 4) {
                        guideName = "Guide Shirt Clip";
                    }
                    break;
                case 2:
                    if (childPosition == 0) {
                        guideName = "Guide How To Charge";
                    } else if (childPosition == 1) {
                        guideName = "Guide Charge Clip";
                    } else if (childPosition == 2) {
                        guideName = "Guide Battery Status";
                    }
                    break;
                case 3: guideName = "Guide Controls"; break;
                case 4: guideName = "Guide Multipoint"; break;
                case 5: guideName = "Guide ShareMe"; break;
                case 6: guideName = "Guide Troubleshooting"; break;
            }
        }

        return guideName;
    }

    public static void trackSearchCancel(final int productId) {
        AnalyticsTracker.sendEventWithValue("Guide Search", "Cancel", null, productId);
    }

    /**
     * The query becomes the event label, so a null or empty query sends no label.
     */
    public static void trackSearch(final int productId, final String query) {
        AnalyticsTracker.sendEventWithValue("Guide Search", "Search", query, productId);
    }

    public static void trackSearchSelect(final int productId) {
        AnalyticsTracker.sendEventWithValue("Guide Search", "Select", null, productId);
    }

    /**
     * Unlike trackGuideHit, this sends even when the name is empty, and the tracker then leaves
     * the label off.
     */
    public static void trackMenuItem(final int productId, final int groupPosition, final int childPosition) {
        final String guideName = getGuideName(productId, groupPosition, childPosition);
        AnalyticsTracker.sendEventWithValue("Guide Menu Item", "Tap", guideName, productId);
    }

    /**
     * Only groups 0 to 2 of product 0 have a section name, so for any other case the event
     * category is an empty string. The label tells whether the section was expanded or collapsed.
     */
    public static void trackMenuSection(final int productId, final int groupPosition, final boolean expand) {
        String menuSectionName = "";
        if (productId == 0) {
            switch (groupPosition) {
                case 0:
                    menuSectionName = "Guide Menu Basics Section";
                    break;
                case 1:
                    menuSectionName = "Guide Menu Fit Section";
                    break;
                case 2:
                    menuSectionName = "Guide Menu Charging Section";
                    break;
            }
        }
        final String value = expand ? "Expand" : "Collapse";
        AnalyticsTracker.sendEventWithValue(menuSectionName, "Tap", value, productId);
    }
}
