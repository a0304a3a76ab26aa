package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.Screen2;
import app.game.data.SaveStore;

// The program's start: shows the splash canvas, then the game's screens on Screen2
public final class GameMIDlet extends MIDlet {
    private GameCanvas splash;
    private Screen2 screen2;

    protected void startApp() {
        if (this.splash == null) {
            this.splash = new GameCanvas(this);
            this.splash.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // called by the splash once it has run
    void prepareGame() {
        this.screen2 = new Screen2(this);
        // a new settings record reads as not written, so the defaults are written into it
        SaveStore.openRecord("global000", 1, new byte[1]);
        GameCanvas.loadSaveHeader(SaveStore.openInput(1));
        SaveStore.close();
    }

    void launchGame() {
        this.screen2.setState((byte) 1);
        Display.getDisplay(this).setCurrent(this.screen2);
        new Thread(this.screen2).start();
    }

    void switchScreen(byte id) {
        this.screen2.setState(id);
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
