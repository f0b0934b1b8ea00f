package ru.pelrotix.TrainingNote.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

/**
 * Base class for showing images of a list on view
 * How to use - change the list given to the constructor and call {@link #refresh()}
 *
 */
public abstract class ArrayImagesViewController extends BaseImagesViewController<ArrayImagesViewController.ImageItem> {
    /**
     * Source with images. The caller's own list, not a copy.
     */
    private ArrayList<ImageItem> mItems;

    public ArrayImagesViewController(Context context, View rootView, int itemResourceId, ArrayList<ImageItem> items) {
        super(context, rootView, itemResourceId);
        mItems = items;
    }

    @Override
    public void refresh() {
        clearView();
        for (ImageItem item : mItems) {
            mViewGroup.addView(getImageView(item));
        }
    }

    @Override
    protected BaseImagesViewController<ImageItem>.ImageHolder newImageHolder(ImageItem item) {
        return new ImageHolder(item.id, item.name);
    }

    /**
     * Image id and file name.
     */
    public static class ImageItem implements Parcelable {

        public final long id;
        public final String name;

        public ImageItem(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(name);
        }

        public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
            @Override
            public ImageItem createFromParcel(Parcel source) {
                return new ImageItem(source.readLong(), source.readString());
            }

            @Override
            public ImageItem[] newArray(int size) {
                return new ImageItem[size];
            }
        };
    }
}
