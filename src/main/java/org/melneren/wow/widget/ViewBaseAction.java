/*
 * Show and hide hooks implemented by filter views such as SingleFilterView.
 */
package org.melneren.wow.widget;

public interface ViewBaseAction {
	void showMenu();

	void hideMenu();

}
