/*
 * Side navigation menu: a ListView whose rows come from fixed item tables. While a training runs,
 * an active-training block is added on top, and while PRO is not available, a buy-PRO row is added
 * at the bottom. The host sets the highlighted item through setSelection; this may happen before
 * the view exists, and the stored value is applied when the adapter is built. Local broadcasts
 * about training start, stop and break-off and about the PRO check, as well as onResume, call
 * updateView, which reads AppModel and toggles the two optional blocks. Clicks on real items are
 * passed on by id to onMenuItemClick.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.BroadcastsList;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.tasks.ProSyncTask;
import ru.pelrotix.TrainingNote.themes.view.LayoutAdditionalState;

/**
 * Фрагмент с выдвижным меню приложения.
 */
public class SlidingMenuFragment extends BaseFragment {

    /* Идентификаторы пунктов меню */
    public interface MenuItemId {
        /**
         * NONE means nothing is highlighted and _SEPARATOR marks divider rows; clicks on either
         * are ignored. The other values are sparse and also serve as the adapter's row ids and as
         * the highlight key, so they must stay distinct.
         */
        public static final int NONE = -1;
        public static final int _SEPARATOR = 0;
        public static final int PROGRAMS = 11;
        public static final int ARCHIVE = 12;
        public static final int HISTORY = 13;
        public static final int MEASUREMENTS = 14;
        public static final int GRAPH = 15;
        public static final int BASE = 16;
        public static final int SETTINGS = 17;

        public static final int BACKUPS = 19;

        // Текущая тренировка
        public static final int ACTIVE_TRAINING = 18;
        public static final int ACTIVE_EXERCISES = 20;
        public static final int ACTIVE_TRAINING_STOP = 21;

        // Автобэкап
        public static final int AUTO_BACKUP = 22;

        // Профили
        public static final int PROFILES = 23;

        // Покупка ПРО-версии
        public static final int BUY_PRO = 24;

        // Отчёт
        public static final int REPORT = 25;

        // Блог ВКонтакте
        public static final int BLOG_VK = 26;
    }

    /* Страница, связанная с пунктом слайд-меню */
    public interface SlidingItemPage {
        /**
         * Returns the MenuItemId value of the menu entry this page corresponds to.
         */
        public int getItemId();
    }

    // Список
    private ListView mList;

    // Адаптер списка
    private SlidingAdapter mAdapter;

    // Выделенный пункт (в любом списке)
    private int mSelectedItemId = MenuItemId.NONE;

    // Ресивер для событий изменения статуса тренировки
    // (надо обновить меню)
    private BroadcastReceiver mTrainingStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A started, stopped or broken-off training adds or removes the active-training items;
            // a PRO check may remove the buy-pro item.
            updateView();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // One receiver is registered once per action, and the single unregisterReceiver call in
        // onDetach removes it for all four.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mTrainingStateReceiver,
                new IntentFilter(BroadcastsList.TRAINING_STARTED)
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mTrainingStateReceiver,
                new IntentFilter(BroadcastsList.TRAINING_STOPPED)
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mTrainingStateReceiver,
                new IntentFilter(BroadcastsList.TRAINING_BREACKED)
        );
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mTrainingStateReceiver,
                new IntentFilter(ProSyncTask.ACTION_PRO_CHECKED)
        );
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, so LocalBroadcastManager no longer holds the
        // receiver once the fragment is detached.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTrainingStateReceiver);
        super.onDetach();
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sliding_menu, container, false);

        mList = (ListView) view.findViewById(R.id.list);
        // The adapter is rebuilt with each view and takes the selection stored so far, which
        // setSelection may have changed while no view existed.
        mAdapter = new SlidingAdapter(getActivity());
        mAdapter.setSelection(mSelectedItemId);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                // Uses the item's menu id rather than the position, because positions shift by
                // four when the active-training block is shown or hidden.
                int id = mAdapter.getItem(position).id;
                if ((id == MenuItemId._SEPARATOR) ||
                        (id == MenuItemId.NONE)) {
                    return;
                }
                mList.setSelection(position);
                onMenuItemClick(id);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads training and PRO state each time the fragment returns to the foreground.
        updateView();
    }

    /**
     * Задаёт пункт меню, который подсвечивается.
     *
     * @param id Идентификатор пункта меню.
     */
    public void setSelection(int id) {
        // An equal id returns early, so repeated calls from the host do not redraw the list.
        if (mSelectedItemId == id) {
            return;
        }
        mSelectedItemId = id;

        // Адаптер может быть не создан, если не вызван onCreateView()
        if (mAdapter != null) {
            mAdapter.setSelection(mSelectedItemId);
        }
    }

    /**
     * @return Возвращает id текущего выбранного пункта меню
     */
    public int getSelection() {
        return mSelectedItemId;
    }

    // Возвращает позицию пункта меню в основном списке элементов
    private int getItemPosition(int id) {
        // Searches BASE_LIST only, so the index is within that table, not within the displayed
        // order. NONE, BUY_PRO, or an id found only in the active-training block, gives -1.
        for (int i = 0; i < BASE_LIST.length; i++)
            if (BASE_LIST[i].id == id) {
                return i;
            }

        return -1;
    }

    // Показывает или скрывает пункты активной тренировки
    private void updateView() {
        // Broadcasts can arrive while attached but without a view, either before onCreateView or
        // after the view is destroyed; those calls are skipped, and onResume catches up later.
        if ((getView() == null) || (mAdapter == null)) {
            return;
        }

        boolean isTrainingStarted = AppModel.getInstance(getActivity()).isTrainingStarted();
        mAdapter.setShowActiveMenu(isTrainingStarted);
        mAdapter.setShowBuyPro(!AppModel.getInstance(getActivity()).isProAvailable());
    }

    // Элемент списка
    private static class ListItem {
        /**
         * image and text hold drawable and string resource ids; separator entries use 0 for both
         * and are never bound to a holder.
         */
        public final int id;
        public final int image;
        public final int text;

        public ListItem(int id, int layoutId, int image, int text) {
            this.id = id;
            this.image = image;
            this.text = text;
        }
    }

    // Список пунктов меню
    private static final ListItem[] BASE_LIST = new ListItem[]{
            new ListItem(MenuItemId.PROGRAMS, R.layout.list_item_sliding_menu_1, R.drawable.ic_assignment_black_36dp, R.string.sliding_menu_item_programs),
            new ListItem(MenuItemId.HISTORY, R.layout.list_item_sliding_menu_1, R.drawable.ic_event_black_36dp, R.string.sliding_menu_item_trainings),
            new ListItem(MenuItemId.MEASUREMENTS, R.layout.list_item_sliding_menu_1, R.drawable.ic_accessibility_black_36dp, R.string.sliding_menu_item_measurements),
            new ListItem(MenuItemId.GRAPH, R.layout.list_item_sliding_menu_1, R.drawable.ic_trending_up_black_36dp, R.string.sliding_menu_item_graph),
            new ListItem(MenuItemId.REPORT, R.layout.list_item_sliding_menu_1, R.drawable.ic_view_list_black_36dp, R.string.sliding_menu_item_report),
            new ListItem(MenuItemId._SEPARATOR, 0, 0, 0),
            new ListItem(MenuItemId.BASE, R.layout.list_item_sliding_menu_1, R.drawable.ic_book_black_36dp, R.string.sliding_menu_item_base),
            new ListItem(MenuItemId.BACKUPS, R.layout.list_item_sliding_menu_1, R.drawable.ic_zip_box, R.string.sliding_menu_item_backups),
            new ListItem(MenuItemId.SETTINGS, R.layout.list_item_sliding_menu_1, R.drawable.ic_settings_black_36dp, R.string.sliding_menu_item_settings),
            new ListItem(MenuItemId.BLOG_VK, R.layout.list_item_sliding_menu_1, R.drawable.ic_vk_logo, R.string.sliding_menu_item_vk)
    };

    // Список пунктов меню для активной тренировки
    private static final ListItem[] ACTIVE_TRAINING_LIST = new ListItem[]{
            new ListItem(MenuItemId.ACTIVE_TRAINING, R.layout.list_item_sliding_menu_1, R.drawable.ic_assignment_late_black_36dp, R.string.sliding_menu_item_active_training),
            new ListItem(MenuItemId.ACTIVE_EXERCISES, R.layout.list_item_sliding_menu_1, R.drawable.ic_list_black_36dp, R.string.sliding_menu_item_active_exercises),
            new ListItem(MenuItemId.ACTIVE_TRAINING_STOP, R.layout.list_item_sliding_menu_1, R.drawable.ic_highlight_remove_black_36dp, R.string.sliding_menu_item_active_break),
            new ListItem(MenuItemId._SEPARATOR, 0, 0, 0)
    };

    // Пункт меню для покупки ПРО-версии
    private static final ListItem BUY_PRO_ITEM = new ListItem(
            MenuItemId.BUY_PRO,
            R.layout.list_item_sliding_menu_1,
            R.drawable.ic_shopping_cart_black_36dp,
            R.string.sliding_menu_item_buy_pro
    );

    // Адаптер списка
    private static class SlidingAdapter extends BaseAdapter {
        private Context mContext;

        // Выделенный id
        private int mSelection;

        // Показ элементов для активной тренировки
        private boolean isShowActiveMenu = false;

        // Показ кнопки "Купить ПРО"
        private boolean isShowBuyPro = false;

        // Для inflate layout
        private LayoutInflater mInflater;

        private static class ItemHolder {
            public final ImageView image;
            public final TextView text;

            public ItemHolder(View view) {
                image = (ImageView) view.findViewById(R.id.image);
                text = (TextView) view.findViewById(R.id.text1);
            }
        }

        // Конструктор
        public SlidingAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            // Read again by updateView, on resume and when a PRO check ends.
            isShowBuyPro = !(AppModel.getInstance(context).isProAvailable());
        }

        // Количество элементов
        @Override
        public int getCount() {
            // With a training running and PRO unavailable, this gives 10 + 4 + 1 = 15 rows; with
            // neither, it gives 10.
            int size = BASE_LIST.length;

            if (isShowActiveMenu) {
                size += ACTIVE_TRAINING_LIST.length;
            }

            if (isShowBuyPro) {
                size++;
            }

            return size;
        }

        // item по позиции
        @Override
        public ListItem getItem(int position) {
            // Rows run as follows: the active block first, then BASE_LIST, then BUY_PRO as the
            // very last row. With both blocks on, position 14 gives BUY_PRO_ITEM, 2 gives
            // ACTIVE_TRAINING_STOP and 4 gives BASE_LIST[0], PROGRAMS. Checking the buy-PRO row
            // first keeps the last position from indexing past the arrays.
            if (isShowBuyPro && (position == getCount() - 1)) {
                return BUY_PRO_ITEM;
            } else if (isShowActiveMenu) {
                return (position < ACTIVE_TRAINING_LIST.length) ? ACTIVE_TRAINING_LIST[position] : BASE_LIST[position - ACTIVE_TRAINING_LIST.length];
            } else {
                return BASE_LIST[position];
            }
        }

        // id по позиции
        // поскольку id совпадает с предопределёнными в интерфейсе констатнтами,
        // возвращается непосредственно значение поля id
        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        // Количество типов View
        @Override
        public int getViewTypeCount() {
            // The three types are separator, ordinary item and highlighted item, and
            // getItemViewType must always return a value below this count.
            return 3;
        }

        // Уникальный id каждого типа вью (не являются уникальными id item)
        @Override
        public int getItemViewType(int position) {
            ListItem item = getItem(position);
            // Returns 0 for a separator, 1 for an ordinary item and 2 for the highlighted one.
            // Because the highlighted row is its own type, ListView only recycles its view into
            // another highlighted row, so the state set at inflation stays correct.
            return item.id == MenuItemId._SEPARATOR ? 0 : (item.id != mSelection ? 1 : 2);
        }

        // Создание item view
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = getItem(position);

            if (item.id == MenuItemId._SEPARATOR) {
                // Разделитель
                if (convertView == null) {
                    // Separators have no data to bind, and a recycled view of type 0 is always a
                    // separator layout, so it is returned as is.
                    convertView = mInflater.inflate(R.layout.list_item_sliding_menu_separator, parent, false);
                }
            } else {
                // Пункт с иконкой и текстом
                ItemHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_item_sliding_menu_1, parent, false);
                    // The extra state is set only on freshly inflated views; a recycled view comes
                    // from the same view type and so already carries the matching state.
                    if (item.id == mSelection) {
                        if (convertView instanceof LayoutAdditionalState) {
                            ((LayoutAdditionalState) convertView).setAdditionalState(LayoutAdditionalState.IS_SELECTED);
                        }
                    }
                    holder = new ItemHolder(convertView);
                    // The holder is cached in the tag so that recycled rows skip findViewById and
                    // only rebind the text and image.
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }

                holder.text.setText(item.text);
                holder.image.setImageResource(item.image);
            }

            return convertView;
        }

        public void setSelection(int id) {
            if (mSelection != id) {
                mSelection = id;
                // Makes the ListView call getItemViewType and getView again, so the old and new
                // highlighted rows switch view types.
                notifyDataSetChanged();
            }
        }

        // Вкл/выкл отображения в меню активной тренировки
        public void setShowActiveMenu(boolean isShowActiveMenu) {
            // Only a real change notifies, so repeated updateView calls with the same state cause
            // no redraw.
            if (this.isShowActiveMenu != isShowActiveMenu) {
                this.isShowActiveMenu = isShowActiveMenu;
                notifyDataSetChanged();
            }
        }

        // Вкл/выкл отображения пункта "Купить ПРО"
        public void setShowBuyPro(boolean isShowBuyPro) {
            if (this.isShowBuyPro != isShowBuyPro) {
                this.isShowBuyPro = isShowBuyPro;
                notifyDataSetChanged();
            }
        }
    }
}
