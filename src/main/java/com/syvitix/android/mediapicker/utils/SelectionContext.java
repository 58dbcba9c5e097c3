/*
 * Tracks the gallery picker's image selection in static state shared by the whole process: the set
 * of chosen ImageEntry objects, a selection limit, single and edit mode flags, and the labels
 * offered for finishing. One of the initialize overloads creates the set. chooseImage and the
 * performSelection overloads then add or remove entries, keep the footer badge and album counts in
 * step, and redraw grid cells through their ImageViewHolder. retrieveSelectedImages hands back the
 * sorted selection and resets the state through clear, so initialize must run again before the
 * next selection. Before initialize, chooseImage and addImageToSelected return false and the
 * selection calls refuse.
 */
package com.syvitix.android.mediapicker.utils;

import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;

import com.syvitix.android.mediapicker.GalleryPickerActivity;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.ui.GalleryPickerFooterView;
import com.syvitix.android.mediapicker.ui.holders.ImageViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * <b>Helper</b>
 * <p>
 * SelectionContext initializes during the displaying process and defines the logic
 * for write and read selected count
 */
public class SelectionContext {

    // Selected images data

    private static HashSet<ImageEntry> selectedImages;

    /**
     * -1 means no limit; checkRange treats any other value as the largest allowed selection size,
     * and single mode forces it to 1.
     */
    private static int selectionLimit = -1;

    /**
     * singleMode makes addImageToSelected refuse every entry and hides the multi-select complete
     * options; needSquare and preventStyling are only stored and read back here.
     */
    private static boolean singleMode = false, needSquare = false, preventStyling;

    /**
     * isInSelectionMode records whether selection mode is active, while selectionMode holds the
     * flag passed to enterSelectionMode; initialize sets selectionMode to true and
     * isInSelectionMode to false.
     */
    private static boolean isInSelectionMode = false, selectionMode = false, scrollDisabled = false;

    private static boolean singleImageShowing, editMode;

    /**
     * Items given with setEditModeEnabled; getPassedItems reports an empty list as null.
     */
    private static ArrayList<String> passedItems;

    /**
     * Adds the entry without touching the footer badge or album counts, flipping its checked flag
     * first; it refuses in single mode, before initialize and for a null entry, and otherwise
     * returns the checkRange result.
     */
    public static boolean addImageToSelected(ImageEntry entry) {
        if (singleMode || selectedImages == null || entry == null)
            return false;

        boolean checkI = checkRange();
        if (checkI) {
            entry.toggleChecked();
            selectedImages.add(entry);
        }

        return checkI;
    }

    /**
     * @return could we add one more image to this gallery selection?
     */
    public static boolean checkRange() {
        // With limit 3 and two images selected, 2 + 1 <= 3 allows one more; with three selected, 4
        // <= 3 refuses. Before initialize the count is -1, so the test becomes 0 <= limit.
        return selectionLimit == -1 || getSelectedCount() + 1 <= selectionLimit;
    }

    /**
     * Add or delete selected image.
     */
    public static boolean chooseImage(ImageEntry entry) {
        // The entry's checked flag decides the direction: unchecked means add and checked means
        // remove, so callers must flip the flag only after this returns true.
        if (selectedImages == null)
            return false;

        GalleryPickerActivity activity = GalleryPickerUtils.sharedInstance;
        GalleryPickerFooterView footerView = activity != null ? activity.getFooterView() : null;
        boolean process = !entry.getIsChecked();
        if (process) {
            // An unchecked entry that is already in the set counts as a refusal rather than a
            // second add.
            if (selectedImages.contains(entry))
                return false;

            boolean checkI = checkRange();
            // At the limit the footer badge shakes as feedback and the set is left unchanged.
            if (!checkI) {
                if (footerView != null)
                    footerView.shakeBadge();
                return false;
            }

            selectedImages.add(entry);
        } else {
            selectedImages.remove(entry);
        }

        // Now update the albums fragment, if exists
        if (entry.hasBucket() && activity != null && activity.getGalleryContext() != null
                && activity.getGalleryContext().hasAlbumsFragment())
            activity.getGalleryContext().albumsFragment.updateAlbumSelectedCount(entry.getBucketId(), process);

        // process is true when adding, which tells the albums fragment whether the bucket count
        // goes up or down; the badge then shows the new set size.
        if (footerView != null)
            footerView.setBadge(selectedImages.size(), true);
        return true;
    }

    /**
     * Clears the selection context.
     */
    public static void clear() {
        // Resets the limit, modes and options but leaves needSquare, the scroll and selection-mode
        // flags and singleImageShowing as they are; selectedImages becomes null, so selection
        // calls refuse until initialize runs again.
        selectedImages = null;
        editMode = false;
        passedItems = null;
        selectionLimit = -1;
        singleMode = false;
        completeOptions = null;
        completeSingleOptions = null;
        preventStyling = false;
    }

    /**
     * Enters selection mode
     */
    public static boolean enterSelectionMode(boolean child) {
        // Stores child as the selection mode and re-enables scrolling on every call, but returns
        // true only on the transition into selection mode, so a repeated call returns false.
        selectionMode = child;
        scrollDisabled = false;
        if (!isInSelectionMode) {
            isInSelectionMode = true;
            return true;
        }
        return false;
    }

    /**
     * @return complete options
     */
    public static CharSequence[] getCompleteOptions() {
        // Returns null when neither list was set, and an empty array when both lists are filtered
        // out below.
        if (!getNeedCompleteOption())
            return null;

        // Multi-select options apply outside single mode; single options apply in single mode or
        // with at most one image selected, and only while a viewer fragment is showing.
        boolean allowLong = completeOptions != null && !getSingleMode();
        boolean allowShort = (completeSingleOptions != null && (getSingleMode() || getSelectedCount() <= 1)) && (GalleryPickerUtils.sharedInstance != null && GalleryPickerUtils.sharedInstance.getGalleryContext() != null && GalleryPickerUtils.sharedInstance.getGalleryContext().currentViewerFragment != null);
        // Example: two multi options, one single option, multi mode, one image selected and a
        // viewer shown give length 3, filled with the two multi options first and then the single
        // one.
        int length =
                (allowLong ? completeOptions.size() : 0)
                        + (allowShort ? completeSingleOptions.size() : 0);

        CharSequence[] array = new CharSequence[length];
        if (array.length == 0)
            return array;

        // i keeps counting across both loops, so the single options land after the multi ones.
        int i = 0;// current string id in array
        if (allowLong) {
            for (int j = 0; j < completeOptions.size(); i++, j++) {
                array[i] = completeOptions.get(j);
            }
        }
        if (allowShort) {
            for (int j = 0; j < completeSingleOptions.size(); i++, j++) {
                array[i] = completeSingleOptions.get(j);
            }
        }
        return array;
    }

    public static int getCompleteOptionsSize() {
        // Counts only the options that the allowLong branch of getCompleteOptions includes, so the
        // result is the index where the single options start in that array.
        return completeOptions != null && !getSingleMode() ? completeOptions.size() : 0;
    }

    /**
     * @return image data for specified holder
     */
    private static ImageEntry getImageDataFromHolder(ImageViewHolder holder) {
        // The holder's image view carries the ImageEntry as its tag; any other tag yields null.
        if (holder != null && holder.image != null && holder.image.getTag() != null &&
                holder.image.getTag() instanceof ImageEntry)
            return (ImageEntry) holder.image.getTag();

        return null;
    }

    /**
     * @return image data for specified view
     */
    private static ImageEntry getImageDataFromView(View view) {
        // Reads the entry from the view's own tag rather than from a holder.
        if (view != null && view.getTag() != null && view.getTag() instanceof ImageEntry)
            return (ImageEntry) view.getTag();

        return null;
    }

    /**
     * @return image holder of the grid view at position index
     */
    private static ImageViewHolder getImageHolderByIndex(int index) {
        // Asks the current album fragment for the grid child at that position; with no album
        // fragment there is no holder. GalleryPickerUtils.sharedInstance and its gallery context
        // must already be set, since both are dereferenced here.
        if (GalleryPickerUtils.sharedInstance.getGalleryContext().currentAlbumFragment != null)
            return getImageHolderFromView(GalleryPickerUtils.sharedInstance.getGalleryContext().currentAlbumFragment
                    .getGridViewAt(index));

        return null;
    }

    /**
     * @return image holder from view. May be null if view wasn't drawed before!
     */
    public static ImageViewHolder getImageHolderFromView(View view) {
        // Grid cells keep their ImageViewHolder as the tag of the cell view.
        if (view != null && view.getTag() != null && view.getTag() instanceof ImageViewHolder)
            return (ImageViewHolder) view.getTag();

        return null;
    }

    public static boolean getIsCheckedFromView(View view) {
        ImageEntry entry = getImageDataFromView(view);
        return entry == null || !entry.getIsChecked();
    }

    public static boolean getIsInEditMode() {
        return editMode;
    }

    public static boolean getIsInSelectionMode() {
        return isInSelectionMode;
    }

    public static boolean getIsSingleImageShowing() {
        return singleImageShowing;
    }

    public static boolean getNeedCompleteOption() {
        return completeOptions != null || completeSingleOptions != null;
    }

    public static boolean getNeedSquare() {
        return needSquare;
    }

    public static ArrayList<String> getPassedItems() {
        // An empty list is reported as null, so callers only need a null check.
        return passedItems != null && passedItems.size() > 0 ? passedItems : null;
    }

    public static boolean getPreventStyling() {
        return preventStyling;
    }

    /**
     * @return gallery scroll events
     */
    public static boolean getScrollEnabled() {
        return !scrollDisabled;
    }

    /**
     * Retrieves selected count.
     */
    public static int getSelectedCount() {
        // -1 separates an uninitialized context from an empty selection.
        return selectedImages == null ? -1 : selectedImages.size();
    }

    /**
     * Retrieves current selection limit.
     */
    public static int getSelectionLimit() {
        return selectionLimit;
    }

    /**
     * @return container selection mode: single or multiple
     */
    public static boolean getSelectionMode() {
        return selectionMode;
    }

    public static boolean getSingleMode() {
        return singleMode;
    }

    /**
     * Initializes selection context
     */
    public static void initialize() {
        // Single mode forces the limit to 1, so the -1 passed here is replaced.
        initialize(-1, true, false);
    }

    /**
     * Initializes selection context.
     *
     * @param limit  image selection limit, forced to 1 in single mode
     * @param single single selection mode
     * @param square whether square images are needed
     */
    public static void initialize(int limit, boolean single, boolean square) {
        // Single mode always caps the selection at one image, whatever limit was passed.
        if (single) {
            limit = 1;
        }
        isInSelectionMode = singleImageShowing = false;
        selectedImages = new HashSet<>();
        selectionLimit = limit;
        selectionMode = true;
        editMode = false;
        singleMode = single;
        needSquare = square;
    }

    public static void initialize(List<ImageEntry> entries) {
        // The limit equals the number of preloaded entries: with three entries the count is
        // already 3, so checkRange refuses a fourth until one is removed. The entries are added as
        // given, without flipping their checked flags.
        initialize(entries.size(), false, false);
        selectedImages.addAll(entries);
    }

    /**
     * Cancels selection mode
     */
    public static boolean leaveSelectionMode() {
        // Scrolling is re-enabled whether or not selection mode was active; true comes back only
        // when it was active.
        scrollDisabled = false;

        if (isInSelectionMode) {
            isInSelectionMode = false;
            return true;
        } else
            return false;
    }

    /**
     * Applies an attempt to select/deselect that image
     */
    public static int performSelection(int tag) {
        return performSelection(tag, null);// null means 'auto select'
    }

    /**
     * Applies an attempt to select/deselect that image
     */
    public static int performSelection(int tag, Boolean selected) {
        // The tag is a grid position; a cell that has not been drawn gives a null holder and
        // entry, which both overloads report as CANCELED.
        ImageViewHolder holder = getImageHolderByIndex(tag);
        ImageEntry entry = getImageDataFromHolder(holder);

        // Select or deselect?
        return selected == null ? performSelection(holder, entry) : performSelection(holder, entry, selected);
    }

    public static int performSelection(View view) {
        return performSelection(view, null);// null means 'auto select'
    }

    /**
     * The view must be a FrameLayout whose first child carries the ImageEntry tag and whose own
     * tag is the ImageViewHolder, or the casts throw.
     */
    public static int performSelection(View view, Boolean selected) {
        // Select or deselect?
        ImageEntry entry = (ImageEntry) ((FrameLayout) view).getChildAt(0).getTag();
        ImageViewHolder holder = (ImageViewHolder) view.getTag();
        return selected == null ? performSelection(holder, entry) : performSelection(holder, entry, selected);
    }

    public static int performSelection(ImageViewHolder holder, ImageEntry entry) {
        // Toggle form with codes matching SelectionConstants: -1 canceled, 0 refused by
        // chooseImage, 1 now selected, 2 now deselected.
        if (entry == null) {
            return SelectionConstants.CANCELED;
        }

        // Selection is only allowed in an album or while a single image is shown
        if (GalleryPickerUtils.sharedInstance.getGalleryContext().currentAlbumFragment == null && !getIsSingleImageShowing())
            return -1;

        // chooseImage reads the entry's current checked flag, so the flip must come after it;
        // flipping first would swap add and remove.
        if (!chooseImage(entry)) {
            return 0;
        }

        entry.toggleChecked();
        updateImageViewSelected(holder, entry.getIsChecked());
        // Example: an unchecked entry is added, flipped to checked, and 1 is returned; the same
        // call again removes it and returns 2.
        return entry.getIsChecked() ? 1 : 2;
    }

    public static int performSelection(ImageViewHolder holder, ImageEntry entry, boolean select) {
        if (entry == null)
            return SelectionConstants.CANCELED;
        // Asking for the state the entry already has returns CANCELED and leaves the set
        // unchanged, so repeated selects or deselects do nothing.
        if (select) {
            if (entry.getIsChecked())
                return SelectionConstants.CANCELED;

            if (!chooseImage(entry))
                return SelectionConstants.CANCELED;
            entry.toggleChecked();
            updateImageViewSelected(holder, true);
            return SelectionConstants.SELECTED;
        } else {
            if (!entry.getIsChecked())
                return SelectionConstants.CANCELED;

            if (!chooseImage(entry))
                return SelectionConstants.CANCELED;
            entry.toggleChecked();
            updateImageViewSelected(holder, false);
            return SelectionConstants.DESELECTED;
        }
    }

    /**
     * Emits system click event & haptic feedback to view
     */
    public static boolean playSoundEffect(View view, int cancelCode, boolean haptic) {
        if (view == null)
            return false;

        // A cancel code of -1 (SelectionConstants.CANCELED) stays silent; any other code plays the
        // click.
        if (cancelCode != -1)
            view.playSoundEffect(SoundEffectConstants.CLICK);
        if (haptic)
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return view != null;
    }

    /**
     * Retrieves selected images. Do <b>not</b> query this twice!
     */
    public static List<ImageEntry> retrieveSelectedImages() {
        // The set is copied before clear drops it, so the list survives the reset; a second call
        // returns null because clear leaves selectedImages null.
        if (selectedImages != null) {
            HashSet<ImageEntry> images = selectedImages;
            List<ImageEntry> list = new ArrayList<>();
            for (ImageEntry entry : images)
                list.add(entry);

            images.clear();
            clear();
            // HashSet order is arbitrary, so the list is put in ImageEntry's comparator order.
            Collections.sort(list, ImageEntry.getComparator());

            return list;
        }

        return null;
    }

    /**
     * Labels for finishing: completeOptions for multiple selection and completeSingleOptions for a
     * single image; leaving both null turns the complete option off.
     */
    private static ArrayList<String> completeOptions, completeSingleOptions;

    public static void setCompleteOptions(ArrayList<String> completeOptions, ArrayList<String> completeSingleOptions) {
        SelectionContext.completeOptions = completeOptions;
        SelectionContext.completeSingleOptions = completeSingleOptions;
    }

    /**
     * Defines that we are editing an image.
     */
    public static void setEditModeEnabled(boolean edit, ArrayList<String> passedItems) {
        // clear resets both the flag and the items.
        SelectionContext.editMode = edit;
        SelectionContext.passedItems = passedItems;
    }

    public static void setPreventStyling(boolean preventStyling) {
        SelectionContext.preventStyling = preventStyling;
    }

    /**
     * Controls gallery scroll events
     */
    public static void setScrollEnabled(boolean enabled) {
        scrollDisabled = !enabled;
    }

    /**
     * Updates holder status to reflect selection state. We shouldn't re-check selected state here.
     */
    public static boolean updateImageViewSelected(int position, boolean isChecked) {
        return updateImageViewSelected(getImageHolderByIndex(position), isChecked);
    }

    public static boolean updateImageViewSelected(ImageViewHolder holder, boolean isChecked) {
        if (holder != null) {
            // Updates the check mark and the overlay border together; a null holder, such as a
            // cell not drawn yet, makes this return false.
            ImageViewHolder.updateCheck(isChecked, holder.check);
            ImageViewHolder.updateBorder(isChecked, holder.overlay);
        }

        return holder != null;
    }

    public static void setSingleImageShowing(boolean isShowing) {
        singleImageShowing = isShowing;
    }

    public static void setSingleModeEnabled(boolean e) {
        // Only the flag changes; selectionLimit keeps its value, unlike initialize with single
        // set.
        singleMode = e;
    }

    // Definitions

    public static final class SelectionConstants {
        /**
         * -1 and 0 both mean nothing changed; 0 is what performSelection returns when chooseImage
         * refuses, and playSoundEffect still plays the click for it.
         */
        public static final int CANCELED = -1, CANCELED_WITH_SOUND = 0,
                SELECTED = 1, DESELECTED = 2;
    }
}
