/*
 * Downloads the exercise images listed in the exercises image table and makes a small PNG copy of
 * each. Each start runs an AsyncTask that creates the img_original and img_mini folders under the
 * app storage directory, fetches every row's url into img_original under the row's file name
 * through loadImage, and, when that succeeds, scales it into img_mini through createMiniature. A
 * foreground notification is shown from creation until onDestroy.
 */
package ru.pelrotix.TrainingNote.services;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;

public class LoadImageService extends BaseService {
    @Override
    public void onCreate() {
        super.onCreate();
        AppModel.getInstance(this).getActiveTrainingProgramName();
        showNotification("Load images");
    }
    
    /**
     * Show service running notification
     */
    private void showNotification(String pMessage) {
        // Id 301 is the one onDestroy passes to stopForegroundCompat.
        startForegroundCompat(301,
                buildSimpleNotification(getString(R.string.app_name),
                        pMessage));
    }
    
    /**
     * Download image from the net
     * @param strUrl Image url for download
     * @param pFileName Destination file name
     * @param pDestDir Destination directory
     * @return true - if success
     */
    public static boolean loadImage(String strUrl, String pFileName, File pDestDir)  {
        // An empty or null url returns false at once without touching the destination.
        if (!TextUtils.isEmpty(strUrl)) {
            File destFile = new File(pDestDir, pFileName);

            int current;
            try {
                URL url = new URL(strUrl);
                URLConnection ucon = url.openConnection();

                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // The buffer starts at 20000 bytes and grows as bytes are appended one at a time
                // from the buffered stream.
                ByteArrayBuffer baf = new ByteArrayBuffer(20000);
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                // The file is opened only after the whole response was read, so a read error ends
                // the call before the destination is written.
                FileOutputStream fos = new FileOutputStream(destFile);
                fos.write(baf.toByteArray());
                fos.flush();
                fos.close();
                return true;
            } catch (IOException e) {
                // Any IOException, from the url, the connection, the read or the write, is logged
                // with the file name and gives false.
                Log.d("T_NOTE", "Error for file: " + pFileName);
                e.printStackTrace();
            }
        }
        
        return false;
    }
    
    public static void createMiniature(File source, File dest) {
        final float SIZE = 260;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), new BitmapFactory.Options());
        // A download that is no picture (such as an error page) gets no miniature.
        if (bitmap == null) {
            return;
        }
        float curWidth = bitmap.getWidth();
        float curHeight = bitmap.getHeight();
        
        // Scales so the longer side becomes 260 while keeping the aspect ratio: 1000x500 gives
        // ratio 0.26 and 260x130, and 400x800 gives 0.325 and 130x260. A square takes the width
        // branch, and images smaller than 260 are enlarged.
        float ratio = (curWidth < curHeight) ? SIZE / curHeight : SIZE / curWidth;
        Bitmap resultBitmap = Bitmap.createScaledBitmap(bitmap, (int) (curWidth * ratio),
                (int) (curHeight * ratio), false);
        // The source bitmap is freed as soon as the scaled copy exists; one that has the size
        // already comes back itself and stays in use.
        if (resultBitmap != bitmap) {
            bitmap.recycle();
        }
        
        try {
            FileOutputStream out = new FileOutputStream(dest);
            // PNG is lossless, so the quality 90 argument has no effect; write errors are only
            // printed.
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception pE) {
            pE.printStackTrace();
        }
        // resultBitmap is recycled in every case after the write attempt, freeing its pixels.
        resultBitmap.recycle();
    }
    
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                boolean isSuccess;
                
                String storage = AppFileUtils.getStorageDirectory();
                File origDir = new File(storage + "img_original");
                if (!origDir.exists()) {
                    origDir.mkdirs();
                }
                File miniDir = new File(storage + "img_mini");
                if (!miniDir.exists()) {
                    miniDir.mkdirs();
                }
                
                
                // The whole table is read with no projection, selection or sort order.
                Cursor c = getContentResolver().query(DbExTables.ExercisesImageBaseTable.CONTENT_URI, null,
                        null, null, null);
                // An empty or missing table gives nothing to load.
                if (c != null && c.moveToFirst()) do {
                    String fileName = c.getString(c.getColumnIndex("file_name"));
                    String url = c.getString(c.getColumnIndex("exercise_image_url"));
                    
                    // A miniature is only made for a downloaded file; a failed row is skipped and
                    // the loop goes on.
                    isSuccess = loadImage(url, fileName, origDir);
                    if (isSuccess) {
                        File source = new File(origDir, fileName);
                        File dest = new File(miniDir, fileName);
                        createMiniature(source, dest);
                    }
                    // getPosition is zero-based, so the first row logs Progress 0 of the row
                    // count.
                    Log.d("T_NOTE", "Progress " + c.getPosition() + " of " + c.getCount());
                } while (c.moveToNext());
                if (c != null) {
                    c.close();
                }
                
                // stopSelf is called from the background thread once every row was processed,
                // which leads to onDestroy removing the notification.
                stopSelf();
                
                return null;
            }
        }.execute();
        
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        stopForegroundCompat(301);
    }
    
    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }
}
