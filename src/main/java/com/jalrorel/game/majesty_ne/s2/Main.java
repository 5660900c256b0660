/*
 * Runs the game inside the SDK's app lifecycle with the main loop on its own thread, and keeps a
 * five-line on-screen message log and a few random helpers. startGame creates the canvas and
 * starts the thread. run waits until that canvas is shown, loads assets and GameStateS2, and then
 * ticks and repaints at a 40 ms pace until destroyGame clears running. pushMessage and
 * clearMessages update a static line array and highlight mask that drawMessages reads on each
 * repaint. The random helpers depend on random, which is only created in startGame.
 */
package com.jalrorel.game.majesty_ne.s2;

import com.jalrorel.sdk.android.GameCanvasS2;
import com.jalrorel.sdk.android.DrawContext;
import com.jalrorel.sdk.android.KeyInput;
import com.jalrorel.sdk.android.EventHandlerS2;
import com.jalrorel.sdk.android.GameStateS2;
import com.jalrorel.sdk.android.AppBase;
import com.jalrorel.sdk.android.FontS2;
import com.jalrorel.sdk.android.ScreenManager;
import com.jalrorel.sdk.android.SdkEvent;
import com.jalrorel.sdk.android.LayoutS2;
import com.jalrorel.sdk.android.PreloaderS2;

import java.util.Random;

public final class Main extends AppBase implements Runnable {

    /**
     * First the start timestamp of the running frame, then its total duration in milliseconds,
     * from which run derives fps.
     */
    public static long frameStartTime;
    public static Main instance;
    public static boolean finished = false;
    public static boolean initialized;
    public static Random random;
    public static long lastFrameTime;
    /**
     * Set by startGame, cleared by destroyGame, and polled by the loop thread in run.
     */
    public static volatile boolean running;
    public static GameCanvasS2 loop;
    /**
     * Each set bit i selects the highlight font for messages[i]; pushMessage shifts it along with
     * the lines.
     */
    private static int highlightMask = 0;
    /**
     * Lines run from oldest at index 0 to newest at the end; empty strings keep measuring free of
     * null checks.
     */
    private static String[] messages = new String[]{"", "", "", "", ""};
    /**
     * Length of the newest line's visible prefix, or -1 once it is fully shown.
     */
    private static int revealLength = 0;
    public static boolean messagesVisible = true;
    public static int messageScroll;

    public static int randomInRange(int min, int max) {
        // For min 0 and max 9 the span is 10, so the result is 0 to 9.
        return (Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    public static void drawMessages(DrawContext g) {
        // Draws nothing until both fonts are loaded, and nothing in states 11, 12, 13, 21, 28 or
        // 29.
        if (GameStateS2.regularFont != null && GameStateS2.highlightFont != null) {
            boolean menuOpen = false;
            switch (GameStateS2.state) {
                case 11:
                case 12:
                case 13:
                case 21:
                case 28:
                case 29:
                    break;
                default:
                    int textX;
                    int textY;
                    int i;
                    if (messages != null) {
                        int dy = GameStateS2.regularFont.getHeight();
                        // py starts one regular-font height above the bottom and drops by each
                        // line's height before that line is drawn.
                        int py = GameCanvasS2.height - dy;
                        switch (GameStateS2.state) {
                            case 22:
                            case 24:
                            case 25:
                            case 26:
                                menuOpen = true;
                                break;
                        }
                        // States 22, 24, 25 and 26 move the text right by indentX and up by
                        // offsetY.
                        if (menuOpen) {
                            textX = LayoutS2.indentX + LayoutS2.marginX;
                        } else {
                            textX = LayoutS2.marginX;
                        }
                        if (menuOpen) {
                            textY = -LayoutS2.offsetY;
                        } else {
                            textY = 0;
                        }
                        // Lines are drawn bottom-up; the newest one is revealed one character per frame.
                        for (i = messages.length - 1; i >= 0; i--) {
                            FontS2 font;
                            if ((highlightMask & (1 << i)) == 0) {
                                font = GameStateS2.regularFont;
                            } else {
                                font = GameStateS2.highlightFont;
                            }
                            int maxWidth = GameCanvasS2.width - textX;
                            dy = font.getHeight();
                            // An overlong line reserves its wrapped height, so earlier lines are
                            // placed above the whole wrapped block.
                            if (font.stringWidth(messages[i]) > maxWidth) {
                                dy = font.wrappedHeight(messages[i], textX, textY, maxWidth, 0, 0);
                            }
                            py -= dy;
                            // For "Yes" calls draw "Y" then "Ye"; on the third, 3 is not below 3,
                            // so revealLength becomes -1 and "Yes" stays fully drawn.
                            if (i == messages.length - 1 && revealLength >= 0) {
                                revealLength++;
                                if (revealLength < messages[i].length()) {
                                    font.drawText(g, messages[i].substring(0, revealLength), 0, textX, py + textY, maxWidth, dy, 20);
                                } else {
                                    revealLength = -1;
                                    font.drawText(g, messages[i], 0, textX, py + textY, maxWidth, dy, 20);
                                }
                            } else {
                                font.drawText(g, messages[i], 0, textX, py + textY, maxWidth, dy, 20);
                            }
                        }
                    }
                    break;
            }
        }
    }

    public Main() {
        instance = this;
        initialized = true;
    }

    /**
     * Null text leaves everything unchanged; otherwise lines shift toward index 0, the oldest is
     * dropped, and the new text is revealed from its start.
     */
    public static void pushMessage(String text, boolean animate) {
        if (text != null) {
            revealLength = 0;
            messageScroll = 0;
            for (int i = 0; i < messages.length - 1; i++) {
                messages[i] = messages[i + 1];
            }
            // Keeps bits matched to lines: a mask of 00001 loses its bit here, since the line at
            // index 0 is the one pushed out.
            highlightMask >>= 1;
            messages[messages.length - 1] = text;
            if (animate) {
                highlightMask |= 1 << (messages.length - 1);
            }
        }
    }

    public static final void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int randomNonNegative(int range) {
        // Turns a negative remainder positive, so range 6 gives 0 to 5; range 0 throws
        // ArithmeticException.
        int rand = random.nextInt() % range;
        if (rand < 0) {
            return -rand;
        }
        return rand;
    }

    public static void logMessage(String message) {
    }

    public static final int randomSigned(int range) {
        // The sign follows nextInt, so range 6 gives -5 to 5.
        return random.nextInt() % range;
    }

    public static void initSystems() {
        try {
            // A failure is printed and swallowed, letting run start its loop regardless.
            PreloaderS2.load();
            GameStateS2.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void collectAndPause() {
        // Requests garbage collection and allows 200 ms for it; interrupts only cut the wait
        // short.
        System.gc();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    public static void clearMessages() {
        int i;
        if (messages != null) {
            int len = messages.length;
            for (i = 0; i < len; i++) {
                // Null entries are left as they are; after the loop the counters reset and every
                // line reverts to the regular font.
                if (messages[i] != null) {
                    messages[i] = "";
                }
            }
            revealLength = 0;
            messageScroll = 0;
        }
        highlightMask = 0;
    }

    @Override
    protected void startGame() {
        // The constructor is the only place setting initialized, so this block runs once per
        // instance.
        if (initialized) {
            initialized = false;
            random = new Random();
            instance = this;
            loop = new GameCanvasS2();
            // The thread starts before the canvas is current and running is true, and run waits
            // for both.
            new Thread(this).start();
            ScreenManager.forApp(this).setCurrent(loop);
            running = true;
        }
    }

    @Override
    public void onKeyInput(KeyInput key) {
        // The key event is not handed to the handler, which takes no arguments.
        EventHandlerS2.handleKeyInput();
    }

    @Override
    public void onSdkEvent(SdkEvent event) {
        EventHandlerS2.handleSdkEvent();
    }

    @Override
    protected void destroyGame(boolean unconditional) {
        // Clearing running lets run finish its current frame and leave the loop.
        finished = true;
        GameStateS2.shutdown();
        running = false;
    }

    @Override
    protected void pauseGame() {
        GameStateS2.pause();
    }

    @Override
    public void run() {
        // Yields until startGame is complete, then sleeps 500 ms before the canvas setup.
        while (!running || ScreenManager.forApp(this).getCurrent() == null) {
            Thread.yield();
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        loop.setup();
        initSystems();
        collectAndPause();
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            long sleepTime;
            try {
                // frameTime holds the tick's start time, then the time the tick took.
                GameCanvasS2.frameTime = System.currentTimeMillis();
                frameStartTime = GameCanvasS2.frameTime;
                GameStateS2.tick();
                GameCanvasS2.frameTime = System.currentTimeMillis() - GameCanvasS2.frameTime;
                Thread.yield();
                loop.repaintFrame();
            } catch (Exception ex) {
                // An exception or error from the tick or repaint sets state 100 and the error
                // text, and the next frame still runs.
                GameStateS2.state = 100;
                GameStateS2.errorText = ex.toString();
                logMessage("!!!!!ERROR=" + GameStateS2.errorText);
                ex.printStackTrace();
            } catch (Error ex2) {
                GameStateS2.state = 100;
                GameStateS2.errorText = ex2.toString();
                logMessage("!!!!!ERROR=" + GameStateS2.errorText);
                ex2.printStackTrace();
            }
            // Pace frames to about 40 ms each.
            sleepTime = 40 - (System.currentTimeMillis() - lastFrameTime);
            // With 12 ms already used this sleeps 28 ms; with 60 ms used the value is -20 and the
            // thread only yields.
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e2) {
                }
            } else {
                Thread.yield();
            }
            lastFrameTime = System.currentTimeMillis();
            // Becomes the full frame length from tick start through the sleep, so 40 ms gives fps
            // 25; zero is skipped to avoid dividing by zero.
            frameStartTime = lastFrameTime - frameStartTime;
            if (frameStartTime != 0) {
                GameCanvasS2.fps = 1000 / frameStartTime;
            }
        }
        // When the loop ends the canvas is detached, the state shuts down, and destroyGame runs
        // before the app reports itself finished.
        ScreenManager.forApp(this).setCurrent(null);
        GameStateS2.shutdown();
        System.gc();
        destroyGame(false);
        notifyFinished();
    }
}
