/*
 * Stand-in for the JSR-135 VideoControl interface, which no registry serves and MicroEmulator
 * does not have: only what MediaPlayerThread calls. The host's players never hand one out, so a
 * VIDEO request ends through MediaPlayerThread's "no video control" path.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Fewer members than JSR-135's VideoControl, which also declares USE_GUI_PRIMITIVE, getSnapshot
 * and more.
 */
public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws javax.microedition.media.MediaException;

    void setVisible(boolean visible);
}
