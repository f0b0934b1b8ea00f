/*
 * Turns an Enter key press on a view into one onDoneClick call, reacting only to the key-down
 * event and consuming it; every other key event passes through.
 */
package ru.pelrotix.TrainingNote.utils;

import android.view.KeyEvent;
import android.view.View;

/**
 * Листенер для обработки нажатия кнопки DONE на виртуальной клавиатуре
 */
public abstract class DoneClickListener implements View.OnKeyListener {
	
	public abstract void onDoneClick(View v);

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result=false;
		if ((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode== KeyEvent.KEYCODE_ENTER)){
			onDoneClick(v);
			result=true;
		}
		return result;
	}
   }
