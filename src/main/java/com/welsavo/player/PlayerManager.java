/*
 * Plays one audio or video stream through the Mobile Media API and reports playback errors to
 * listeners, including the DropMe midlet. run attaches dropMe, creates a Player from a bundled
 * test MIDI file or an rtsp or capture locator, then realizes, prefetches, applies the saved
 * volume and starts it; stop detaches dropMe, tears the player down and saves its volume for the
 * next run. playerUpdate records each player event as the status and, depending on the current
 * screen, tells dropMe playback began or stops on error.
 */
package com.welsavo.player;

import com.welsavo.events.DMInternalMessageEventListener;
import com.welsavo.events.InternalMessageEvent;
import com.welsavo.ui.DropMe;
import com.welsavo.ui.DropMePlayerCanvas;
import com.welsavo.ui.DropMeTele2SplashCanvas;
import com.welsavo.util.logging.DropMeLogger;
import com.welsavo.util.resources.ResourceManager;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays back media stream from locator.
 */
public class PlayerManager implements Runnable, PlayerListener {

    private Player player;
    /**
     * Read only by run, so setLocator affects the next run, not a player already playing.
     */
    private String locator;
    private DropMe dropMe;
    private boolean debug;
    /**
     * Set only after player.start() returns, so it means start was requested, not that playback
     * has begun.
     */
    private boolean running;
    /**
     * Applied to each new player before start; begins at 100 and stop overwrites it with the
     * player's level, so a restarted stream keeps the last level.
     */
    private int volume;
    private Vector messageListeners;
    /**
     * Holds stopped, started, or the last event string from playerUpdate; the STARTED constant has
     * the same text started.
     */
    private String latestEvent;

    public PlayerManager(DropMe dropMe, String locator) throws IOException {
        this.dropMe = dropMe;
        this.locator = locator;
        this.messageListeners = new Vector();
        this.running = false;
        this.volume = 100;
        this.player = null;
        this.latestEvent = "stopped";
        this.debug = "true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("debug"));
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Constructor invoked", DropMeLogger.INFO);
        }
    }

    public void attach(DMInternalMessageEventListener listener) {
        if (!this.messageListeners.contains(listener)) {
            this.messageListeners.addElement(listener);
        }
    }

    public void detach(DMInternalMessageEventListener listener) {
        this.messageListeners.removeElement(listener);
    }

    private void fireInternalMessageEvent(InternalMessageEvent message) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Fire internal message event", DropMeLogger.INFO);
        }
        for (int i = 0; i < this.messageListeners.size(); i++) {
            DMInternalMessageEventListener listener = (DMInternalMessageEventListener) this.messageListeners.elementAt(i);
            listener.internalMessageEventOccurred(message);
        }
    }

    /**
     * Returns 0 with no player; getControl throws IllegalStateException if the player exists but
     * is still unrealized.
     */
    public int getVolume() {
        if(player != null) {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // A player without a volume control keeps the level it was given
            return volumeControl == null ? this.volume : volumeControl.getLevel();
        }
        return 0;
    }

    /**
     * delta is added to the current level and VolumeControl clamps to 0 to 100, so level 95 with
     * delta 10 becomes 100; the volume field only changes when stop reads the level back.
     */
    public void setVolume(int delta) {
        if(player != null) {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) volumeControl.setLevel(volumeControl.getLevel() + delta);
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public String getPlayerStatus() {
        return latestEvent;
    }

    /**
     * If stop, deallocate or close throws, the error is swallowed and player is not set to null,
     * so a later stop tries again on the same player.
     */
    public void stop() {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Stopping thread", DropMeLogger.INFO);
        }
        latestEvent = "stopped";
        this.running = false;
        this.detach(dropMe);
        try {
            if (player != null) {
                // Only a player not yet closed is stopped, deallocated and closed, in that order.
                if (player.getState() != Player.CLOSED) {
                    // Read before closing, because a closed player no longer gives out controls,
                    // and only once realized, because an unrealized one throws on getControl.
                    if (player.getState() != Player.UNREALIZED) volume = getVolume();
                    if (debug) {
                        DropMeLogger.getInstance().write(this.getClass(), "Stopping player", DropMeLogger.INFO);
                    }
                    player.stop();
                    if (debug) {
                        DropMeLogger.getInstance().write(this.getClass(), "Deallocating player", DropMeLogger.INFO);
                    }
                    player.deallocate();
                    if (debug) {
                        DropMeLogger.getInstance().write(this.getClass(), "Closing player", DropMeLogger.INFO);
                    }
                    player.close();
                }
                player = null;
                if(debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Complete player termination issued", DropMeLogger.INFO);
                }
            }
        } catch (Exception e) {
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "Exception caught", DropMeLogger.ERROR);
                System.err.println(e);
                e.printStackTrace();
            }
        }
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), "Thread stopped", DropMeLogger.INFO);
        }
    }

    public void setLocator(String locator) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Updating stream locator (").append(locator).append(")").toString(), DropMeLogger.INFO);
        }
        this.locator = locator;
    }

    /**
     * dropMe is attached before anything can fail, so the Player error message in the catch
     * reaches it.
     */
    public void run() {
        this.attach(dropMe);
        latestEvent = "started";
        try {
            if ("true".equalsIgnoreCase(ResourceManager.getInstance().getSetting("test"))) {
                // Open the player on a test midi file
                player = Manager.createPlayer(getClass().getResourceAsStream("/resources/tune.mid"), "audio/midi");
                player.setLoopCount(100);
            } else if (locator != null && (locator.startsWith("rtsp") || locator.startsWith("capture"))) {
                if (debug) {
                    DropMeLogger.getInstance().write(this.getClass(), "Locator was valid...requesting creation of Player", DropMeLogger.INFO);
                }
                player = Manager.createPlayer(locator);
            }
            player.addPlayerListener(this);
            // 0 - init
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "Realizing Player", DropMeLogger.INFO);
            }
            // realize and prefetch block until the stream is connected and buffered, so this
            // thread waits here and start runs only after both return.
            player.realize();
            // 1 - realize
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "Prefetching Player", DropMeLogger.INFO);
            }
            player.prefetch();
            // 2 - prefetch
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), "Starting Player", DropMeLogger.INFO);
            }
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) volumeControl.setLevel(volume);
            player.start();
            // 3 - started
            this.running = true;
        } catch (Exception e) {
            if (debug) {
                DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Exception caught: ").append(e.getMessage()).toString(), DropMeLogger.ERROR);
                System.err.println(e);
                e.printStackTrace();
            }
            // Fired before stop, because stop detaches dropMe, which would then miss the message.
            fireInternalMessageEvent(new InternalMessageEvent("Player error", InternalMessageEvent.INFORMATION));
            this.stop();
            this.running = false;
        }
    }

    /**
     * Each event is recorded before the screen check, so getPlayerStatus reflects it whichever
     * screen is showing.
     */
    synchronized public void playerUpdate(Player player, String event, Object eventData) {
        if (debug) {
            DropMeLogger.getInstance().write(this.getClass(), new StringBuffer().append("Player update event recieved (").append(event).append(")").toString(), DropMeLogger.INFO);
        }
        latestEvent = event;
        if (Display.getDisplay(dropMe).getCurrent() instanceof DropMePlayerCanvas) {
            // For STARTED the event data is the media time, so only a start at time 0 counts;
            // resuming from, say, 5000 does not call playerStarted again.
            if (event.equals(STARTED) && new Long(0).equals(eventData)) {
                dropMe.playerStarted();
            } else if (event.equals(ERROR)) {
                // stop then overwrites latestEvent with stopped.
                this.fireInternalMessageEvent(new InternalMessageEvent("Player error", InternalMessageEvent.INFORMATION));
                this.stop();
            }
        } else if (Display.getDisplay(dropMe).getCurrent() instanceof DropMeTele2SplashCanvas) {
            if (event.equals(STARTED) && new Long(0).equals(eventData)) {
                dropMe.playerStarted();
            }
        }
    }
}
