/*
 * Leaves subclasses only isValid to decide. One instance serves both as the field's focus listener
 * and for an explicit check, and validate returns the outcome to the caller.
 */
package ru.pelrotix.TrainingNote.utils.textvalidator;

import android.view.View;
import android.widget.EditText;

/**
 * Checks a field's text when the field loses focus and when validate is called; an invalid text
 * shows the message as the field's error.
 */
public abstract class BaseTextValidator implements View.OnFocusChangeListener {

	private final String mErrorMessage;

	public BaseTextValidator(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	protected abstract boolean isValid(String text);

	public boolean validate(EditText editText) {
		if (isValid(editText.getText().toString())) {
			// A valid text clears an error left by an earlier failed check.
			editText.setError(null);
			return true;
		}
		editText.setError(mErrorMessage);
		return false;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			// Attach only to EditText fields: any other view fails this cast.
			validate((EditText) view);
		}
	}
}
