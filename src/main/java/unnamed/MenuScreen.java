/*
 * Runs the game's main menu: a "press any key" title prompt first, then a scrolling list of seven
 * entries that start a game, open an options dialog, show text or ads, or exit. attachPainter must
 * run first, since it stores the canvas and Graphics and loads the sprites, labels and background
 * that paint2 and handleKey use. Each key goes through handleKey, which changes menuState or
 * selectedIndex, runs the chosen action and then repaints. The options dialog reports back through
 * onConfirm, onCancel or onMenu, which apply the setting and tear the dialog down. hide and update
 * pause and resume music through the paused flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Screen;
import app.game.Screen2;
import app.game.Sprite;
import app.game.Widget;
import app.game.WidgetListener;
import app.ui.ChoiceList;
import app.ui.TextDialog;

public final class MenuScreen implements Screen, WidgetListener {
    private Screen2 canvas;
    private String[] menuItems = {"", "", "", "", "", "", ""};
    private byte[] sequence;
    private int screenWidth;
    private int screenHeight;
    private ChoiceList dialog;
    /**
     * Static, so the highlighted entry is shared by every instance and kept when a new menu is
     * built.
     */
    private static int selectedIndex;
    private Graphics graphics;
    private Image background;
    private String[] itemLabels;
    /**
     * Animation phase cycling 0, 1, 2; paint2 advances it at most once every 180 ms.
     */
    private int frame;
    private int itemCount;
    /**
     * Height of the scrolling window in rows; scroll arrows appear only when this differs from
     * itemCount.
     */
    private int visibleRows = 3;
    /**
     * 1 shows the blinking title prompt; 2 shows the selectable list; paint2 draws the list for
     * any value from 2 to 99.
     */
    private byte menuState;
    private Sprite scrollUpIcon;
    private Sprite scrollDownIcon;
    private long lastFrameTime;
    /**
     * backgroundX and backgroundY slide left one step per paint and jump from -screenWidth back to
     * screenWidth.
     */
    private int backgroundX;
    private int backgroundY;
    private String subtitle = "";
    /**
     * Counts paints from 0 to 16, so the prompt shows on 8 of every 17 frames.
     */
    private int blinkTimer;
    private String message = "";
    /**
     * Makes hide and update act only once per pause and resume, so Music.stop and Music.start are
     * not repeated.
     */
    private boolean paused;

    /**
     * Exceptions during loading are printed and skipped, so a missing resource leaves the matching
     * field null and the menu still enters state 1.
     */
    public final void attachPainter(Screen2 canvas) {
        this.canvas = canvas;
        graphics = canvas.getGraphics();
        screenWidth = Screen2.screenWidth;
        screenHeight = Screen2.screenHeight;
        canvas.startFrame();
        Object unusedObject = null;
        long unusedTime = 0L;
        Object unusedObject2 = null;
        GameCanvas.currentTime();

        try {
            Sprite.loadSprite("allgui", false);
            scrollUpIcon = Sprite.getSprite("up", false);
            scrollDownIcon = Sprite.getSprite("down", false);
            // Entry 0 is a placeholder: list position i maps to sequence[i + 1], so positions 0 to
            // 6 give action codes 0 to 6.
            sequence = new byte[]{0, 0, 1, 2, 3, 4, 5, 6};
            // One less than the array length because of the leading placeholder, giving seven
            // entries.
            itemCount = sequence.length - 1;
            itemLabels = new String[itemCount];

            // Builds the visible labels in list order from the same sequence offset that handleKey
            // uses to pick an action.
            for (int i = 0; i < itemCount; i++) {
                itemLabels[i] = menuItems[sequence[i + 1]];
            }

            background = Screen2.loadImage("/menu.png");
        } catch (Exception e) {
            Exception error = e;
            error.printStackTrace();
        }

        menuState = 1;
        GameCanvas.setSavedParams((byte) 0, (byte) 1);
        backgroundX = 0;
        // Starts the second scroll offset one screen width to the right, so it enters from the
        // right edge as paint2 decrements it.
        backgroundY = screenWidth;
    }

    public final void reset() {
        canvas.setSoftKeys((byte) 0, (byte) -1);
    }

    /**
     * Applies setting 100, requests garbage collection and waits 20 ms so the collector has a
     * moment before the menu draws.
     */
    public final void show() {
        GameCanvas.applySetting((byte) 100);
        System.gc();

        try {
            Thread.sleep(20L);
        } catch (Exception e) {
            Exception error = e;
            error.printStackTrace();
        }
    }

    /**
     * Key codes used here: 1 moves up, 2 moves down, and 16 or 32 confirm. In state 1 a nonzero
     * key returns at once, so it clears the screen but does not repaint.
     */
    public final void handleKey(int key) {
        if (menuState == 1) {
            if (key != 0) {
                menuState = 2;
                canvas.clearScreen();
                canvas.setSoftKeys((byte) 0, (byte) -1);
                return;
            }
        } else if (menuState == 2) {
            if (key == 1) {
                // Wraps around: moving up from 0 gives -1, which becomes itemCount - 1 = 6.
                if (--selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
            } else if (key == 2) {
                if (++selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
            } else if (key == 16 || key == 32) {
                // Adds one to skip the placeholder in sequence; selecting position 0 gives action
                // 0.
                byte action = sequence[selectedIndex + 1];
                MenuScreen self = this;

                switch (action) {
                    // Offers a slot picker only when at least one of bytesBuffer[1..3] is nonzero;
                    // if all are zero the game starts at once with keyState -1.
                    case 0: {
                        TextDialog.showShortText(self.message, (byte) 0, (byte) -1, self.canvas, true);
                        byte[] flags = new byte[]{
                            GameCanvas.bytesBuffer[1],
                            GameCanvas.bytesBuffer[2],
                            GameCanvas.bytesBuffer[3]
                        };
                        String[] options = null;

                        for (int i = 0; i < flags.length; i++) {
                            if (flags[i] != 0) {
                                options = new String[]{
                                    GameCanvas.defaultLabels[0],
                                    GameCanvas.defaultLabels[1],
                                    GameCanvas.defaultLabels[2]
                                };
                                break;
                            }
                        }

                        if (options != null) {
                            ChoiceList picker = new ChoiceList(
                                    self.screenWidth,
                                    options.length + 1,
                                    "",
                                    options,
                                    null,
                                    null,
                                    self.canvas);
                            picker.setAnchor((byte) 0, (byte) 1);
                            byte choice = ChoiceList.runSelector(false, picker, self.canvas);

                            // A picked slot c is accepted only if bytesBuffer[c + 1] is exactly 1;
                            // cancelling (-1) or picking another slot leaves the menu unchanged.
                            if (choice != -1 && GameCanvas.bytesBuffer[choice + 1] == 1) {
                                GameCanvas.keyState = choice;
                                self.canvas.setState((byte) 4);
                            }
                        } else {
                            GameCanvas.keyState = -1;
                            self.canvas.setState((byte) 4);
                        }
                        break;
                    }
                    // Starts the game with keyState -1 before showing the message, unlike action
                    // 0, which shows the message first.
                    case 1: {
                        GameCanvas.keyState = -1;
                        self.canvas.setState((byte) 4);
                        TextDialog.showShortText(self.message, (byte) 0, (byte) -1, self.canvas, true);
                        break;
                    }
                    // The options list is not modal: it is added as a widget, and the change it
                    // asks for is applied later in onConfirm, keyed by the mode values 0 and 1.
                    case 2: {
                        byte[] modes = new byte[]{0, 1};
                        String[] options = new String[]{
                            GameCanvas.isFlag1Set() ? "" : "",
                            GameCanvas.isStateEight() ? "" : ""
                        };
                        self.dialog =
                                new ChoiceList(
                                        self.screenWidth,
                                        modes.length + 1,
                                        "",
                                        options,
                                        null,
                                        modes,
                                        self.canvas);
                        self.dialog.setListener(self);
                        self.dialog.setAnchor((byte) 0, (byte) 1);
                        self.canvas.addWidget(self.dialog);
                        break;
                    }
                    case 3: {
                        int index = 0;
                        String text = "";
                        TextDialog.showTextDialog(
                                "", 8, (byte) -1, (byte) 1, (byte) 0, self.canvas, true);
                        break;
                    }
                    case 4:
                        // Exits only when the confirmation dialog returns true; any exception from
                        // the ad call is printed and the exit still goes ahead.
                        if (TextDialog.showShortText("", (byte) 0, (byte) 1, self.canvas, true)) {
                            try {
                                Platform.service.showAd(
                                        (GameMIDlet) self.canvas.getMidlet(),
                                        self.canvas,
                                        "",
                                        "",
                                        "",
                                        self.screenWidth,
                                        self.screenHeight,
                                        -6,
                                        -7);
                            } catch (Exception ex) {
                                Exception error = ex;
                                error.printStackTrace();
                            }
                            ((GameMIDlet) self.canvas.getMidlet()).exit();
                        }
                        break;
                    case 5:
                        self.canvas.clearScreen();
                        self.canvas.startFrame();
                        self.canvas.showMessage("", 60L);
                        self.canvas.setSoftKeys((byte) 0, (byte) -1);
                        break;
                    case 6:
                        // Unlike action 4, this ad call has no try block, so an exception from it
                        // ends handleKey before the screen is cleared and repainted.
                        Platform.service.showAd(
                                (GameMIDlet) self.canvas.getMidlet(),
                                self.canvas,
                                "",
                                "",
                                "",
                                self.screenWidth,
                                self.screenHeight,
                                -6,
                                -7);
                        break;
                }
            }

            // Runs after every state-2 key, including unrecognised ones, so the following paint
            // starts from a cleared screen.
            canvas.clearScreen();
        }

        paint2(graphics);
    }

    /**
     * Draws with the canvas's own Graphics, not the argument. Each call also advances the offsets,
     * animation and blink counters, so how fast they move depends on how often it is called.
     */
    public final void paint2(Graphics graphics) {
        Graphics screenGraphics = canvas.getGraphics();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

        // With a width of 240, the offset runs from 240 down to -240 and then resets to 240.
        if (--backgroundX <= -screenWidth) {
            backgroundX = screenWidth;
        }

        if (--backgroundY <= -screenWidth) {
            backgroundY = screenWidth;
        }

        Object unusedObject = null;
        long unusedTime = 0L;
        Object unusedObject2 = null;

        if (GameCanvas.currentTime() - lastFrameTime > 180L) {
            Object unusedObject3 = null;
            long unusedTime2 = 0L;
            Object unusedObject4 = null;
            lastFrameTime = GameCanvas.currentTime();
            frame++;

            if (frame > 2) {
                frame = 0;
            }
        }

        Screen2.drawText(
                subtitle,
                screenWidth >> 1,
                screenHeight - Screen2.fontHeight - 2,
                0xFFFFFF,
                0,
                Graphics.HCENTER | Graphics.TOP,
                screenGraphics);

        if (menuState == 1) {
            Graphics textGraphics = screenGraphics;
            MenuScreen self = this;

            if (blinkTimer < 8) {
                Screen2.drawText(
                        "",
                        self.screenWidth >> 1,
                        (self.screenHeight >> 1) + (self.screenHeight >> 2),
                        0xFFFFFF,
                        0,
                        Graphics.HCENTER | Graphics.TOP,
                        textGraphics);
            }

            self.blinkTimer++;

            if (self.blinkTimer > 16) {
                self.blinkTimer = 0;
            }
        } else if (menuState > 1 && menuState < 100) {
            // Keeps the selection on the last visible row when scrolling: with visibleRows 3 and
            // selectedIndex 4, first is 2, so rows 2, 3 and 4 are shown.
            int first = selectedIndex >= visibleRows ? selectedIndex - visibleRows + 1 : 0;
            int lineHeight = Screen2.fontHeight + 1;
            // The block holds one font height plus three rows and a 2-pixel margin: a font height
            // of 12 gives 12 + 3 * 13 + 2 = 53, so with a 320-pixel screen top is 267.
            int buttonHeight = Screen2.fontHeight + visibleRows * lineHeight + 2;
            int top = screenHeight - buttonHeight;
            int baseline = top - Screen2.fontBaseline;
            int rowY = baseline;
            int upY = baseline;

            for (int i = 0; i < visibleRows; i++) {
                // The selected row is drawn with a red background (0xFF0000) and the others with
                // black.
                if (selectedIndex == i + first) {
                    Screen2.drawText(
                            itemLabels[i + first],
                            screenWidth >> 1,
                            rowY,
                            0xFFFFFF,
                            0xFF0000,
                            Graphics.HCENTER | Graphics.TOP,
                            screenGraphics);
                } else {
                    Screen2.drawText(
                            itemLabels[i + first],
                            screenWidth >> 1,
                            rowY,
                            0xFFFFFF,
                            0,
                            Graphics.HCENTER | Graphics.TOP,
                            screenGraphics);
                }

                rowY += lineHeight;
            }

            if (visibleRows != itemCount) {
                if (first > 0) {
                    // The up arrow sits 12 pixels above the first row; the down arrow is drawn at
                    // rowY, which after the loop is one line below the last row.
                    scrollUpIcon.paint((screenWidth >> 1) - 8, upY - 12, screenGraphics);
                    scrollUpIcon.nextFrame();
                }

                if (first + visibleRows < itemCount) {
                    scrollDownIcon.paint((screenWidth >> 1) - 8, rowY, screenGraphics);
                    scrollDownIcon.nextFrame();
                }

                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Value 0 toggles the save flag between 0 and 1, and value 1 toggles the entity level between
     * 4 and 8. The setting is read before it is changed, so the new value is its opposite.
     */
    public final void onConfirm(Widget widget) {
        if (widget == dialog) {
            if (dialog.getSelectedValue() == 0) {
                if (GameCanvas.isFlag1Set()) {
                    GameCanvas.setSaveFlags((byte) 0);
                    dialog.setItem("", dialog.getSelectedIndex());
                } else {
                    GameCanvas.setSaveFlags((byte) 1);
                    dialog.setItem("", dialog.getSelectedIndex());
                }
            } else if (dialog.getSelectedValue() == 1) {
                if (GameCanvas.isStateEight()) {
                    GameCanvas.setEntityLevel((byte) 4);
                    dialog.setItem("", dialog.getSelectedIndex());
                } else {
                    GameCanvas.setEntityLevel((byte) 8);
                    dialog.setItem("", dialog.getSelectedIndex());
                }
            }

            // Clearing dialog before removing the widgets means a later callback for the same
            // widget fails the identity check and does nothing.
            dialog = null;
            canvas.removeWidgets();
            canvas.clearScreen();
            canvas.setSoftKeys((byte) 0, (byte) -1);
        }
    }

    public final void onCancel(Widget widget) {
        if (widget == dialog) {
            dialog = null;
            canvas.removeWidgets();
            canvas.clearScreen();
            canvas.setSoftKeys((byte) 0, (byte) -1);
        }
    }

    /**
     * The menu soft key acts the same as confirm.
     */
    public final void onMenu(Widget widget) {
        onConfirm(widget);
    }

    /**
     * Does nothing unless hide paused the menu; on resume it gets a fresh Graphics and restarts
     * music only if bit 0 of bytesBuffer[0] is set.
     */
    public final void update() {
        if (!paused) {
            return;
        }

        graphics = canvas.getGraphics();

        if ((GameCanvas.bytesBuffer[0] & 1) != 0) {
            Music.start();
        }

        paused = false;
    }

    public final void hide() {
        if (paused) {
            return;
        }

        Music.stop();
        paused = true;
    }
}
