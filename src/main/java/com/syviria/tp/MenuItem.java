/*
 * Binds one menu-bar button to a MenuItemType. The constructor looks up the button in the given
 * parent by the type's view id and sends each click to the listener with this item. activate and
 * deactivate only flip the view's selected state, which the menu uses to show the current screen.
 */
package com.syviria.tp;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * One item of the menu bar: its view in the menu layout, shown active (selected) or not.
 */
public class MenuItem {

	public enum MenuItemType {LOCATIONS, WEATHER, CALENDAR, WARNINGS, REFRESH, NEWS, SETTINGS}

	public interface MenuItemListener {
		void onItemClicked(MenuItem item);
	}

	private final MenuItemType type;
	private final View view;

	public MenuItem(View parent, MenuItemType type, final MenuItemListener listener, FragmentActivity activity) {
		this.type = type;
		// The parent must contain the button for this type; otherwise findViewById gives null and
		// the next line throws a NullPointerException.
		this.view = parent.findViewById(viewId(type));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClicked(MenuItem.this);
			}
		});
	}

	private static int viewId(MenuItemType type) {
		switch (type) {
			case LOCATIONS:
				return R.id.Phone_Menu_Locations_Button;
			case WEATHER:
				return R.id.Phone_Menu_Weather_Button;
			case CALENDAR:
				return R.id.Phone_Menu_Calendar_Button;
			case WARNINGS:
				return R.id.Phone_Menu_Warnings_Button;
			case REFRESH:
				return R.id.Phone_Menu_Refresh_Button;
			case NEWS:
				return R.id.Phone_Menu_News_Button;
			// SETTINGS lands here, and so would any type added to the enum without its own case.
			default:
				return R.id.Phone_Menu_Settings_Button;
		}
	}

	public void activate() {
		view.setSelected(true);
	}

	public void deactivate() {
		view.setSelected(false);
	}

	public MenuItemType getType() {
		return type;
	}

	public View getView() {
		return view;
	}
}
