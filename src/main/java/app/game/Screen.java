package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle hooks for one screen: show/hide, key input, update, painting and reset.
 */
public interface Screen {
    void attachPainter(Screen2 painter);
    void hide();
    void show();
    void handleKey(int key);
    void paint2(Graphics g);
    void update();
    void reset();
}
