/*
 * Pairs an int type code with a payload of any class, for lists whose items carry different kinds
 * of content. The KIND_ constants supply the codes, and dismiss drops the payload while keeping
 * the type.
 */
package com.syviria.tp.models;

import lib.common.lifecycle.Dismissable;

public class TypedItem implements Dismissable {
	
	// item type codes
	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;
	public static final int KIND_5 = 5;
	public static final int KIND_6 = 6;
	public static final int KIND_7 = 7;
	public static final int KIND_8 = 8;
	public static final int KIND_9 = 9;
	
	public static final int KIND_10 = 10;
	
	public static final int KIND_28 = 28;
	public static final int KIND_29 = 29;
	
	public static final int KIND_30 = 30;
	public static final int KIND_31 = 31;
	public static final int KIND_32 = 32;
	public static final int KIND_33 = 33;
	public static final int KIND_34 = 34;
	public static final int KIND_35 = 35;
	public static final int KIND_36 = 36;
	public static final int KIND_37 = 37;
	public static final int KIND_38 = 38;
	public static final int KIND_39 = 39;
	public static final int KIND_40 = 40;
	
	public static final int KIND_50 = 50;
	public static final int KIND_51 = 51;
	
	public static final int KIND_60 = 60;
	public static final int KIND_61 = 61;
	
	public static final int KIND_70 = 70;
	public static final int KIND_71 = 71;
	public static final int KIND_72 = 72;
	/**
	 * Shares the value 72 with KIND_72, so a type check cannot tell them apart and a switch cannot
	 * list both as separate cases.
	 */
	public static final int KIND_72_ALT = 72;
	
	public static final int KIND_81 = 81;
	public static final int KIND_82 = 82;
	public static final int KIND_83 = 83;
	
	public static final int KIND_100 = 100;
	public static final int KIND_101 = 101;
	
	public static final int KIND_150 = 150;
	
	public static final int KIND_200 = 200;

	public static final int KIND_300 = 300;

	protected int type;
	/**
	 * Untyped: nothing here ties its class to the type code, and it becomes null after dismiss.
	 */
	protected Object payload;
	
	public TypedItem(int type, Object payload) {
		this.type = type;
		this.payload = payload;
	}
	
	public int getType() {
		return type;
	}
	
	public Object getPayload() {
		return payload;
	}
	
	/**
	 * Afterwards getPayload returns null while getType still returns the original code.
	 */
	@Override
	public void dismiss() {
		payload = null;
	}

}
