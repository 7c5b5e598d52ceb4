/*
 * Fetches one ship photo and its caption details for an image switcher. start signals
 * BeforeDownload on the caller's thread and cancels any earlier requests tagged with the same
 * photo id. It then runs two blocking requests in turn on the app thread pool: first the details,
 * which go into the shared PhotoInfo, then the bitmap. Results reach the switcher and the callback
 * only through runnables posted to the app handler.
 */
package com.dorvobex.vff.downloaders;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageSwitcher;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.dorvobex.vff.ShipPhotosFragment;
import com.dorvobex.vff.VFApp;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ImageDownloader {
    private final CallbackInterface callbackInterface;
    /**
     * Held weakly so a pending download does not keep the view alive after its screen is gone.
     */
    private WeakReference<ImageSwitcher> imageSwitcherRef;

    private static final String GET_USER_PHOTO_DETAILS_FORMAT = "https://www.vesselfinder.com/api/pro/photodetails/{photo_id}";
    private static final String GET_USER_PHOTO_FORMAT = "https://static.vesselfinder.net/ship-photo/{photo_name}/1";

    public ImageDownloader(ImageSwitcher imageSwitcher, final CallbackInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
        imageSwitcherRef = new WeakReference<>(imageSwitcher);
    }

    public void start(int photo_id, String photo_name, final ShipPhotosFragment.PhotoInfo photoInfo) {
        final Handler appHandler = VFApp.getAppHandler();
        // Tags include the photo id, so only a repeated request for the same photo is cancelled,
        // and downloads of different photos run side by side.
        final String TAG_PHOTO = "ImageDownloaderPhoto" + photo_id;
        final String TAG_DETAILS = "ImageDownloaderDetails" + photo_id;
        callbackInterface.BeforeDownload();
        AndroidNetworking.forceCancel(TAG_PHOTO);
        AndroidNetworking.forceCancel(TAG_DETAILS);
        VFApp.getThreadPool().execute(() -> {
            ANResponse<JSONObject> res = AndroidNetworking.get(GET_USER_PHOTO_DETAILS_FORMAT)
                    .addPathParameter("photo_id", String.valueOf(photo_id))
                    .setTag(TAG_DETAILS)
                    .build().executeForJSONObject();
            final JSONObject jInfo = res.isSuccess() ? res.getResult() : null;
            // Fields are reset and set under a lock on photoInfo, so a reader locking the same
            // object sees either all old or all new values. When the details request fails, all
            // three stay "N/A".
            synchronized (photoInfo) {
                photoInfo.photographer = "N/A";
                photoInfo.place = "N/A";
                photoInfo.date = "N/A";

                if (jInfo != null) {
                    photoInfo.photographer = jInfo.optString("name", "").trim();
                    if (photoInfo.photographer.length() == 0) photoInfo.photographer = "N/A";

                    JSONObject jLocation = jInfo.optJSONObject("location");
                    if (jLocation != null) {
                        photoInfo.place = jLocation.optString("name", "N/A");
                        if (photoInfo.place.isEmpty()) photoInfo.place = "N/A";

                        // A missing date, or the value "1970-01-01", falls back to the "upl"
                        // value, or to "N/A" if that is absent too.
                        photoInfo.date = jLocation.optString("date", "1970-01-01");
                        if (photoInfo.date.equals("1970-01-01"))
                            photoInfo.date = jInfo.optString("upl", "N/A");
                    }
                }
            }

            ANResponse<Bitmap> resImage = AndroidNetworking.get(GET_USER_PHOTO_FORMAT)
                    .addPathParameter("photo_name", photo_name)
                    .setTag(TAG_PHOTO)
                    .build().executeForBitmap();
            // On image failure the switcher keeps its image and only downloadFinish(false) is
            // called, so BeforeDownload always has its matching finish.
            if (!resImage.isSuccess()) {
                appHandler.post(() -> callbackInterface.downloadFinish(false));
                return;
            }
            final Bitmap bm = resImage.getResult();
            appHandler.post(() -> {
                ImageSwitcher imageSwitcher = imageSwitcherRef.get();
                // If the view has been collected, the runnable returns before downloadFinish is
                // called.
                if (imageSwitcher == null) return;
                imageSwitcher.setImageDrawable( new BitmapDrawable(imageSwitcher.getContext().getResources(), bm) );
                callbackInterface.downloadFinish(bm != null);
            });
        });
    }

    public interface CallbackInterface {
        void BeforeDownload();
        void downloadFinish(boolean complete);
    }
}
