// Stand-in for the ad service (an outside service): shows no ad.
package unnamed;

import app.game.Screen2;

public final class Platform
{
    public static final Platform service = new Platform();

    public void showAd(GameMIDlet midlet, Screen2 screen, String a, String b, String c, int w, int h, int leftKey, int rightKey) {
    }
}
