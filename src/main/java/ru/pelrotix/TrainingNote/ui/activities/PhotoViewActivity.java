package ru.pelrotix.TrainingNote.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;

import java.io.IOException;

import ru.pelrotix.TrainingNote.utils.ImageUtils;

import uk.co.senab.photoview.PhotoView;

/**
 * Activity for viewing a photo in full screen
 */
public class PhotoViewActivity extends BaseActivity {

    private PhotoView photoView;
    private static final String IMAGE_EXTRA = "ImageExtra";

    /**
     * The path travels in IMAGE_EXTRA and is later read a second time to get the EXIF orientation.
     */
    public static void show(Context context, String imageFilePath) {
        Intent intent = new Intent();
        intent.setClass(context, PhotoViewActivity.class);
        intent.putExtra(PhotoViewActivity.IMAGE_EXTRA, imageFilePath);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        String imageFilePath = getIntent().getStringExtra(IMAGE_EXTRA);

        // Show only image with nonzero size
        Bitmap bitmap = ImageUtils.getPhotoBitmap(this, imageFilePath);
        // If either side is zero, no content view is set and the screen stays blank.
        if (bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {

            // Check Exif extension and if photo has exif extension then recreate bitmap with correct orientation
            Matrix matrix = new Matrix();
            // This starts as true, so if reading EXIF throws (as for an asset path), the bitmap is
            // still recreated, with an unrotated matrix unless scaling is added below.
            boolean needRecreate = true;
            try {
                int orientation = new ExifInterface(imageFilePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // Rotating by -90 degrees gives the same result as 270.
                        matrix.postRotate(-90);
                        break;
                    default:
                        needRecreate = false;
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Display display = getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            // If image larger by in 2x times of screen change it size
            if (bitmap.getWidth() > 2 * screenWidth || bitmap.getHeight() > 2 * screenHeight) {
                // A uniform factor keeps the aspect ratio. Example: on a 1080x1920 screen a
                // 4000x3000 photo gives resizeX 0.54 and resizeY 1.28. The smaller factor, 0.54,
                // yields 2160x1620, which fits within twice the screen.
                float resizeX = 2 * screenWidth / (float) bitmap.getWidth();
                float resizeY = 2 * screenHeight / (float) bitmap.getHeight();
                float resize = Math.min(resizeX, resizeY);
                matrix.postScale(resize, resize);
                needRecreate = true;
            }

            if (needRecreate) {
                Bitmap recreatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                // The original is released only when a transformed copy replaced it: for an
                // identity matrix createBitmap returns the original itself.
                if (recreatedBitmap != bitmap) {
                    bitmap.recycle();
                }
                bitmap = recreatedBitmap;
            }

            photoView = new PhotoView(this);
            photoView.setImageBitmap(bitmap);
            photoView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(photoView);
        }
    }
}
