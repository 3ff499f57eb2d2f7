package com.braladex.taxiclient.fragments;

// Фрагмент, способный проверить и сохранить введённые данные.
public abstract class ValidatingFragment extends ThemeAwareFragment {
	
	// Возврат true - необходимо прервать дальнейшее действие, false-значит все ок
	public abstract boolean validateAndSave();

	// true - фрагмент сам обработал нажатие "назад"
	public boolean isBackHandled() {
		return false;
	}
}
