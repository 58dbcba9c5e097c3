/*
 * Runs an image picker that moves from an albums list to an image grid to a full-screen viewer,
 * where the user can select, crop, enhance, caption and filter images, or take a new photo with
 * the camera. onCreate reads the launch intent and chooses the entry mode: shared images, an edit
 * list of paths, or the full browser. Shared screen state (the current fragments, image and index)
 * lives in galleryContext, and selection state lives in the static SelectionContext. initialize
 * must build the view tree before any fragment is placed into its containers. Finishing goes from
 * exit(boolean) through showOptions to exit(boolean, int, int[]), which puts the result paths and
 * crop data into the result intent.
 */
package com.syvitix.android.mediapicker;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitix.android.R;
import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.AlbumEntry;
import com.syvitix.android.mediapicker.entries.AlbumsListCallback;
import com.syvitix.android.mediapicker.entries.BitmapEntry;
import com.syvitix.android.mediapicker.entries.GalleryContext;
import com.syvitix.android.mediapicker.entries.IVCallback;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.entries.ImagesGridCallback;
import com.syvitix.android.mediapicker.gallery.AlbumsListFragment;
import com.syvitix.android.mediapicker.gallery.ImageViewerFragment;
import com.syvitix.android.mediapicker.gallery.ImagesGridFragment;
import com.syvitix.android.mediapicker.gallery.InlineUtils;
import com.syvitix.android.mediapicker.gl.ImageProcessor;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.LangProvider;
import com.syvitix.android.mediapicker.ui.FiltersListView;
import com.syvitix.android.mediapicker.ui.GalleryPickerFooterView;
import com.syvitix.android.mediapicker.ui.GalleryPickerHeaderView;
import com.syvitix.android.mediapicker.ui.LocalImageView;
import com.syvitix.android.mediapicker.ui.holders.AlbumViewHolder;
import com.syvitix.android.mediapicker.ui.holders.ImageViewHolder;
import com.syvitix.android.mediapicker.utils.CameraUtils;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.LocalImageLoader;
import com.syvitix.android.mediapicker.utils.Loggable;
import com.syvitix.android.mediapicker.utils.OnClickTouchListener;
import com.syvitix.android.mediapicker.utils.SelectionContext;
import com.syvitix.android.mediapicker.utils.StrictCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends ActivityClassProvider and registers itself in onCreate as the static local context, so
 * helpers such as dp() and getStaticLocalContext() resolve to this activity.
 */
public class GalleryPickerActivity extends ActivityClassProvider {

    private static final boolean DEBUG_OLD_SDK = false;

    /**
     * Bucket id given to a camera album that is created on the fly in addNewImageToCameraAlbum
     * when the albums list never reported a camera album. It is also stored as
     * currentCameraBucketId, so that forceOpen and later captures match that album.
     */
    private static final int TEMP_CAMERA_ALBUM_ID = 0;
    /**
     * Factor the grid is scaled down to while the viewer is open, on API 14+ with hard animations
     * enabled. setIsShowingViewer scales it back to 1.
     */
    private static final float BACKGROUND_SCALE = 0.965f;

    private GalleryPickerHeaderView headerView;
    /**
     * Created in initialize, so it stays null until then. onConfigurationChanged checks for null
     * before using it.
     */
    public  GalleryPickerFooterView footerView;

    private FrameLayout frameView;

    /**
     * Container, with id 256, that hosts the viewer fragment. It is visible only while an image is
     * open. frameView, with id 257, hosts the albums list or the image grid below it.
     */
    private FrameLayout photoView;
    private FrameLayout checkWrap;
    private ImageView   checkView;

    private FrameLayout contentView;

    private int currentOrientation;

    /**
     * Taken from the "no_thumbs" extra. When set, the whole StrictCache is cleared on a successful
     * exit instead of keeping the result images' entries.
     */
    private boolean clearThumbsOnExit = false;

    /**
     * Set when the activity starts from a share or edit intent, so that goBack skips the list
     * levels that do not exist and exits instead.
     */
    public  boolean noAlbumsList  =  false;
    public  boolean noImagesGrid  =  false;

    private boolean showingAlbum  =  false;
    public  boolean showingViewer =  false;

    /**
     * True while a full image is loading or a crop reload runs. goBack ignores back presses then,
     * and the footer and photoView are told too.
     */
    private boolean isBlocked;

    /**
     * Holds the current albums, grid and viewer fragments, the current image and its index, and
     * the camera bucket. Most methods read and write it in place.
     */
    private GalleryContext galleryContext = new GalleryContext();

    /**
     * Receives events from the viewer fragment: background fades, dismiss requests and swipes to
     * another image.
     */
    private IVCallback imageViewerCallback = new IVCallback() {
        @Override
        public void onBackgroundUpdate(float alpha) {
            // At full opacity the viewer covers everything, so the grid frame is hidden and not
            // drawn underneath. Any lower alpha makes the frame visible again.
            if (alpha == 1f)
                frameView.setVisibility(View.GONE);
            else
                frameView.setVisibility(View.VISIBLE);

            // updateCurrentRect passes 0.999f only to make the grid frame visible, so that value
            // leaves the check icon's alpha alone. View.setAlpha needs API 12.
            if (Build.VERSION.SDK_INT >= 12 && alpha != 0.999f)
                checkView.setAlpha(alpha);
        }

        @Override
        public void onImageStyled(ImageEntry image) {
        }

        @Override
        public void onDismiss() {
            backToGrid();
        }

        @Override
        public void onPositionChanged(int index, ImageEntry image) {
            // Keeps galleryContext in step with the swipe, so that the check, the crop and the
            // caption act on the image now shown.
            galleryContext.currentImage = image;
            galleryContext.currentImageIndex = index;

            if (image != null) {
                updateCheck(galleryContext.currentImage.getIsChecked(), checkView);
                updateEditorActions(image);
                // Gives the viewer the grid cell of the new index, so a later close animation
                // shrinks into the right thumbnail.
                if (galleryContext.currentViewerFragment != null)
                    galleryContext.currentViewerFragment.updateRect(getImageView(index));
            } else if (galleryContext.currentAlbumFragment != null) {
                // A null image from the viewer refreshes the grid list instead of the per-image
                // controls.
                galleryContext.currentAlbumFragment.updateList();
            }
        }
    };

    /**
     * Every grid tap goes through loadAndOpenImage, which loads the full bitmap before the viewer
     * opens.
     */
    private ImagesGridCallback imagesGridCallback = new ImagesGridCallback() {
        @Override
        public void onImageOpened(int index, ImageEntry image, List<ImageEntry> images, LocalImageView view) {
            loadAndOpenImage(index, image, view, images);
        }
    };

    /**
     * Touch handler for the check button in the viewer. A press shrinks the icon to 83%, and a
     * completed tap toggles selection of the current image. The state listeners are active only
     * from API 11, where view scaling exists.
     */
    private View.OnTouchListener onCheckTouchListener = new OnClickTouchListener() {
        @Override
        @TargetApi(11)
        public void onTapStarted(View view) {
            if (Build.VERSION.SDK_INT >= 11) {
                checkView.setScaleX(0.83f);
                checkView.setScaleY(0.83f);
            }
        }

        @Override
        @TargetApi(11)
        public void onTapCanceled(View view, boolean immediate) {
            // Only a press that was shown scaled the icon down, so only then is it scaled back.
            if (!immediate)
                returnScale();
        }

        // SelectionContext.performSelection is treated as selecting only when it returns 1; any
        // other value counts as deselected. The check icon and the matching grid cell are both
        // updated, then the icon either bounces (selected) or scales back (deselected).
        @Override
        public void onTapCompleted(View view) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
            boolean status = SelectionContext.performSelection(null, galleryContext.currentImage) == 1;
            updateCheck(status, checkView);
            SelectionContext.updateImageViewSelected(galleryContext.currentImageIndex, status);

            if (status)
                GalleryPickerUtils.instance().bounce(checkView, false);
            else
                returnScale();
        }

        // Animates the icon back to full size over 87 ms. onAnimationEnd sets the exact value 1
        // again, and if starting the animation throws, the scale is set directly so the icon is
        // never left shrunk.
        @TargetApi(11)
        private void returnScale() {
            if (Build.VERSION.SDK_INT >= 11) {
                try {
                    checkView.animate().scaleX(1f).scaleY(1f).setDuration(87).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            checkView.setScaleX(1f);
                            checkView.setScaleY(1f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } catch (Throwable t) {
                    checkView.setScaleX(1f);
                    checkView.setScaleY(1f);
                }
            }
        }
    }.setRequiredApiVersionForStateListeners(11).toOnTouchListener();

    /**
     * Used when the cropper is opened from the footer crop button. In that case showCropper
     * receives a null callback and falls back to this one.
     */
    private GalleryPickerFooterView.CropperCallback cropperCallback = new GalleryPickerFooterView.CropperCallback() {
        @Override
        public void onCropApply() {
            applyCrop();
        }

        @Override
        public void onCropReset() {
            resetCrop();
        }
    };

    /**
     * Used when a complete option needs a square crop (see getSquare). Applying the crop finishes
     * the activity straight away with the option chosen earlier.
     */
    private GalleryPickerFooterView.CropperCallback doneCropperCallback = new GalleryPickerFooterView.CropperCallback() {
        @Override
        public void onCropApply() {
            // Only the first six values of the crop data are sent, rounded to whole pixels (x1,
            // y1, x2, y2, width, height, as read in exit). For example, 12.6 becomes 13 and 12.4
            // becomes 12.
            float[] pre = galleryContext.currentViewerFragment.getCropData();
            int[] crops = new int[6];

            for (int i = 0; i < crops.length; ++i) {
                crops[i] = Math.round(pre[i]);
            }

            exit(false, chosenOption, crops);
        }

        @Override
        public void onCropReset() {
            resetCrop();
        }
    };

    /**
     * Index of the option picked in the options dialog. getSquare stores it, and
     * doneCropperCallback reads it once the square crop is applied.
     */
    private int chosenOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static context, the shared instance and the image processor reset are set up before
        // super.onCreate, because fragments restored there may already use them.
        setStaticLocalContext(this);
        GalleryPickerUtils.sharedInstance = this;
        ImageProcessor.instance().clearForOtherContext(false);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Selection rules come from the caller. A missing "selection_limit" gives -1, and the two
        // flags default to false.
        SelectionContext.initialize(intent.getIntExtra("selection_limit", -1),
                                    intent.getBooleanExtra("single_mode", false),
                                    intent.getBooleanExtra("need_square", false));

        SelectionContext.setCompleteOptions(
                intent.hasExtra("complete_options") ? intent.getStringArrayListExtra("complete_options") : null,
                intent.hasExtra("complete_single_options") ? intent.getStringArrayListExtra("complete_single_options") : null);

        SelectionContext.setPreventStyling(intent.getBooleanExtra("prevent_styling", false));

        clearThumbsOnExit = intent.getBooleanExtra("no_thumbs", false);

        currentOrientation = getResources().getConfiguration().orientation;

        // requestFeature has to run before any content is set. initialize calls setContentView
        // later in every branch that builds the UI.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Each shared URI that resolves becomes a checked image. With none the activity cancels,
        // with one it opens straight in the viewer, and with several it shows a grid without an
        // albums list.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<ImageEntry> loadedImages = new ArrayList<ImageEntry>();
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri uri : uris) {
                ImageEntry image = LocalImageLoader.instance().getImageByUri(this, uri);
                if (image != null) {
                    image.toggleChecked();
                    loadedImages.add(image);
                }
            }
            if (loadedImages.size() == 0) {
                exit(true);
            } else if (loadedImages.size() == 1){
                initializeForViewer(0, loadedImages, false);
            } else {
                initializeAlbumWithImages(loadedImages);
            }
        } else if(Intent.ACTION_SEND.equals(intent.getAction())) {
            // A single shared URI that cannot be resolved cancels the activity. Otherwise the
            // image opens alone in the viewer.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            ImageEntry loadedImage = LocalImageLoader.instance().getImageByUri(this, uri);
            if (loadedImage == null) {
                exit(true);
            } else {
                List<ImageEntry> images = new ArrayList<ImageEntry>();
                images.add(loadedImage);
                initializeForViewer(0, images, false);
            }
        } else if (intent.hasExtra("edit_images")) {
            // Each path is added to the selection and edit mode records the paths as passed in.
            // exit later compares them with the results to report removed and updated indexes. The
            // viewer opens at "edit_index", or 0 when that extra is missing.
            ArrayList<String> paths = intent.getStringArrayListExtra("edit_images");
            if (paths.size() == 0) {
                exit(true);
            } else {
                List<ImageEntry> images = new ArrayList<ImageEntry>();
                for (String path : paths) {
                    ImageEntry image = new ImageEntry(path);
                    images.add(image);
                    SelectionContext.addImageToSelected(image);
                }
                SelectionContext.setEditModeEnabled(true, paths);
                initializeForViewer(intent.getIntExtra("edit_index", 0), images, true);
            }
        } else {
            // With no matching action or extra, the full browser starts with the albums list.
            initialize(true);
        }
    }

    private View getCurrentImageView() {
        // Returns the grid cell of the viewer's current index. It is null when there is no grid,
        // as in the share and edit entry modes.
        return getImageView(galleryContext.currentViewerFragment.getCurrentIndex());
    }

    private View getImageView(int position) {
        return galleryContext.currentAlbumFragment == null ? null : galleryContext.currentAlbumFragment.getGridViewAt(position);
    }

    private View getAlbumView(int position) {
        return galleryContext.albumsFragment == null ? null : galleryContext.albumsFragment.getViewAt(position);
    }

    /**
     * Builds the header, the footer and the layered view tree. The order of the addView calls sets
     * the stacking: the grid frame at the bottom, then the header, the photo container over it,
     * the footer, and the check button on top in multi-select mode. getFiltersView depends on this
     * order.
     */
    private void initialize(boolean showAlbums) {
        headerView = new GalleryPickerHeaderView(this, new GalleryPickerHeaderView.Callback() {
            @Override
            public void onBackPressed() {
                goBack();
            }
        });

        if (CameraUtils.getDeviceHasCamera()) {
            // The camera action is added only on devices with a camera. Orientation is locked
            // before the camera opens and unlocked again in onActivityResult.
            headerView.addActionButton(272, R.drawable.pe_camera, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blockOrientation();
                    CameraUtils.launchCamera(GalleryPickerActivity.this);
                }
            });
        }

        // The footer's mode argument is 1 in single-select mode and 0 otherwise.
        footerView = new GalleryPickerFooterView(this, SelectionContext.getSingleMode() ? 1 : 0, new GalleryPickerFooterView.Callback() {
            @Override
            public void onCancelPressed() {
                // Inside the viewer, cancel steps back one level. Elsewhere it cancels the whole
                // picker.
                if (galleryContext != null && galleryContext.currentViewerFragment != null) {
                    goBack();
                } else {
                    exit(true);
                }
            }

            @Override
            public void onCompletePressed() {
                exit(false);
            }

            @Override
            public void onTextPressed() {
                showCaptionBox();
            }

            @Override
            public void onCropPressed() {
                prepareCropper(true, true);
            }

            @Override
            public void onBigCancelPressed() {
                goBack();
            }

            @Override
            public void onBigCompletePressed() {
                onCompletePressed();
            }

            @Override
            public boolean getEditorActionsAvailable() {
                // Editor actions are offered only for a current image whose bitmap loaded without
                // failing.
                return galleryContext.currentImage != null && galleryContext.currentImage.getIsImageLoaded() && !galleryContext.currentImage.getIsImageFailed();
            }

            @Override
            public void onEnhancePressed(boolean enhance) {
                applyEnhance(enhance);
            }

            @Override
            public void onRetryPressed() {
                // The argument true hides the retry button. A fresh albums fragment then replaces
                // the old one.
                showRetryButton(true);
                initializeAlbumsFragment();
                displayAlbums();
            }

            @Override
            public boolean onFiltersPressed() {
                return getFiltersView().toggle(true);
            }
        });

        frameView = new FrameLayout(this);
        frameView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // Keeps the frame's content out of the bottom 48dp strip, which is the same margin
        // getFiltersView leaves below the filters panel.
        frameView.setPadding(0, 0, 0, GalleryPickerActivity.dp(48));
        // These ids identify the containers that navigateToFragment replaces fragments into.
        frameView.setId(257);
        GalleryPickerUtils.setViewNotFocusable(frameView);

        photoView = new FrameLayout(this);
        photoView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        photoView.setId(256);
        photoView.setVisibility(View.GONE);
        
        contentView = new FrameLayout(this);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        contentView.setBackgroundColor(Color.BLACK);
        GalleryPickerUtils.setViewNotFocusable(contentView);

        checkWrap = new FrameLayout(this);
        // The 57dp touch area sits at the right edge and centres a 37dp icon, so the tap target is
        // larger than the icon drawn.
        checkWrap.setLayoutParams(new FrameLayout.LayoutParams(GalleryPickerActivity.dp(57), GalleryPickerActivity.dp(57), Gravity.RIGHT));
        checkWrap.setOnTouchListener(onCheckTouchListener);
        checkWrap.setVisibility(View.GONE);

        checkView = new ImageView(this);
        checkView.setImageResource(R.drawable.pe_big_check);

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(GalleryPickerActivity.dp(37), GalleryPickerActivity.dp(37), Gravity.CENTER);
        checkWrap.addView(checkView, closeParams);

        contentView.addView(frameView);
        contentView.addView(headerView);
        contentView.addView(photoView);
        contentView.addView(footerView);

        // The check button is attached only when more than one image can be selected.
        if (!SelectionContext.getSingleMode()) {
            contentView.addView(checkWrap);
        }

        if (showAlbums) {
            initializeAlbumsFragment();
            displayAlbums();
        } else {
            // Share and edit modes have no albums list, so the camera action is hidden.
            headerView.hideActionButton(272);
        }

        setContentView(contentView);
    }

    /**
     * Creates the albums fragment and its callback. Choosing an album opens its grid with
     * animation. A found camera album records its bucket id, which the camera flow uses in
     * onActivityResult and addNewImageToCameraAlbum.
     */
    private void initializeAlbumsFragment() {
        galleryContext.albumsFragment = new AlbumsListFragment();
        galleryContext.albumsFragment.setCallback(new AlbumsListCallback() {
            @Override
            public void onAlbumChosen(int albumIndex, AlbumEntry album) {
                openAlbum(albumIndex, album, false);
            }

            @Override
            public void onCameraAlbumFound(int bucketId) {
                galleryContext.currentCameraBucketId = bucketId;
                galleryContext.currentCameraBucketFound = true;
            }

            @Override
            public void onVKCameraAlbumFound(int bucketId) {
            }
        });
    }

    /**
     * Opens the given images directly in the viewer. Single-select mode is turned on unless
     * editing, and both list levels are marked absent, so back exits. initialize(false) must come
     * first, because openImage needs the footer, the check view and photoView.
     */
    private void initializeForViewer(int currentIndex, List<ImageEntry> images, boolean isEditMode) {
        Loggable.Error("Initializing "+images.size()+" images");
        SelectionContext.setSingleImageShowing(true);
        SelectionContext.setSingleModeEnabled(!isEditMode);

        noAlbumsList = noImagesGrid = true;

        initialize(false);

        View imageView = null;

        // There is no grid cell to animate from, so the viewer opens without a source view.
        // delayInit false loads the images at once, and allowCheck false disables the viewer's
        // close.
        openImage(currentIndex, images.get(currentIndex), imageView, images, false, false);

        if (isEditMode) {
            showCheck();
            updateCheck(true, checkView);
            // In edit mode every passed image starts selected, so the badge shows the full count
            // without animation.
            footerView.setBadge(images.size(), false);
        }
    }

    /**
     * Shows shared images in a grid with no albums list. The grid uses album id -1, and the
     * selection is seeded from these images before the badge count is read.
     */
    private void initializeAlbumWithImages(List<ImageEntry> images) {
        noAlbumsList = showingAlbum = true;
        initialize(false);
        headerView.setTitle(18);

        galleryContext.currentAlbumFragment = new ImagesGridFragment();
        galleryContext.currentAlbumFragment.setAlbumData(-1, images);
        galleryContext.currentAlbumFragment.setCallback(imagesGridCallback);

        SelectionContext.initialize(images);
        footerView.setBadge(SelectionContext.getSelectedCount(), false);
        footerView.setCompleteButtonType(2);

        navigateToFragment(galleryContext.currentAlbumFragment, frameView.getId(), false);
    }
    
    public void showCheck() {
        checkWrap.setVisibility(View.VISIBLE);
    }
    
    /**
     * Fades the check button in (hide false) or out (hide true). It becomes visible before a
     * fade-in starts and is set to GONE only after a fade-out ends.
     */
    @TargetApi(12)
    public void showCheck(final boolean hide) {
        if (!hide) {
            checkWrap.setVisibility(View.VISIBLE);
        }
        // Before API 12 a view's alpha cannot be read, so the fade starts from the opposite end: 1
        // when hiding, 0 when showing.
        float oldAlpha = Build.VERSION.SDK_INT >= 12 ? checkWrap.getAlpha() : hide ? 1f : 0f;
        GalleryPickerUtils.instance().fade(checkWrap, oldAlpha, hide ? 0f : 1f, GalleryPickerUtils.getThumbnailAnimationDuration(), new Runnable() {
            @Override
            public void run() {
                if (hide) {
                    checkWrap.setVisibility(View.GONE);
                }
            }
        });
    }
    


    /**
     * Shows the photo container and blocks input while the full bitmap loads, then opens the
     * viewer on the UI thread. If the load returns no bitmap, the cell's overlay is still hidden
     * but the viewer does not open.
     */
    private void loadAndOpenImage(final int position, final ImageEntry image, final View initiatorView, final List<ImageEntry> allImages) {
        photoView.setVisibility(View.VISIBLE);
        setIsBlocked(true);
        LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
            @Override
            public void run(final BitmapEntry result) {
                if (result != null && result.get() != null) {
                    image.setImageData(result);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (initiatorView != null && initiatorView instanceof LocalImageView) {
                            ((LocalImageView) initiatorView).hideOverlayView(false);
                        }
                        if (result == null || result.get() == null)
                            return;
                        // A tapped LocalImageView is replaced by its parent cell as the animation
                        // source. Any other view is used as it is.
                        openImage(position, image, initiatorView == null ? null : ( initiatorView instanceof LocalImageView ? (View) initiatorView.getParent() : initiatorView ), allImages, true, true);
                    }
                });
            }
        }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
    }

    /**
     * Opens an album's grid in frameView. The camera action stays only for the camera album.
     * instant true skips the transition animation.
     */
    private void openAlbum(int albumIndex, AlbumEntry album, boolean instant) {
        setIsShowingAlbum(true);
        galleryContext.currentAlbumIndex = albumIndex;
        if (!album.getIsCamera()) {
            headerView.hideActionButton(272);
        }
        galleryContext.currentAlbumFragment = new ImagesGridFragment();
        galleryContext.currentAlbumFragment.setAlbumData(album.getBucketId(), album.getImages());
        galleryContext.currentAlbumFragment.setCallback(imagesGridCallback);

        navigateToFragment(galleryContext.currentAlbumFragment, frameView.getId(), !instant);
    }

    /**
     * Opens or closes the cropper on the UI thread. Opening disables swiping between images, fades
     * the check out, locks orientation and moves the filters out of viewer mode. crop false opens
     * it for a square option with doneCropperCallback. Closing reverses each step and shows the
     * badge again.
     */
    void prepareCropper(final boolean toShow, final boolean crop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                galleryContext.currentViewerFragment.setSwitchEnabled(!toShow);
                showCheck(toShow);
                updateThumbnail(galleryContext.currentImageIndex);
                if (toShow) {
                    blockOrientation();
                    showCropper(crop, !crop ? doneCropperCallback : null);
                    getFiltersView().updateForImageViewer(false);
                } else {
                    unblockOrientation();
                    hideCropper();
                    getFiltersView().updateForImageViewer(true);
                    showBadge(false);
                }
            }
        });
    }

    /**
     * The badge is touched only when something is selected. gone true hides it and false shows it.
     */
    void showBadge(boolean gone) {
        if (SelectionContext.getSelectedCount() > 0)
            footerView.updateBadgeVisible(!gone);
    }

    /**
     * Existing crop data is removed from the style, so the viewer shows the whole image with the
     * old frame on it. If the image is cropped, or showProcessed is set and it is processed, the
     * image is reloaded first, with input blocked, and the cropper opens after the reload.
     */
    private void showCropper(boolean showProcessed, final GalleryPickerFooterView.CropperCallback callback) {
        final int index = galleryContext.currentImageIndex;
        final ImageEntry image = galleryContext.currentImage;

        final float[] cropData = image.getIsStyled() && image.getStyle().getIsCropped() ? image.getStyle().removeCropData() : null;

        final Runnable block = new Runnable() {
            @Override
            public void run() {
                if (cropData == null)
                    galleryContext.currentViewerFragment.applyEmptyCropDataToViewer();
                else
                    galleryContext.currentViewerFragment.applyCropDataToViewer(cropData, image);
                galleryContext.currentViewerFragment.showCropper(cropData != null);
                // The footer's two numeric arguments differ between the square-option cropper
                // (callback given) and the plain crop cropper.
                footerView.displayCropperAction(callback == null ? cropperCallback : callback, callback != null ? 6 : 7, callback != null ? 2 : 5);
                filtersView.updateForImageViewer(false);
                showBadge(true);
            }
        };

        // Neighbour images are cleared before the reload, so only the current image is held while
        // it is rebuilt. clearContext is passed as true only when the image was cropped.
        if (cropData != null || (showProcessed && image.getIsStyled() && image.getStyle().getIsProcessed())) {
            galleryContext.currentViewerFragment.clearNeighborImages(index);
            image.checkStyleTopicality();
            setIsBlocked(true);
            reloadImage(index, image, true, new Runnable() {
                @Override
                public void run() {
                    setIsBlocked(false);
                    block.run();
                }
            }, true, image.getIsStyled() && image.getStyle().getIsCropped());
        } else {
            block.run();
        }
    }

    /**
     * Replaces the viewer fragment with a new one for allImages at position. The current image is
     * taken from the list at that position, while the image argument only feeds animateIn. An
     * empty list does nothing.
     */
    private void openImage(int position, ImageEntry image, View initiatorView, List<ImageEntry> allImages, boolean delayInit, boolean allowCheck) {
        if (allImages.size() == 0)
            return;

        setIsBlocked(false);
        galleryContext.currentViewerFragment = new ImageViewerFragment();
        galleryContext.currentViewerFragment.setImages(allImages);
        galleryContext.currentViewerFragment.setCurrentIndex(position);

        galleryContext.currentImageIndex = position;
        galleryContext.currentImage = allImages.get(galleryContext.currentImageIndex);
        updateCheck(galleryContext.currentImage.getIsChecked(), checkView);

        galleryContext.currentViewerFragment.setCallback(imageViewerCallback);

        navigateToFragment(galleryContext.currentViewerFragment, photoView.getId(), false);

        // On API 14+ the viewer animates in from initiatorView, and the grid behind it shrinks:
        // animated when delayInit is set, or set at once otherwise.
        if (Build.VERSION.SDK_INT >= 14) {
            galleryContext.currentViewerFragment.animateIn(image, initiatorView, !delayInit);
            if (galleryContext.currentAlbumFragment != null && GalleryPickerUtils.instance().getHardAnimationsEnabled()) {
                if (delayInit) {
                    GalleryPickerUtils.instance().scale(galleryContext.currentAlbumFragment.getGridView(), BACKGROUND_SCALE, GalleryPickerUtils.getThumbnailAnimationDuration());
                } else {
                    forceSetScale(BACKGROUND_SCALE);
                }
            }
        }

        if (!delayInit) {
            frameView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);

            // Loads the current image first, then the previous and the next. For example, index 4
            // loads {4, 3, 5}.
            galleryContext.currentViewerFragment.loadImages(new int[] {galleryContext.currentImageIndex, galleryContext.currentImageIndex - 1, galleryContext.currentImageIndex + 1});
        }

        // Closing the viewer is disabled only when checks are not allowed, as in the direct-viewer
        // entry.
        if (!allowCheck)
            galleryContext.currentViewerFragment.setCloseEnabled(allowCheck);

        setIsShowingViewer(true);

        if (!SelectionContext.getSingleMode())
            showCheck(false);
    }

    @TargetApi(11)
    private void forceSetScale(float scale) {
        if (Build.VERSION.SDK_INT >= 11) {
            galleryContext.currentAlbumFragment.getGridView().setScaleX(scale);
            galleryContext.currentAlbumFragment.getGridView().setScaleY(scale);
        }
    }

    private void displayAlbums() {
        navigateToFragment(galleryContext.albumsFragment, frameView.getId(), false);
    }

    /**
     * Reloads the image's bitmap (byRect selects the loader's rect options). After the load,
     * viewer invalidation is re-enabled unless noInvalidateReset is set, and after runs. The
     * styled thumbnail is then regenerated, or the cached thumbnail is dropped. All of this is
     * skipped if the viewer closed in the meantime.
     */
    private void reloadImage(final int index, final ImageEntry image, final boolean byRect, final Runnable after, final boolean noInvalidateReset, final boolean clearContext) {
        if (clearContext)
            ImageProcessor.instance().clearCurrentContext();
        LocalImageLoader.instance().getImage(image, byRect, byRect, new ActionCallback<BitmapEntry>() {
            @Override
            public void run(final BitmapEntry result) {
                if (result != null && result.get() != null) {
                    image.setImageData(result);
                }

                if (galleryContext.currentViewerFragment != null) {
                    if (!noInvalidateReset)
                        galleryContext.currentViewerFragment.setPreventInvalidateViewer(false);
                    if (after != null)
                        after.run();
                    if (result != null && (image.getIsStyled() && image.getUseAlternateThumb())) {
                        ImageProcessor.instance().updateStyledThumbAsync(image.getImageData().get(), image);
                    } else {
                        StrictCache.instance().remove(image.getCacheKey(false));
                    }
                    updateThumbnail(galleryContext.currentImageIndex);
                    // Neighbours are loaded only when the loader returned an entry, which keeps a
                    // failed reload from starting more loads.
                    if (result != null)
                        galleryContext.currentViewerFragment.loadNeighborImages(index);
                }
            }
        }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
    }

    /**
     * Work runs on the image processor's queue while viewer invalidation is held off. Disabling
     * enhance clears the flag on the style, reloads the bitmap and refreshes the thumbnail; the
     * styled bitmap is passed only when the image is still styled. Nothing happens without a
     * current image and viewer.
     */
    private void applyEnhance(final boolean enhance) {
        final ImageEntry image = galleryContext.currentImage;
        final int imageIndex = galleryContext.currentImageIndex;
        if (image == null || galleryContext.currentViewerFragment == null)
            return;

        getGalleryContext().currentViewerFragment.setPreventInvalidateViewer(true);

        ImageProcessor.instance().dispatch_async(new Runnable() {
            @Override
            public void run() {
                if (enhance) {
                    InlineUtils.applyEnhance(GalleryPickerActivity.this, image, imageIndex);
                } else {
                    if (image.getIsStyled()) {
                        image.getStyle(true).setEnhanced(false);
                        image.checkStyleTopicality();
                    }
                    LocalImageLoader.instance().getImage(image, false, false, new ActionCallback<BitmapEntry>() {
                        @Override
                        public void run(final BitmapEntry imageData) {
                            if (imageData != null && imageData.get() != null)
                                image.setImageData(imageData);
                            if (galleryContext.currentViewerFragment != null) {
                                galleryContext.currentViewerFragment.setPreventInvalidateViewer(false);
                            }
                            InlineUtils.updateThumbnailForImage(image.getIsStyled() && imageData != null ? imageData.get() : null, imageIndex, image, GalleryPickerActivity.this);
                        }
                    }, false, -1, ImageProcessor.CONTEXT_PRIVATE);
                }
            }
        });
    }

    /**
     * Turns off footer editor action 321, shows the badge again if anything is selected, removes
     * the crop from the style, drops the cached thumbnail and closes the cropper.
     */
    private void resetCrop() {
        footerView.updateEditorActionEnabled(321, false);
        if (SelectionContext.getSelectedCount() > 0)
            footerView.updateBadgeVisible(true);
        galleryContext.currentImage.getStyle(true).setCropped(null);
        galleryContext.currentImage.checkStyleTopicality();
        StrictCache.instance().remove(galleryContext.currentImage.getCacheKey(false));
        prepareCropper(false, true);
    }

    /**
     * Stores the viewer's crop in the style and then crops the bitmap on the image processor. The
     * values are x1, y1, x2, y2, width, height and scale, as the log line shows.
     */
    private void applyCrop() {
        ImageProcessor.instance().clearCurrentContext();
        int index = galleryContext.currentImageIndex;
        final ImageEntry image = galleryContext.currentImage;

        final float[] cropData = galleryContext.currentViewerFragment.getCropData();

        image.getStyle(true).setCropped(cropData);
        image.checkStyleTopicality();

        Loggable.Error("Crop image. 0x1: %f, 1y1: %f, 2x2: %f, 3y2: %f, 4w: %f, 5h: %f, scale: %f", cropData[0], cropData[1], cropData[2], cropData[3], cropData[4], cropData[5], cropData[6]);
        galleryContext.currentViewerFragment.dropTouches();

        // A crop covering the whole image counts as no crop. For example, width 1000, height 800,
        // x from 0 to 1000 and y from 0 to 800 matches, and resetCrop then clears the crop data
        // just stored. The float comparison is exact.
        if (cropData[2] - cropData[0] == cropData[4] && cropData[3] - cropData[1] == cropData[5]) {
            resetCrop();
        } else {
            galleryContext.currentViewerFragment.fadeCropper(new Runnable() {
                @Override
                public void run() {
                    footerView.hideCropperAction();

                    // The fade runs asynchronously, so the viewer may have closed before this
                    // point.
                    if (galleryContext.currentViewerFragment == null)
                        return;

                    galleryContext.currentViewerFragment.setPreventInvalidateViewer(true);

                    // Runs once the cropped bitmap is stored. It re-enables the crop action and
                    // viewer invalidation, plays the crop animation, regenerates the thumbnail and
                    // closes the cropper.
                    final Runnable after = new Runnable() {
                        @Override
                        public void run() {
                            footerView.updateEditorActionEnabled(321, true);
                            galleryContext.currentViewerFragment.setPreventInvalidateViewer(false);
                            galleryContext.currentViewerFragment.animateCrop();
                            ImageProcessor.instance().updateStyledThumbAsync(image.getImageData().get(), image);
                            prepareCropper(false, true);
                        }
                    };

                    ActionCallback<Bitmap> callback = new ActionCallback<Bitmap>() {
                        @Override
                        public void run(Bitmap result) {
                            image.setImageData(result);
                            after.run();
                        }
                    };

                    Loggable.Error("Crop data set: %b, coords: %b", image.getIsStyled() && image.getStyle().getIsCropped(), cropData == null);

                    ImageProcessor.instance().crop(image.getImageData().get(), cropData, callback);
                }
            });
        }
    }

    private void clearCurrentImage() {
        galleryContext.currentImage = null;
        // An index of -1 marks that no image is open.
        galleryContext.currentImageIndex = -1;
    }

    /**
     * A pending retry first forces the rect from whatever grid cell exists now. The viewer closes
     * and the check fades out only when updateCurrentRect(false) reports true; false means another
     * retry was posted.
     */
    private void backToGrid() {
        if (isGoingBackToGrid) {
            isGoingBackToGrid = false;
            updateCurrentRect(true);
        }
        if (updateCurrentRect(false)) {
            setIsShowingViewer(false);
            showCheck(true);
        }
    }

    /**
     * Back presses are ignored during viewer animations and while blocked. Otherwise the first
     * match closes: an open cropper or extra footer action, then the viewer if a grid exists, then
     * the album if an albums list exists, and else the picker is cancelled.
     */
    private void goBack() {
        if (galleryContext.currentViewerFragment != null && galleryContext.currentViewerFragment.isAnimating())
            return;

        if (isBlocked)
            return;

        if (footerView.getIsExtraActionShowing()) {
            prepareCropper(false, true);
        } else if (showingViewer && !noImagesGrid) {
            backToGrid();
        } else if (showingAlbum && !noAlbumsList) {
            backToAlbums();
        } else {
            exit(true);
        }
    }

    private void hideCropper() {
        galleryContext.currentViewerFragment.hideCropper();
        footerView.hideCropperAction();
        // showCropper reloaded processed images without processing, so they are reloaded once more
        // to show the processed result.
        if (galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsProcessed()) {
            reloadImage(galleryContext.currentImageIndex, galleryContext.currentImage, false, null, false, false);
        }
    }

    public void updateBackButton(boolean atGalleryRoot) {
        // The back arrow is hidden at the albums root, and the title id depends on the level and
        // on single-select mode.
        headerView.setBackVisible(!atGalleryRoot);
        headerView.setTitle(atGalleryRoot ? 17 : SelectionContext.getSingleMode() ? 19 : 18);
    }

    /**
     * Closing the viewer animates it (API 14+) toward the current grid cell. After that, the thumb
     * is shown and 10 ms later the container is emptied, the grid frame is restored and the viewer
     * state is cleared. Below API 14 this happens without animation, and the current image is also
     * cleared at once.
     */
    private void setIsShowingViewer(boolean showing) {
        showingViewer = showing;
        if (!showing) {
            Runnable after = new Runnable() {
                @Override
                public void run() {
                    galleryContext.currentViewerFragment.showThumb();

                    photoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photoView.removeAllViews();
                            photoView.setVisibility(View.GONE);
                            frameView.setVisibility(View.VISIBLE);
                            clearCurrentImage();
                            galleryContext.currentViewerFragment = null;
                        }
                    }, 10);
                }
            };
            if (Build.VERSION.SDK_INT >= 14) {
                galleryContext.currentViewerFragment.animateOut(getCurrentImageView(), after);
                if (galleryContext.currentAlbumFragment != null && GalleryPickerUtils.instance().getHardAnimationsEnabled())
                    GalleryPickerUtils.instance().scale(galleryContext.currentAlbumFragment.getGridView(), 1f, GalleryPickerUtils.getThumbnailAnimationDuration());
            } else {
                galleryContext.currentViewerFragment.clearImages();
                after.run();
                clearCurrentImage();

            }
        }

        // Complete is enabled inside the viewer, which can return the viewed image when nothing is
        // checked, or when the selection is not empty.
        footerView.updateCompleteButtonEnabled(showingViewer || SelectionContext.getSelectedCount() > 0);

        footerView.showEditorAction(showingViewer);

        updateEditorActions(galleryContext.currentImage);

        getFiltersView().updateForImageViewer(showingViewer);
    }

    /**
     * Leaving an album drops the grid fragment reference, which getImageView, forceOpen and the
     * thumbnail updates test for null.
     */
    private void setIsShowingAlbum(boolean showing) {
        showingAlbum = showing;
        if (!showingAlbum)
            galleryContext.currentAlbumFragment = null;
        updateBackButton(!showingAlbum);
    }

    /**
     * Retry state for closing the viewer before the grid has laid out its cells. rectUpdates
     * starts at -1 and is raised before the comparison, so 15 retries, 90 ms apart, are posted
     * before giving up.
     */
    boolean isGoingBackToGrid = false;
    int rectUpdates = -1;
    /**
     * Gives the viewer the grid cell to shrink into. This only happens when it has no rect yet, or
     * when noJob forces it. The method returns false only when a retry has been posted.
     */
    private boolean updateCurrentRect(boolean noJob) {
        if (!galleryContext.currentViewerFragment.hasRect() || noJob) {
            View view = getCurrentImageView();
            if (view == null && !noJob) {
                // 0.999f makes the grid frame visible through onBackgroundUpdate without changing
                // the check icon's alpha.
                imageViewerCallback.onBackgroundUpdate(0.999f);
                // Grid is not laid out yet: retry a limited number of times
                if (!galleryContext.currentAlbumFragment.checkAvailable() && ++rectUpdates < 15) {
                    frameView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isGoingBackToGrid)
                                backToGrid();
                        }
                    }, 90);

                    isGoingBackToGrid = true;
                    return false;
                } else {
                    // After the last retry the thumb is cleared, so the viewer closes without a
                    // target cell.
                    rectUpdates = -1;
                    galleryContext.currentViewerFragment.clearThumb();
                }
            } else {
                rectUpdates = -1;
                galleryContext.currentViewerFragment.setRect(galleryContext.currentImageIndex, view);
            }
        }
        return true;
    }

    private void updateCheck(boolean isChecked, ImageView checkView) {
        checkView.setImageResource(isChecked ? R.drawable.pe_big_checked : R.drawable.pe_big_check);
    }

    public void updateCheck(boolean isChecked) {
        updateCheck(isChecked, checkView);
    }
    
    /**
     * Returns to the albums list with animation and brings back the camera action hidden in
     * openAlbum.
     */
    private void backToAlbums() {
        setIsShowingAlbum(false);
        navigateToFragment(galleryContext.albumsFragment, frameView.getId(), true);
        headerView.showActionButton(272);
    }

    /**
     * Adds a new camera photo. It is selected if the selection accepts it, then prepended to the
     * camera album found by bucket id, or to a new temporary album when none is known. The lists
     * and thumbnails are refreshed, and forceOpen shows the photo.
     */
    private void addNewImageToCameraAlbum(ImageEntry image) {
        if (SelectionContext.addImageToSelected(image)) {
            updateCheck(true);
            footerView.setBadge(SelectionContext.getSelectedCount(), true);
        }
        // The lookup runs only after a camera album has been reported or created. Otherwise album
        // stays null and a temporary one is made.
        AlbumEntry album = !galleryContext.currentCameraBucketFound ? null : galleryContext.albumsFragment.getAlbumByBucketId(galleryContext.currentCameraBucketId);
        if (album == null) {
            album = new AlbumEntry(TEMP_CAMERA_ALBUM_ID, LangProvider.getLocalizedString(20), image.getImageId());
            album.setIsCamera(true);
            galleryContext.albumsFragment.addAlbum(album);
            galleryContext.currentCameraBucketFound = true;
            galleryContext.currentCameraBucketId = TEMP_CAMERA_ALBUM_ID;
        }
        album.addImageToBeginning(image);
        galleryContext.albumsFragment.updateList();
        updateThumbnailForAlbum(album);

        if (galleryContext.currentAlbumFragment != null) {
            galleryContext.currentAlbumFragment.updateList();
            // The photo was prepended, so the grid cell at 0 is refreshed.
            updateThumbnailForImage(0);
        }

        forceOpen(album, image);
    }

    /**
     * Opens the new photo in the viewer at index 0. When no grid is open, the camera album is
     * opened first without animation.
     */
    private void forceOpen(final AlbumEntry album, final ImageEntry image) {
        if (galleryContext.currentAlbumFragment != null && galleryContext.currentAlbumFragment.getBucketId() != album.getBucketId())
            // Do not force open other albums
            return;

        Runnable block = new Runnable() {
            @Override
            public void run() {
                View initiatorView = getImageView(0);
                galleryContext.currentImage = image;
                galleryContext.currentImageIndex = 0;
                openImage(0, image, initiatorView, album.getImages(), false, true);
                if (GalleryPickerUtils.getAreFiltersSupported())
                    footerView.showFilters();
            }
        };

        if (galleryContext.currentAlbumFragment == null) {
            openAlbum(galleryContext.albumsFragment.getAlbumIndex(album), album, true);
            block.run();
        } else {
            block.run();
        }
    }

    /**
     * While the image processor is rendering nothing happens except a log line, so the user has to
     * press again. A completion, or any exit in edit mode, goes through the options dialog. A
     * cancel clears the caches and finishes with RESULT_CANCELED.
     */
    private void exit(boolean canceled) {
        if (ImageProcessor.instance().isRendering()) {
            Loggable.Error("It's Rendering. Please, wait!!!");
        } else {
            ImageProcessor.instance().clearForOtherContext(true);
            if (!canceled || SelectionContext.getIsInEditMode()) {
                showOptions();
            } else {
                StrictCache.instance().clear();
                SelectionContext.retrieveSelectedImages();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Builds the RESULT_OK intent. canceled true returns without finishing, and so do an empty
     * selection with no current image, or a null selection list.
     */
    private void exit(boolean canceled, int chosenOption, int[] cropData) {
        if (canceled)
            return;

        if (clearThumbsOnExit) {
            Loggable.Info("Clearing thumbs on exit");
            StrictCache.instance().clear();
        }

        boolean isEditMode = SelectionContext.getIsInEditMode();

        ArrayList<String> resultPaths = new ArrayList<String>();
        ArrayList<String> inputPaths = SelectionContext.getPassedItems();
        List<ImageEntry> images = SelectionContext.retrieveSelectedImages();
        if (images == null) {
            return;
        }
        List<String> cacheKeys = new ArrayList<String>();
        for (ImageEntry image : images) {
            resultPaths.add(image.getResultPath());
            cacheKeys.add(image.getCacheKey(false));
        }

        // With nothing checked, the image open in the viewer becomes the result, for example one
        // shared image viewed without ticking it.
        if (resultPaths.size() == 0 && galleryContext.currentImage != null) {
            resultPaths.add(galleryContext.currentImage.getResultPath());
            cacheKeys.add(galleryContext.currentImage.getCacheKey(false));
        }

        if (resultPaths.size() == 0) {
            Loggable.Error("Wow! No URIs passed");
            return;
        }

        // Only the thumbnails of the result images stay in the cache.
        StrictCache.instance().clearExcept(cacheKeys);

        Intent intent = new Intent();
        if (isEditMode) {
            List<ImageEntry> fullImages = galleryContext.currentViewerFragment != null ? galleryContext.currentViewerFragment.getImages() : null;
            ArrayList<String> fullResults = new ArrayList<String>();
            if (fullImages != null) {
                for (ImageEntry image : fullImages) {
                    fullResults.add(image.getResultPath());
                }
                ArrayList<Integer> deletedIndices = new ArrayList<Integer>();
                // Walks from the end so that removing an entry does not shift the indexes still to
                // be visited. For example, with four images where 1 and 3 are unchecked, 3 and
                // then 1 are removed, and the reversed list reports [1, 3].
                for (int i = fullImages.size() - 1; i >= 0; --i) {
                    ImageEntry image = fullImages.get(i);
                    if (!image.getIsChecked()) {
                        deletedIndices.add(i);
                        if (inputPaths != null && i >= 0 && i < inputPaths.size()) {
                            inputPaths.remove(i);
                            fullResults.remove(i);
                        }
                    }
                }
                Collections.reverse(deletedIndices);
                if (deletedIndices.size() > 0) {
                    intent.putExtra("removed_indexes", deletedIndices);
                }
            }

            if (inputPaths != null && inputPaths.size() > 0) {
                ArrayList<Integer> updatedIndices = new ArrayList<Integer>();
                ArrayList<String> updatedImages = new ArrayList<String>();
                // After the removals, inputPaths and fullResults line up by index. An input path
                // with no equal entry in fullResults is reported as updated, together with the
                // result at the same index.
                for (int i = 0; i < inputPaths.size(); ++i) {
                    String oldPath = inputPaths.get(i);
                    if (!fullResults.contains(oldPath)) {
                        updatedImages.add(fullResults.get(i));
                        updatedIndices.add(i);
                    }
                }

                if (updatedIndices.size() > 0) {
                    intent.putExtra("updated_indexes", updatedIndices);
                    intent.putExtra("updated_images", updatedImages);
                }
            }
        } else {
            intent.putExtra("images", resultPaths);
        }

        if (chosenOption >= 0) {
            intent.putExtra("chosen_option", chosenOption);
        }

        // Square crop details are added only when the sides match and the size is positive. For
        // example, x1 10, x2 310, y1 20 and y2 320 give crop_width 300.
        if (SelectionContext.getNeedSquare() && cropData != null && cropData.length >= 6) {
            int x1 = cropData[0];
            int x2 = cropData[2];
            int y1 = cropData[1];
            int y2 = cropData[3];
            int width = cropData[4];
            int height = cropData[5];
            if (x2 - x1 == y2 - y1 && width > 0 && height > 0) {
                intent.putExtra("cropped", true);
                intent.putExtra("crop_x", x1);
                intent.putExtra("crop_y", y1);
                intent.putExtra("crop_width", x2 - x1);
                intent.putExtra("crop_image_width", width);
                intent.putExtra("crop_image_height", height);
            } else {
                intent.putExtra("cropped", false);
                Loggable.Error("What the hell are you doing: x: "+(x2-x1)+" y: "+(y2-y1)+" w: "+width+" h: "+height);
            }
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Without configured options the activity finishes straight away with option -1. The dialog
     * title depends on whether more than one image is selected.
     */
    private void showOptions() {
        CharSequence[] options = SelectionContext.getCompleteOptions();

        if (options == null || options.length == 0) {
            exit(false, -1, null);
            return;
        }

        AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
        menuDialog.setTitle(LangProvider.getLocalizedString(SelectionContext.getSelectedCount() > 1 ? 53 : 52));
        menuDialog.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Options at or past getCompleteOptionsSize() need a square crop first when a
                // square is required, an image is open in the viewer and it is not already
                // cropped. The picked index is kept until doneCropperCallback.
                if (which >= SelectionContext.getCompleteOptionsSize() && SelectionContext.getNeedSquare() && galleryContext.currentViewerFragment != null && galleryContext.currentImage != null && (!galleryContext.currentImage.getIsStyled() || !galleryContext.currentImage.getStyle().getIsCropped())) {
                    getSquare(which);
                } else {
                    exit(false, which, null);
                }
            }
        });

        AlertDialog dialog = menuDialog.create();
        dialog.show();
    }

    /**
     * Stores the option for doneCropperCallback and opens the cropper in square-option mode.
     */
    private void getSquare(int chosenOption) {
        this.chosenOption = chosenOption;
        prepareCropper(true, false);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Releases the orientation lock set before the camera launched.
        unblockOrientation();

        if (galleryContext == null)
            return;

        // Request code 100 is handled as a camera capture. On success, the file is registered with
        // the gallery and its orientation read off the UI thread, then the image is added on the
        // UI thread. On any other result the pending photo is deleted.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                GalleryPickerUtils.instance().invoke(new Runnable() {
                    @Override
                    public void run() {
                        final File file = CameraUtils.getCurrentPhotoFile();

                        if (file != null) {
                            CameraUtils.addImageToGallery(GalleryPickerActivity.this);
                            final ImageEntry image = new ImageEntry(galleryContext.currentCameraBucketId, file.getAbsolutePath(), true, 0);
                            LocalImageLoader.instance().setOrientationByPath(image, file);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addNewImageToCameraAlbum(image);
                                }
                            });
                        }
                    }
                });
            } else {
                CameraUtils.deleteImage();
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The grid position is saved and the viewer's rect is dropped before super applies the new
        // configuration. Cell positions change, and updateCurrentRect rebuilds the rect later.
        if (galleryContext.currentAlbumFragment != null)
            galleryContext.currentAlbumFragment.rememberPosition();

        if (galleryContext.currentViewerFragment != null)
            galleryContext.currentViewerFragment.clearRect();

        boolean shouldUpdateColumns = false;

        // Grid columns are recalculated only when the orientation actually changed, not on other
        // configuration changes.
        if (currentOrientation != config.orientation) {
            shouldUpdateColumns = true;
            currentOrientation = config.orientation;
        }

        super.onConfigurationChanged(config);

        if (shouldUpdateColumns && galleryContext.currentAlbumFragment != null)
            galleryContext.currentAlbumFragment.updateColumnsSize();

        if (footerView != null)
            footerView.updateButtonsMaxWidth();
    }

    /**
     * hide true hides the retry button. The back button goes through sharedInstance, which
     * onCreate set to this activity.
     */
    public void showRetryButton(boolean hide) {
        GalleryPickerUtils.sharedInstance.updateBackButton(true);
        footerView.updateIsRetryShowing(!hide);
    }

    /**
     * Captures the current image and album index at call time. The update is queued on the image
     * processor, so it runs after work already queued there, and then applied on the UI thread.
     * Index 0 also refreshes the album's cell in the albums list.
     */
    public void updateThumbnail(final int index) {
        final ImageEntry image = galleryContext.currentImage;
        final int albumIndex = galleryContext.currentAlbumIndex;

        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                View imageView = getImageView(index);
                if (imageView != null) {
                    ImageViewHolder image1 = (ImageViewHolder) imageView.getTag();
                    if (image1 != null) {
                        image1.updateImage(image);
                    }
                }

                if (index == 0) {
                    imageView = getAlbumView(albumIndex);
                    if (imageView != null) {
                        AlbumViewHolder albumHolder = (AlbumViewHolder) imageView.getTag();
                        if (albumHolder != null) {
                            albumHolder.updateImage(image);
                        }
                    }
                }
            }
        };
        ImageProcessor.instance().dispatch_async(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(updater);
            }
        });
    }

    /**
     * Gives the grid cell at index the image the grid holds at position 0. The caller shown passes
     * 0 right after prepending a camera photo. Nothing happens when no grid is open.
     */
    public void updateThumbnailForImage(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (galleryContext.currentAlbumFragment == null)
                    return;

                View imageView = getImageView(index);
                if (imageView != null) {
                    ImageViewHolder holder = (ImageViewHolder) imageView.getTag();
                    if (holder != null) {
                        ImageEntry image = galleryContext.currentAlbumFragment.getImageAt(0);
                        holder.updateImage(image);
                    }
                }
            }
        });
    }

    /**
     * Looks up the album's current position, since an album added by addNewImageToCameraAlbum
     * changes the list, and shows its preview in that cell.
     */
    public void updateThumbnailForAlbum(final AlbumEntry album) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = galleryContext.albumsFragment.getAlbumIndex(album);
                View albumView = getAlbumView(index);
                if (albumView != null) {
                    AlbumViewHolder holder = (AlbumViewHolder) albumView.getTag();
                    if (holder != null) {
                        holder.updateImage(album.getPreview());
                    }
                }
            }
        });
    }

    /**
     * Opens a caption dialog for the current image. An open filters panel is toggled off first,
     * and the existing caption is read as rawText to pre-fill the field and detect unchanged
     * input.
     */
    private void showCaptionBox() {
        if (filtersView.getIsShowing())
            footerView.updateFilterActionButton();

        final String rawText = galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsTexted() ? galleryContext.currentImage.getStyle().getText() : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getStaticLocalContext());
        builder.setTitle(LangProvider.getLocalizedString(8));
        int dp = dp(10);
        LinearLayout layout = new LinearLayout(getStaticLocalContext());
        layout.setPadding(dp, dp, dp, dp);
        final EditText textView = new EditText(getStaticLocalContext());
        textView.setHint(LangProvider.getLocalizedString(9));
        textView.setTextSize(1, 17f);
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        final Runnable applier = new Runnable() {
            @Override
            public void run() {
                String newText = textView.getText().toString();
                // Re-applying the same non-empty caption is skipped. Otherwise the text is
                // applied, and the boolean is true when the image had no caption before.
                final boolean inclusive = newText.length() > 0;
                if (galleryContext.currentImage == null || (galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsTexted() && inclusive && rawText != null && rawText.equals(newText))) {
                    return;
                }
                InlineUtils.applyTextToImage(GalleryPickerActivity.this, !galleryContext.currentImage.getIsStyled() || !galleryContext.currentImage.getStyle().getIsTexted(), newText, galleryContext.currentImage);
            }
        };
        layout.addView(textView, new LinearLayout.LayoutParams(-1, -2));
        builder.setView(layout);
        final TextWatcher watcher = new TextWatcher() {
            // Keeps onTextChanged from acting on text changes that happen while clearTextInput
            // runs.
            boolean blocked = false;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (blocked)
                    return;
                blocked = true;
                String newText = s.toString();
                boolean inclusive = newText.length() > 0;
                if (inclusive) {
                    GalleryPickerUtils.instance().clearTextInput(textView, newText);
                }
                blocked = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // Requests focus and the soft keyboard on each layout pass of the field. This listener is
        // not removed.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.requestFocus();
                ((InputMethodManager) getStaticLocalContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(textView, 0);
            }
        });

        builder.setNegativeButton(LangProvider.getLocalizedString(10), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button removes an existing caption by applying empty text.
                if (galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsTexted())
                    InlineUtils.applyTextToImage(GalleryPickerActivity.this, false, "", galleryContext.currentImage);
            }
        });

        builder.setPositiveButton(LangProvider.getLocalizedString(6), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applier.run();
            }
        });

        // A one-element holder, so the editor-action listener, created before builder.show
        // returns, can dismiss the dialog later.
        final AlertDialog[] dialog = new AlertDialog[1];

        textView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs only once. The caption is pre-filled with the cursor at the end before the
                // watcher is attached, so the pre-fill does not pass through clearTextInput.
                textView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (galleryContext.currentImage != null && galleryContext.currentImage.getIsStyled() && galleryContext.currentImage.getStyle().getIsTexted()) {
                    textView.setText(rawText);
                    textView.setSelection(textView.getText().length());
                }
                textView.addTextChangedListener(watcher);

                textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Accepts the keyboard's Done action or an Enter key-down (actionId 0 with
                        // an event). Returning true consumes every editor action.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == 0 && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            applier.run();
                            dialog[0].dismiss();
                        }
                        return true;
                    }
                });
                return true;
            }
        });

        dialog[0] = builder.show();
        dialog[0].setCanceledOnTouchOutside(false);
    }

    /**
     * The four footer flags show which edits the image carries; an unstyled image gets all false.
     * The filters list highlights the image's filter id.
     */
    private void updateEditorActions(ImageEntry image) {
        if (image != null) {
        	boolean styled = image.getIsStyled();
            footerView.updateEditorActionsEnabled(styled && image.getStyle().getIsFiltered(), styled && image.getStyle().getIsTexted(), styled && image.getStyle().getIsCropped(), styled && image.getStyle().getIsEnhanced());
            getFiltersView().update(image.getFilterId());
        }
    }

    /**
     * Mirrors the block on the footer and installs an empty click listener on photoView while
     * blocked, then removes it when unblocked.
     */
    private void setIsBlocked(boolean blocked) {
        isBlocked = blocked;
        footerView.setIsBlocked(blocked);
        if (photoView != null)
            photoView.setOnClickListener(blocked ? GalleryPickerUtils.emptyOnClickListener : null);
    }

    /**
     * Replaces whatever fragment is in the container. Custom animations are used only with
     * withAnim on API 11+. A failed commit, such as one after state was saved, is logged rather
     * than thrown.
     */
    public void navigateToFragment(Fragment fragment, int frameViewId, boolean withAnim) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (withAnim && Build.VERSION.SDK_INT >= 11)
            fragmentTransaction.setCustomAnimations(R.anim.scale_in, R.anim.scale_out);
        fragmentTransaction.replace(frameViewId, fragment);
        try {
            fragmentTransaction.commit();
        } catch (Throwable t) {
            Loggable.Error("Cannot navigate to fragment", t);
        }
    }

    /**
     * Creates the filters panel lazily, 116dp tall above the bottom 48dp. It is inserted just
     * below the footer, for example at index 3 of five children in multi-select mode, so the
     * footer and the check button stay above it.
     */
    public FiltersListView getFiltersView() {
        if (filtersView == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, dp(116), Gravity.BOTTOM);
            layoutParams.setMargins(0, 0, 0, dp(48));
            filtersView = new FiltersListView(this);
            contentView.addView(filtersView, contentView.getChildCount() - (SelectionContext.getSingleMode() ? 1 : 2), layoutParams);
        }

        return filtersView;
    }

    /**
     * Null until getFiltersView first runs. showCropper and showCaptionBox read this field
     * directly.
     */
    private FiltersListView filtersView;

    public GalleryPickerFooterView getFooterView() {
        return footerView;
    }

    public GalleryContext getGalleryContext() {
        return galleryContext;
    }
    
}
