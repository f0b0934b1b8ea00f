/*
 * Builds a drag-sortable list under an AutoHideLayout that holds one floating control. That
 * control is a single plus button or, when a subclass returns a menu resource, a ButtonCircleMenu
 * made from the menu's visible items. Touches on the list go to the AutoHideLayout, which is given
 * the DragSortController as its wrapped listener; the controller drags rows by the drag_handle
 * view and removes them on fling. Auto-hiding is off at creation, and setPlusButtonEnabled turns
 * it on. Every button ends in onPlusClick with the clicked view.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.themes.button.ButtonCircle;
import ru.pelrotix.TrainingNote.themes.button.ButtonCircleMenu;
import ru.pelrotix.TrainingNote.themes.view.AutoHideLayout;

public class ListFragmentDraggable extends ListFragment {

	/**
	 * Null when the plain plus button is used, which is why onPause checks it.
	 */
	protected ButtonCircleMenu mActionsMenu;
	/**
	 * Overlay that is visible only while the menu is expanded; tapping it collapses the menu.
	 */
	protected View mFadeLayout;
	protected AutoHideLayout autoHideLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_sort, container, false);

		// Views
		mFadeLayout = rootView.findViewById(R.id.fadeLayout);
		autoHideLayout = (AutoHideLayout) rootView.findViewById(R.id.hidenLayout);
		DragSortListView listView = (DragSortListView) rootView.findViewById(android.R.id.list);

		// Auto hide
		DragSortController dragSortController = new DragSortController(listView, R.id.drag_handle,
				DragSortController.ON_DOWN, DragSortController.FLING_REMOVE);
		// The same controller serves as float-view manager and as the touch listener wrapped by
		// autoHideLayout, so a single gesture reaches both dragging and auto-hide.
		listView.setFloatViewManager(dragSortController);
		autoHideLayout.setWrappedTouchListener(dragSortController);
		listView.setOnTouchListener(autoHideLayout);
		autoHideLayout.setAutoHiding(false);
		autoHideLayout.hide(false);

		int menuResId = getFloatingMenuResId();

		// Zero is the base default and means no menu resource, so a lone plus button is added.
		if (menuResId == 0) {
			addPlusButton();
		} else {
			addMenuButton(menuResId);
		} // end if

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mActionsMenu != null) {
			// Collapses without animation so the menu is not left expanded while the fragment is
			// paused.
			mActionsMenu.collapseImmediately();
		} // end if
	}

	public void setPlusButtonEnabled() {
		autoHideLayout.setAutoHiding(true);
	}

	/**
	 * Нажатие кнопки `+`
	 * @param view - View
	 */
	protected void onPlusClick(View view) {}

	/**
	 * Получить ресурсный Id файла меню для FloatingButton
	 */
	protected int getFloatingMenuResId() {
		// Subclasses override this to supply a menu resource; returning 0 keeps the plain plus
		// button.
		return 0;
	}

	/**
	 * Добавить простую кнопку `+`
     */
	private void addPlusButton() {
		ButtonCircle button = new ButtonCircle(getActivity());
		button.setIcon(R.drawable.ic_plus);
		button.setContentDescription(getString(R.string.programs_btn_add));
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPlusClick(view);
			}
		});
		autoHideLayout.addView(button);
	}

	/**
	 * Добавить FloatingActionMenu
     */
	@SuppressWarnings("RestrictedApi")
	private void addMenuButton(int menuResId) {
		// The MenuBuilder is only a container for inflating the resource and reading its items; it
		// is never shown as a menu.
		MenuBuilder menu = new MenuBuilder(getActivity());
		getActivity().getMenuInflater().inflate(menuResId, menu);

		// A resource with no items falls back to the plain plus button. Hidden items are skipped
		// in the loop below.
		if (menu.size() > 0) {
			mActionsMenu = new ButtonCircleMenu(getActivity());
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.isVisible()) {
					ButtonCircle button = new ButtonCircle(getActivity());
					button.setIconDrawable(item.getIcon());
					button.setTitle((String) item.getTitle());
					// Each button takes its menu item's id, so onPlusClick can tell from
					// view.getId() which action was chosen.
					button.setId(item.getItemId());
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The menu collapses before the action is dispatched, which also hides
							// the fade overlay through the update listener.
							mActionsMenu.collapse();
							onPlusClick(v);
						}
					});
					mActionsMenu.addButton(button);
				}
			}

			autoHideLayout.addView(mActionsMenu);
			mActionsMenu.setOnButtonCircleMenuUpdateListener(new ButtonCircleMenu.OnButtonCircleMenuUpdateListener() {
				@Override
				public void onMenuExpanded() {
					mFadeLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onMenuCollapsed() {
					mFadeLayout.setVisibility(View.GONE);
				}
			});

			mFadeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActionsMenu.collapse();
				}
			});
		} else {
			addPlusButton();
		}
	}
}
