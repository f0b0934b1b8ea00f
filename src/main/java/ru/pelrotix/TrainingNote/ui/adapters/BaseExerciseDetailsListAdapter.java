/*
 * Flattens a cursor of exercise groups, plus one or more parallel execution cursors per group,
 * into one list with pinned sections. Each group becomes a run of rows: a section row, a header
 * row, one row per execution and a footer row, so the list size is three per group plus all
 * execution counts. getItem maps a list position to an Item on first request, caches it, and
 * repositions the shared cursors before every bind. getView picks a view holder by row type and
 * hands it to the overridable bind methods. Subclasses supply the section holder and may change
 * how context-button clicks are handled.
 */
package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.entities.ExerciseDimensions;
import ru.pelrotix.TrainingNote.ui.view.PinnedSectionListView;
import ru.pelrotix.TrainingNote.utils.TextUtils;

/**
 * Base exercise details cursor adapter.
 *
 * Support multiple cursors for item view of exercise execution.
 */
public abstract class BaseExerciseDetailsListAdapter<GroupHolder extends BaseExerciseDetailsListAdapter.GroupViewHolder>
        extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Row type codes returned by getItemViewType. They must stay within 0..4, because
     * getViewTypeCount reports five types and ListView uses the code as an index into its recycled
     * views.
     */
    public static final int ITEM = 0;
    public static final int ITEM_X2 = 1;
    public static final int SECTION = 2;
    public static final int HEADER = 3;
    public static final int FOOTER = 4;

    protected Context mContext;

    private LayoutInflater mInflater;
    /**
     * Group cursor. Its row index equals the group position, because non-child Items move it to
     * groupPosition.
     */
    private Cursor mGroupsCursor;
    /**
     * Labels for each group's parallel execution cursors. The list index is the group position and
     * the array index matches the cursor index; bindChild accepts a null array here.
     */
    private ArrayList<String[]> mChildNames;
    /**
     * For each group, the execution cursors read side by side: child row N of the group reads row
     * N of every cursor. A group with more than one cursor uses the ITEM_X2 row type.
     */
    private ArrayList<Cursor[]> mChildCursors;
    private ArrayList<ExerciseDimensions[]> mChildDimensions;
    /**
     * Column indexes worked out once per execution cursor in the constructor, in the same shape as
     * mChildCursors, so binding does not look columns up by name.
     */
    private ArrayList<ExecutionItemBinder.ColumnIndexes[]> mChildCursorsIndexes;
    /**
     * Per group, true when every entry of its dimension array has the first entry's dim1 id;
     * mDim2IsSameDim does the same for dim2. A group with a single entry is always true.
     */
    private ArrayList<Boolean> mDim1IsSameDim;
    private ArrayList<Boolean> mDim2IsSameDim;

    /**
     * Items are cached with one slot per list row. The array length is set once in the constructor
     * and is what getCount returns.
     */
    private Item[] mItems;

    /**
     * Create {@link BaseExerciseDetailsListAdapter} object.
     * <br/>
     *
     * {@link GroupViewHolder} must be initialized using
     * {@link #getGroupViewHolder(android.view.View)} overridden by subclasses.
     *
     * @param context application context
     * @param groupsCursor cursor with exercises
     * @param childCursors execution cursors
     * @param childNames labels for child items
     * @param childDimensions dimensions for each child
     */
    public BaseExerciseDetailsListAdapter(Context context, Cursor groupsCursor,
                                          ArrayList<Cursor[]> childCursors, ArrayList<String[]> childNames,
                                          ArrayList<ExerciseDimensions[]> childDimensions) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mGroupsCursor = groupsCursor;

        mChildNames = childNames;
        mChildCursors = childCursors;
        mChildDimensions = childDimensions;
        mChildCursorsIndexes = new ArrayList<>(mChildCursors.size());

        // Three fixed rows per group (section, header, footer), then the loop adds each group's
        // child rows. Example: two groups with 2 and 0 executions give 3*2 + 2 + 0 = 8 rows.
        int count = 3 * mGroupsCursor.getCount();
        for (Cursor[] curs : mChildCursors) {
            // Only the first cursor's count is used here and in getItem, so each cursor in a
            // group's array is expected to have as many rows as the first.
            count += curs[0].getCount();
            ExecutionItemBinder.ColumnIndexes[] colIndex = new ExecutionItemBinder.ColumnIndexes[curs.length];
            for (int i = 0; i < curs.length; i++) {
                colIndex[i] = getColumnIndexes(curs[i]);
            }
            mChildCursorsIndexes.add(colIndex);
        }

        mDim1IsSameDim = new ArrayList<Boolean>(mChildDimensions.size());
        mDim2IsSameDim = new ArrayList<Boolean>(mChildDimensions.size());
        boolean dim1IsSameDim, dim2IsSameDim;
        for (ExerciseDimensions[] e : mChildDimensions) {
            dim1IsSameDim = true;
            dim2IsSameDim = true;
            // Starts at index 1 and compares against entry 0, so an array of length 1 leaves both
            // flags true. Example: dim1 ids {4, 4, 7} make the dim1 flag false.
            for (int i = 1; i < e.length; i++) {
                dim1IsSameDim = dim1IsSameDim && (e[0].dim1.id == e[i].dim1.id);
                dim2IsSameDim = dim2IsSameDim && (e[0].dim2.id == e[i].dim2.id);
            }
            mDim1IsSameDim.add(dim1IsSameDim);
            mDim2IsSameDim.add(dim2IsSameDim);
        }

        // Slots start as null; getItem builds each entry the first time its row is asked for.
        mItems = new Item[count];
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Item getItem(int position) {
        // First request for this row: walk the groups, skipping each whole block of size + 3 rows,
        // until the position falls inside the current group's block.
        if (mItems[position] == null) {
            int count = 0;
            int groupPosition = 0;
            Item item = null;
            int size = 0;

            // Each group takes: section, header, children and footer
            while ((count < position) && (item == null)) {
                size = mChildCursors.get(groupPosition)[0].getCount();
                // For a group starting at count 0 with 2 executions: position 1 is HEADER,
                // positions 2 and 3 are children 0 and 1 (position - count - 2), position 4 is
                // FOOTER, and position 5 moves on to the next group at count 5.
                if (count + 1 == position) {
                    item = new Item(new Cursor[]{mGroupsCursor}, groupPosition, -1, HEADER);
                } else if (count + 1 + size >= position) {
                    Cursor[] cursors = mChildCursors.get(groupPosition);
                    item = new Item(cursors, groupPosition, position - count - 2,
                            cursors.length == 1 ? ITEM : ITEM_X2);
                } else if (count + 2 + size == position) {
                    item = new Item(new Cursor[]{mGroupsCursor}, groupPosition, -1, FOOTER);
                } else {
                    count += size + 3;
                    groupPosition++;
                }
            }

            // The loop can only end here with count equal to position, meaning the row is a
            // group's first row.
            if (item == null) {
                item = new Item(new Cursor[]{mGroupsCursor}, groupPosition, -1, SECTION);
            }

            mItems[position] = item;
        }
        // Items share cursors, so every call moves them to this row before the caller reads them.
        // The positioning holds only until the next getItem call.
        mItems[position].moveCursorToCorespondetPosition();
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id; it is not a database id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem also positions the cursors that the bind calls below read.
        Item item = getItem(position);
        // ListView only passes back a recycled view of the same type from getItemViewType, so each
        // branch's tag cast matches the holder that branch created.
        View layout = convertView;
        switch (item.type) {
            case HEADER:
                GroupHeaderHolder headerHolder;
                if (layout == null) {
                    layout = mInflater.inflate(getItemLayoutId(item.type), parent, false);
                    headerHolder = new GroupHeaderHolder(layout);
                    layout.setTag(headerHolder);
                } else {
                    headerHolder = (GroupHeaderHolder) layout.getTag();
                }

                bindGroupHeader(headerHolder, item.cursor[0]);
                break;
            case SECTION:
                GroupHolder groupHolder;
                if (layout == null) {
                    layout = mInflater.inflate(getItemLayoutId(item.type), parent, false);
                    groupHolder = getGroupViewHolder(layout);
                    layout.setTag(groupHolder);
                    // The list is kept so the context button can forward its click as an item
                    // click on it.
                    if (parent instanceof AdapterView) {
                        groupHolder.list = (AdapterView<?>) parent;
                    }
                    // Layouts without a btnContextMenu view get no handler. The button is made
                    // non-focusable, because a focusable child would stop the row from receiving
                    // list item clicks.
                    View button = layout.findViewById(R.id.btnContextMenu);
                    if (button != null) {
                        button.setOnClickListener(mContextButtonClickListener);
                        // The holder goes on the button's tag so the shared listener can read the
                        // group's position and id.
                        button.setTag(groupHolder);
                        button.setSoundEffectsEnabled(false);
                        button.setFocusable(false);
                    }
                } else {
                    groupHolder = (GroupHolder) layout.getTag();
                }

                bindGroup(groupHolder, item);
                break;
            case ITEM:
                ExecutionItemBinder.ItemViewHolder itemHolder;
                if (layout == null) {
                    layout = mInflater.inflate(getItemLayoutId(item.type), parent, false);
                    itemHolder = new ExecutionItemBinder.ItemViewHolder(layout, 1);
                    layout.setTag(itemHolder);
                } else {
                    itemHolder = (ExecutionItemBinder.ItemViewHolder) layout.getTag();
                }

                bindChild(itemHolder, item);
                break;
            case ITEM_X2:
                ExecutionItemBinder.ItemViewHolder itemHolder2;
                if (layout == null) {
                    layout = mInflater.inflate(getItemLayoutId(item.type), parent, false);
                    itemHolder2 = new ExecutionItemBinder.ItemViewHolder(layout, 2);
                    layout.setTag(itemHolder2);
                } else {
                    itemHolder2 = (ExecutionItemBinder.ItemViewHolder) layout.getTag();
                }

                bindChild(itemHolder2, item);
                break;
            case FOOTER:
                ExecutionItemBinder.ExecutionsFooterHolder footerHolder;
                if (layout == null) {
                    layout = mInflater.inflate(getItemLayoutId(item.type), parent, false);
                    footerHolder = new ExecutionItemBinder.ExecutionsFooterHolder(layout);
                    layout.setTag(footerHolder);
                } else {
                    footerHolder = (ExecutionItemBinder.ExecutionsFooterHolder) layout.getTag();
                }

                bindFooter(footerHolder, item.cursor[0]);
                break;
        }
        return layout;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the five type codes declared above.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section rows stick to the top of the PinnedSectionListView while scrolling.
        return viewType == SECTION;
    }

    /**
     * Bind item views using {@link GroupViewHolder}.
     * This method might be override by subclasses.
     *
     * @param holder view holder
     * @param item bind item
     */
    public void bindGroup(GroupHolder holder, Item item) {
        // The stored position is the group cursor's row, which is the group index, and the id is
        // that row's _id. These are what the context button reports, not the list row position.
        if (item.cursor[0] != null) {
            holder.position = item.cursor[0].getPosition();
            holder.id = item.cursor[0].getLong(item.cursor[0].getColumnIndex("_id"));

            ExerciseDimensions[] dim = mChildDimensions.get(item.groupPosition);

            // If every dimension in the group shares dim1, its name is shown; any mismatch shows
            // "~". Example: dim1 ids {2, 2} show the name, while {2, 5} show "~".
            boolean isDim1Same = true;
            for (int i = 1; (isDim1Same) && (i < dim.length); i++) {
                isDim1Same = isDim1Same && (dim[0].dim1.id == dim[i].dim1.id);
            }
            if (isDim1Same) {
                holder.dim1.setText(dim[0].dim1.name);
            } else {
                holder.dim1.setText("~");
            }

            // When dim2 is shared, it is shown only if the first entry has a second dimension;
            // otherwise the view is hidden. A mismatch always shows "~".
            boolean isDim2Same = true;
            for (int i = 1; (isDim2Same) && (i < dim.length); i++) {
                isDim2Same = isDim2Same && (dim[0].dim2.id == dim[i].dim2.id);
            }
            if (isDim2Same) {
                if (dim[0].isHasSecondDim()) {
                    holder.dim2.setText(dim[0].dim2.name);
                    holder.dim2.setVisibility(View.VISIBLE);
                } else {
                    holder.dim2.setVisibility(View.GONE);
                }
            } else {
                holder.dim2.setText("~");
                holder.dim2.setVisibility(View.VISIBLE);
            }
        } else {
            // -1 marks a holder with no group row, so the context button reports -1 for both.
            holder.position = -1;
            holder.id = -1;
        }
    }

    /**
     * Bind group header views.
     * This method might be override by subclasses.
     *
     * @param holder view holder
     * @param cursor bind item cursor
     */
    public void bindGroupHeader(GroupHeaderHolder holder, Cursor cursor) {
        // The cursor is expected to sit on the group's row already, which getItem arranges before
        // getView binds.
        long insertDate = cursor
                .getLong(cursor.getColumnIndex("training_exercise_insert_date"));

        // The sign of the stored value picks the text. 0 hides the date view; a positive value is
        // formatted by TextUtils.dateToString after the auto title; a negative value shows the
        // plane title with no date.
        if (insertDate == 0) {
            holder.date.setVisibility(View.GONE);
        } else {
            holder.date.setVisibility(View.VISIBLE);
            if (insertDate > 0) {
                holder.date.setText(mContext
                        .getString(R.string.execution_history_header_insert_auto_title)
                        + " " + TextUtils.dateToString(mContext, insertDate, false));
            } else {
                holder.date.setText(R.string.execution_history_header_insert_plane_title);
            }
        }
    }

    /**
     * Bind execution item views using {@link ExecutionItemBinder.ItemViewHolder}.
     * This method might be override by subclasses.
     *
     * @param holder view holder
     * @param item bind item
     */
    public void bindChild(ExecutionItemBinder.ItemViewHolder holder, Item item) {
        // Every per-group lookup uses item.groupPosition as its index.
        ExecutionItemBinder.ColumnIndexes[] columnIndexes =
                mChildCursorsIndexes.get(item.groupPosition);
        ExerciseDimensions[] dimensions = mChildDimensions.get(item.groupPosition);
        String[] names = mChildNames.get(item.groupPosition);

        // Shared fields are bound once from the group's last cursor. Values, titles and dimensions
        // are then bound per cursor into matching value holders; ITEM holders are built with 1 and
        // ITEM_X2 holders with 2.
        ExecutionItemBinder.bindBase(mContext, holder, item.cursor[item.cursor.length - 1],
                columnIndexes[item.cursor.length - 1]);
        for (int i = 0; i < item.cursor.length; i++) {
            ExecutionItemBinder.bindValue(mContext, holder.valueHolders[i], item.cursor[i],
                    columnIndexes[i], dimensions[i]);
            ExecutionItemBinder.bindTitle(holder.valueHolders[i], names != null ? names[i] : null);
            // Whether the group shares dim1 and dim2 comes from the flags computed in the
            // constructor.
            ExecutionItemBinder.bindDimensions(holder.valueHolders[i],
                    dimensions != null ? dimensions[i] : null,
                    mDim1IsSameDim.get(item.groupPosition),
                    mDim2IsSameDim.get(item.groupPosition));
        }

        // The delete button is always hidden in this list.
        holder.btnDelete.setVisibility(View.GONE);
    }

    /**
     * Bind footer views.
     * This method might be override by subclasses.
     *
     * @param holder view holder
     * @param cursor bind item cursor
     */
    public void bindFooter(ExecutionItemBinder.ExecutionsFooterHolder holder, Cursor cursor) {
        // The cursor is the group cursor, positioned on this group's row.
        ExecutionItemBinder.bindFooter(mContext, holder, cursor);
    }

    /**
     * Get cursor with group headers.
     *
     * @return group cursor
     */
    public Cursor getGroupsCursor() {
        return mGroupsCursor;
    }

    /**
     * Get item layout resource id.
     * Layout must has identifiers define in {@link ExecutionItemBinder.ItemViewHolder} and
     * {@link ExecutionItemBinder.ExecutionsFooterHolder}.
     *
     * Will return 0 if item type unknown!
     *
     * @param type item type
     * @return layout resource id
     */
    protected int getItemLayoutId(int type) {
        // SECTION has no case here, so this base returns 0 for it; the SECTION branch of getView
        // inflates whatever an override returns for that type.
        switch (type) {
            case ITEM:
                return R.layout.list_item_act_train_execution;
            case ITEM_X2:
                return R.layout.list_item_act_train_execution_super;
            case FOOTER:
                return R.layout.list_item_act_train_execution_footer;
            case HEADER:
                return R.layout.list_item_training_details_group_header;
        }

        return 0;
    }

    /**
     * By default the context-button click is forwarded to the list as an item click. Position and
     * id come from the group holder that bindGroup filled.
     */
    protected void handleContextButtonClick(AdapterView<?> list, View view, int position, long id) {
        list.performItemClick(view, position, id);
    }

    /**
     * Get object of {@link ExecutionItemBinder.ColumnIndexes} for execution cursor.
     *
     * @param cursor execution cursor
     * @return column indexes
     */
    private ExecutionItemBinder.ColumnIndexes getColumnIndexes(Cursor cursor) {
        // A column missing from the cursor gets -1 from getColumnIndex. The last argument is -1
        // for every cursor.
        return new ExecutionItemBinder.ColumnIndexes(cursor.getColumnIndex("_id"),
                cursor.getColumnIndex("old_execution_id"),
                cursor.getColumnIndex("value_1"),
                cursor.getColumnIndex("old_value_1"),
                cursor.getColumnIndex("value_2"),
                cursor.getColumnIndex("old_value_2"),
                cursor.getColumnIndex("labels"),
                cursor.getColumnIndex("execution_timeout"),
                -1);
    }

    /**
     * Return new {@link GroupViewHolder}.
     * Method must be implemented by subclass.
     *
     * @param view parent view
     * @return holder
     */
    public abstract GroupHolder getGroupViewHolder(View view);

    /**
     * Group header ViewHolder.
     */
    public static class GroupHeaderHolder {
        public final TextView date;

        public GroupHeaderHolder(View view) {
            date = (TextView) view.findViewById(R.id.txtDate);
        }
    }

    /**
     * Group ViewHolder.
     */
    public class GroupViewHolder {
        public final TextView dim1;
        public final TextView dim2;
        /**
         * list is set in getView, and position and id are set in bindGroup; the context-button
         * listener reads all three.
         */
        AdapterView<?> list;
        int position;
        long id;

        public GroupViewHolder(View view) {
            dim1 = (TextView) view.findViewById(R.id.txtDim1);
            dim2 = (TextView) view.findViewById(R.id.txtDim2);
        }
    }

    /**
     * Single item.
     */
    public static class Item {
        /**
         * The cursors this row reads: the group cursor alone for section, header and footer rows,
         * or the group's execution cursors for child rows.
         */
        public final Cursor[] cursor;
        public final int groupPosition;
        public final int type;
        /**
         * Row index inside the group's execution cursors, or -1 for rows that are not children.
         */
        public final int itemPosition;

        public Item(Cursor[] cursor, int groupPosition, int itemPosition, int type) {
            this.cursor = cursor;
            this.groupPosition = groupPosition;
            this.itemPosition = itemPosition;
            this.type = type;
        }

        public void moveCursorToCorespondetPosition() {
            // Child rows move their cursors to the execution row; other rows move the group cursor
            // to the group index.
            if (itemPosition >= 0) {
                moveToPosition(cursor, itemPosition);
            } else {
                moveToPosition(cursor, groupPosition);
            }
        }

        private void moveToPosition(Cursor[] cursors, int position) {
            for(Cursor cursor : cursors) {
                cursor.moveToPosition(position);
            }
        }
    }

    private View.OnClickListener mContextButtonClickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            // The tag is the group holder set in getView. Clicks are ignored when the parent given
            // to getView was not an AdapterView, because list then stays null.
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            if (holder != null) {
                if (holder.list != null) {
                    handleContextButtonClick(holder.list, view, holder.position, holder.id);
                }
            }
        }
    };
}
