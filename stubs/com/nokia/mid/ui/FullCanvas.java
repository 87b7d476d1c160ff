/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no package registry serves.
 * It is a Canvas that takes the whole screen, with only what GameScreen uses of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub has no KEY_SOFTKEY constants and accepts addCommand, which
 * the real class rejects with IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
