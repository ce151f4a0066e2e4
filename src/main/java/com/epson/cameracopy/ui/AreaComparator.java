/*
 * Orders points by x times y, largest first: (4,3), area 12, sorts before (2,5), area 10.
 */
package com.epson.cameracopy.ui;

import android.graphics.Point;

import java.util.Comparator;

class AreaComparator implements Comparator<Point> {
	/**
	 * compare for sort to descending order
	 */
	@Override
	public int compare(Point rh, Point lh) {
		int rArea = rh.x * rh.y;
		int lArea = lh.x * lh.y;
		return (rArea > lArea) ? -1 : ((rArea == lArea) ? 0 : 1);
	}
}
