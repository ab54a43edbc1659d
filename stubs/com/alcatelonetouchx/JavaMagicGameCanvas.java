// Stand-in for the phone maker's canvas class, which can't be had: a plain MIDP GameCanvas with
// the one constructor that digdug calls. Everything else the game uses on it is GameCanvas's.
package com.alcatelonetouchx;

public abstract class JavaMagicGameCanvas extends javax.microedition.lcdui.game.GameCanvas {
	protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}
}
