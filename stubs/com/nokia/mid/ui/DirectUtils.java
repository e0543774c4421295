/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no package registry serves. The game
 * only asks for the DirectGraphics of its Graphics and never uses it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static Object getDirectGraphics(Graphics g) {
		return g;
	}
}
