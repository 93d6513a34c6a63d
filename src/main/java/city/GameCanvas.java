/*
 * Shows one laid-out CityScene page on an MIDP canvas and turns keys, pointer taps and soft
 * commands into scrolling, cursor moves, link actions, undo/redo and ON scripts. The scene field
 * is null until setContext installs a page, and nearly every method reads it, so setContext must
 * come first. setContext also rebuilds the command set, and starts the screen effect, the sound
 * worker, the timeout deadline and any auto script. While an effect, caption or deadline is
 * active, paint schedules run() through Display.callSerially, and run() fires the timed link when
 * the deadline passes. Key input is first mapped into a small code set by keyCode, may be
 * rewritten by an ON script, and is then acted on by dispatchKey.
 */
package city;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener, Runnable {

    public Main main = null;
    /**
     * When true, commandAction ignores every command except exit, buildCommandMask offers only
     * exit, dispatchKey skips star, hash, undo and redo, and setContext starts no screen effect.
     */
    public boolean blocked = false;
    /**
     * Set only for info contexts; hideNotify then calls main.abort().
     */
    public boolean abortOnHide = false;
    public CityScene scene = null;
    /**
     * Pixel offset of the view's top into the scene. setScroll keeps it within 0..maxScroll, and
     * maxScroll is the scene height minus the canvas height, never below 0.
     */
    public int scroll = 0;
    public int maxScroll = 0;
    /**
     * Extra rows that one pageUp/pageDown step moves. It is 1 after a press or release, grows by
     * one on each keyRepeated, and is set to 100 for the single long step in dispatchKey.
     */
    private int repeatCount = 1;
    /**
     * 1-based link key drawn with its pressed image in the next frame, or -1 for none.
     */
    private int highlightKey = -1;
    /**
     * Last mask from buildCommandMask; setContext rebuilds the soft commands only when a new mask
     * differs from it.
     */
    public int commandMask = 0;
    private ScreenEffect effect = null;
    public TimedCaption caption = null;
    public SoundThread worker = null;
    /**
     * Timer fields in milliseconds. A value of 0 means the timer is off, and run() fires once the
     * current time reaches deadline.
     */
    public long startTime = 0;
    private long lastTime = 0;
    public long deadline = 0;
    /**
     * Counts nested auto-script runs. setContext starts another only while this is below 3, and
     * the finally block restores the count even if dispatch throws.
     */
    private int autoDepth = 0;
    /**
     * Set by the lock command. Key and pointer handlers then return early, and buildCommandMask
     * yields only unlock plus exit.
     */
    private boolean keysLocked = false;

    public GameCanvas(Main m) {
        main = m;
        setCommandListener(this);
    }

    /**
     * Installs st as the current page. st must not be null. swap, or a page without row data,
     * makes TextLayouter lay it out again at the current canvas size; otherwise st is used as is.
     */
    public synchronized void setContext(CityScene st, int effectArg, boolean swap, boolean save, boolean info) {
        highlightKey = -1;
        effect = null;

        if(swap || st.m_abRows_htm == null)
            scene = new TextLayouter(main, st, getWidth(), getHeight()).state;
        else scene = st;

        // Scroll is left untouched only when showMode is 1 and no effect was passed. Otherwise
        // save resets it to the top and a plain switch restores the page's saved offset.
        if(scene.m_style.showMode != 1 || effectArg != 0)
            if(save)
                scroll = 0;
            else scroll = st.m_iScroll;

        if(info) {
            abortOnHide = true;
            blocked = true;
        } else {
            abortOnHide = false;
            blocked = (scene.m_data.isHidden(scene.m_iIndex));
        }

        // Everything below needs row and link data. If they are missing, the page is installed
        // with no commands changed and no effect, timer or cursor set up.
        if(isReady()) {
            maxScroll = maxScrollFor(getHeight());

            int options = main.settings.m_aiOption[0];
            int mask;

            // All commands are removed and then re-added in this fixed order, so the displayed set
            // always matches the new mask bits.
            if((mask = buildCommandMask(options, main.settings.m_aiOption[1])) != commandMask) {
                commandMask = mask;

                removeCommand(Main.selectCommand);
                removeCommand(Main.lockCommand);
                removeCommand(Main.ulockCommand);
                removeCommand(Main.helpCommand);
                removeCommand(Main.storageCommand);
                removeCommand(Main.exitCommand);
                removeCommand(Main.starCommand);
                removeCommand(Main.hashCommand);
                removeCommand(Main.prevCommand);
                removeCommand(Main.rCommand);
                removeCommand(Main.backCommand);

                if((commandMask & 0x10) != 0)
                    addCommand(Main.selectCommand);

                if((commandMask & 0x40) != 0)
                    addCommand(Main.ulockCommand);

                if((commandMask & 8) != 0) {
                    addCommand(Main.starCommand);
                    addCommand(Main.hashCommand);
                    addCommand(Main.prevCommand);
                    addCommand(Main.rCommand);
                }

                if((commandMask & 1) != 0)
                    addCommand(Main.helpCommand);

                if((commandMask & 4) != 0)
                    addCommand(Main.storageCommand);

                if((commandMask & 0x80) != 0)
                    addCommand(Main.backCommand);

                if((commandMask & 0x20) != 0)
                    addCommand(Main.lockCommand);

                if((commandMask & 2) != 0)
                    addCommand(Main.exitCommand);
            }

            // Bit 4 of the main options turns effects off. A non-zero effectArg replaces the
            // style's effect: effectArg - 1 carries the type in bits 8-15 and the parameter in
            // bits 0-7. The undo paths build it as (type << 8 | param) + 1, so type 3 with param 5
            // gives 0x0306, which decodes back to 3 and 5.
            if(!blocked && (options & 4) == 0) {
                int efftype = scene.m_style.effectType;
                int effparam = scene.m_style.effectParam;
                if(effectArg != 0) {
                    effparam = (effectArg - 1) & 0xFF;
                    efftype = ((effectArg - 1) >> 8) & 0xFF;
                }
                if(efftype != 0)
                    effect = new ScreenEffect(this, efftype, effparam);
            }

            // Bit 0x800 of the main options disables sound workers.
            boolean workersOn = (options & 0x800) == 0;
            // A running worker survives only when workers are enabled, the new page has no sound
            // and keepSound is non-zero.
            if((workersOn == false) || (scene.m_sound != null) || (scene.m_style.keepSound == 0))
                worker = null;

            boolean createWorker = (workersOn && (scene.m_sound != null));

            // Timers run only for a page with a timeout reached without an effect argument. A
            // negative timeout counts from startTime, so startTime 10000 with timeout -3000 gives
            // deadline 13000. A positive timeout counts from lastTime. The start time is reset
            // only when a worker is created or no timer was running, so a chain of timed pages
            // keeps its original start. A new sound adds 5000 ms.
            if((scene.m_style.timeout != 0) && (effectArg == 0)) {
                if(!ScriptEngine.m_bScriptError) {
                    if(createWorker || (startTime == 0))
                        startTime = lastTime = System.currentTimeMillis();
                    if(scene.m_style.timeout < 0)
                        deadline = startTime - scene.m_style.timeout;
                    else deadline = lastTime + scene.m_style.timeout;
                    if(createWorker)
                        deadline += 5000;
                } else deadline = lastTime = startTime = 0;
            } else deadline = lastTime = startTime = 0;

            if(createWorker) {
                worker = new SoundThread(this, scene.m_sound);
                worker.start();
            }

            if(scene.m_style.vibrate != -1)
                main.display.vibrate(scene.m_style.vibrate);

            // With no cursor, the first visible link is selected. When the page is at the top and
            // the restored cursor's line is not visible, the cursor is cleared and the first
            // visible link is chosen instead.
            if(scene.m_iCursor == 0)
                selectCursor(true);
            else if(scroll == 0 && !selectIfVisible(lineByKey(scene.m_iCursor))) {
                scene.m_iCursor = 0;
                selectCursor(true);
            }

            repaint();

            // The auto script receives the key number of nextLink, and its result is handled like
            // a key press. It may start a timer if none is running, so showElapsed has a base.
            if(scene.m_style.m_iOnAuto != -1 && autoDepth < 3) {
                if(startTime == 0)
                    startTime = lastTime = System.currentTimeMillis();
                autoDepth++;
                int ttl = runOnScript(scene.m_style.m_iOnAuto, keyNumber(scene.m_style.nextLink));
                try { dispatchKey(ttl); } finally { autoDepth--; }
            }
        }
    }

    /**
     * Clamps n, for example to 200 when maxScroll is 200 and n is 350, and returns the clamped
     * value. Moving down selects the next visible link and moving up the previous one. When
     * already pinned at the top or the bottom, the cursor still moves toward that edge.
     */
    public int setScroll(int n) {
        int s = scroll;
        scroll = Math.max(0, Math.min(maxScroll, n));
        if(scroll > s) { // вниз
            selectCursor(true);
            scene.m_bRepaint = true;
        } else if(scroll < s) { // вверх
            selectPrev();
            scene.m_bRepaint = true;
        } else if(scroll == 0)
            selectPrev();
        else if(scroll == maxScroll)
            selectCursor(true);
        return scroll;
    }

    /**
     * n 0 restarts the timeout from the style. A positive n is an absolute offset from startTime.
     * A negative n is a delay from now: with startTime 1000, now 4000 and n -500, the deadline is
     * 4500 and 3500 is returned.
     */
    public int setNext(int n) {
        if(n == 0) {
            if(scene.m_style.timeout < 0)
                deadline = startTime - scene.m_style.timeout;
            else deadline = System.currentTimeMillis() + scene.m_style.timeout;
        } else if(n > 0)
            deadline = startTime + n;
        else deadline = System.currentTimeMillis() - n;
        return (int)(deadline - startTime);
    }

    /**
     * Milliseconds since startTime; meaningful only while a timer is running.
     */
    public int elapsed() {
        return (int)(System.currentTimeMillis() - startTime);
    }

    // bits: 1 help, 2 exit, 4 store, 8 star/root/undo/redo, 0x10 select, 0x20 lock, 0x40 unlock, 0x80 back
    private int buildCommandMask(int mainmask, int mask2) {
        int mask = 0;
        // Bit 0x20 of the main options hides exit. Every other bit waits until the page is not
        // blocked.
        if((mainmask & 0x20) == 0)
            mask |= 2;
        if(blocked)
            return mask;
        // Bit 4 of the second options enables locking. While keys are locked, unlock and exit are
        // the only commands.
        if((mask2 & 4) != 0) {
            if(keysLocked)
                return mask | 0x40;
            mask |= 0x20;
        }
        mask |= 0x80;
        if(scene.m_data.isNotHelp(scene.m_iIndex))
            mask |= 1;
        if(scene.m_data.isEnabled(scene.m_iIndex))
            mask |= 4;
        if((mainmask & 0x200000) != 0)
            mask |= 8;
        // Select appears only when bit 1 of the second options is clear and bit 2 is set.
        if((mask2 & 1) == 0 && (mask2 & 2) != 0)
            mask |= 0x10;
        return mask;
    }

    public boolean isReady() {
        return (scene.m_abRows_htm != null && scene.m_aiLinks_htm != null);
    }

    /**
     * Writes the live scroll back into the scene, so history, help and storage keep the reading
     * position.
     */
    public CityScene getContext() {
        scene.m_iScroll = scroll;
        return scene;
    }

    /**
     * A null text removes any caption. The color is 0xRRGGBB and dt is its duration in
     * milliseconds.
     */
    public void notify(String text, int color, int dt) {
        caption = (text != null)? new TimedCaption(this, text, color, dt) : null;
        repaint();
    }

    public void notifyMessage(String text, int dt) {
        notify(text, 0x0000D0, dt);
    }

    public void notifyMessage(String text) {
        notify(text, 0x0000D0, 1600);
    }

    public void notifyOK(String text) {
        notify(text, 0xD000, 1600);
    }

    public void notifyError(String text) {
        notify(text, 0xD00000, 1600);
    }

    /**
     * Runs on the UI thread through callSerially. reset asks for another pass without drawing;
     * repaint draws, and paint then schedules the next pass.
     */
    public void run() {
        boolean reset = false;
        boolean repaint = false;

        if(caption != null) {
            // calc returning true makes this pass reschedule without drawing; false means the
            // caption needs a redraw.
            if(caption.calc())
                reset = true;
            else repaint = true;
        }

        if(effect != null) {
            effect.calc();
            repaint = true;
        }

        if(!ScriptEngine.m_bScriptError && deadline != 0) {
            long time = System.currentTimeMillis();
            // When the deadline passes, lastTime takes the scheduled moment instead of the current
            // time, so a following positive timeout does not drift. The timer is cleared before
            // the auto script or nextLink runs, and next is passed as true. No further pass is
            // scheduled here.
            if(time >= deadline) {
                stopEffect();
                lastTime = deadline;
                deadline = 0;
                if(scene.m_style.m_iOnAuto != -1) {
                    dispatchKey(runOnScript(scene.m_style.m_iOnAuto, keyNumber(scene.m_style.nextLink)));
                } else gotoIndex(scene.m_style.nextLink, true);
                return;
            } else reset = true;
        }

        if(repaint) {
            repaint();
            return;
        }

        if(reset) {
            main.display.callSerially(this);
            return;
        }

        repaint();
    }

    public void commandAction(Command c, Displayable s) {
        // Clears the global script-error flag, so scripts run again after an error once the user
        // acts.
        ScriptEngine.m_bScriptError = false;

        // Exit is checked before blocked, so it works on every page.
        if(c == Main.exitCommand) {
            main.exit(true);
            return;
        }

        if(blocked)
            return;

        if(c == Main.helpCommand) {
            CityScene ctx = getContext();
            main.history.setUndo(ctx);
            main.help(ctx);
            return;
        }

        if(c == Main.storageCommand) {
            CityScene ctx = getContext();
            main.history.setUndo(ctx);
            main.hran(ctx);
            return;
        }

        // Back and prev pass the style's undo effect, packed as described in setContext, so the
        // previous page opens with that transition.
        if(c == Main.prevCommand || c == Main.backCommand) {
            int undo = (scene.m_style.undoEffectType << 8) | scene.m_style.effectParam;
            main.undo(getContext(), undo + 1);
            return;
        }

        if(c == Main.rCommand) {
            main.redo(getContext());
            return;
        }

        if(c == Main.starCommand) {
            main.history.setUndo(getContext());
            main.star(true);
            return;
        }

        if(c == Main.hashCommand) {
            // The first hash press only stops a running timer or sound; the next one goes to the
            // root page.
            if(worker != null || startTime != 0) {
                worker = null;
                deadline = lastTime = startTime = 0;
                return;
            }
            main.root();
            return;
        }

        // Lock and unlock change keysLocked, which decides the mask that buildCommandMask returns.
        if(c == Main.lockCommand) {
            keysLocked = true;
            main.setDisplay(getContext());
            return;
        }

        if(c == Main.ulockCommand) {
            keysLocked = false;
            main.setDisplay(getContext());
            return;
        }

        if(c == Main.selectCommand && scene.m_iCursor != 0)
            gotoIndex(scene.m_iCursor - 1, false);
    }

    /**
     * Only maxScroll is updated; scroll is not clamped here.
     */
    public void sizeChanged(int w, int h) {
        maxScroll = maxScrollFor(h);
    }

    public void paint(Graphics g) {
        if(!isReady())
            return;

        boolean repaint;
        // setClip returns false once the effect has finished, and the effect is then dropped.
        if(effect != null) {
            if((repaint = effect.setClip(g)) == false) {
                effect = null;
            }
        } else repaint = false;

        // Drawing order is background and line backgrounds, scene layer 1, text rows, then scene
        // layer 0 on top.
        paintBackground(g);

        scene.paint(g, 1);

        g.setColor(0);
        int y = 0;
        // y0 and y1 are the clip edges in scene coordinates. Byte 0 of each row is its height, so
        // the first loop skips every row that ends at or above the clip top.
        int y0 = g.getClipY() + scroll;
        int y1 = y0 + g.getClipHeight();

        int index = 0;
        while(index < scene.m_abRows_htm.length) {
            int y2 = y + (scene.m_abRows_htm[index][0] & 0xFF);
            if(y2 > y0)
                break;
            y = y2;
            index++;
        }

        while(index < scene.m_abRows_htm.length) {
            if(y >= y1)
                break;
            y = paintRow(g, y, scene.m_abRows_htm[index]);
            index++;
        }

        scene.paint(g, 0);

        highlightKey = -1;

        if(caption != null) {
            if(caption.paint(g) == false)
                caption = null;
            else repaint = true;
        }

        // Keeps run() being called while an effect or caption animates or a deadline is pending.
        if(repaint || deadline != 0)
            main.display.callSerially(this);
    }

    /**
     * stopEffect runs even with keys locked, so a press still stops vibration and removes a
     * caption.
     */
    public void keyPressed(int code) {
        stopEffect();

        if(keysLocked)
            return;

        ScriptEngine.m_bScriptError = false;

        int key = keyCode(code);

        if(scene.m_style.m_iOnKey != -1) {
            // Fire on a selected link is turned into that link's key number before the ON-key
            // script sees it. The script's result replaces the key, and -1 does nothing.
            if(key == 16 && scene.m_iCursor != 0)
                key = keyNumber(scene.m_iCursor - 1);
            key = runOnScript(scene.m_style.m_iOnKey, key);
        }

        dispatchKey(key);
    }

    /**
     * Acts on a key code. 1-9 open links 0-8. 0 opens the tenth link when there are more than
     * nine, and otherwise shows the elapsed time. Codes above 20 open link key - 11, so 21 opens
     * link 10, which keyNumber maps back to 21.
     */
    private void dispatchKey(int key) {
        repeatCount = 1;

        if(key >= 1 && key <= 9) {
            gotoIndex(key - 1, false);
            return;
        }

        if(key == 0) {
            if(scene.m_aiLinks_htm.length > 9)
                gotoIndex(9, false);
            else showElapsed();
            return;
        }

        if(key > 20) {
            gotoIndex(key - 11, false);
            return;
        }

        if(!blocked && key == 10) {
            main.history.setUndo(getContext());
            main.star(true);
            return;
        }

        if(!blocked && key == 11) {
            if(worker != null || startTime != 0) {
                worker = null;
                deadline = lastTime = startTime = 0;
                return;
            }
            main.root();
            return;
        }

        if(key == 13) {
            pageUp();
            return;
        }

        if(key == 15) {
            pageDown();
            return;
        }

        if(!blocked && key == 12) {
            int undo = (scene.m_style.undoEffectType << 8) | scene.m_style.effectParam;
            main.undo(getContext(), undo + 1);
            return;
        }

        if(!blocked && key == 14) {
            // Without redo, right jumps a screen: repeatCount 100 lets offsetFor add rows until
            // the screen height bounds it.
            if(main.history.hasRedo())
                main.redo(getContext());
            else {
                repeatCount = 100;
                pageDown();
                repeatCount = 1;
            }
            return;
        }

        if(key == 16 && scene.m_iCursor != 0)
            gotoIndex(scene.m_iCursor - 1, false);
    }

    /**
     * The release script gets the key code; its result is ignored.
     */
    public void keyReleased(int code) {
        repeatCount = 1;
        if(keysLocked)
            return;
        if(!ScriptEngine.m_bScriptError && scene.m_style.m_iOnRelease != -1)
            runOnScript(scene.m_style.m_iOnRelease, keyCode(code));
    }

    /**
     * Only up and down act on repeats. Each repeat raises repeatCount, so scrolling speeds up
     * while the key is held.
     */
    public void keyRepeated(int code) {
        if(keysLocked)
            return;
        repeatCount++;

        int key = keyCode(code);

        if(scene.m_style.m_iOnKey != -1)
            key = runOnScript(scene.m_style.m_iOnKey, key);

        dispatchRepeat(key);
    }

    private void dispatchRepeat(int key) {
        if(key == 13)
            pageUp();
        else if(key == 15)
            pageDown();
    }

    public void pointerPressed(int x, int y) {
        repeatCount = 1;

        if(keysLocked)
            return;

        ScriptEngine.m_bScriptError = false;

        stopEffect();

        // Bit 0x200000 is set on the first tap and stays set. The earlier value decides whether an
        // empty-area tap shows a notice or the elapsed time, and buildCommandMask adds the
        // star/hash group once it is set.
        int mask = main.settings.m_aiOption[0];
        main.settings.m_aiOption[0] |= 0x200000;

        int key;
        // Order of checks: the stylus script on a hit found in scene coordinates, then the top and
        // bottom tap zones, then a link on the tapped row. The tapped link becomes the cursor and
        // is dispatched like its number key.
        if(scene.m_style.m_iOnStilus != -1 && (key = scene.findSmile(-1, x, y + scroll)) != -1) {
            dispatchKey(runOnScript(scene.m_style.m_iOnStilus, key));
        } else if(inTapZone(x, y, true))
            pageUp();
        else if(inTapZone(x, y, false))
            pageDown();
        else if((key = keyAtY(y)) != 0) {
            scene.m_iCursor = key;
            repaint();
            key = keyNumber(key - 1);
            if(scene.m_style.m_iOnKey != -1)
                key = runOnScript(scene.m_style.m_iOnKey, key);
            dispatchKey(key);
        } else if((mask & 0x200000) == 0) {
            notifyMessage("\u0421\u0442\u0438\u043b\u0443\u0441");
            repaint();
        } else showElapsed();
    }

    public void stopEffect() {
        // vibrate(0) stops a vibration started by this page's style.
        if(scene.m_style.vibrate > 0)
            main.display.vibrate(0);
        if(effect != null || caption != null) {
            effect = null;
            caption = null;
            repaint();
        }
    }

    /**
     * Dropping the worker reference and zeroing the timers stops the timeout when the canvas is
     * hidden.
     */
    public void hideNotify() {
        worker = null;
        deadline = lastTime = startTime = 0;
        if(abortOnHide)
            main.abort();
    }

    /**
     * Indices past the link table are ignored. next is true only for timeout navigation.
     */
    private void gotoIndex(int index, boolean next) {
        if(index < scene.m_aiLinks_htm.length) {
            // highlightKey draws the pressed key image. serviceRepaints forces that frame out
            // before applyAction() replaces the scene, and paint() clears the highlight after one frame.
            highlightKey = index + 1;
            repaint();
            serviceRepaints();
            scene.m_data.applyAction(getContext(), scene.m_aiLinks_htm[index], scene.m_aiLinkArgs_htm[index], next);
        }
    }

    private void showElapsed() {
        if(startTime != 0) {
            int elapsed = (int)(System.currentTimeMillis() - startTime) + 50;
            int s = elapsed / 1000;
            int ms = elapsed % 1000;
            // Rounds to tenths (the 50 added above), so 12345 ms shows "+12.3" and 1960 ms "+2.0".
            ms = ms / 100;
            notifyMessage("+" + s + '.' + ms);
            repaint();
        }
    }

    /**
     * y is a screen baseline, as passed to paintCommand, and is shifted back to scene coordinates.
     * Returns the cursor's line only when that baseline falls inside it.
     */
    private TextLine cursorLine(int y) {
        TextLine line = lineByKey(scene.m_iCursor);
        if(line != null) {
            int y1 = y + scroll;
            if(y1 >= line.top && y1 < line.bottom)
                return line;
        }
        return null;
    }

    // 0 - cursor moved, 1 - scroll, 3 - scroll and move cursor
    private int seekCursor(boolean prev) {
        // The neighbour is used only when it lies fully on screen. Otherwise, if the current
        // cursor line still extends past the edge in the moving direction, 1 lets the scroll
        // reveal more of it; in all other cases 3 also moves the cursor after the scroll.
        TextLine line = prev? prevVisible() : nextVisible();
        if(line == null)
            return 1;
        else {
            int h = getHeight();
            int y0 = line.top - scroll;
            int y1 = line.bottom - scroll;
            if(y0 >= 0  && y1 <= h) {
                scene.m_iCursor = line.m_iKey;
                repaint();
                return 0;
            } else {
                line = lineByKey(scene.m_iCursor);
                if(line == null)
                    return 3;
                else if(prev) { // вверх
                    if((line.top - scroll) < 0)
                        return 1;
                    else return 3;
                } else {
                    if((line.bottom - scroll) > h)
                        return 1;
                    else return 3;
                }
            }
        }
    }

    /**
     * True when at least one pixel overlaps: top 90, bottom 110, scroll 100 and height 200 give
     * 0..10, which is visible.
     */
    private boolean isVisible(TextLine line) {
        if(line != null) {
            int h = getHeight();
            int y0 = Math.max(0, line.top - scroll);
            int y1 = Math.min(h, line.bottom - scroll);
            return (y1 > y0);
        }
        return false;
    }

    private boolean selectIfVisible(TextLine line) {
        if(isVisible(line)) {
            scene.m_iCursor = line.m_iKey;
            repaint();
            return true;
        }
        return false;
    }

    private void selectPrev() {
        selectIfVisible(prevVisible());
    }

    /**
     * selectCursor(false) does nothing, so callers pass down = false to keep the cursor.
     */
    private void selectCursor(boolean down) {
        if(down) {
            selectIfVisible(nextVisible());
        }
    }

    private TextLine lineByKey(int key) {
        int index = indexOfKey(key);
        if(index != -1)
            return scene.m_lines[index];
        return null;
    }

    /**
     * Searches upward from the cursor's line and skips lines with key 0, which have no link. With
     * no cursor, nothing is found.
     */
    private TextLine prevVisible() {
        int index = indexOfKey(scene.m_iCursor);
        if(index > 0) {
            for(int i = index - 1; i >= 0; i--) {
                TextLine line = scene.m_lines[i];
                if(line.m_iKey == 0)
                    continue;
                if(isVisible(line))
                    return line;
            }
        }
        return null;
    }

    private TextLine nextVisible() {
        int index = indexOfKey(scene.m_iCursor);
        for(int i = index + 1; i < scene.m_lines.length; i++) {
            TextLine line = scene.m_lines[i];
            if(line.m_iKey == 0)
                continue;
            if(isVisible(line))
                return line;
        }
        return null;
    }

    /**
     * Returns -1 when the scene has no cursor (m_bCursor false) or key is outside 1..link count,
     * which turns off all cursor navigation.
     */
    private int indexOfKey(int key) {
        if(scene.m_bCursor && key > 0 && key <= scene.m_aiLinks_htm.length) {
            for(int i = 0; i < scene.m_lines.length; i++) {
                TextLine line = scene.m_lines[i];
                if(line.m_iKey == key)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Tap zones are the right fifth of the width at the top or bottom fifth of the height. On
     * 240x320 that is x >= 192 with y <= 64 or y >= 256.
     */
    private boolean inTapZone(int x, int y, boolean top) {
        if(x >= getWidth() - getWidth() / 5) {
            int y0 = getHeight() / 5;
            if(top)
                return (y <= y0);
            else return (y >= getHeight() - y0);
        } else return false;
    }

    private int keyAtY(int y) {
        y += scroll;
        int y0 = 0;
        for(int row = 0; row < scene.m_abRows_htm.length; row++) {
            byte[] line = scene.m_abRows_htm[row];
            int y1 = y0 + (line[0] & 0xFF);
            // Both ends are inclusive, so a y exactly on a boundary matches the upper row. Returns
            // 0 when no row or row action matches.
            if(y >= y0 && y <= y1)
                return actionOf(line);
            y0 = y1;
        }
        return 0;
    }

    /**
     * Row bytes after the two header bytes come in cells: a width byte, a length byte, then length
     * command bytes. Returns the byte after the first command 96, the 1-based link key, or 0.
     */
    private int actionOf(byte[] line) {
        for(int i = 2; i < line.length;) {
            i++;
            int len = line[i++] & 0xFF;
            int cmd = (len != 0)? line[i] & 0xFF : 0;
            if(cmd == 96)
                return line[i + 1] & 0xFF;
            i += len;
        }
        return 0;
    }

    private void paintBackground(Graphics g) {
        int options = main.settings.m_aiOption[0];

        if(scene.m_background == null)
            return;

        int w = getWidth();
        int h = getHeight();

        // The loops below assume m_lines is ordered top to bottom. They paint only lines that
        // overlap the clip, passing the cursor key so the selected line can draw its highlight.
        scene.m_background.erase(g, scroll, options, w, h, 0);

        if(scene.m_lines == null)
            return;

        int y0 = g.getClipY() + scroll;
        int y1 = y0 + g.getClipHeight();

        int index = 0;
        TextLine line;

        w = getWidth();

        while(index < scene.m_lines.length) {
            line = scene.m_lines[index];
            if(line.bottom > y0)
                break;
            index++;
        }

        while(index < scene.m_lines.length) {
            line = scene.m_lines[index];
            if(line.top >= y1)
                break;
            line.paint(g, scroll, options, w, w, h, scene.m_iCursor);
            index++;
        }
    }

    private int maxScrollFor(int h) {
        return Math.max(0, scene.getHeight() - h);
    }

    /**
     * At the top, only the cursor moves. If seekCursor moved the cursor (bit 0 clear), nothing
     * scrolls. Otherwise a row taller than half the screen that starts above the view is aligned
     * to its top, so it is read from its start; any other row goes back repeatCount + 1 rows.
     */
    private void pageUp() {
        if(scroll == 0) {
            selectPrev();
            return;
        }

        int mask = seekCursor(true);

        if((mask & 1) == 0)
            return;

        int y = 0;
        int max = getHeight() / 2;
        int row = 0;

        while(row < scene.m_abRows_htm.length) {
            byte[] line = scene.m_abRows_htm[row];
            int y2 = y + (line[0] & 0xFF);
            if(y2 > scroll) {
                if((line[0] & 0xFF) > max && y < scroll)
                     scroll = y;
                else scroll = scrollBefore(row);
                break;
            }
            y = y2;
            row++;
        }

        if((mask & 2) != 0)
            selectPrev();

        repaint();
    }

    /**
     * Top of row (row - repeatCount - 1), at least row 0. With row 5 and repeatCount 1, it is the
     * sum of the heights of rows 0-2, which is the top of row 3.
     */
    private int scrollBefore(int row) {
        row = Math.max(0, row - repeatCount - 1);
        int y = 0;
        for(int i = 0; i < row; i++)
            y += (scene.m_abRows_htm[i][0] & 0xFF);
        return y;
    }

    /**
     * A row taller than half the screen that starts below the current top and runs past the bottom
     * is scrolled to its top. Otherwise the first row at or below the view bottom becomes visible
     * together with the rows offsetFor adds. With height 300, scroll 0 and rows of 20, the row at
     * 300 ends at 320, one more row makes 340, and scroll becomes 40. With no such row, the view
     * goes to maxScroll.
     */
    private void pageDown() {
        if(scroll == maxScroll) {
            selectCursor(true);
            return;
        }

        int mask = seekCursor(false);

        if((mask & 1) == 0)
            return;

        boolean down = (mask & 2) != 0;

        int yEnd = scroll + getHeight();
        int y = 0;
        int max = getHeight() / 2;

        for(int row = 0; row < scene.m_abRows_htm.length; row++) {
            byte[] line = scene.m_abRows_htm[row];
            int length = line[0] & 0xFF;
            int y2 = y + length;
            if(length > max && y2 > yEnd && y > scroll) {
                scroll = y;
                selectCursor(down);
                repaint();
                return;
            } else if(y >= yEnd) {
                int h = getHeight();
                int y0 = offsetFor(y2, h - length, row + 1);
                scroll = y0 - h;
                selectCursor(down);
                repaint();
                return;
            }
            y = y2;
        }

        scroll = maxScroll;
        selectCursor(down);
        repaint();
    }

    /**
     * Adds the heights of up to repeatCount rows from startRow while the total stays at or below
     * maxHeight. Returns baseline plus that total, the new view bottom.
     */
    private int offsetFor(int baseline, int maxHeight, int startRow) {
        int offset = 0;
        int end = Math.min(scene.m_abRows_htm.length, startRow + repeatCount);
        for(int row = startRow; row < end; row++) {
            byte[] line = scene.m_abRows_htm[row];
            int y = offset + (line[0] & 0xFF);
            if(y > maxHeight)
                break;
            offset = y;
        }
        return baseline + offset;
    }

    /**
     * Byte 0 is the row height and byte 1 its baseline offset; cells follow as in actionOf. Each
     * cell is drawn at x with its screen baseline. Returns the next row's top.
     */
    private int paintRow(Graphics g, int y, byte[] line) {
        int x = 0;
        int i = 0;
        int y2 = y + (line[i++] & 0xFF);
        int y1 = y + (line[i++] & 0xFF);
        while(i < line.length) {
            int x1 = x + (line[i++] & 0xFF);
            int len = line[i++] & 0xFF;
            if(len != 0) {
                paintCommand(g, x, y1 - scroll, x1, line, i, i + len);
            }
            x = x1;
            i += len;
        }
        return y2;
    }

    private void paintCommand(Graphics g, int x, int y, int x1, byte[] line, int i, int j) {
        int option;
        // Bit 0x80 draws image (option & 0x7F) with its bottom-left on the baseline. Options
        // 0x40-0x5F draw two one-pixel rules just above the baseline unless bit 0x20000 of the
        // main options is set.
        if(((option = line[i++] & 0xFF) & 0x80) != 0) {
            Image img = scene.m_data.loadImage(option & 0x7F);
            if(img != null)
                g.drawImage(img, x, y, Graphics.BOTTOM | Graphics.LEFT);
        } else if((option & 0xC0) == 0x40) {
            if((option & 0xE0) == 0x40) {
                if((main.settings.m_aiOption[0] & 0x20000) == 0) {
                    g.setColor(0xD0D0D0);
                    g.fillRect(x, y - 2, x1 - x, 1);
                    g.setColor(0x000000);
                    g.fillRect(x, y - 1, x1 - x, 1);
                }
            } else if(option == 96) {
                int key = line[i] & 0xFF;
                int cy = y + main.cellPainter.getBottom();
                int cx = x + 2;
                boolean down = false;
                Image pressed;
                Image normal;
                if(key == highlightKey) {
                    pressed = scene.m_style.getKeyPressedImage(key);
                    if(pressed == null)
                        pressed = main.getKeyPressedImage(key);
                    down = true;
                    normal = pressed;
                } else {
                    normal = scene.m_style.getKeyImage(key);
                    pressed = null;
                    if(normal == null)
                        normal = main.getKeyImage(key);
                }
                CellPainter cell = main.cellPainter;
                if(normal == null) {
                    cell.paint(g, key, cx, cy, down);
                } else g.drawImage(normal, cx, cy + cell.getDy(normal), Graphics.BOTTOM | Graphics.LEFT);
            } else if(option == 120) {
                int percent = line[i];
                int w = getWidth() - 10;
                int p = percent * w / 100;
                int m = w - p;
                if(p > 0) {
                    g.setColor(0x000000);
                    g.fillRect(5, y - 10 + 2, p, 6);
                }
                if(m > 0) {
                    g.setColor(0xE0E0E0);
                    g.fillRect(5 + p, y - 10 + 2, m, 6);
                }
                g.setColor(0x000000);
                g.drawRect(3, y - 10, w + 4, 10);
            } else if(option == 121) {
                int r;
                TextLine cursor = cursorLine(y);
                if(cursor != null && !DataCodec.isTransparent(cursor.owner.m_iCursorColor))
                    g.setColor(cursor.owner.m_iCursorColor);
                else {
                    r = line[i++] & 0xFF;
                    int gr = line[i++] & 0xFF;
                    int b = line[i++] & 0xFF;
                    g.setColor(r << 16 | gr << 8 | b);
                }
            } else if(option == 122) {
                int n = line[i] & 0xFF;
                Image img = scene.m_data.getImage(n);
                if(img != null)
                    g.drawImage(img, x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            // The low 6 bits pick the font. Text is placed by its top at the baseline minus the
            // font's baseline position, so glyph baselines line up on the row baseline.
            int fi = option & 0x3F;
            Font font = useFont(g, fi);
            char text[] = DataCodec.decodeChars(line, i, j);
            if(text != null)
                g.drawChars(text, 0, text.length, x, y - font.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
        }
    }

    private Font useFont(Graphics g, int n) {
        Font font = main.settings.getFont(n);
        g.setFont(font);
        return font;
    }

    /**
     * Digits map to 0-9, star to 10, hash to 11, and up/left/down/right/fire to 13/12/15/14/16.
     * When bit 1 of the second options is clear and bit 8 is set, any other key acts as fire.
     * Everything else gives -1.
     */
    private int keyCode(int key) {
        if(key >= '0' && key <= '9')
            return key - '0';
        if(key == '*')
            return 10;
        if(key == '#')
            return 11;
        int action = getGameAction(key);
        if(action == Canvas.UP)
            return 13;
        if(action == Canvas.DOWN)
            return 15;
        if(action == Canvas.LEFT)
            return 12;
        if(action == Canvas.RIGHT)
            return 14;
        if(action == Canvas.FIRE)
            return 16;
        int options = main.settings.m_aiOption[1];
        if((options & 1) == 0 && (options & 8) != 0)
            return 16;
        return -1;
    }

    /**
     * The inverse of dispatchKey's link mapping: indices 0-8 give 1-9, index 9 gives 0, and higher
     * indices give index + 11, so 12 gives 23.
     */
    private int keyNumber(int index) {
        if(index < 9)
            return index + 1;
        if(index == 9)
            return 0;
        return index + 11;
    }

    /**
     * Runs an ON script with the key as its only parameter. An empty result gives -1, which
     * dispatchKey ignores. A missing script, a script error or a non-integer result clears the
     * timers, calls main.notifyScriptError() and returns -1.
     */
    private int runOnScript(int code, int key) {
        byte[] bytecode = scene.m_data.getScript(code);
        if(bytecode != null) {
            // initOn prepares the scene before each run. The single parameter uses dispatchKey's
            // key numbering.
            scene.initOn();
            ScriptEngine engine = new ScriptEngine(main, scene, bytecode);
            engine.m_aParam = new Value[1];
            engine.m_aParam[0] = new Value(key);
            Value value = engine.evalScript();
            if(!ScriptEngine.m_bScriptError) {
                scene.repaint(this);
                if(value.isEmpty())
                    return -1;
                try {
                    return value.getInt();
                }  catch(Exception ex) {
                    ScriptEngine.scriptError("ON-\u0444\u0443\u043d\u043a\u0446\u0438\u044f \u0434\u043e\u043b\u0436\u043d\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0442\u044c \u0446\u0435\u043b\u043e\u0435 \u0438\u043b\u0438 \u043f\u0443\u0441\u0442\u043e", null);
                }
            }
        }
        // Both the missing-bytecode path and the error path end here. Clearing the timers stops
        // run() from firing a deadline after the failure.
        deadline = lastTime = startTime = 0;
        main.notifyScriptError();
        repaint();
        return -1;
    }
}
