package ru.pelrotix.TrainingNote.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.ImageUtils;

/**
 * Base class for showing images on view
 * How to use - override {@link #newImageHolder(Object)} and method call {@link #getImageView(Object)}
 *
 */
public abstract class BaseImagesViewController<ItemType> {

    /**
     * Context.
     */
    protected Context mContext;
    /**
     * Layout inflater.
     */
    protected LayoutInflater mInflater;
    /**
     * Content. Here will be generated images
     */
    protected ViewGroup mViewGroup;

    /**
     * Layout resource id.
     */
    private int mItemResourceId;

    public BaseImagesViewController(Context context, View rootView, int itemResourceId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // rootView must contain R.id.content as a ViewGroup. Generated images are added there.
        mViewGroup = (ViewGroup) rootView.findViewById(R.id.content);
        final View addButton = rootView.findViewById(R.id.btnAdd);
        // The add button is optional. Without it, onAddClick is never triggered from here.
        if(addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddClick();
                }
            });
        }
        mItemResourceId = itemResourceId;
    }

    /**
     * Removes every child of the content group, including views not added by this controller.
     */
    public void clearView() {
        mViewGroup.removeAllViews();
    }

    /**
     * Show all images in content
     */
    public abstract void refresh();

    /**
     * Make new image
     * @param images - images via cursor, string...
     * @return created view
     */
    protected View getImageView(ItemType images) {
        // Inflated with no parent, so the item root's layout_ attributes are not applied by the
        // inflater.
        View imageView = mInflater.inflate(mItemResourceId, null);
        ImageView imageButton = (ImageView) imageView.findViewById(R.id.image);

        // The holder is built first because the file path comes from its name.
        BaseImagesViewController<ItemType>.ImageHolder imageHolder = newImageHolder(images);

        /*
         * Setup bitmap
         */
        Bitmap bitmap = ImageUtils.getPhotoBitmap(
                mContext,
                getImageFilePath(imageHolder.name));
        imageButton.setImageBitmap(bitmap);
        // The click listeners read this tag back to get the id and name. Replacing the tag would
        // break both clicks.
        imageButton.setTag(imageHolder);
        imageButton.setOnClickListener(mImageClickListener);

        // The context button is optional in the item layout.
        View contextButton = imageView.findViewById(R.id.btnContext);
        if(contextButton != null) {
            contextButton.setTag(imageHolder);
            contextButton.setOnClickListener(mMenuClickListener);
        }

        return imageView;
    }

    /**
     * Get path to the image file
     * @return path to the image file
     */
    protected abstract String getImageFilePath(String fileName);

    protected abstract BaseImagesViewController<ItemType>.ImageHolder newImageHolder(ItemType images);
    protected abstract void onAddClick();
    protected abstract void onImageClick(View view, long id, String name);
    protected abstract void onContextButtonClick(View view, long id, String name);

    /**
     * User is click on image
     */
    private View.OnClickListener mImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast relies on the tag set in getImageView.
            BaseImagesViewController.ImageHolder holder = (BaseImagesViewController.ImageHolder) v.getTag();
            onImageClick(v, holder.id, holder.name);
        }

    };

    /**
     * User is click on context button
     */
    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseImagesViewController.ImageHolder holder = (BaseImagesViewController.ImageHolder) v.getTag();
            onContextButtonClick(v, holder.id, holder.name);
        }

    };

    /**
     * Name and id holder.
     */
    protected class ImageHolder {

        /**
         * Filled by newImageHolder. Both listeners pass these values on unchanged.
         */
        final long id;
        final String name;

        public ImageHolder(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

}
