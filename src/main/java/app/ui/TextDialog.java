/*
 * Blocking text dialogs built on TextPanel. showTextDialog sizes a panel to dialogType rows,
 * centres it vertically and adds it to the screen. It then polls keys about every 20 ms: keys 32
 * or 16 return true when okAnchor is not -1, and key 64 returns false when cancelAnchor is not -1.
 * Any other key goes to the panel for scrolling. showShortText fixes the height at 3 rows.
 */
package app.ui;

import app.game.Screen2;

public final class TextDialog {
	public static boolean showTextDialog(String text, int dialogType, byte okAnchor, byte cancelAnchor, byte reserved, Screen2 screenManager, boolean useDialogMode)
	{
		TextPanel textPanel = new TextPanel(screenManager);
		textPanel.setText(text, dialogType);
		textPanel.setPosition(textPanel.getX(), Screen2.screenHeight - textPanel.getHeight2() >> 1);
		textPanel.setAnchor(okAnchor, cancelAnchor);
		screenManager.addWidget(textPanel);
		boolean result = false;
		if (useDialogMode) {
			screenManager.getScreen().handleKey(screenManager.getInitialKey());
		}
		while (true) {
			int keyCode = screenManager.pollKey();
			// When okAnchor is enabled, key 16 ends the dialog here and never reaches the panel's
			// scroll-down handling.
			if (okAnchor != -1 && (keyCode == 32 || keyCode == 16)) {
				result = true;
				break;
			}
			if (cancelAnchor != -1 && keyCode == 64) {
				result = false;
				break;
			}
			textPanel.handleKey(keyCode);
			screenManager.flushGraphics();
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The ending key is consumed so that the screen shown next does not react to it.
		screenManager.consumeKey();
		return result;
	}

	public static boolean showShortText(String text, byte okAnchor, byte cancelAnchor, Screen2 screenManager, boolean useDialogMode)
	{
		return showTextDialog(text, 3, okAnchor, cancelAnchor, (byte) 0, screenManager, useDialogMode);
	}
}
