package ru.pelrotix.TrainingNote.themes.button;

import android.content.Context;
import android.util.TypedValue;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import ru.pelrotix.TrainingNote.themes.R;

/**
 * Floating menu of round buttons whose main button takes the theme's colors, as ButtonCircle does.
 */
public class ButtonCircleMenu extends FloatingActionsMenu {

    public ButtonCircleMenu(Context context) {
        super(context);
        TypedValue typedValue = new TypedValue();
        FloatingActionButton mainButton = (FloatingActionButton) findViewById(R.id.fab_expand_menu_button);

        context.getTheme().resolveAttribute(R.attr.colorsAppMain, typedValue, true);
        mainButton.setColorNormal(typedValue.data);

        context.getTheme().resolveAttribute(R.attr.colorsAppMainPressed, typedValue, true);
        mainButton.setColorPressed(typedValue.data);
    }

    public void setOnButtonCircleMenuUpdateListener(OnButtonCircleMenuUpdateListener listener) {
        setOnFloatingActionsMenuUpdateListener(listener);
    }

    public interface OnButtonCircleMenuUpdateListener extends OnFloatingActionsMenuUpdateListener {
    }
}
