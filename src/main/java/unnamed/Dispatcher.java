/*
 * Keeps three lists held by UserStore in step with user edits and sync results: categories
 * (PacketHeader), favorites (FavoritePlace with tag vectors) and recent stops (FavoritePlace). The
 * editing methods read a list from UserStore, change it and write the whole list back, so no list
 * is held in this class. Favorites and categories are kept in case-insensitive label order by the
 * insertSorted helpers, while recent stops are newest first. Locally created entries get negative
 * ids and flag 1. Removing a local entry deletes it, but removing any other entry only flags it,
 * and syncLists later drops every entry with a non-zero flag.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public final class Dispatcher {
    /**
     * Cap on the recent-stops list. When saveGroup adds a new entry and the size goes past this,
     * it drops the last entry, so 100 entries plus one becomes 100 again.
     */
    public static int maxSize = 100;
    public static int initialLimit = 200;
    /**
     * Set to true by normalizeGroups, normalizeMarks and saveGroups after they replace a stored
     * list; nothing in this class reads or clears it.
     */
    public static boolean dirty = false;
    /**
     * These counters are pre-decremented, so each hands out -1, -2, -3 and so on. tempItemId
     * serves categories, tempGroupId favorites and tempId recent stops. The removal methods test
     * for a negative id to choose between deleting an entry and only flagging it.
     */
    private static long tempItemId = 0L;
    private static long tempGroupId = 0L;
    private static long tempId = 0L;
    private static int markCounter = 0;

    /**
     * Gives the category the next negative stamp and flag 1, then inserts it in label order. No
     * duplicate-label check is made, and the result is always true.
     */
    public static boolean addMark(PacketHeader mark) {
        Vector marks = UserStore.getFavCategories();
        mark.stamp = --tempItemId;
        mark.flags = 1;
        insertSorted(mark, marks);
        UserStore.saveFavCategories(marks);
        return true;
    }

    /**
     * Only the first category with a matching label that is not flagged 7 or 4 is touched. It is
     * deleted if its stamp is negative, and otherwise flagged 7 when keep is true or 4 when false.
     * The label is then stripped from each favorite not flagged 2. Both lists are saved even when
     * nothing matched.
     */
    public static void removeMark(PacketHeader mark, boolean keep) {
        Vector marks = UserStore.getFavCategories();
        for (int i = 0; i < marks.size(); i++) {
            PacketHeader currentMark = (PacketHeader) marks.elementAt(i);
            if (currentMark.flags == 7 || currentMark.flags == 4 || !currentMark.label.equalsIgnoreCase(mark.label)) {
                continue;
            }
            if (currentMark.stamp < 0L) {
                marks.removeElementAt(i);
            } else if (keep) {
                currentMark.flags = 7;
            } else {
                currentMark.flags = 4;
            }
            break;
        }
        UserStore.saveFavCategories(marks);
        Vector favorites = UserStore.getFavorites();
        // Walks backwards because a favorite may be deleted at index i, and a forward walk would
        // skip the element that shifts into its place.
        for (int i = favorites.size() - 1; i >= 0; i--) {
            FavoritePlace group = (FavoritePlace) favorites.elementAt(i);
            if (group.flags == 2) {
                continue;
            }
            for (int j = 0; j < group.tags.size(); j++) {
                String tag;
                if ((tag = (String) group.tags.elementAt(j)).equalsIgnoreCase(mark.label)) {
                    group.tags.removeElementAt(j);
                    // With keep set, a favorite left with at most one tag, such as
                    // CodeTable.allFavoritesName alone, is removed: deleted if local, or flagged 2
                    // otherwise. With more tags left, its flag is unchanged. Without keep, the
                    // favorite gets flag 3 unless it still has flag 1.
                    if (keep) {
                        if (group.tags.size() <= 1) {
                            if (group.placeId < 0L) {
                                favorites.removeElementAt(i);
                            } else {
                                group.flags = 2;
                            }
                        }
                    } else if (group.flags != 1) {
                        group.flags = 3;
                    }
                    break;
                }
            }
        }
        UserStore.setFavorites(favorites);
    }

    /**
     * Swaps the old label for newLabel in each favorite's tags, then renames the first matching
     * category. newLabel is not checked against existing labels. If no category matches, the
     * favorites are still saved but the category list is not.
     */
    public static void renameMark(PacketHeader mark, String newLabel) {
        Vector favorites = UserStore.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            FavoritePlace group = (FavoritePlace) favorites.elementAt(i);
            if (group.flags == 2) {
                continue;
            }
            for (int j = 0; j < group.tags.size(); j++) {
                String tag;
                if ((tag = (String) group.tags.elementAt(j)).equalsIgnoreCase(mark.label)) {
                    group.tags.removeElementAt(j);
                    // The old tag is removed first, so newLabel is placed by its own sort
                    // position.
                    insertSortedString(newLabel, group.tags);
                    if (group.flags != 1) {
                        group.flags = 3;
                    }
                    break;
                }
            }
        }
        UserStore.setFavorites(favorites);
        Vector marks = UserStore.getFavCategories();
        for (int i = 0; i < marks.size(); i++) {
            PacketHeader currentMark = (PacketHeader) marks.elementAt(i);
            if (currentMark.flags == 7 || currentMark.flags == 4 || !currentMark.label.equalsIgnoreCase(mark.label)) {
                continue;
            }
            // The category is removed and reinserted so the renamed entry moves to its new sorted
            // place. An entry with flag 1 keeps that flag.
            marks.removeElementAt(i);
            currentMark.label = newLabel;
            if (currentMark.flags != 1) {
                currentMark.flags = 2;
            }
            insertSorted(currentMark, marks);
            UserStore.saveFavCategories(marks);
            return;
        }
    }

    /**
     * The result mixes types. When tag equals CodeTable.allFavoritesName exactly (a case-sensitive
     * test), it begins with the live categories as PacketHeader objects. These are followed by the
     * live favorites whose tags contain tag, ignoring case, as FavoritePlace objects. resolveName
     * fills in empty labels on every favorite it visits, including ones that are skipped.
     */
    public static Vector getMarksByGroup(String tag) {
        Vector result = new Vector();
        if (tag.equals(CodeTable.allFavoritesName)) {
            Vector marks = UserStore.getFavCategories();
            for (int i = 0; i < marks.size(); i++) {
                PacketHeader currentMark = (PacketHeader) marks.elementAt(i);
                if (currentMark.flags == 7 || currentMark.flags == 4) {
                    continue;
                }
                result.addElement(currentMark);
            }
        }
        Vector groups = UserStore.getFavorites();
        for (int i = 0; i < groups.size(); i++) {
            FavoritePlace group = (FavoritePlace) groups.elementAt(i);
            resolveName(group);
            if (group.flags == 2 || !hasMember(group, tag)) {
                continue;
            }
            result.addElement(groups.elementAt(i));
        }
        if (tag.equals(CodeTable.allFavoritesName)) {
            result.size();
            groups.size();
        }
        return result;
    }

    /**
     * Inserts value before the first element that is greater or equal, ignoring case, so a
     * case-insensitive duplicate goes ahead of the existing one. Order comes from String.compareTo
     * on lowercase text, not from a locale. Example: "banana" into ["apple", "Cherry"] passes
     * "apple" and stops at "cherry", at index 1. A value larger than every element, or any value
     * in an empty list, is appended.
     */
    public static void insertSortedString(String value, Vector list) {
        String key = value.toLowerCase();
        for (int i = 0; i < list.size(); i++) {
            if (key.compareTo(((String) list.elementAt(i)).toLowerCase()) <= 0) {
                list.insertElementAt(value, i);
                return;
            }
        }
        list.addElement(value);
    }

    public static boolean hasMark(String label) {
        Vector marks = UserStore.getFavCategories();
        for (int i = 0; i < marks.size(); i++) {
            PacketHeader currentMark = (PacketHeader) marks.elementAt(i);
            if (currentMark.flags == 7 || currentMark.flags == 4 || !label.equalsIgnoreCase(currentMark.label)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the first favorite not flagged 2 whose label matches, ignoring case. It is deleted if
     * its placeId is negative, and otherwise flagged 2 so it stays until syncLists runs. The list
     * is written back even when nothing matched.
     */
    public static void removeGroup(FavoritePlace group) {
        Vector favorites = UserStore.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            FavoritePlace currentGroup = (FavoritePlace) favorites.elementAt(i);
            if (currentGroup.flags == 2 || !group.label.equalsIgnoreCase(currentGroup.label)) {
                continue;
            }
            if (currentGroup.placeId < 0L) {
                favorites.removeElementAt(i);
            } else {
                currentGroup.flags = 2;
            }
            break;
        }
        UserStore.setFavorites(favorites);
    }

    public static boolean hasGroup(String label) {
        Vector favorites = UserStore.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            FavoritePlace group = (FavoritePlace) favorites.elementAt(i);
            if (group.flags == 2 || !label.equalsIgnoreCase(group.label)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns live categories, leaving out the CodeTable.uncategorizedName entry that
     * normalizeMarks adds.
     */
    public static Vector getMarks() {
        Vector result = new Vector();
        Vector marks = UserStore.getFavCategories();
        for (int i = 0; i < marks.size(); i++) {
            PacketHeader currentMark = (PacketHeader) marks.elementAt(i);
            if (currentMark.flags == 7 || currentMark.flags == 4 || currentMark.label.equalsIgnoreCase(CodeTable.uncategorizedName)) {
                continue;
            }
            result.addElement(currentMark);
        }
        return result;
    }

    /**
     * Returns the tags other than CodeTable.allFavoritesName in a new vector. A group with null or
     * empty tags is given a tag list holding only that name and gets an empty result. The capacity
     * of size - 1 allows for one default tag.
     */
    public static Vector getMembersExceptDefault(FavoritePlace group) {
        Vector members;
        if (group.tags == null || group.tags.size() == 0) {
            group.tags = new Vector();
            group.tags.addElement(CodeTable.allFavoritesName);
            members = new Vector();
        } else {
            members = new Vector(group.tags.size() - 1);
            for (int i = 0; i < group.tags.size(); i++) {
                String tag;
                if (!(tag = (String) group.tags.elementAt(i)).equalsIgnoreCase(CodeTable.allFavoritesName)) {
                    members.addElement(tag);
                }
            }
        }
        return members;
    }

    /**
     * Adds the group as a new favorite with flag 1, a placeId from tempGroupId and a place in
     * label order. For kinds 0 and 2, hasUserRated is set when UserStore reports a rating; this
     * method never clears it. group.label must be non-null.
     */
    public static void activateGroup(FavoritePlace group) {
        Vector favorites = UserStore.getFavorites();
        group.flags = 1;
        group.placeId = --tempGroupId;
        if ((group.kind == 0 || group.kind == 2) && UserStore.hasRatedPoi(group.poi)) {
            group.poi.hasUserRated = true;
        }
        insertSortedGroup(group, favorites);
        UserStore.setFavorites(favorites);
    }

    /**
     * Takes out the first live favorite whose label matches group.label and puts the passed object
     * in its place under newLabel; the stored entry is not edited. The passed group gets flag 3
     * unless it has flag 1. Nothing is saved if no favorite matches.
     */
    public static void renameGroup(FavoritePlace group, String newLabel) {
        Vector favorites = UserStore.getFavorites();
        for (int i = 0; i < favorites.size(); i++) {
            FavoritePlace currentGroup = (FavoritePlace) favorites.elementAt(i);
            if (currentGroup.flags == 2 || !currentGroup.label.equalsIgnoreCase(group.label)) {
                continue;
            }
            favorites.removeElementAt(i);
            group.label = newLabel;
            if (group.flags != 1) {
                group.flags = 3;
            }
            insertSortedGroup(group, favorites);
            UserStore.setFavorites(favorites);
            break;
        }
    }

    /**
     * Replaces the stored favorites with groups. Each group gains CodeTable.allFavoritesName if it
     * lacks it, gets flag 0 and is placed in label order. Each group.tags must be non-null.
     */
    public static void normalizeGroups(Vector groups) {
        Vector result = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            FavoritePlace group = (FavoritePlace) groups.elementAt(i);
            if (!hasMember(group, CodeTable.allFavoritesName)) {
                insertSortedString(CodeTable.allFavoritesName, group.tags);
            }
            group.flags = 0;
            insertSortedGroup(group, result);
        }
        UserStore.setFavorites(result);
        dirty = true;
    }

    /**
     * Builds the list with a fresh CodeTable.uncategorizedName entry (stamp 0, version 1) added
     * first. Incoming entries with version 1 or that label are skipped, so only one such entry
     * exists. Others are sorted in, so a label that sorts before the default lands ahead of it.
     */
    public static void normalizeMarks(Vector marks) {
        Vector result = new Vector(marks.size() + 1);
        PacketHeader defaultMark = new PacketHeader();
        defaultMark.stamp = 0L;
        defaultMark.version = 1;
        defaultMark.label = CodeTable.uncategorizedName;
        result.addElement(defaultMark);
        for (int i = 0; i < marks.size(); i++) {
            PacketHeader currentMark = (PacketHeader) marks.elementAt(i);
            if (currentMark.version == 1 || currentMark.label.equalsIgnoreCase(CodeTable.uncategorizedName)) {
                continue;
            }
            currentMark.flags = 0;
            insertSorted(currentMark, result);
        }
        UserStore.saveFavCategories(result);
        dirty = true;
    }

    /**
     * Replaces the recent stops with groups in their given order, unsorted, each reset to flag 0.
     */
    public static void saveGroups(Vector groups) {
        Vector result = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            FavoritePlace group = (FavoritePlace) groups.elementAt(i);
            group.flags = 0;
            result.addElement(group);
        }
        UserStore.setRecentStops(result);
        dirty = true;
    }

    /**
     * Returns recent stops not flagged 2, with empty labels filled in by resolveName.
     */
    public static Vector getGroups() {
        Vector recents = UserStore.getRecentStops();
        Vector result = new Vector();
        for (int i = 0; i < recents.size(); i++) {
            FavoritePlace group = (FavoritePlace) recents.elementAt(i);
            if (group.flags == 2) {
                continue;
            }
            resolveName(group);
            result.addElement(group);
        }
        return result;
    }

    /**
     * Kinds 0 and 1 become 2 and 3 before the lookup, because sameGroup only matches equal kinds.
     * A new entry gets flag 1 and a tempId, and goes to the front. A match still flagged 1 moves
     * to the front with its own id and takes group's label. Any other match is flagged 2, and
     * group is added in front as a new local entry.
     */
    public static boolean saveGroup(FavoritePlace group) {
        if (group.kind == 0) {
            group.kind = 2;
        }
        if (group.kind == 1) {
            group.kind = 3;
        }
        int index = indexOfGroup(group);
        Vector recents = UserStore.getRecentStops();
        if (index == -1) {
            group.flags = 1;
            group.placeId = --tempId;
            recents.insertElementAt(group, 0);
            if (recents.size() > maxSize) {
                recents.removeElementAt(recents.size() - 1);
            }
        } else {
            FavoritePlace existing;
            if ((existing = (FavoritePlace) recents.elementAt(index)).flags == 1) {
                recents.removeElementAt(index);
                existing.label = group.label;
                recents.insertElementAt(existing, 0);
            } else {
                existing.flags = 2;
                group.flags = 1;
                group.placeId = --tempId;
                recents.insertElementAt(group, 0);
            }
        }
        if ((group.kind == 0 || group.kind == 2) && UserStore.hasRatedPoi(group.poi)) {
            group.poi.hasUserRated = true;
        }
        UserStore.setRecentStops(recents);
        return true;
    }

    /**
     * Deletes the first live recent stop matched by sameGroup if its placeId is negative, and
     * otherwise flags it 2. The list is saved only on a match.
     */
    public static void removeGroupMatch(FavoritePlace group) {
        Vector recents = UserStore.getRecentStops();
        for (int i = 0; i < recents.size(); i++) {
            FavoritePlace current = (FavoritePlace) recents.elementAt(i);
            if (current.flags == 2 || !sameGroup(current, group)) {
                continue;
            }
            if (current.placeId < 0L) {
                recents.removeElementAt(i);
            } else {
                current.flags = 2;
            }
            UserStore.setRecentStops(recents);
            return;
        }
    }

    private static int indexOfGroup(FavoritePlace group) {
        Vector recents = UserStore.getRecentStops();
        for (int i = 0; i < recents.size(); i++) {
            FavoritePlace current = (FavoritePlace) recents.elementAt(i);
            if (current.flags != 2 && sameGroup(current, group)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entries of different kinds never match. Kind 2 entries are compared by poi.updateTime, and
     * every other kind by stopPoint.matches with false, so left.stopPoint must be non-null.
     */
    private static boolean sameGroup(FavoritePlace left, FavoritePlace right) {
        if (left.kind != right.kind) {
            return false;
        }
        if (left.kind == 2) {
            if (left.poi.updateTime == right.poi.updateTime) {
                return true;
            }
        } else if (left.stopPoint.matches(right.stopPoint, false)) {
            return true;
        }
        return false;
    }

    /**
     * Merges favorites, then categories, then recent stops. In each pair, the first vector holds
     * entries to add and the second holds entries to remove by id.
     */
    public static void syncLists(Vector newRecents, Vector oldRecents, Vector newFavorites, Vector oldFavorites, Vector newMarks, Vector oldMarks) {
        mergeLists(newFavorites, oldFavorites, true);
        mergeMarks(newMarks, oldMarks);
        mergeLists(newRecents, oldRecents, false);
    }

    /**
     * Drops every stored entry that has a non-zero flag or whose placeId is in removals; the ids
     * of the entries kept are recorded. Each addition gets flag 0 and is inserted unless its id
     * was kept. In that case the stored copy wins.
     */
    private static void mergeLists(Vector additions, Vector removals, boolean isFavorites) {
        Vector current = isFavorites ? UserStore.getFavorites() : UserStore.getRecentStops();
        Hashtable removalKeys = new Hashtable();
        Hashtable preservedKeys = new Hashtable();
        for (int i = 0; i < removals.size(); i++) {
            FavoritePlace group = (FavoritePlace) removals.elementAt(i);
            Long key = new Long(group.placeId);
            removalKeys.put(key, key);
        }
        for (int i = current.size() - 1; i >= 0; i--) {
            FavoritePlace group = (FavoritePlace) current.elementAt(i);
            Long key = new Long(group.placeId);
            if (group.flags == 0 && !removalKeys.containsKey(key)) {
                preservedKeys.put(key, key);
            } else {
                current.removeElementAt(i);
            }
        }
        // Iterates backwards and inserts at index 0, so recents keep the additions' own order. [A,
        // B, C] goes in as C, then B, then A, leaving A, B, C at the front.
        for (int i = additions.size() - 1; i >= 0; i--) {
            FavoritePlace group = (FavoritePlace) additions.elementAt(i);
            group.flags = 0;
            // Hashtable.contains tests values, not keys. It works here because each key was stored
            // as its own value.
            if (!preservedKeys.contains(new Long(group.placeId))) {
                if (isFavorites) {
                    // Adds the default tag if missing, then rebuilds the tags into a new sorted
                    // vector, since the appended name may be out of order.
                    if (!hasMember(group, CodeTable.allFavoritesName)) {
                        group.tags.addElement(CodeTable.allFavoritesName);
                    }
                    Vector sortedTags = new Vector();
                    for (int j = 0; j < group.tags.size(); j++) {
                        String tag;
                        insertSortedString(tag = (String) group.tags.elementAt(j), sortedTags);
                    }
                    group.tags = sortedTags;
                    insertSortedGroup(group, current);
                } else {
                    current.insertElementAt(group, 0);
                }
            }
        }
        if (isFavorites) {
            UserStore.setFavorites(current);
        } else {
            UserStore.setRecentStops(current);
        }
    }

    /**
     * Performs the same merge as mergeLists for categories, keyed by stamp. Additions are sorted
     * in by label, so the order in which they are visited does not matter.
     */
    private static void mergeMarks(Vector additions, Vector removals) {
        Vector current = UserStore.getFavCategories();
        Hashtable removalKeys = new Hashtable();
        Hashtable preservedKeys = new Hashtable();
        for (int i = 0; i < removals.size(); i++) {
            PacketHeader mark = (PacketHeader) removals.elementAt(i);
            Long key = new Long(mark.stamp);
            removalKeys.put(key, key);
        }
        for (int i = current.size() - 1; i >= 0; i--) {
            PacketHeader mark = (PacketHeader) current.elementAt(i);
            Long key = new Long(mark.stamp);
            if (mark.flags == 0 && !removalKeys.containsKey(key)) {
                preservedKeys.put(key, key);
            } else {
                current.removeElementAt(i);
            }
        }
        for (int i = 0; i < additions.size(); i++) {
            PacketHeader mark;
            (mark = (PacketHeader) additions.elementAt(i)).flags = 0;
            if (!preservedKeys.containsKey(new Long(mark.stamp))) {
                insertSorted(mark, current);
            }
        }
        UserStore.saveFavCategories(current);
    }

    /**
     * Builds an unsaved entry of kind 0 (favorite) or 2, labelled with link.poi.brand. placeId -1
     * is replaced by a counter value when activateGroup or saveGroup stores the entry.
     */
    public static FavoritePlace newGroupFromLink(PoiRatingInfo link, boolean asFavorite) {
        FavoritePlace group = new FavoritePlace();
        group.label = link.poi.brand;
        if (asFavorite) {
            group.kind = 0;
        } else {
            group.kind = 2;
        }
        group.poi = link;
        group.placeId = -1L;
        return group;
    }

    /**
     * Uses kind 1 or 3. The label falls back from nameAlt to name to address whenever the previous
     * one is null or empty.
     */
    public static FavoritePlace newGroupFromPlace(Location place, boolean asFavorite) {
        FavoritePlace group = new FavoritePlace();
        group.label = place.nameAlt;
        if (place.nameAlt == null || place.nameAlt.length() == 0) {
            group.label = place.name;
        }
        if (group.label == null || group.label.length() == 0) {
            group.label = place.address;
        }
        if (asFavorite) {
            group.kind = 1;
        } else {
            group.kind = 3;
        }
        group.stopPoint = place;
        group.placeId = -1L;
        return group;
    }

    public static void updateLink(PoiRatingInfo link) {
        updateLinkIn(link, true);
        updateLinkIn(link, false);
    }

    /**
     * Updates every live entry of kind 0 or 2 whose poi.updateTime equals the link's, not just the
     * first. The list is saved only if at least one entry changed.
     */
    private static void updateLinkIn(PoiRatingInfo link, boolean isFavorites) {
        Vector current = isFavorites ? UserStore.getFavorites() : UserStore.getRecentStops();
        boolean updated = false;
        for (int i = 0; i < current.size(); i++) {
            FavoritePlace group = (FavoritePlace) current.elementAt(i);
            if (group.flags == 2 || (group.kind != 0 && group.kind != 2) || group.poi.updateTime != link.updateTime) {
                continue;
            }
            group.poi.avgRating = link.avgRating;
            group.poi.hasUserRated = link.hasUserRated;
            updated = true;
        }
        if (updated) {
            if (isFavorites) {
                UserStore.setFavorites(current);
            } else {
                UserStore.setRecentStops(current);
            }
        }
    }

    /**
     * Prepares an entry for activateGroup: placeId -1, tags reset to CodeTable.allFavoritesName
     * alone, and kinds 3 and 2 mapped back to 1 and 0. The same object is changed and returned.
     */
    public static FavoritePlace resetGroup(FavoritePlace group) {
        group.placeId = -1L;
        group.tags = new Vector();
        group.tags.addElement(CodeTable.allFavoritesName);
        if (group.kind == 3) {
            group.kind = 1;
        }
        if (group.kind == 2) {
            group.kind = 0;
        }
        return group;
    }

    public static String newMarkPointName() {
        // Calendar field 2 is MONTH (zero-based) and field 5 is DAY_OF_MONTH. The last part is
        // markCounter, which restarts at load time, so the third call ends in "-3".
        markCounter++;
        return "Mark Point LOC-" + AppInfo.getMonthName(Calendar.getInstance().get(2)) + "-" + AppInfo.pad2(Calendar.getInstance().get(5)) + "-" + markCounter;
    }

    /**
     * Fills in only a null or empty label. Place kinds use nameAlt, then name, then address; kinds
     * 0 and 2 use the poi brand. Nothing changes if the needed stopPoint or poi is null.
     */
    private static void resolveName(FavoritePlace group) {
        if (group.kind != 0 && group.kind != 2) {
            if (group.label == null || group.label.length() == 0) {
                if (group.stopPoint != null) {
                    group.label = group.stopPoint.nameAlt;
                    if (group.label == null || group.label.length() == 0) {
                        group.label = group.stopPoint.name;
                    }
                    if (group.label == null || group.label.length() == 0) {
                        group.label = group.stopPoint.address;
                    }
                }
            }
        } else if ((group.label == null || group.label.length() == 0) && group.poi != null) {
            group.label = group.poi.poi.brand;
        }
    }

    /**
     * Tests tag membership ignoring case; group.tags must be non-null.
     */
    private static boolean hasMember(FavoritePlace group, String value) {
        for (int i = 0; i < group.tags.size(); i++) {
            String member;
            if ((member = (String) group.tags.elementAt(i)).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same ordering rule as insertSortedString, applied to labels; the label must be
     * non-null.
     */
    private static void insertSorted(PacketHeader mark, Vector list) {
        String key = mark.label.toLowerCase();
        for (int i = 0; i < list.size(); i++) {
            if (key.compareTo(((PacketHeader) list.elementAt(i)).label.toLowerCase()) <= 0) {
                list.insertElementAt(mark, i);
                return;
            }
        }
        list.addElement(mark);
    }

    private static void insertSortedGroup(FavoritePlace group, Vector list) {
        String key = group.label.toLowerCase();
        for (int i = 0; i < list.size(); i++) {
            if (key.compareTo(((FavoritePlace) list.elementAt(i)).label.toLowerCase()) <= 0) {
                list.insertElementAt(group, i);
                return;
            }
        }
        list.addElement(group);
    }
}
