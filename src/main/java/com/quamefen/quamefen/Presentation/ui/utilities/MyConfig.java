/*
 * Fixed app settings exposed as static methods, each returning a constant, mostly feature switches
 * read elsewhere.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import com.quamefen.quamefen.Domain.LatLong;

public class MyConfig {

	public static String getAppName() {
		return "WE ARE 93";
	}

	public static int getClon() {
		return 19;
	}

	public static String getPackageName() {
		return "com.quamefen.mm93";
	}

	public static String getUrlClon() {
		return "http://appmaker.example";
	}

	public static boolean hasAssistance() {
		return false;
	}

	public static boolean callQuiron() {
		return true;
	}

	public static boolean showNewBottomMenu() {
		return true;
	}

	public static boolean showNewsMarginTop() {
		return false;
	}

	/**
	 * True for any URL unless it contains the store path; a null url throws NullPointerException.
	 */
	public static boolean openInApp(String url) {
		return !url.contains("tourshop.example/store");
	}

	/**
	 * Returns a new LatLong on each call, so callers may keep or change it without sharing.
	 */
	public static LatLong getCenterMallorca() {
		return new LatLong(39.661409, 2.985197);
	}

	public static boolean showBgImage() {
		return true;
	}

	public static boolean showFilterButton() {
		return true;
	}

	public static boolean showFilterLocation() {
		return false;
	}

	public static boolean showSportsOptions() {
		return false;
	}

	public static boolean showFavoritosOption() {
		return false;
	}

	public static boolean showQuedadasOption() {
		return false;
	}

	public static boolean showNotificationsOption() {
		return true;
	}

	public static boolean showSosButton() {
		return false;
	}

	public static boolean showRentButton() {
		return false;
	}

	public static boolean showIbpButton() {
		return false;
	}
}
