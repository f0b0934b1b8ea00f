/*
 * Lets the user edit the exercise-list filter, stored in shared preferences under FILTER:
 * checkboxes for level, type and shell values plus an only-starred flag. On view creation the
 * stored string is deserialized and pushed into the checkboxes. Save turns the checkboxes back
 * into a filter, removes the key when the filter reports no restriction or stores its serialized
 * form, and closes the activity with RESULT_OK. In every group, checkbox index i stands for value
 * i + 1. Reset only clears the checkboxes, so preferences stay unchanged until Save.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashSet;
import java.util.Set;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.database.DbExTables;

/**
 * Фрагмент для создания (изменения) фильтра упражнений
 */
public class ExercisesBaseFilterFragment extends BaseFragment
{
    /** Ключ, под которым фильтр хранится в SharedPreferens
     */
    public static final String FILTER = "ExercisesBaseFilter";

    /**
     * Checkbox at index i stands for filter value i + 1. Array sizes of 3, 5 and 8 are fixed in
     * onViewCreated and must match the layout's checkbox ids.
     */
    private CheckBox mLevelFilters[];
    private CheckBox mTypeFilters[];
    private CheckBox mShellFilters[];
    /**
     * Mirrors the filter's onlyStars flag.
     */
    private CheckBox mOnlyStartsCheckBox;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.fragment_exercise_base_filter, container, false );
    }

    @Override
    public void onViewCreated( View v, Bundle savedInstanceState )
    {
        super.onViewCreated( v, savedInstanceState );

        // Получаем ссылки на чекбоксы
        mOnlyStartsCheckBox = (CheckBox ) v.findViewById( R.id.cbOnlyStarts );

        // All arrays must be filled before applyFilter runs below, because it reads every element.
        // A stored filter that deserializes to null ends in resetFilter, which leaves every box
        // unchecked.
        mLevelFilters = new CheckBox[3];
        mLevelFilters[0] = ( CheckBox ) v.findViewById( R.id.cbLevel1 );
        mLevelFilters[1] = ( CheckBox ) v.findViewById( R.id.cbLevel2 );
        mLevelFilters[2] = ( CheckBox ) v.findViewById( R.id.cbLevel3 );

        mTypeFilters = new CheckBox[5];
        mTypeFilters[0] = ( CheckBox ) v.findViewById( R.id.cbType1 );
        mTypeFilters[1] = ( CheckBox ) v.findViewById( R.id.cbType2 );
        mTypeFilters[2] = ( CheckBox ) v.findViewById( R.id.cbType3 );
        mTypeFilters[3] = ( CheckBox ) v.findViewById( R.id.cbType4 );
        mTypeFilters[4] = ( CheckBox ) v.findViewById( R.id.cbType5 );

        mShellFilters = new CheckBox[8];
        mShellFilters[0] = ( CheckBox ) v.findViewById( R.id.cbShell1 );
        mShellFilters[1] = ( CheckBox ) v.findViewById( R.id.cbShell2 );
        mShellFilters[2] = ( CheckBox ) v.findViewById( R.id.cbShell3 );
        mShellFilters[3] = ( CheckBox ) v.findViewById( R.id.cbShell4 );
        mShellFilters[4] = ( CheckBox ) v.findViewById( R.id.cbShell5 );
        mShellFilters[5] = ( CheckBox ) v.findViewById( R.id.cbShell6 );
        mShellFilters[6] = ( CheckBox ) v.findViewById( R.id.cbShell7 );
        mShellFilters[7] = ( CheckBox ) v.findViewById( R.id.cbShell8 );

        // Заполняем поля значениями фильтра
        applyFilter(
                DbExTables.ExercisesBaseFilter.deSerialize(
                        AppModel.getInstance( getActivity() ).getPrefs().getString( FILTER, null ) ) );

        // Кнопка подтверждения фильтра
        v.findViewById( R.id.btnSave ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Any group with no boxes checked, or with all boxes checked, becomes null here
                // (see toSet), meaning that group does not restrict the list.
                DbExTables.ExercisesBaseFilter validFilter = toFilter();

                // Сохраняем фильтр в настройках
                if ( validFilter.isNoFilter() )
                {
                    // Removing the key rather than storing an empty filter matters:
                    // ExercisesBaseFragment shows its filter status only by whether the key
                    // exists. commit writes synchronously before the activity finishes.
                    AppModel
                            .getInstance( getActivity() )
                            .getPrefs()
                            .edit()
                            .remove( FILTER )
                            .commit();
                }
                else
                {
                    AppModel
                            .getInstance( getActivity() )
                            .getPrefs()
                            .edit()
                            .putString( FILTER, DbExTables.ExercisesBaseFilter.serialize( validFilter ) )
                            .commit();
                }

                // The list screen rereads the preference in its onResume, so no result data is
                // needed.
                getActivity().setResult( Activity.RESULT_OK );
                getActivity().finish();
            }
        } );

        // Кнопка сброса фильтра
        v.findViewById( R.id.btnReset ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Only clears the UI; the stored filter stays until Save is pressed.
                resetFilter();
            }
        } );
    }

    /**
     * Заполнить поля фильтра значениями сериализованого фильтра
     * @param filter
     */
    private void applyFilter( DbExTables.ExercisesBaseFilter filter )
    {
        // A null filter means none is stored, so every checkbox is cleared.
        if ( filter != null )
        {
            mOnlyStartsCheckBox.setChecked( filter.onlyStars );
            applyFilterSet( mLevelFilters, filter.levels );
            applyFilterSet( mTypeFilters, filter.types );
            applyFilterSet( mShellFilters, filter.shells );
        }
        else
        {
            resetFilter();
        }
    }

    /**
     * Сбросить фильтр
     */
    private void resetFilter()
    {
        mOnlyStartsCheckBox.setChecked( false );
        reset( mLevelFilters );
        reset( mTypeFilters );
        reset( mShellFilters );
    }

    /**
     * Сбросить все чекбоксы помеченные как фильтры
     */
    private void reset( CheckBox[] filters )
    {
        for ( CheckBox filter : filters )
        {
            filter.setChecked( false );
        }
    }

    /**
     * Заполняет массив фильтра значениями из сета.
     * Номер элемента начиная с единицы считается его значением
     */
    private void applyFilterSet( CheckBox[] filter, Set<Long> set )
    {
        if ( set != null )
        {
            for ( int i = 0; i < filter.length; i++ )
            {
                // Example: set {1, 3} on the three level boxes checks boxes 0 and 2 and unchecks
                // box 1. Values above the array length are ignored.
                filter[i].setChecked( set.contains( ( long ) i + 1 ) );
            }
        }
        else    // Если в фильтре null, значит фильтр отсутствует и нужно сбросить чекбоксы
        {
            // A null set means the group was unrestricted, so all boxes are cleared.
            reset( filter );
        }
    }

    /** Возвращает экземпляр фильтра на основе данных полей */
    private DbExTables.ExercisesBaseFilter toFilter()
    {
        return new DbExTables.ExercisesBaseFilter(
                mOnlyStartsCheckBox.isChecked(),
                toSet( mLevelFilters ),
                toSet( mTypeFilters ),
                toSet( mShellFilters ) );
    }

    /**
     * Формирует сет фильтра на основе значений массива.
     * Возвращает null, если в массиве нет ни одной галочки, либо все галочки стоят
     * Индексы начиная с единицы, считаются данными элемента
     */
    private Set<Long> toSet( CheckBox[] filter )
    {
        // Example: all three level boxes checked gives null, so selecting every level is the same
        // as no level restriction.
        if ( isFilterSet( filter ) )
        {
            Set<Long> filterSet = new HashSet<>();

            for ( int i = 0; i < filter.length; i++ )
            {
                if ( !filter[i].isChecked() )
                {
                    continue;
                }

                // Stores the 1-based value that applyFilterSet reads back.
                filterSet.add( ( long ) i + 1 );
            }

            return filterSet;
        }

        return null;
    }

    /** Устанавливал ли пользователь значения для фильтра */
    private boolean isFilterSet( CheckBox[] filter )
    {
        // Returns true as soon as at least one checked box and one unchecked box have been seen.
        // Example: [checked, unchecked, unchecked] returns true at the second box. All unchecked,
        // all checked, or an empty array returns false.
        boolean hasChecked = false;
        boolean hasFullChecked = true;

        for ( CheckBox checkBox : filter )
        {
            if ( hasChecked || checkBox.isChecked() )
            {
                hasChecked = true;
            }

            // Once an unchecked box is seen this stays false for the rest of the loop.
            if ( hasFullChecked && checkBox.isChecked() )
            {
                hasFullChecked = true;
            }
            else
            {
                hasFullChecked = false;
            }

            if ( hasChecked && !hasFullChecked )
            {
                return true;
            }
        }

        return false;
    }
}
