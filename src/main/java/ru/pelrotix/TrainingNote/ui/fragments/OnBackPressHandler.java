package ru.pelrotix.TrainingNote.ui.fragments;

/**
 * Фрагмент, имеющий "Обработчик" события нажатия клавиши "Назад"
 */
public interface OnBackPressHandler {

	/**
	 * Событие нажатия клавиши "Назад"
	 * @return - true - если событие обработано, false - если нет
	 */
	public boolean onBackPressed();

}
