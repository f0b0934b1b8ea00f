/*
 * trim strips characters up to U+0020, so "  " fails while " a " passes.
 */
package ru.pelrotix.TrainingNote.utils.textvalidator;

/**
 * The text must hold more than white space.
 */
public class NoEmptyTextValidator extends BaseTextValidator {

	public NoEmptyTextValidator(String errorMessage) {
		super(errorMessage);
	}

	@Override
	protected boolean isValid(String text) {
		return text.trim().length() > 0;
	}
}
