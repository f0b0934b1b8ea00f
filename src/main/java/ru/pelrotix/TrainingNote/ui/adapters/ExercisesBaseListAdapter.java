/*
 * Fills a two-level expandable list in which each group row is a muscle from the group cursor and
 * its children are the exercises for that muscle, fetched through the content resolver and
 * narrowed by an optional filter. getChildrenCursor runs one query per muscle id and caches the
 * result in mChilds. It also records the reverse mapping in mGroupIds, so a bound child row can
 * report its group. A muscle with no matching exercises gets a one-row placeholder cursor with id
 * -1, drawn as a disabled "no exercises" row. Context-button and star clicks reach the registered
 * listener interfaces through holders stored as view tags.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.themes.layout.group.LayoutGroupChild;
import ru.pelrotix.TrainingNote.themes.layout.group.LayoutGroupRoot;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;

public class ExercisesBaseListAdapter extends CursorTreeAdapter {
    /**
     * position is the row's position in the group cursor and groupId is that row's _id, both
     * copied into GroupViewHolder at bind time.
     */
    public interface OnGroupContextButtonClickListener {
        void onContextButtonClick(View contexButton, int position, long groupId);
    }

    /**
     * position is the row's position inside its group's child cursor, childId is the exercise _id,
     * and groupId is the muscle id looked up in mGroupIds for that child cursor.
     */
    public interface OnChildContextButtonClickListener {
        void onContextButtonClick(View contexButton, int position, long childId, long groupId);
    }

    /**
     * The projection for child queries; the id is table-qualified here, but rows are read back by
     * the name "_id", and the placeholder cursor in getChildrenCursor repeats these columns in the
     * same order.
     */
    private static final String[] COLUMNS = {
            "exercises_base._id",
            "exercise_muscle_id",
            "exercise_name",
            "stared",
            "exercise_muscle_name",
            "exercise_type_name",
            "exercise_shell_name",
            "exercise_level_name",
            "is_preset"
    };

    private LayoutInflater mInflater;
    private DbExTables.ExercisesBaseFilter mFilter;
    /**
     * Child cursors keyed by muscle id; it is cleared by every notify method, so each refresh
     * queries again.
     */
    HashMap<Long, Cursor> mChilds = new HashMap<>();
    /**
     * Maps each cached child cursor back to its muscle id, because bindChildView only receives the
     * cursor and must fill holder.groupId from it.
     */
    HashMap<Cursor, Long> mGroupIds = new HashMap<>();
    Context mContext;
    OnGroupContextButtonClickListener mOnGroupContextButtonClickListener;
    OnChildContextButtonClickListener mOnChildContextButtonClickListener;

    public ExercisesBaseListAdapter(Cursor cursor, Context context, DbExTables.ExercisesBaseFilter filter) {
        super(cursor, context);

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mFilter = filter;
    }

    /**
     * The cache is cleared first, so the getChildrenCursor calls of the super call query again
     * with the current mFilter and the current rows, and the cache then holds the shown cursors.
     */
    @Override
    public void notifyDataSetChanged() {
        mChilds.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Same cache reset as notifyDataSetChanged(), so the super call rebuilds children from fresh
     * queries.
     */
    @Override
    public void notifyDataSetChanged(boolean releaseCursors) {
        mChilds.clear();
        super.notifyDataSetChanged(releaseCursors);
    }

    /**
     * Clears the cache for the same reason before the list is invalidated.
     */
    @Override
    public void notifyDataSetInvalidated() {
        mChilds.clear();
        super.notifyDataSetInvalidated();
    }

    /**
     * The group row's _id is the muscle id that keys the cache and the child query.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        return getChildrenCursor(id);
    }

    /**
     * Storing the filter alone would not change what is shown; notifyDataSetChanged clears the
     * cache so the next child lookup builds its WHERE clause from the new filter.
     */
    public void setFilter(DbExTables.ExercisesBaseFilter filter) {
        mFilter = filter;
        notifyDataSetChanged();
    }

    /**
     * Returns the cached cursor when it is still open, otherwise queries exercises sorted by
     * exercise_name; for muscleId 4 the selection is "exercise_muscle_id=4", or
     * "exercise_muscle_id=4 AND " plus the filter's SQL when a filter is set.
     */
    protected Cursor getChildrenCursor(long muscleId) {
        Cursor cursor = mChilds.get(muscleId);

        // If cursor was closed, remove it from cache
        if ((cursor != null) && cursor.isClosed()) {
            mChilds.remove(muscleId);
            cursor = null;
        }
        // If cursor not exists, create it
        if (cursor == null) {
            // Get filter
            final String filter;
            if (mFilter != null) {
                filter = mFilter.toSqlWhere();
            } else {
                filter = null;
            }
            // Create cursor
            cursor = mContext.getContentResolver().query(
                    DbExTables.ExercisesBaseTable.CONTENT_URI,
                    COLUMNS,
                    "exercise_muscle_id=" + muscleId
                            + (filter != null ? " AND " + filter : ""),
                    null,
                    "exercise_name");
            cursor.moveToFirst();

            // If cursor is empty, return special cursor -
            // it will used in getChildrenCount() and in newChildView()
            if (cursor.getCount() == 0) {
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "exercise_muscle_id",
                        "exercise_name", "stared", "exercise_muscle_name", "exercise_type_name",
                        "exercise_shell_name", "exercise_level_name", "is_preset"});
                // The empty query cursor is closed here because only the MatrixCursor is kept and
                // returned.
                cursor.close();
                cursor = matrixCursor;
                // The _id of -1 makes getChildType return 1, makes newChildView inflate the
                // no-exercises layout and makes bindChildView skip binding; the muscle id keeps
                // the row tied to its group.
                matrixCursor.addRow(new Object[]{-1, muscleId, "", 0, "", "", "", "", 0});
                mChilds.put(muscleId, cursor);
                mGroupIds.put(cursor, muscleId);
            } else {
                mChilds.put(muscleId, cursor);
                mGroupIds.put(cursor, muscleId);
            }
        }

        return cursor;
    }

    /**
     * Two view types keep recycled real exercise views and placeholder views from being handed to
     * the wrong kind of row.
     */
    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Only ids above zero count as real exercises; the placeholder's -1 gives type 1.
        long id = getChildId(groupPosition, childPosition);
        return (id > 0) ? 0 : 1;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_exercise_base_group, parent, false);
        GroupViewHolder holder = new GroupViewHolder(view);
        view.setTag(holder);
        if (holder.contextButton != null) {
            // The holder is tagged on the button as well, so the shared click listener can read
            // the current position and id from the clicked view.
            holder.contextButton.setOnClickListener(mGroupContextButtonClickListener);
            holder.contextButton.setTag(holder);
            // A focusable button inside a list row would take focus from the row, so the row could
            // not be clicked.
            holder.contextButton.setFocusable(false);
        }
        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        GroupViewHolder holder = (GroupViewHolder) view.getTag();

        holder.text.setText(cursor.getString(cursor.getColumnIndex(
                "exercise_muscle_name")));

        // Position and id are refreshed on every bind because group views are recycled between
        // rows.
        holder.position = cursor.getPosition();
        holder.id = cursor.getLong(cursor.getColumnIndex("_id"));

        holder.view.setExpanded(isExpanded);
        // Context button is hidden for groups without a positive id
        if (holder.contextButton != null) {
            // INVISIBLE, not GONE, keeps the button's space so group rows stay aligned.
            holder.contextButton.setVisibility((holder.id > 0) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View view = null;
        long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // Real rows get the item layout and click wiring; the placeholder row (id -1) gets a
        // static layout.
        if (id >= 0) {
            view = mInflater.inflate(getChildViewLayoutId(), parent, false);
            ChildViewHolder holder = newChildViewHolder(view);
            view.setTag(holder);
            View btnContexMenu = view.findViewById(R.id.btnContextMenu);
            if (btnContexMenu != null) {
                // The context button and the star share one listener, and the View passed to the
                // listener tells which one was pressed.
                btnContexMenu.setOnClickListener(mChildContextButtonClickListener);
                btnContexMenu.setTag(holder);
                btnContexMenu.setFocusable(false);
            }
            if (holder.star != null) {
                holder.star.setOnClickListener(mChildContextButtonClickListener);
                holder.star.setTag(holder);
                holder.star.setFocusable(false);
            }
        } else {
            // Inflate no exercise item
            view = mInflater.inflate(R.layout.list_item_exercise_base_no_exercises, parent, false);
            // Color bottom background of the group item
            LayoutGroupChild backgroundLayout =
                    (LayoutGroupChild) view.findViewById(R.id.llBackground);
            // The placeholder is the group's only child, so its background is drawn as the group's
            // last row.
            backgroundLayout.setLast(true);
            // The placeholder row must not react to clicks or take focus.
            view.setClickable(false);
            view.setFocusable(false);
            view.setEnabled(false);
        }
        return view;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // bindChildView() will called also when is no exercise item was inflated.
        // In this case we must skip binding.
        if (id >= 0) {
            ChildViewHolder holder = (ChildViewHolder) view.getTag();
            // isValid checks only text, star and backgroundView; text2 and the two images are used
            // without a check.
            if ((holder != null) && holder.isValid()) {
                holder.text.setText(cursor.getString(cursor.getColumnIndex("exercise_name")));
                // Make text for text2
                String shell = cursor.getString(
                        cursor.getColumnIndex("exercise_shell_name"));
                String type = cursor.getString(
                        cursor.getColumnIndex("exercise_type_name"));
                String level = cursor.getString(
                        cursor.getColumnIndex("exercise_level_name"));

                // Joins the trimmed non-blank shell, type and level with ", "; for shell " Barbell
                // ", type null and level "Beginner" the subtitle is "Barbell, Beginner".
                StringBuilder builder = new StringBuilder();
                if (shell != null) {
                    shell = shell.trim();
                    if (shell.length() > 0) {
                        builder.append(shell);
                    }
                }
                if (type != null) {
                    type = type.trim();
                    if (type.length() > 0) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(type);
                    }
                }
                if (level != null) {
                    level = level.trim();
                    if (level.length() > 0) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(level);
                    }
                }
                // Set text for text2
                holder.text2.setText(builder.toString());

                // Copied for the click listener, since child views are recycled between rows.
                holder.position = cursor.getPosition();
                holder.id = cursor.getLong(cursor.getColumnIndex("_id"));
                // The group id comes from the reverse map, keyed by the cursor this child is bound
                // from.
                holder.groupId = mGroupIds.get(cursor);

                // Any positive stared value shows the active star.
                if (cursor.getLong(cursor.getColumnIndex("stared")) > 0) {
                    holder.star.setImageResource(R.drawable.ic_star_active);
                } else {
                    holder.star.setImageResource(R.drawable.ic_star);
                }

                // Find photo name
                Cursor cursorImages = context.getContentResolver().query(
                        DbExTables.ExercisesImageBaseTable.CONTENT_URI,
                        new String[]{"file_name"},
                        "exercise_id=" + holder.id,
                        null,
                        null);

                // Safe check of cursor
                if (cursorImages != null) {
                    // A non-empty first name goes to image1 and a non-empty second to image2; if
                    // only the second is non-empty it moves into image1 and image2 is hidden. With
                    // no rows the no-image icon is shown. Each path sets image2's visibility,
                    // because a recycled view may still show a previous row's second photo.
                    if (cursorImages.moveToFirst()) {
                        String firstName = cursorImages.getString(
                                cursorImages.getColumnIndex("file_name"));
                        if (!TextUtils.isEmpty(firstName)) {
                            loadPhoto(context, holder.image1, firstName);
                        } else {
                            holder.image1.setImageResource(R.drawable.ic_no_image);
                        }

                        if (cursorImages.moveToNext()) {
                            String secondName = cursorImages.getString(
                                    cursorImages.getColumnIndex("file_name"));

                            if (!TextUtils.isEmpty(secondName)) {
                                // If first photo not exists, show secod photo as first
                                if (TextUtils.isEmpty(firstName)) {
                                    loadPhoto(context, holder.image1, secondName);
                                    holder.image2.setVisibility(View.GONE);
                                } else {
                                    loadPhoto(context, holder.image2, secondName);
                                    holder.image2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.image2.setVisibility(View.GONE);
                            }
                        } else {
                            holder.image2.setVisibility(View.GONE);
                        }
                    } else {
                        holder.image1.setImageResource(R.drawable.ic_no_image);
                        holder.image2.setVisibility(View.GONE);
                    }

                    // Closed here because this cursor lives only for this bind.
                    cursorImages.close();
                } else {
                    holder.image1.setImageResource(R.drawable.ic_no_image);
                    holder.image2.setVisibility(View.GONE);
                }

                // Marks the background of the group's final child so the group's bottom edge is
                // drawn there.
                holder.backgroundView.setLast(isLastChild);
            }
        }
    }

    /**
     * Reads the cached child cursor of the group, moves it to the given position and returns true
     * only when is_preset is exactly 1; a bad position or the placeholder row (is_preset 0) gives
     * false.
     */
    public boolean isChildPreset(int position, long id, long groupId) {
        Cursor cursor = getChildrenCursor(groupId);
        return (cursor != null)
                && (cursor.moveToPosition(position))
                && (cursor.getLong(cursor.getColumnIndex("is_preset"))) == 1;
    }

    public void setOnGroupContextButtonClickListener(
            OnGroupContextButtonClickListener onContextMenuButtonClickListener) {
        mOnGroupContextButtonClickListener = onContextMenuButtonClickListener;
    }

    public void setOnChildContextButtonClickListener(
            OnChildContextButtonClickListener onContextMenuButtonClickListener) {
        mOnChildContextButtonClickListener = onContextMenuButtonClickListener;
    }

    /**
     * Reads the position and id stored on the button's tag at the last bind and forwards them.
     */
    View.OnClickListener mGroupContextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GroupViewHolder holder = (GroupViewHolder) v.getTag();
            handleContextButtonClick(v, holder);
        }
    };

    /**
     * Used by both the context button and the star, whose tags are the same ChildViewHolder.
     */
    View.OnClickListener mChildContextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChildViewHolder holder = (ChildViewHolder) v.getTag();
            handleContextButtonClick(v, holder);
        }
    };

    /**
     * Does nothing when no group listener has been registered.
     */
    private void handleContextButtonClick(View v, GroupViewHolder holder) {
        if (mOnGroupContextButtonClickListener != null) {
            mOnGroupContextButtonClickListener.onContextButtonClick(
                    v, holder.position, holder.id);
        }
    }

    /**
     * Does nothing when no child listener has been registered; the overload is picked by the
     * holder's static type.
     */
    private void handleContextButtonClick(View v, ChildViewHolder holder) {
        if (mOnChildContextButtonClickListener != null) {
            mOnChildContextButtonClickListener.onContextButtonClick(
                    v, holder.position, holder.id, holder.groupId);
        }
    }

    /**
     * The inflated root must be a LayoutGroupRoot, because bindGroupView sets its expanded state;
     * contextButton can be null when the layout lacks R.id.btnContextMenu.
     */
    class GroupViewHolder {
        public final LayoutGroupRoot view;
        public final TextView text;
        public final View contextButton;

        int position;
        long id;

        public GroupViewHolder(View view) {
            this.view = (LayoutGroupRoot) view;
            text = (TextView) view.findViewById(R.id.text1);
            contextButton = view.findViewById(R.id.btnContextMenu);
        }
    }

    /**
     * Looks up the views of the child item layout; position, id and groupId are rewritten on each
     * bind for the click listener.
     */
    class ChildViewHolder {
        public final TextView text;
        public final TextView text2;
        public final ImageView image1;
        public final ImageView image2;
        public final ImageView star;
        public final LayoutGroupChild backgroundView;

        int position;
        long id;
        long groupId;

        public ChildViewHolder(View view) {
            text = (TextView) view.findViewById(R.id.text1);
            text2 = (TextView) view.findViewById(R.id.text2);
            image1 = (ImageView) view.findViewById(R.id.image1);
            image2 = (ImageView) view.findViewById(R.id.image2);
            star = (ImageView) view.findViewById(R.id.btnStar);
            backgroundView = (LayoutGroupChild) view.findViewById(R.id.llBackground);
        }

        /**
         * bindChildView skips binding a view whose holder fails this check.
         */
        public boolean isValid() {
            return (text != null) && (star != null) && (backgroundView != null);
        }
    }

    /**
     * newChildView inflates this layout for real rows; a replacement layout must keep the view ids
     * that ChildViewHolder looks up.
     */
    int getChildViewLayoutId() {
        return R.layout.list_item_exercise_base_item;
    }

    /**
     * newChildView creates holders through this method, so the holder built here is the one bound
     * and tagged on the buttons.
     */
    ChildViewHolder newChildViewHolder(View view) {
        return new ChildViewHolder(view);
    }

    /**
     * Clears the view first so a recycled row doesn't show the previous image while loading. It
     * then tries the bundled asset img/<filename>, resized to a square of exercise_base_image_size
     * and center-cropped. If that fails, it tries the same name in the exercises images folder,
     * and the no-image icon is the final fallback.
     */
    private void loadPhoto(Context context, final ImageView imageView, final String filename) {
        imageView.setImageDrawable(null);

        final Context applicationContext = context.getApplicationContext();
        final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.exercise_base_image_size);

        Picasso.with(applicationContext)
                .load("file:///android_asset/img/" + filename)
                .error(R.drawable.ic_no_image)
                .resize(imageSize, imageSize)
                .centerCrop()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // The file path is the folder string followed directly by the name, with
                        // no separator added here.
                        Picasso.with(applicationContext)
                                .load(new File(AppFileUtils.getExercisesImagesFolder() + filename))
                                .error(R.drawable.ic_no_image)
                                .resize(imageSize, imageSize)
                                .centerCrop()
                                .into(imageView);
                    }
                });
    }
}
