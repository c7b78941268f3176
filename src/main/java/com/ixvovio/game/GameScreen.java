/*
 * Runs a full-screen canvas that paints the game view, a splash-and-title sequence and a modal
 * text or choice dialog, all in one four-layer paint pass chosen by the inherited style value.
 * Layer 0 clears or fills the backdrop. Layer 1 draws the tile map, effect rings, status icons,
 * bars, a timed message and a scrolling hint. Layer 2 draws the open dialog and its titles, and
 * layer 3 draws nothing. Key presses go first to an open dialog; in the splash and title styles
 * they wake the timed thread; otherwise they go to the inherited handler or become bits in
 * pendingKeys, which takeKeys hands over and clears. enterScreen supplies the session, lock and
 * viewport that the game styles and key queue rely on, and reset withdraws them.
 */
package com.ixvovio.game;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.ixvovio.tile.TileLayer;
import com.ixvovio.util.RecordStoreHelper;
import com.ixvovio.util.SoftKeyCanvas;

/**
 * Serves both game and dialog use; most fields below are read by paintLayer on every repaint, so a
 * change usually shows only after the next repaint.
 */
public class GameScreen extends SoftKeyCanvas implements Runnable {

    int screenWidth, screenHeight;
    public static int baseWidth;
    public static int baseHeight;
    int centerX;
    int centerY;
    /**
     * Set by hideNotify when a running session is paused because the canvas was hidden; being
     * static, it is shared by every instance.
     */
    public static boolean suspended = false;
    /**
     * Cursor into session.actors that paintSprites advances; layer 1 rewinds it to actor 0 before
     * each tileMap.paint, so within one frame each actor is drawn at most once.
     */
    private Sprite currentItem;
    private int itemIndex = 0;
    /**
     * Cleared at the end of each layer 1 paint in styles 3 and 4.
     */
    public boolean dirty;
    /**
     * Raised by enterScreen and reset, and cleared only after a game frame painted with a ready
     * map.
     */
    boolean needsReset;
    private GameLoop session = null;
    private Font messageFont;
    private int fontHeight;
    /**
     * View geometry set by enterScreen: the map fills topY to viewBottom, and the last
     * bottomHeight pixels hold the bars and icons.
     */
    int viewBottom;
    int bottomHeight;
    int topY;
    int viewHeight;
    TileLayer tileMap;
    Image titleImage = null;
    Image overlayImage = null;
    /**
     * Backdrop for layer 0 in styles 1 to 4; the clear in layer 0 replaces it with white whenever
     * the tile map is not ready.
     */
    private int bgColor = 0xFFFFFF;
    /**
     * Forces layer 0 to clear the whole screen once; layer 0 resets it after clearing.
     */
    public boolean redrawAll;
    /**
     * Wrapped message drawn from centerY downward; outside style 4, messageTimer counts the layer
     * 1 paints it has left.
     */
    private String[] messageLines = null;
    private int messageTimer;
    /**
     * Single-line hint at the top; hintScroll is its current left shift in pixels and hintReversed
     * the direction it is moving.
     */
    private String hintText = null;
    private int hintTimer;
    private int hintScroll;
    private boolean hintReversed;
    /**
     * Guards pendingKeys between the key event thread and takeKeys; enterScreen creates it and
     * reset sets it to null.
     */
    private Object lock;
    /**
     * Bits of the keys pressed since the last takeKeys call, taken from keyMasks.
     */
    long pendingKeys;
    // Key bit masks, indexed by key code or game action; -1 means unmapped.
    private long[] keyMasks = {
        -1L, 1L, 2L, -1L, -1L, 4L, 8L, -1L, 16L, 32L, 64L, 128L, 256L, -1L, -1L, -1L, -1L, -1L, -1L,
        -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 512L, -1L, -1L, -1L, -1L,
        -1L, -1L, 1024L, -1L, -1L, -1L, -1L, -1L, 2048L, 4096L, 8192L, 16384L, 32768L, 65536L, 131072L, 262144L,
        524288L, 1048576L, -1L, -1L
    };
    /**
     * Mask of the latest key that queueKey accepted while a low-four-bit key was pending;
     * keyReleased sets it back to 0.
     */
    public long lastKeyMask = 0L;
    private int mode;
    /**
     * Milliseconds run waits at each of its two stages; a key press can end a wait early through
     * notifyAll.
     */
    private int delay;
    /**
     * Sent to the midlet each time the dialog selection moves.
     */
    public static final Command blankCommand = new Command("", Command.ITEM, 1000);
    /**
     * Id of the cached dialogImage; -1 means no image.
     */
    private int imageId;
    /**
     * When positive, it is both the height of the visible slice of dialogImage and the header
     * space layoutDialog reserves for it.
     */
    private int imageOffset;
    /**
     * Title at index 0 and subtitle at index 1; the subtitle is drawn only when a title is set.
     */
    private String[] dialogLines;
    private Command leftCommand, rightCommand;
    private Image dialogImage;
    /**
     * Forces the dialog backdrop to repaint on the next layer 0 pass.
     */
    private boolean dialogDirty;
    public int dialogBgColor = 0xFFFFFF;
    private int dialogWidth, dialogHeight, dialogLineHeight;
    private Font dialogFont;
    /**
     * Dialog rows, plus optional right-aligned texts at the same indices; paintDialog indexes
     * choiceHints by row, so it must be at least as long as choices.
     */
    private String[] choices, choiceHints;
    /**
     * Pixel insets: padding around the rounded box, and spacing between the box edge and the text.
     */
    private int padding, spacing;
    private boolean showScrollbar;
    /**
     * selectionBg fills the whole box, selectedColor marks the highlighted row, and normalColor is
     * used for every other row.
     */
    private int selectionBg, selectedColor, normalColor;
    /**
     * waiting makes any key only wake threads waiting on this canvas; listMode makes selectedIndex
     * the first visible row and shows no highlight.
     */
    private boolean waiting, dialogOpen, listMode;
    /**
     * Layout computed by layoutDialog: scrollOffset is the selected row's position inside the
     * visible window, and headerHeight is the space above the box.
     */
    private int scrollOffset, selectedIndex, boxWidth, boxHeight, visibleCount, headerHeight;

    /**
     * Sizes the dialog to the full screen and takes the font from the midlet; setLayout must stay
     * after dialogFont, dialogLineHeight and dialogLines are set, because layoutDialog reads all
     * three and divides by the line height.
     */
    public GameScreen(GameMIDletBDG midlet) {
        // Style 0 makes layer 0 paint the dialog backdrop until another style is chosen.
        super.style = 0;
        setFullScreenMode(true);
        imageId = -1;
        imageOffset = 0;
        selectedIndex = 0;
        dialogImage = null;
        dialogWidth = getWidth();
        dialogHeight = getHeight();
        dialogFont = midlet.font;
        dialogLineHeight = dialogFont.getHeight();
        dialogLines = new String[2];
        setLayout(5, 5, true, 0, 0xFFD700, 0xFFFFFF);
        super.midlet = midlet;
        tileMap = midlet.tileMap;
        baseWidth = screenWidth = getWidth();
        centerX = screenWidth / 2;
        setLabelColor(0xFF0000);
        setMargins(20, screenWidth - 20);
        setBottomOffset(1);
        baseHeight = screenHeight = getHeight();
        centerY = screenHeight / 2;
        messageFont = super.midlet.font;
        fontHeight = messageFont.getHeight();
    }

    /**
     * Binds the screen to the midlet's current session and lays out the view; on a 320-pixel-high
     * screen the map gets rows 0 to 299 and the bars get the last 20 rows.
     */
    public void enterScreen() {
        session = super.midlet.session;
        topY = 0;
        bottomHeight = 20;
        viewBottom = screenHeight - bottomHeight;
        viewHeight = screenHeight - bottomHeight - topY;
        // A fresh lock on each entry; queueKey and takeKeys synchronize on it.
        lock = new Object();
        pendingKeys = 0L;
        tileMap.setViewport(this, 0, topY, screenWidth, viewHeight);
        needsReset = true;
        dirty = true;
        // Style 3 gives a black backdrop and turns on the game branch of layer 1.
        setStyle(3);
    }

    /**
     * Picks the layer 0 backdrop for the style and forces a full clear; style 0 and unknown styles
     * keep the previous bgColor. Style 4 reads the session, so it needs enterScreen to have run
     * first.
     */
    public final void setStyle(int newStyle) {
        switch (newStyle) {
            case 1:
            case 2:
                bgColor = 0xFFFFFF;
                break;
            case 3:
                bgColor = 0;
                break;
            case 4:
                // Black once the map is ready and no level is loading, white otherwise.
                bgColor = tileMap.isReady() && !session.levelLoading ? 0 : 0xFFFFFF;
                break;
        }
        redrawAll = true;
        super.style = newStyle;
    }

    /**
     * Drops the session and lock and clears pending keys, messages and hints; style 0 returns
     * layer 0 to the dialog backdrop.
     */
    public void reset() {
        session = null;
        lock = null;
        pendingKeys = 0L;
        needsReset = true;
        dirty = true;
        messageLines = null;
        hintText = null;
        hintReversed = false;
        messageTimer = 0;
        hintScroll = 0;
        hintTimer = 0;
        setStyle(0);
    }

    /**
     * Works only for layer 0. Starting at the currentItem cursor, it draws the actors whose tileY
     * is below the value at [0][1] of tileMap.getBounds() plus 16. It stops on the first actor
     * that fails the test and leaves the cursor there, so a later call continues from it. A drawn
     * actor may get a stance ring, its animation frame, a bar, random sparkles and a marker image,
     * all clipped to the map view; the caller's clip is restored at the end.
     */
    public void paintSprites(Graphics graphics, int layer, int extra) {
        boolean clipped = false;
        int savedClipH = 0;
        int savedClipW = 0;
        int savedClipY = 0;
        int savedClipX = 0;
        if (layer == 0) {
            int limit = tileMap.getBounds()[0][1] + 16;

            while(currentItem != null && currentItem.tileY < limit) {
                if (currentItem.isVisible()) {
                    // The caller's clip is saved once, and only if something is drawn, so the
                    // restore at the end matches it.
                    if (!clipped) {
                        savedClipX = graphics.getClipX();
                        savedClipY = graphics.getClipY();
                        savedClipW = graphics.getClipWidth();
                        savedClipH = graphics.getClipHeight();
                        clipped = true;
                    }

                    graphics.setClip(0, topY, screenWidth, viewHeight);
                    boolean hasFlag = (currentItem.effects & 0x1000) != 0;
                    int color;
                    int size;
                    int half;
                    // A ring goes under the session target and under actors with effect bit
                    // 0x1000; stance 0 gives grey for flagged actors and no ring for an unflagged
                    // target.
                    if (currentItem == session.target || hasFlag) {
                        switch(GameLoop.getStance(currentItem)) {
                            case 0:
                                color = hasFlag ? 0xC0C0C0 : 0;
                                break;
                            case 1:
                                color = 0xB05000;
                                break;
                            default:
                                color = 0x509000;
                        }

                        if (color != 0) {
                            graphics.setColor(color);
                            // Ring width is the frame height, but at least 18, and its height is
                            // half that; a 30-pixel frame gives a 30 by 15 ellipse centred on the
                            // actor's horizontal middle at the bottom of its image.
                            size = Math.max(18, currentItem.getFrameHeight());
                            half = size >> 1;
                            graphics.drawArc(currentItem.viewDx + currentItem.halfWidth - half,
                                    currentItem.viewDy + currentItem.imageHeight - half, size, half, 0, 360);
                        }
                    }

                    if (currentItem.image != null) {
                        int frame = currentItem.frameIndex;
                        drawTiled(graphics, currentItem.image, currentItem.viewDx, currentItem.viewDy, frame,
                                currentItem.frameWidth, currentItem.frameHeight, currentItem.hidden,
                                currentItem.hasImage);
                        // Bars and overlays appear only in states 1 and 2, and only while both
                        // bits of 0x8040000 are clear.
                        if ((currentItem.state == 1 || currentItem.state == 2) && (currentItem.flags & 0x8040000) == 0) {
                            if ((currentItem.flags & 0x8001) != 0) {
                                graphics.setColor(0xB05000);
                                graphics.fillRect(currentItem.viewDx, currentItem.viewDy - 2, currentItem.hpBarWidth, 2);
                            }

                            int i;
                            // Each sparkle is a random one of the three frames of image 16, placed
                            // at a random offset within the actor's frame width and the upper half
                            // of its image.
                            if (currentItem.sparkles > 0) {
                                Image image = super.midlet.loadImage(16, 0);
                                int startX = currentItem.frameWidth - (image.getWidth() >> 1);
                                int halfH = currentItem.image.getHeight() >> 1;

                                for(i = 0; i < currentItem.sparkles; ++i) {
                                    drawTiled(graphics, image,
                                            currentItem.viewDx + RecordStoreHelper.randomInt(startX),
                                            currentItem.viewDy + RecordStoreHelper.randomInt(halfH),
                                            RecordStoreHelper.randomInt(3), image.getWidth() / 3, image.getHeight(),
                                            false, false);
                                }
                            }

                            // Image 42 is drawn 4 pixels left of the frame's middle and 13 pixels
                            // above the actor.
                            if ((currentItem.flags & 0x800000) != 0) {
                                graphics.drawImage(super.midlet.loadImage(42, 0),
                                        currentItem.viewDx + (currentItem.frameWidth >> 1) - 4,
                                        currentItem.viewDy - 13, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                ++itemIndex;
                // The scan covers at most indices 0 to 26 of session.actors; past that the cursor
                // becomes null, and later calls in the same frame draw nothing.
                if (itemIndex >= 27) {
                    currentItem = null;
                    break;
                }

                // A null entry also ends the loop, for this call and every later one until layer 1
                // rewinds the cursor.
                currentItem = session.actors[itemIndex];
            }
        }

        if (clipped) {
            graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /**
     * Paints the four layers in order, then the inherited command labels over them; any exception
     * silently drops the rest of that frame.
     */
    public void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, getWidth(), getHeight());
            for (int layer = 0; layer < 4; layer++) {
                paintLayer(graphics, layer);
            }
            graphics.setClip(0, 0, getWidth(), getHeight());
            paintCommands(graphics);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws one layer for the current style; paint calls it for layers 0 to 3 in order, so later
     * layers cover earlier ones.
     */
    protected void paintLayer(Graphics graphics, int layer) {
        // Computed before layer 0 resets redrawAll, so an unready map clears the screen on every
        // layer 0 pass.
        boolean clearBg = redrawAll || !tileMap.isReady();
        switch (layer) {
            case 0:
                switch (super.style) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (clearBg) {
                            redrawAll = false;
                            if (!tileMap.isReady()) {
                                bgColor = 0xFFFFFF;
                            }
                            graphics.setColor(bgColor);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        // Splash style 2 centres overlayImage and title style 1 centres
                        // titleImage; either is skipped while its image is null.
                        if (super.style == 2 && overlayImage != null) {
                            graphics.drawImage(overlayImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (super.style == 1 && titleImage != null) {
                            graphics.drawImage(titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    default:
                        // Every other style, including 0, paints the dialog backdrop; with no
                        // image it refills on every pass, otherwise only when marked dirty or
                        // while waiting.
                        if (dialogDirty || waiting || dialogImage == null) {
                            int color = graphics.getColor();
                            graphics.setColor(dialogBgColor);
                            graphics.fillRect(0, 0, dialogWidth, dialogHeight);
                            graphics.setColor(color);
                            dialogDirty = false;
                            if (dialogImage != null) {
                                int offset = 0;
                                int halfW = dialogWidth >> 1;
                                int height;
                                // An open dialog hangs the image from the top edge; a closed one
                                // centres it vertically.
                                if (isDialogOpen()) {
                                    height = dialogImage.getHeight();
                                } else {
                                    // The shift applies after the addition: a 320-pixel screen and
                                    // a 100-pixel image put the image's bottom at 210, so it spans
                                    // rows 110 to 210.
                                    height = dialogHeight + dialogImage.getHeight() >> 1;
                                }

                                // A positive imageOffset shows only the top imageOffset pixels,
                                // cutting the image to the header space.
                                graphics.setClip(0, 0, dialogWidth, imageOffset > 0 ? imageOffset : dialogHeight);
                                graphics.drawImage(dialogImage, halfW, height, Graphics.BOTTOM | Graphics.HCENTER);
                                graphics.setClip(0, 0, dialogWidth, dialogHeight);
                            }
                        }
                }
                break;
            case 1:
                switch (super.style) {
                    case 3:
                    case 4:
                        // The game view is drawn only once the map is ready and no level is
                        // loading; the message and hint below have their own tests.
                        if (tileMap.isReady() && !session.levelLoading) {
                            // Rewinds the actor cursor that paintSprites consumes during this
                            // frame.
                            currentItem = session.actors[0];
                            itemIndex = 0;
                            tileMap.paint(graphics);
                            int fade;
                            // The action effect fades by a fixed step on each paint: the colour
                            // channel is 255 minus actionFrame, and actionFrame rises by 51, so
                            // from 0 it runs 255, 204, 153, 102, 51.
                            if (session.actionType != 0) {
                                fade = 255 - session.actionFrame;
                                session.actionFrame += 51;
                                switch (session.actionType) {
                                    case 1:
                                        graphics.setColor(0, fade, fade);
                                        break;
                                    case 2:
                                        graphics.setColor(fade, 0, 0);
                                        break;
                                    case 3:
                                        graphics.setColor(fade, fade, fade);
                                        break;
                                    case 4:
                                        graphics.setColor(fade, fade, 0);
                                }

                                // With actionFlip the rings grow by 22 per paint until they reach
                                // centerX; otherwise they shrink by 22 until they reach 0. Either
                                // end clears actionType, which stops the effect.
                                if (session.actionFlip) {
                                    session.actionLength += 22;
                                    if (session.actionLength >= centerX) {
                                        session.actionType = 0;
                                    }
                                } else {
                                    session.actionLength -= 22;
                                    if (session.actionLength <= 0) {
                                        session.actionType = 0;
                                    }
                                }

                                fade = session.actionLength;

                                // Draws six concentric ellipses, each half as tall as it is wide,
                                // centred on actionX and actionY; a length of 100 gives widths
                                // 100, 99, 96, 91, 84 and 75.
                                for(int i = 0; i < 6; ++i) {
                                    int radius = session.actionLength - i * i;
                                    int half = radius >> 1;
                                    graphics.drawArc(session.actionX - half, session.actionY - (half >> 1), radius, half, 0, 360);
                                }
                            }

                            // Status icons are 16-pixel frames of one strip, stacked down the
                            // right edge 18 pixels apart in the fixed order below, one for each
                            // active group of effect bits.
                            Image image = super.midlet.loadImage(session.iconImageId, 0);
                            int heroFlags = session.hero.effects;
                            int iconY = topY + 2;
                            int iconX = screenWidth - 16;
                            if ((heroFlags & 8) != 0 || (heroFlags & 1) != 0 ||
                                    (heroFlags & 64) != 0 || (heroFlags & 0x1000) != 0) {
                                drawTiled(graphics, image, iconX, iconY, 0, 16, 16, false, false);
                                iconY += 18;
                            }

                            if ((heroFlags & 4) != 0) {
                                drawTiled(graphics, image, iconX, iconY, 1, 16, 16, false, false);
                                iconY += 18;
                            }

                            if ((heroFlags & 256) != 0) {
                                // The frame depends on the character's class index: frame 2 for
                                // index 2, frame 3 for any other.
                                drawTiled(graphics, image, iconX, iconY, super.midlet.character.classIndex == 2 ? 2 : 3, 16, 16, false, false);
                                iconY += 18;
                            }

                            if ((heroFlags & 0x20000) != 0) {
                                drawTiled(graphics, image, iconX, iconY, 2, 16, 16, false, false);
                                iconY += 18;
                            }

                            if ((heroFlags & 0x100000) != 0) {
                                drawTiled(graphics, image, iconX, iconY, 6, 16, 16, false, false);
                                iconY += 18;
                            }

                            // The bar area starts 13 pixels above viewBottom; with viewBottom 300,
                            // the hit-point bar covers rows 287 to 290 and the mana bar rows 293
                            // to 296, both starting 27 pixels left of centre.
                            fade = 17;
                            graphics.setClip(0, viewBottom + 4 - fade, screenWidth, bottomHeight + fade);
                            int barX = centerX - 27;
                            int barY = viewBottom + 4 - fade;
                            graphics.setColor(0xB05000);
                            graphics.fillRect(barX, barY, session.hero.hpBarWidth, 4);
                            barY += 6;
                            graphics.setColor(0x50A0);
                            graphics.fillRect(barX, barY, super.midlet.character.manaBarWidth, 4);
                            int iconState;
                            // Target frame from image 41, drawn at the bottom-left corner: 1 for
                            // state 3, 2 when either bit of 0x18 is set, 0 otherwise.
                            if (session.target != null) {
                                if (session.target.state == 3) {
                                    iconState = 1;
                                } else if ((session.target.flags & 0x18) != 0) {
                                    iconState = 2;
                                } else {
                                    iconState = 0;
                                }

                                drawTiled(graphics, super.midlet.loadImage(41, 0), 2, viewBottom + 2, iconState, 16, 16, false, false);
                            }

                            // A negative chosenFeat hides the bottom-right icon; otherwise it
                            // picks the frame from the status strip.
                            if (session.chosenFeat >= 0) {
                                graphics.setClip(0, viewBottom, screenWidth, bottomHeight);
                                drawTiled(graphics, image, screenWidth - 16 - 2, viewBottom + 2, session.chosenFeat, 16, 16, false, false);
                            }

                            needsReset = false;
                            // In session state 6, every second row of the view is blacked out.
                            if (session.state == 6) {
                                graphics.setColor(0);
                                graphics.setClip(0, topY, screenWidth, viewHeight);

                                for(iconState = topY; iconState < viewBottom; iconState += 2) {
                                    graphics.fillRect(0, iconState, screenWidth, 1);
                                }
                            }
                        }

                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (messageLines != null) {
                            // Style 4 keeps the message up without counting; other styles show it
                            // for the remaining messageTimer paints and then drop it.
                            if (super.style == 4 || --messageTimer >= 0) {
                                int textY = centerY;
                                int length = messageLines.length;

                                for(int idx = 0; idx < length; ++idx) {
                                    if (tileMap.isReady() && !session.levelLoading) {
                                        drawOutlinedText(graphics, messageLines[idx], centerX, textY, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
                                    } else {
                                        // Off the game view the text takes the complement of the
                                        // backdrop; a white backdrop gives black text, because
                                        // setColor uses only the low 24 bits.
                                        graphics.setColor(~bgColor);
                                        graphics.drawString(messageLines[idx], centerX, textY, Graphics.TOP | Graphics.HCENTER);
                                    }

                                    textY += fontHeight;
                                }
                            } else {
                                messageLines = null;
                            }
                        }

                        // The hint needs a ready map and session.loading clear; like the message,
                        // it lasts hintTimer paints outside style 4.
                        if (hintText != null && tileMap.isReady() && !session.loading) {
                            if (super.style == 4 || --hintTimer >= 0) {
                                int hintY = 2;
                                int clipW = screenWidth - 4;
                                graphics.setClip(2, 0, clipW, screenHeight);
                                drawOutlinedText(graphics, hintText, 2 - hintScroll, hintY, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
                                // Scroll text that is wider than the screen back and forth.
                                int overflow = messageFont.stringWidth(hintText) - clipW;
                                if (overflow > 0) {
                                    // step is the overflow times 3/50, rounded up: an overflow of
                                    // 120 pixels gives 8, so the hint reaches its end in 15
                                    // paints, turns round and returns in 15 more.
                                    int step = (3 * overflow + 50 - 1) / 50;
                                    if (hintReversed) {
                                        hintScroll -= step;
                                        if (hintScroll <= 0) {
                                            hintReversed = false;
                                            hintScroll = 0;
                                        }
                                    } else {
                                        hintScroll += step;
                                        if (hintScroll >= overflow) {
                                            hintReversed = true;
                                            hintScroll = overflow;
                                        }
                                    }
                                }
                            } else {
                                hintText = null;
                            }
                        }

                        // Cleared even when the map was not ready, as long as the style is 3 or 4.
                        dirty = false;
                }
                break;
            case 2:
                // Dialog rows are painted only while the dialog is open, but the title lines below
                // are drawn whenever dialogLines[0] is set.
                if (isDialogOpen()) {
                    paintDialog(graphics);
                }

                boolean hasFirst = false;
                // Titles sit just above the box: with headerHeight 40 and 20-pixel lines, the
                // subtitle is drawn at 29 and the title one line higher, at 9.
                int lineY = headerHeight - dialogLineHeight;
                int midX = dialogWidth >> 1;

                if (dialogLines[0] != null) {
                    graphics.setFont(dialogFont);
                    lineY += 9;
                    graphics.setColor(0xFFFFFF);
                    if (dialogLines[1] != null) {
                        graphics.drawString(dialogLines[1], midX, lineY, Graphics.TOP | Graphics.HCENTER);
                        lineY -= dialogLineHeight;
                    }

                    graphics.drawString(dialogLines[0], midX, lineY, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 3:
                // Layer 3 draws nothing in any style.
                switch (super.style) {
                    default:
                        break;
                }
                break;
            default:
        }
    }

    /**
     * When the session state is 4 and the style is not title style 1, it pauses the session,
     * records the pause in suspended and asks the midlet for screen 27.
     */
    public void hideNotify() {
        try {
            if (session != null && super.style != 1 && session.state == 4) {
                session.pause();
                suspended = true;
                super.midlet.showScreen(27);
            }
        } catch (Exception ex) {
        }
    }

    public void showNotify() {
    }

    // Draws one frame of a horizontal image strip, clipped to the frame bounds.
    public static void drawTiled(Graphics graphics, Image image, int x, int y, int frame, int w, int h, boolean flagA, boolean flagB) {
        // The current clip is saved so the frame clip can be undone; clipRect intersects with it,
        // so the frame never spills past the caller's clip.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        // Shifting the strip left by frame times w puts that frame at x: frame 2 with width 16
        // shows strip columns 32 to 47.
        graphics.drawImage(image, x - frame * w, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Removes both the centred message and the hint at once.
     */
    public void clearMessage() {
        messageLines = null;
        hintText = null;
    }

    /**
     * Wraps to the screen width minus 2 pixels; outside style 4 the message lasts 50 paints of
     * layer 1.
     */
    public void showMessage(String text) {
        messageLines = wrapText(text, screenWidth - 2, messageFont);
        if (super.style != 4) {
            messageTimer = 50;
        }
    }

    /**
     * Switches to style 4, so the message stays without a timer, and paints it before returning by
     * calling serviceRepaints.
     */
    public void showMessageNow(String text) {
        setStyle(4);
        showMessage(text);
        repaint();
        serviceRepaints();
    }

    /**
     * Restarts the scroll from the left edge; outside style 4 the hint lasts 50 paints.
     */
    public final void setHint(String hint) {
        hintText = hint;
        hintScroll = 0;
        hintReversed = false;
        if (super.style != 4) {
            hintTimer = 50;
        }
    }

    /**
     * Returns and clears every key bit queued since the previous call, or 0 when there are none.
     * The quick unlocked test skips the lock when nothing is pending; the read and the clear
     * happen together under the lock, so a key set between them is not lost.
     */
    public long takeKeys() {
        long keys = 0L;
        if (pendingKeys != 0L) {
            synchronized (lock) {
                keys = pendingKeys;
                pendingKeys = 0L;
            }
        }

        return keys;
    }

    /**
     * An open dialog takes every key; splash and title styles treat any key as a signal that cuts
     * run's wait short; other styles offer the key to the inherited handler and queue it only if
     * that returns false.
     */
    public void keyPressed(int keyCode) {
        try {
            if (isDialogOpen()) {
                handleKey(keyCode);
                return;
            }

            if (super.style == 1 || super.style == 2) {
                synchronized (this) {
                    this.notifyAll();
                }
            } else if (!handleKeyCode(keyCode)) {
                queueKey(keyCode);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only lastKeyMask is cleared; pendingKeys keeps its bits until takeKeys.
     */
    public void keyReleased(int keyCode) {
        try {
            lastKeyMask = 0L;
        } catch (Exception ex) {
        }
    }

    /**
     * Turns a key code into a bit of pendingKeys. Negative codes are mapped through getGameAction
     * first, and codes past the end of keyMasks keep the mask -1. Only positive masks are queued,
     * so unmapped keys are dropped.
     */
    private void queueKey(int keyCode) {
        long mask = -1L;
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }

        // For example, code 1 reads mask 1 and code 35 reads mask 512.
        if (keyCode < keyMasks.length) {
            mask = keyMasks[keyCode];
        }

        if (mask > 0L) {
            synchronized (lock) {
                pendingKeys |= mask;
            }

            // The test covers all pending bits, not just this key's mask, so any accepted key sets
            // lastKeyMask while one of the low four bits is still queued.
            if ((pendingKeys & 15L) != 0L) {
                lastKeyMask = mask;
            }
        }
    }

    /**
     * In splash style 2 it paints, waits delay milliseconds or until a key, switches to title
     * style 1, paints and waits again, then returns control to the midlet's main menu; in any
     * other style it only forces one repaint.
     */
    public void run() {
        try {
            synchronized (new Object()) {
                if (super.style == 2) {
                    repaint();
                    this.serviceRepaints();
                    synchronized (this) {
                        // wait needs the monitor of this canvas, which keyPressed also takes to
                        // call notifyAll.
                        this.wait(delay);
                    }

                    setStyle(1);
                    repaint();
                    this.serviceRepaints();
                    synchronized (this) {
                        this.wait(delay);
                    }

                    super.midlet.returnToMainMenu();
                } else {
                    repaint();
                    this.serviceRepaints();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Makes this canvas current in splash style 2; only a positive delay starts the thread that
     * moves on to the title and main menu, so with 0 the splash stays until something else changes
     * it.
     */
    public void show(int mode, int delay) {
        Display.getDisplay(super.midlet).setCurrent(this);
        redrawAll = true;
        this.mode = mode;
        this.delay = delay;
        setStyle(2);
        if (delay > 0) {
            (new Thread(this)).start();
        }
    }

    /**
     * Draws text in color at the four one-pixel diagonal offsets, then in shadowColor at the given
     * point, giving a one-pixel outline; callers here pass white for shadowColor and black for
     * color, so the text is white edged in black.
     */
    public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int shadowColor, int color, int anchor) {
        graphics.setColor(color);
        --x;
        --y;
        graphics.drawString(text, x, y, anchor);
        x += 2;
        graphics.drawString(text, x, y, anchor);
        y += 2;
        graphics.drawString(text, x, y, anchor);
        x -= 2;
        graphics.drawString(text, x, y, anchor);
        --y;
        graphics.setColor(shadowColor);
        ++x;
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Splits s into lines no wider than width pixels, breaking at newlines, otherwise at the last
     * space that fits, or mid-word when the line has no space. An empty string gives an empty
     * array, two newlines in a row give an empty line, and a trailing newline adds no line.
     */
    public static final String[] wrapText(String s, int width, Font font) {
        int zero = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int length = s.length();
        // Initial capacity is the text's width in whole lines, growing by 4.
        Vector vector = new Vector(font.stringWidth(s) / width, 4);

        while(pos < length) {
            // Adds characters until a newline, the end of the text or the width limit.
            while(pos < length && s.charAt(pos) != '\n' && lineWidth + font.charWidth(s.charAt(pos)) <= width) {
                lineWidth += font.charWidth(s.charAt(pos));
                ++pos;
            }

            int next = pos;
            if (pos < length) {
                // Break at the last space of the line, or mid-word if there is none.
                if (s.charAt(pos) != '\n') {
                    while(pos >= lineStart && s.charAt(pos) != ' ') {
                        --pos;
                    }
                }

                // If the scan found a space or newline, the line ends before it and the next line
                // starts after it, so the space is dropped; if the scan ran past lineStart, the
                // break stays where the width ran out. For "ab cd" where only "ab c" fits, the
                // scan stops at index 2, giving "ab" and then "cd".
                if (pos >= lineStart) {
                    next = pos + 1;
                } else {
                    pos = next;
                }
            }

            vector.addElement(lineStart == pos ? "" : s.substring(lineStart, pos));
            pos = next;
            lineStart = next;
            lineWidth = 0;
        }

        String[] lines = new String[vector.size()];

        for(int k = 0; k < lines.length; ++k) {
            lines[k] = (String)vector.elementAt(k);
        }

        return lines;
    }

    public void setImage(int imageId) {
        setImageWithOffset(imageId, 0);
    }

    /**
     * Keeps the loaded image while the id is unchanged and loads a new one only when it changes; a
     * negative id leaves no image. The header space is not recalculated here, so call this before
     * showDialog or showChoices, which lay out again.
     */
    public void setImageWithOffset(int id, int offset) {
        if (id != imageId) {
            dialogImage = null;
        }

        imageId = id;
        imageOffset = offset;
        if (dialogImage == null && imageId >= 0) {
            dialogImage = midlet.loadImage(imageId, 0);
        }

    }

    /**
     * Swaps the soft commands, removing and adding only those that changed, and remembers both so
     * the next call can remove them.
     */
    public void setCommands(Command leftCmd, Command rightCmd) {
        if (leftCmd != leftCommand) {
            removeCommand(leftCommand);
            if (leftCmd != null) {
                addCommand(leftCmd);
            }
        }

        if (rightCmd != rightCommand) {
            removeCommand(rightCommand);
            if (rightCmd != null) {
                addCommand(rightCmd);
            }
        }

        leftCommand = leftCmd;
        rightCommand = rightCmd;
    }

    public void markDirty() {
        dialogDirty = true;
    }

    /**
     * Closes the dialog and removes its rows, hints, commands and titles; the image and layout are
     * kept, and the backdrop is marked for repaint.
     */
    public void clearDialog() {
        markDirty();
        dialogOpen = false;
        waiting = false;
        choices = null;
        choiceHints = null;
        setCommands(null, null);
        dialogLines[1] = null;
        dialogLines[0] = null;
    }

    /**
     * While waiting, any key only wakes threads waiting on this canvas. Otherwise the inherited
     * handler gets the first chance, then an open dialog gets the key's game action; the screen
     * repaints when either reports the key handled.
     */
    public void handleKey(int keyCode) {
        if (waiting) {
            synchronized (this) {
                this.notifyAll();
            }

        } else {
            boolean handled = false;
            if (handleKeyCode(keyCode)) {
                handled = true;
            } else if (isDialogOpen()) {
                handled = handleCommand(getGameAction(keyCode));
            }

            if (handled) {
                repaint();
            }

        }
    }

    public boolean isDialogOpen() {
        return dialogOpen;
    }

    /**
     * Rows are highlighted only in an open choice dialog, not in list mode.
     */
    public boolean isSelectable() {
        return dialogOpen && !listMode;
    }

    /**
     * Shows wrapped body text as a scrolling list with no highlight. The wrap width leaves padding
     * and spacing on both sides plus 8 pixels for a scrollbar: 240 - 2*(5+5) - 8 = 212.
     */
    public void showDialog(String title, String subtitle, String body, int extra) {
        clearDialog();
        dialogLines[0] = title;
        dialogLines[1] = subtitle;
        choices = wrapText(body, dialogWidth - 2 * (padding + spacing) - (showScrollbar ? 8 : 0), dialogFont);
        layoutDialog();
        dialogOpen = true;
        listMode = true;
    }

    /**
     * Shows items as rows, with right-aligned hints if given, then moves down selection times;
     * each move also sends blankCommand to the midlet, and moves stop at the last reachable row.
     */
    public void showChoices(String title, String subtitle, String[] items, String[] hints, boolean isList, int selection) {
        clearDialog();
        dialogLines[0] = title;
        dialogLines[1] = subtitle;
        choices = items;
        choiceHints = hints;
        layoutDialog();
        dialogOpen = true;
        listMode = isList;

        while(selection > 0) {
            handleCommand(DOWN);
            --selection;
        }

    }

    /**
     * Stores the box insets and colours, then lays out again and repaints, which also resets the
     * selection to 0.
     */
    public void setLayout(int padding, int spacing, boolean showScrollbar, int selectionBg, int selectedColor, int normalColor) {
        this.padding = padding;
        this.spacing = spacing;
        this.showScrollbar = showScrollbar;
        this.selectionBg = selectionBg;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        layoutDialog();
        repaint();
    }

    /**
     * Resets the selection and computes the header, box size and visible row count. The header
     * holds imageOffset when positive, otherwise the image height if the image fits in the top
     * half, plus one line per title. The box loses twice the padding and a line plus 2, then
     * shrinks to the rows that fit: screen 320, header 40, padding 5, spacing 5, 20-pixel lines
     * and 30 choices give 248, then 11 rows, then a 230-pixel box.
     */
    private void layoutDialog() {
        selectedIndex = 0;
        scrollOffset = 0;
        headerHeight = 0;
        if (imageOffset > 0) {
            headerHeight += imageOffset;
        } else if (dialogImage != null && dialogImage.getHeight() <= dialogHeight >> 1) {
            headerHeight += dialogImage.getHeight();
        }

        if (dialogLines[0] != null) {
            int lineH = dialogLineHeight;
            headerHeight += lineH;
            if (dialogLines[1] != null) {
                headerHeight += lineH;
            }
        }

        boxWidth = dialogWidth - padding * 2;
        boxHeight = dialogHeight - headerHeight;
        boxHeight -= padding * 2;
        boxHeight -= dialogLineHeight + 2;
        // With no choices, visibleCount keeps its previous value before the cap below.
        if (choices != null) {
            visibleCount = choices.length;
        }

        visibleCount = Math.min(visibleCount, (boxHeight - 2 * spacing) / dialogLineHeight);
        boxHeight = Math.min(boxHeight, visibleCount * dialogLineHeight + 2 * spacing);
        markDirty();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * UP and DOWN move the selection and return true even when nothing moved; LEFT, RIGHT and FIRE
     * only send the midlet's decrease, increase or select command and return false, as does any
     * other action.
     */
    private boolean handleCommand(int action) {
        boolean handled = false;
        Command command = null;
        switch (action) {
            // In choice mode, scrollOffset drops with the cursor until the cursor is on the
            // window's top row, after which the window scrolls; in list mode scrollOffset stays 0.
            case UP:
                if (selectedIndex > 0) {
                    --selectedIndex;
                    if (!listMode && scrollOffset > 0) {
                        --scrollOffset;
                    }

                    command = blankCommand;
                }

                handled = true;
                break;
            case LEFT:
                command = midlet.decreaseCommand;
                break;
            case RIGHT:
                command = midlet.increaseCommand;
                break;
            case DOWN:
                // In list mode the top row stops once the last row is visible: 30 rows with 11
                // visible let selectedIndex reach 19. In choice mode the cursor moves down the
                // window first, and the window scrolls once the cursor is on the bottom row.
                int last = choices.length - 1;
                if (listMode) {
                    last -= visibleCount - 1;
                }

                if (selectedIndex < last) {
                    ++selectedIndex;
                    if (!listMode && scrollOffset < visibleCount - 1) {
                        ++scrollOffset;
                    }

                    command = blankCommand;
                }

                handled = true;
                break;
            case FIRE:
                command = List.SELECT_COMMAND;
                break;
            default:
                handled = false;
        }

        if (command != null) {
            midlet.commandAction(command, this);
        }

        return handled;
    }

    /**
     * Fills the rounded box with selectionBg and draws visibleCount rows starting at selectedIndex
     * minus scrollOffset, then a scrollbar when rows are hidden; font and colour are restored and
     * the clip is reset to the full dialog.
     */
    private void paintDialog(Graphics graphics) {
        int color = graphics.getColor();
        Font font = graphics.getFont();
        graphics.setFont(dialogFont);
        graphics.setClip(padding, padding, boxWidth, boxHeight + headerHeight);
        graphics.setColor(selectionBg);
        graphics.fillRoundRect(padding, padding, boxWidth, boxHeight + headerHeight, 10, 10);
        int first = selectedIndex - scrollOffset;
        int end = first + visibleCount;
        int textX = padding + spacing;
        int hintX = dialogWidth - textX - 2;
        int textY = padding + headerHeight + spacing;

        int rowColor;
        for(int row = first; row < end; ++row) {
            if (isSelectable() && row == selectedIndex) {
                rowColor = selectedColor;
            } else {
                rowColor = normalColor;
            }

            graphics.setColor(rowColor);
            graphics.drawString(choices[row], textX, textY, Graphics.TOP | Graphics.LEFT);
            if (choiceHints != null) {
                graphics.drawString(choiceHints[row], hintX, textY, Graphics.TOP | Graphics.RIGHT);
            }

            textY += dialogLineHeight;
        }

        if (choices.length > visibleCount && showScrollbar) {
            int barX = padding + boxWidth - 5;
            int barTop = padding + headerHeight + 5;
            int barW = 2;
            int barH = boxHeight - 10;
            // The thumb's position and length are proportional to the rows: with 30 rows, 11
            // visible, the first at 19 and a 220-pixel track, it starts 139 pixels down and is 80
            // pixels long.
            int thumbY = first * barH / choices.length;
            int thumbH = visibleCount * barH / choices.length;
            graphics.setColor(0);
            graphics.fillRect(barX, barTop, barW, barH);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(barX, barTop + thumbY, barW, thumbH);
        }

        graphics.setClip(0, 0, dialogWidth, dialogHeight);
        graphics.setFont(font);
        graphics.setColor(color);
    }
}
