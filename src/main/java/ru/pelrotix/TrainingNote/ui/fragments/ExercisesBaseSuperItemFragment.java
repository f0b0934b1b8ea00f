/*
 * Shows two exercises as swipeable pages. setItemIds stores both ids in the arguments. Each page
 * is an ExercisesBaseItemFragment given one id with its own title hidden, while the pager's page
 * titles carry the exercise names, looked up when the view is created.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.DataBaseUtils;

public class ExercisesBaseSuperItemFragment extends Fragment {

   public static final String ARG_ITEM_1_ID = "ExercisesBaseSuperItemFragment.ARG_ITEM_1_ID";
   public static final String ARG_ITEM_2_ID = "ExercisesBaseSuperItemFragment.ARG_ITEM_2_ID";


   /**
    * The framework recreates fragments through a public no-argument constructor, so the ids must
    * come from arguments.
    */
   public ExercisesBaseSuperItemFragment() {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_exercise_base_super_item, container, false);

      // Both pages have their name view hidden because the page titles already show the names.
      ExercisesBaseItemFragment item1 = new ExercisesBaseItemFragment();
      ExercisesBaseItemFragment item2 = new ExercisesBaseItemFragment();
      item1.setItemId(getItemId1());
      item1.hideTitle();
      item2.setItemId(getItemId2());
      item2.hideTitle();

      final ExercisesBaseItemFragment[] fragments = new ExercisesBaseItemFragment[] {
            item1, item2
      };
      // The names are in the same order as the fragments, so position i titles the page showing
      // fragments[i].
      final String[] exerciseNames = new String[] {
            DataBaseUtils.getExerciseName(getActivity(), getItemId1()),
            DataBaseUtils.getExerciseName(getActivity(), getItemId2())
      };

      ViewPager pager = (ViewPager)rootView.findViewById(R.id.pager);
      // The pages are children of this fragment, so they are managed by its child fragment
      // manager.
      pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
         @Override
         public Fragment getItem(int i) {
            return fragments[i];
         }

         @Override
         public int getCount() {
            return fragments.length;
         }

         @Override
         public CharSequence getPageTitle(int position) {
            return exerciseNames[position];
         }
      });

      return rootView;
   }

   /**
    * Writes both ids into the existing arguments bundle, keeping any other keys.
    */
   public void setItemIds(long itemId1, long itemId2) {
      Bundle args = getArguments();
      if (args == null)
         args = new Bundle();
      args.putLong(ARG_ITEM_1_ID, itemId1);
      args.putLong(ARG_ITEM_2_ID, itemId2);
      setArguments(args);
   }

   /**
    * Returns 0 when no arguments are set. getItemId2 does the same for the second id.
    */
   public long getItemId1() {
      Bundle args = getArguments();
      return args != null ? args.getLong(ARG_ITEM_1_ID) : 0;
   }

   public long getItemId2() {
      Bundle args = getArguments();
      return args != null ? args.getLong(ARG_ITEM_2_ID) : 0;
   }
}
