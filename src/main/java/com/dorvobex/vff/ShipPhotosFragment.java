/*
 * Browses a ship's photos one at a time in an ImageSwitcher, using the static parallel arrays
 * photo_ids and photo_names indexed by position. Next and Prev buttons and horizontal flings move
 * position and call loadImage, which passes the id, name and shared PhotoInfo to an
 * ImageDownloader. Its callback clears the downloading flag, and setWidgets then refreshes the
 * counter, buttons and caption. A double tap toggles a full-screen mode that hides the action bar
 * and info panel, and onBackPressed leaves that mode first. position and the mode survive
 * recreation through the saved state.
 */
package com.dorvobex.vff;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dorvobex.vff.activities.ShipDetailsActivity;
import com.dorvobex.vff.downloaders.ImageDownloader;

import java.util.Locale;

public class ShipPhotosFragment extends Fragment implements ViewSwitcher.ViewFactory, View.OnClickListener {

    private enum LoadDirection {NEXT, PREV}

    /**
     * Must be assigned before the fragment is created. Both arrays are indexed with the same
     * position, while count comes from photo_ids alone, so photo_names needs at least as many
     * entries.
     */
    public static String[]  photo_names;
    public static int[]     photo_ids;

    /**
     * One instance is passed to every ImageDownloader.start call, and setWidgets shows its fields
     * after each download. All fields start as empty strings.
     */
    public static class PhotoInfo {
        public String photographer  = "";
        public String place         = "";
        public String date          = "";
    }

    private ImageSwitcher 		photos_imgSwitcher;
    private TextView			photos_count, photos_uploader, photos_date, photos_place;
    private Button				photos_btnNext, photos_btnPrev;
    private Animation			slide_in_left, slide_in_right;
    private Animation			slide_out_left, slide_out_right;
    /**
     * position is the zero-based index of the shown photo. downloading is true from
     * loadImage(direction) until downloadFinish and blocks flings meanwhile.
     */
    private int					position = 0;
    private int					count;
    private boolean 			downloading;
    private ShipDetailsActivity shipDetailsActivity;
    private ActionBar 			actionBar;
    private GestureDetector     gestureDetector;
    private final PhotoInfo 	photoInfo = new PhotoInfo();
    /**
     * true while the action bar and info panel are visible. Wrap-around flings work only when it
     * is false.
     */
    private boolean             show = true;
    private View                infoView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout)inflater.inflate(R.layout.ship_photos, container, false);

        gestureDetector = new GestureDetector(inflater.getContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        photos_imgSwitcher   = rootView.findViewById(R.id.ship_photos_switcher);
        // Every touch goes to the gesture detector and is consumed by returning true, so double
        // taps and flings reach the listeners below.
        photos_imgSwitcher.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        photos_count 	    = rootView.findViewById(R.id.ship_photos_count);
        photos_uploader 	= rootView.findViewById(R.id.ship_photos_Photographer);
        photos_date 		= rootView.findViewById(R.id.ship_photos_Date);
        photos_place 		= rootView.findViewById(R.id.ship_photos_Place);

        photos_btnNext 	    = rootView.findViewById(R.id.ship_photos_btn_next);
        photos_btnPrev 	    = rootView.findViewById(R.id.ship_photos_btn_prev);
        photos_btnNext.setEnabled(false);
        photos_btnPrev.setEnabled(false);
        photos_btnNext.setOnClickListener(this);
        photos_btnPrev.setOnClickListener(this);

        infoView = rootView.findViewById(R.id.ship_photos_info);

        count = ShipPhotosFragment.photo_ids == null ? 0 : ShipPhotosFragment.photo_ids.length;

        // Restores the index and the full-screen state after recreation, before setWidgets uses
        // them.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", 0);
            show = savedInstanceState.getBoolean("show", true);
        }

        setWidgets();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        shipDetailsActivity = (ShipDetailsActivity)getActivity();
        if(shipDetailsActivity == null)
            return;

        // Without an action bar the method stops before loading animations and the factory, so
        // nothing is displayed.
        actionBar = shipDetailsActivity.getSupportActionBar();
        if (actionBar == null)
            return;

        slide_in_left  = AnimationUtils.loadAnimation(shipDetailsActivity, R.anim.slide_in_left);
        slide_in_right = AnimationUtils.loadAnimation(shipDetailsActivity, R.anim.slide_in_right);
        slide_out_left = AnimationUtils.loadAnimation(shipDetailsActivity, R.anim.slide_out_left);
        slide_out_right= AnimationUtils.loadAnimation(shipDetailsActivity, R.anim.slide_out_right);

        // The factory must be set before any image is assigned, since the switcher builds its two
        // child views through makeView.
        photos_imgSwitcher.setFactory(this);

        // Reapplies the full-screen state restored from the bundle.
        if (!show) {
            actionBar.hide();
            infoView.setVisibility(View.GONE);
        }

        if (count > 0) {
            // Like loadImage(direction), the first load blocks the buttons and flings until it
            // finishes.
            downloading = true;
            photos_btnNext.setEnabled(false);
            photos_btnPrev.setEnabled(false);
            loadImage();
        } else
            photos_imgSwitcher.setImageResource(R.drawable.no_photo);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("position", position);
        outState.putBoolean("show", show);
        super.onSaveInstanceState(outState);
    }

    private void setWidgets() {
        // With count 3 and position 0 the counter reads "1 / 3", Prev is disabled and Next is
        // enabled. At position 2 only Prev is enabled.
        photos_count.setText(count > 0 ? String.format(Locale.US, "%d / %d", position + 1, count) : "N/A");
        photos_btnPrev.setEnabled(count > 0 && position != 0);
        photos_btnNext.setEnabled(count > 0 && count > position + 1);
        photos_date.setText(photoInfo.date);
        photos_place.setText(photoInfo.place);
        photos_uploader.setText(photoInfo.photographer);
    }

    @Override
    public View makeView() {
        // Called by the ImageSwitcher for each child, and each child fills the switcher, scaled to
        // fit with its aspect kept.
        ImageView imageView = new ImageView(shipDetailsActivity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new
                ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * Buttons stay disabled until downloadFinish calls setWidgets. NEXT slides the new image in
     * from the right and increments position, PREV does the reverse and decrements it.
     */
    private void loadImage(LoadDirection direction) {
        downloading = true;
        photos_btnNext.setEnabled(false);
        photos_btnPrev.setEnabled(false);

        if (direction == LoadDirection.NEXT) {
            photos_imgSwitcher.setInAnimation(slide_in_right);
            photos_imgSwitcher.setOutAnimation(slide_out_left);
            position++;
        }
        else {
            photos_imgSwitcher.setInAnimation(slide_in_left);
            photos_imgSwitcher.setOutAnimation(slide_out_right);
            position--;
        }

        loadImage();
    }

    private void loadImage() {
        // An out-of-range position or missing array starts no download.
        if (photo_ids == null || position < 0 || position >= photo_ids.length)
            return;

        new ImageDownloader(photos_imgSwitcher, new ImageDownloader.CallbackInterface() {
            private ProgressDialog dialog;
            @Override
            public void BeforeDownload() {
               // Normal mode uses the activity's progress indicator. In full-screen mode a dialog
               // is shown instead, with the one-based position and count formatted into the string
               // resource.
               if (show)
                    shipDetailsActivity.showProgress();
                else
                    dialog = ProgressDialog.show(shipDetailsActivity, null,
                        String.format(Locale.US, ShipPhotosFragment.this.getString(R.string.ship_photo_load), position + 1, count));
            }

            @Override
            public void downloadFinish(boolean  result) {
                // Runs on success and failure alike, so the flag, progress and dialog are always
                // cleared.
                downloading = false;
                shipDetailsActivity.hideProgress();
                if (dialog != null)
                    dialog.dismiss();

                if (!result)
                    Toast.makeText(shipDetailsActivity, "Image Download error", Toast.LENGTH_SHORT).show();

                // Re-enables the buttons according to the new position and shows the PhotoInfo
                // caption.
                setWidgets();
            }
       }).start(photo_ids[position], photo_names[position], photoInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ship_photos_btn_next:
                loadImage(LoadDirection.NEXT);
                break;
            case R.id.ship_photos_btn_prev:
                loadImage(LoadDirection.PREV);
                break;
        }
    }

    /**
     * Only the double tap is handled. The other callbacks return false and do nothing.
     */
    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles the full-screen state. The action bar and info panel are hidden or shown
            // together.
            show = !show;
            if (show) {
                actionBar.show();
                infoView.setVisibility(View.VISIBLE);
            }
            else {
                infoView.setVisibility(View.GONE);
                actionBar.hide();
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    /**
     * Only onFling acts. The other callbacks ignore their events.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (downloading)
                return false;

            // A positive horizontal velocity, with the finger moving right, shows the previous
            // photo.
            LoadDirection direction = velocityX > 0 ? LoadDirection.PREV : LoadDirection.NEXT;

            // A fling counts only when it travels at least 100 px horizontally and reaches 500 px
            // per second, so short or slow swipes are ignored.
            if (Math.abs(e2.getX() - e1.getX()) < 100.0f)    return false;
            if (Math.abs(velocityX) < 500.0f)            return false;

            switch (direction) {
                case PREV:
                    // A disabled button means the edge of the list. There the fling stops in
                    // normal mode or with a single photo.
                    if (!photos_btnPrev.isEnabled())  {
                        if (show || count <= 1)
                            return false;
                        // at the first image with the action bar hidden - wrap to the last image
                        position = count;
                    }
                    break;
                case NEXT:
                    if (!photos_btnNext.isEnabled())  {
                        if (show || count <= 1)
                        return false;
                        // at the last image with the action bar hidden - wrap to the first image
                        position = -1;
                    }
                    break;
            }
            // loadImage moves position by one, so the wrap values count and -1 become count - 1
            // and 0. With count 4, a PREV fling at the first photo shows photo 4.
            loadImage(direction);

            return true;
        }
    };

    /**
     * Called by the host on back. It returns true when it only leaves full-screen mode, so the
     * host should then skip its default back handling.
     */
    public boolean onBackPressed() {
        if (!show) {
            show = true;
            actionBar.show();
            infoView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }
}
