/*
 * Builds square thumbnail PNG files from a photo file or an app asset, and loads photo bitmaps
 * with fallbacks. The file and asset variants decode a bitmap, and the file variant also reads its
 * EXIF orientation; both then hand off to the bitmap variant. That variant scales the bitmap,
 * center-crops and rotates it, writes the PNG, and recycles every bitmap it makes or is given.
 * setNoMedia toggles a ".nomedia" marker in a folder.
 */
package ru.pelrotix.TrainingNote.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelrotix.TrainingNote.R;

public final class ImageUtils {
	public static final int MINIATURE_SIZE = 100;
	
	
	/**
	 * Takes ownership of the bitmap passed in: it is recycled here, so callers must not use it
	 * afterwards.
	 */
	@SuppressWarnings("deprecation")
	public static void createMiniature(Context pContext, Bitmap bitmap, int orientation, String pMiniatureImageFile, int pSize) {
		final DisplayMetrics metrics = pContext.getResources().getDisplayMetrics();
		final float density = metrics.densityDpi;
		
		// Scales the size from dp to pixels, truncated to int: at densityDpi 320 with a default of
		// 160, 100 becomes 200.
		pSize *= (density / DisplayMetrics.DENSITY_DEFAULT);
		
		int newWidth, newHeight;
		// The shorter side becomes pSize and the other keeps the aspect ratio, so 200x300 at pSize
		// 100 becomes 100x150.
		if (bitmap.getWidth() < bitmap.getHeight()) {
			newWidth = pSize;
			newHeight = pSize * bitmap.getHeight() / bitmap.getWidth();
		} else {
			newHeight = pSize;
			newWidth = pSize * bitmap.getWidth() / bitmap.getHeight();
		}		
		
		Bitmap bitmap_rs = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);						
		// A bitmap that has the size already comes back itself and stays in use.
		if (bitmap_rs != bitmap) {
			bitmap.recycle();
		}
		
		int x, y;
		x = y = 0;
		// Centers the square crop on the longer side: for 100x150, y = (150 - 100) / 2 = 25.
		if (newWidth > pSize) {
			x = (newWidth - pSize) / 2;
		}		
		if (newHeight > pSize) {
			y = (newHeight - pSize) / 2;
		}		
		if (x + pSize > newWidth) x = 0;
		if (y + pSize > newHeight) y = 0;
		
		Matrix matrix = new Matrix();
		// Any other orientation value, including flips, normal and undefined, leaves the matrix as
		// identity.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			break;
			
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90);			
			break;				
		
		case ExifInterface.ORIENTATION_ROTATE_270:			
			matrix.postRotate(-90);
			break;
		}
		
		// Crops and rotates in one step, with filtering on for the rotation.
		bitmap = Bitmap.createBitmap(bitmap_rs, x, y, pSize, pSize, matrix, true);
		// A crop of the whole bitmap with no rotation is the bitmap itself.
		if (bitmap != bitmap_rs) {
			bitmap_rs.recycle();
		}
		try {
			FileOutputStream out = new FileOutputStream(pMiniatureImageFile);  
		    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		    out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		bitmap.recycle();
	}
	
	public static void createMiniature(Context pContext, String pImageFile, String pMiniatureImageFile, int pSize) {		
		// Stays UNDEFINED, meaning no rotation, when the EXIF data can't be read.
		int orientation = ExifInterface.ORIENTATION_UNDEFINED;
		try {
			ExifInterface exif = new ExifInterface(pImageFile);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e1) {		
			e1.printStackTrace();
		}				
		
		BitmapFactory.Options bfo = new BitmapFactory.Options();		
		Bitmap bitmap = BitmapFactory.decodeFile(pImageFile, bfo);
		// A missing or undecodable file gets no miniature.
		if (null != bitmap) {
			createMiniature(pContext, bitmap, orientation, pMiniatureImageFile, pSize);
		}
	}

	public static void createMiniatureFromAssets(Context pContext, String pImageFile, String pMiniatureImageFile, int pSize) {
		Bitmap bitmap = null;
		try {
			InputStream in = pContext.getAssets().open(pImageFile);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null != bitmap) {
			createMiniature(pContext, bitmap, ExifInterface.ORIENTATION_UNDEFINED, pMiniatureImageFile, pSize);
		}
	}
	
	public static void setNoMedia(String dirPath, boolean pNoMedia) {
		File file = new File(dirPath, ".nomedia");
		if (pNoMedia) {
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			file.delete();
		}
	}
	
	/**
	 * Tries the path on disk, then the same path as an asset, then the placeholder drawable.
	 */
	public static Bitmap getPhotoBitmap(Context pContext, String pImageFilePath) {
		Bitmap bmp = BitmapFactory.decodeFile(pImageFilePath);				
		if (null == bmp) {
			try {				
				bmp = BitmapFactory.decodeStream(pContext.getAssets().open(pImageFilePath));
			} catch (IOException e) {}
			if (null == bmp) {
				bmp =  BitmapFactory.decodeResource(pContext.getResources(), R.drawable.ic_no_image);
			}
		}
		return bmp;
	}
}
