package ru.pelrotix.TrainingNote.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Base list adapter with context buttons, the position-based twin of ContextualCursorAdapter.
 * A context button click reaches the list as an item click on the button, at the button's list
 * position (headers included).
 */
public abstract class BaseContextualAdapter<Holder> extends BaseAdapter {

    protected Context mContext;
    private LayoutInflater mInflater;
    private int mLayoutId;
    private int[] mContextualButtons;

    public BaseContextualAdapter(Context context, int layoutId, int[] contextButtonIds) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mContextualButtons = contextButtonIds;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mLayoutId, parent, false);
            view.setTag(newHolder(view));
            if (mContextualButtons != null) {
                for (int id : mContextualButtons) {
                    View button = view.findViewById(id);
                    if (button != null && parent instanceof AdapterView) {
                        button.setTag(parent);
                        button.setOnClickListener(mContextButtonClickListener);
                        button.setFocusable(false);
                    }
                }
            }
        }
        bindHolder((Holder) view.getTag(), position);
        return view;
    }

    protected abstract Holder newHolder(View view);

    protected abstract void bindHolder(Holder holder, int position);

    private View.OnClickListener mContextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            AdapterView<?> list = (AdapterView<?>) button.getTag();
            int position = list.getPositionForView(button);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(button, position, list.getItemIdAtPosition(position));
            }
        }
    };
}
