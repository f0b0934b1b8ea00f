/*
 * Shows one exercise's stored details read-only. The exercise id and a hide-title flag live in the
 * fragment's arguments. onCreateView reads them and starts two loaders keyed by that id, one for
 * the images and one for the exercise row. When the row arrives, ExerciseLoader fills the text
 * views and swaps the progress layout to content. HTML text fields are rendered through
 * Html.fromHtml with ExtendedTagHandler, which writes list markers, and trailing line breaks are
 * cut off. The options menu opens the history or edit screen for the same id.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.xml.sax.XMLReader;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;
import ru.pelrotix.TrainingNote.ui.CursorImagesViewController;
import ru.pelrotix.TrainingNote.ui.activities.PhotoViewActivity;
import ru.pelrotix.TrainingNote.ui.activities.SimpleFragmentActivity;
import ru.pelrotix.TrainingNote.ui.view.ProgressLayout;
import ru.pelrotix.TrainingNote.utils.AppFileUtils;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

public class ExercisesBaseItemFragment extends BaseFragment {

   /**
    * Argument key for the exercise id. getItemId returns 0 when the key is absent, and
    * onCreateView then starts no loaders.
    */
   public static final String ARG_ITEM_ID = "itemId";
   /**
    * Argument key for the flag that hides the name view. It is set only by hideTitle.
    */
   public static final String ARG_HIDE_TITLE = "hideTitle";

   private TextView mTextName;
   private TextView mTextMuscle;
   private TextView mTextType;
   private TextView mTextShell;
   private TextView mTextLevel;
   private TextView mTextDim;
   private TextView mTextDescription;
   private TextView mTextInstruction;
   private TextView mTextAdvice;
   private TextView mTextBusinessCard;
   private TextView mTitleDescription;
   private TextView mTitleInstruction;
   private TextView mTitleAdvice;
   /**
    * Name taken from the loaded row. While it is still null, the history action looks the name up
    * directly.
    */
   private String mName;
   /**
    * Returned as the fragment's view. It stays in its progress state until onLoadFinished calls
    * showView.
    */
   private ProgressLayout mProgressLayout;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Without this, onCreateOptionsMenu is not called and the history and edit items do not
      // appear.
      setHasOptionsMenu(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_exercise_base_item,
            container, false);

      // Найдем поля, куда выводим инфу
      mTextMuscle = (TextView) rootView.findViewById(R.id.txtMuscle);
      mTextType = (TextView) rootView.findViewById(R.id.txtType);
      mTextShell = (TextView) rootView.findViewById(R.id.txtShell);
      mTextLevel = (TextView) rootView.findViewById(R.id.txtLevel);
      mTextName = (TextView) rootView.findViewById(R.id.txtName);
      mTextDim = (TextView) rootView.findViewById(R.id.txtDim);
      mTextDescription = (TextView) rootView.findViewById(R.id.txtDescription);
      mTextInstruction = (TextView) rootView
            .findViewById(R.id.txtInstruction);
      mTextAdvice = (TextView) rootView.findViewById(R.id.txtAdvice);
      mTextBusinessCard = (TextView) rootView
            .findViewById(R.id.txtBusinessCard);

      mTitleDescription = (TextView) rootView
            .findViewById(R.id.txtDescriptionTitle);
      mTitleInstruction = (TextView) rootView
            .findViewById(R.id.txtInstructionTitle);
      mTitleAdvice = (TextView) rootView.findViewById(R.id.txtAdviceTitle);

      // Если указано - скрываем заголовок
      if (isHideTitle())
         mTextName.setVisibility(View.GONE);

      // Если указан id упражнения
      long itemId = getItemId();
      // Ids of zero or less start no loaders, so showView is never called and the progress state
      // remains.
      if (itemId > 0) {
         // Создадим список иллюстраций
         ExerciseImagesViewController imagesViewController = new ExerciseImagesViewController(
               getActivity(),
               rootView.findViewById(R.id.imagesView),
               new CursorLoader(getActivity(),
                     DbExTables.ExercisesImageBaseTable.CONTENT_URI, null,
                     "exercise_id=" + itemId, null, null));
         // initLoader reuses an existing loader with the same id. Destroying it first makes each
         // new view get a fresh loader bound to this view's controller instead of one bound to an
         // earlier view.
         getLoaderManager().destroyLoader(R.id.loader_exercise_images);
         getLoaderManager().initLoader(R.id.loader_exercise_images, null,
               imagesViewController);
         // The same destroy-then-init order is used for the row loader, so its callbacks fill the
         // views created in this call.
         getLoaderManager().destroyLoader(R.id.loader_exercise);
         getLoaderManager().initLoader(R.id.loader_exercise, null,
               new ExerciseLoader());
      }

      // The inflated layout is wrapped, so the wrapper and not rootView is what the fragment
      // shows.
      mProgressLayout = new ProgressLayout(getActivity(), rootView);
      return mProgressLayout;
   }

   @Override
   public void onDetach() {
      // Both loaders are stopped so that no results are delivered to this fragment's views after
      // it leaves the activity.
      getLoaderManager().destroyLoader(R.id.loader_exercise);
      getLoaderManager().destroyLoader(R.id.loader_exercise_images);
      super.onDetach();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.exercises_base_item_show_menu, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         // The history screen receives only the exercise id. Its title is the cached name, or a
         // database lookup if the row has not loaded yet.
         case R.id.act_history:
            Bundle args = new Bundle();
            args.putLong(ARG_ITEM_ID, getItemId());
            SimpleFragmentActivity.start(getActivity(),
                  mName != null ? mName : DataBaseUtils.getExerciseName(
                        getActivity(), getItemId()),
                  ExerciseHistoryFragment.class, args);
            return true;

         // The editor receives this fragment's own arguments bundle, so it gets ARG_ITEM_ID and
         // also ARG_HIDE_TITLE if that was set.
         case R.id.act_edit:
            SimpleFragmentActivity.start(getActivity(),
                  getString(R.string.activity_exercise_edit),
                  ExercisesBaseItemEditFragment.class, getArguments());
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Reuses any existing arguments bundle so that other keys, such as the hide-title flag, are
    * kept.
    */
   public void setItemId(long itemId) {
      Bundle args = getArguments();
      if (args == null)
         args = new Bundle();
      args.putLong(ARG_ITEM_ID, itemId);
      setArguments(args);
   }

   /**
    * Returns 0 when there are no arguments or the key is missing, because Bundle.getLong defaults
    * to 0.
    */
   public long getItemId() {
      Bundle args = getArguments();
      return args != null ? args.getLong(ARG_ITEM_ID) : 0;
   }

   /**
    * Like setItemId, this only writes to the arguments, so it takes effect the next time
    * onCreateView reads them.
    */
   public void hideTitle() {
      Bundle args = getArguments();
      if (args == null)
         args = new Bundle();
      args.putBoolean(ARG_HIDE_TITLE, true);
      setArguments(args);
   }

   public boolean isHideTitle() {
      Bundle args = getArguments();
      return args != null ? args.getBoolean(ARG_HIDE_TITLE) : false;
   }

   /**
    * Strips only '\n' characters at the end, one at a time: "a\n\n" becomes "a", while "a\n " is
    * returned unchanged. An empty input is returned as is.
    */
   private CharSequence noTrailingwhiteLines(CharSequence text) {
      while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
         text = text.subSequence(0, text.length() - 1);
      }
      return text;
   }

   /**
    * Отображение текста
    * 
    * @param text
    *           текст
    * @param text_view
    *           вью где отображаем
    * @param title_view
    *           вью где отображаем заголовок
    */
   private void setDescText(String text, TextView text_view,
         TextView title_view) {
      // Null or empty text hides both the section body and its heading. onLoadFinished checks
      // these GONE states afterwards.
      if (!TextUtils.isEmpty(text)) {
         text_view.setText(noTrailingwhiteLines(Html.fromHtml(text,
               null, new ExtendedTagHandler())));
         text_view.setVisibility(View.VISIBLE);
         title_view.setVisibility(View.VISIBLE);
      } else {
         text_view.setVisibility(View.GONE);
         title_view.setVisibility(View.GONE);
      }
   }

   /**
    * Отображение категории
    * 
    * @param text
    *           текст
    * @param text_view
    *           вью где отображаем
    */
   private void setGroupText(String text, TextView text_view) {
      // A null or empty category shows the placeholder string instead of leaving the field blank.
      if (!TextUtils.isEmpty(text))
         text_view.setText(text);
      else
         text_view.setText(R.string.exercises_base_item_no_group_label);
   }

   /**
    * Image strip for the shown exercise. Clicking an image opens the photo viewer, while the add
    * and context buttons do nothing.
    */
   private class ExerciseImagesViewController extends
         CursorImagesViewController {

      /**
       * Констуктор
       * 
       * @param context
       *           контекст
       * @param view
       *           Вью со списком
       * @param cursorLoader
       *           лоадер для представления
       */
      public ExerciseImagesViewController(Context context, View view,
            CursorLoader cursorLoader) {
         // Passes the big-image row layout, the filtered loader, and the column names file_name
         // and _id to the base class.
         super(context, view, R.layout.list_item_image_big, cursorLoader,
               "file_name", "_id");
      }

      @Override
      protected void onImageClick(View view, long id, String fileName) {
         String file_name;
         // An id of 0 makes the full path from the temp folder. Any other id resolves the file
         // under the exercise files.
         if (id != 0)
            file_name = AppFileUtils.getExerciseFileName(getActivity(),
                  fileName);
         else
            file_name = AppFileUtils.getTempFolder() + fileName;
         PhotoViewActivity.show(getActivity(), file_name);
      }

      @Override
      protected void onAddClick() {
         // Добавлять не собираемся
      }

      @Override
      protected void onContextButtonClick(View view, long id, String fileName) {
         // Ничего не делаем
      }

      @Override
      protected String getImageFilePath(String fileName) {
         return AppFileUtils.getExerciseFileName(getActivity(), fileName);
      }
   }

   /**
    * Вытаскивает данные об упражнении из БД
    */
   private class ExerciseLoader implements LoaderManager.LoaderCallbacks<Cursor> {

      /**
       * Holds the last delivered cursor so that onLoaderReset can close it.
       */
      private Cursor mCursor;

      @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args) {
         // The dimension names are aliased to dim_1_name and dim_2_name so they can be read by
         // those names. The selection is built from the current id, so it matches a single
         // exercises_base row by _id.
         return new CursorLoader(
               getActivity(),
               DbExTables.ExercisesBaseTable.CONTENT_URI,
               new String[] {
                     "exercise_name",
                     "desc",
                     "instruction",
                     "advice",
                     "dim_2_id",
                     "exercise_muscle_name",
                     "exercise_type_name",
                     "exercise_shell_name",
                     "exercise_level_name",
                     "dimensions_1.dim_name AS dim_1_name",
                     "dimensions_2.dim_name AS dim_2_name",
                     "business_card" },
               "exercises_base._id=" + getItemId(),
               null, null);
      }

      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
         mCursor = data;
         if (mCursor != null) {
            // An empty result fills nothing and leaves the progress state showing.
            if (mCursor.moveToFirst()) {
               mName = mCursor
                     .getString(mCursor
                           .getColumnIndex("exercise_name"));
               mTextName.setText(mName);

               setGroupText(
                     mCursor.getString(mCursor
                           .getColumnIndex("exercise_muscle_name")),
                     mTextMuscle);
               setGroupText(
                     mCursor.getString(mCursor
                           .getColumnIndex("exercise_type_name")),
                     mTextType);
               setGroupText(
                     mCursor.getString(mCursor
                           .getColumnIndex("exercise_shell_name")),
                     mTextShell);
               setGroupText(
                     mCursor.getString(mCursor
                           .getColumnIndex("exercise_level_name")),
                     mTextLevel);

               // Each text section is trimmed before setDescText tests it, so text made only of
               // whitespace hides the section.
               setDescText(
                     mCursor.getString(
                           mCursor.getColumnIndex("desc"))
                           .trim(),
                     mTextDescription, mTitleDescription);
               setDescText(
                     mCursor.getString(
                           mCursor.getColumnIndex("instruction"))
                           .trim(),
                     mTextInstruction, mTitleInstruction);
               setDescText(
                     mCursor.getString(
                           mCursor.getColumnIndex("advice"))
                           .trim(), mTextAdvice, mTitleAdvice);
               // Если ничего не заполнено
               if (mTextDescription.getVisibility() == TextView.GONE
                     && mTextInstruction.getVisibility() == TextView.GONE
                     && mTextAdvice.getVisibility() == TextView.GONE) {
                  setDescText("-", mTextDescription, mTitleDescription);
               }

               // Визитная карточка
               String businessCard = mCursor.getString(mCursor
                     .getColumnIndex("business_card"));
               // A user-made exercise has no business card (null).
               if (businessCard != null)
                  businessCard = businessCard.trim();
               // A card that is null, empty or only whitespace hides the view.
               if (!TextUtils.isEmpty(businessCard)) {
                  mTextBusinessCard.setText(noTrailingwhiteLines(Html.fromHtml(
                        businessCard, null, new ExtendedTagHandler())));
                  mTextBusinessCard.setVisibility(View.VISIBLE);
               } else
                  mTextBusinessCard.setVisibility(View.GONE);

               // Единицы измерения
               StringBuilder label = new StringBuilder(mCursor
                     .getString(mCursor.getColumnIndex("dim_1_name")));
               if (mCursor
                     .getLong(mCursor.getColumnIndex("dim_2_id")) != DbExTables.DimensionsTable.EMPTY_DIM_ID) {
                  label.append(", ");
                  label.append(mCursor.getString(mCursor.getColumnIndex("dim_2_name")));
               }
               mTextDim.setText(label.toString());

               // Content replaces the progress state only after every field has been bound.
               mProgressLayout.showView();
            }
         }
      }

      @Override
      public void onLoaderReset(Loader<Cursor> loader) {
         // Closes the cursor last handed to onLoadFinished, if there was one.
         if (mCursor != null) {
            mCursor.close();
         }
      }
   }

   /**
    * Используется для поддержки тегов списков при использовании
    * Html.fromHtml.
    */
   public class ExtendedTagHandler implements Html.TagHandler {
      /**
       * Html.fromHtml passes ul, ol and li here on both opening and closing. first flips on each
       * li, so only the opening tag writes a marker. index starts at 1 again with each ol.
       */
      private boolean first = true;
      /**
       * The list type most recently seen, "ul" or "ol". It chooses the marker written for each li.
       */
      private String parent = null;
      /**
       * The number written for the next ol item.
       */
      private int index = 1;

      @Override
      public void handleTag(boolean opening, String tag, Editable output,
            XMLReader xmlReader) {
         if (tag.equals("ul"))
            parent = "ul";
         else if (tag.equals("ol")) {
            // Only an opening ol restarts numbering, so each ordered list counts from 1.
            parent = "ol";
            if (opening)
               index = 1;
         }

         if (tag.equals("li")) {
            // When first is true, this is an opening li. For <ol><li>a</li><li>b</li></ol>: the
            // first li writes "\t1. " with no newline because output is empty, then index becomes
            // 2, and the closing li resets first. The second li writes "\n\t2. ", giving "\t1.
            // a\n\t2. b".
            if (first) {
               if (output.length() != 0) {
                  output.append("\n");
               }

               if (parent.equals("ul")) {
                  // Bullet items get a tab and a bullet with no following space.
                  output.append("\t\u2022");
               } else {
                  output.append("\t" + index + ". ");
               }

               first = false;
               index++;
            } else {
               first = true;
            }
         }
      }
   }
}
