/*
 * Shared widget type ids and the intent extra key that carries them.
 */
package com.syviria.tp.widget;

public class WidgetConstants {

	public enum WidgetType
	{
		FIRST,
		SECOND,
		THIRD,
		FOURTH,
		FIFTH
	}
	
	public static final String WIDGET_TYPE_EXTRA_KEY = "WIDGET_TYPE_KEY";
}
