/*
 * Plays one looping MIDI track from bytes read either through the resource cache, when
 * GameConfig.cacheMusic is set, or directly. load must come first: it stops and releases any
 * earlier player, then creates, realizes and prefetches a new one set to loop indefinitely. play
 * and stop track a playing flag so repeated calls are ignored. release frees the player, runs a
 * garbage collection and pauses briefly.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private Player player;
    private VolumeControl volumeControl;
    private byte volume = 100;
    private boolean playing;
    public String path;

    public final void load(String path) {
        try {
            // An earlier track is stopped and freed before the new one is created.
            if (this.player != null) {
                this.stop();
                this.release();
            }
            byte[] bytes;
            if (GameConfig.cacheMusic) {
                bytes = ResourceCache.loadBytes(path, GameConfig.cacheMusicGroup);
            } else {
                bytes = TextUtil.readBytes(path);
            }
            // With no bytes the method ends with no player at all.
            if (bytes == null) {
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            this.path = path;
            this.player = Manager.createPlayer(stream, "audio/midi");
            this.player.realize();
            // A loop count of -1 makes the player repeat indefinitely.
            this.player.setLoopCount(-1);
            this.player.prefetch();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (MediaException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setLoopCount(int count) {
        if (this.player != null) {
            this.player.setLoopCount(count);
        }
    }

    /**
     * Stores the level, which VolumeControl takes on a 0 to 100 scale, and applies it only if a
     * player exists and exposes a volume control.
     */
    public final void setVolume(int level) {
        this.volume = (byte)level;
        if (this.player != null) {
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        }
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(this.volume);
        }
    }

    public final void play() {
        if (this.player != null && !this.playing) {
            try {
                this.player.start();
                this.playing = true;
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        if (this.player != null && this.playing) {
            try {
                this.player.stop();
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
            // playing is cleared even if stop throws.
            this.playing = false;
        }
    }

    public final void release() {
        if (this.player != null) {
            this.player.deallocate();
            // close is skipped when GameConfig.notUseMusicClose is set; the player reference is
            // dropped either way.
            if (!GameConfig.notUseMusicClose) {
                this.player.close();
            }
            this.player = null;
        }
        // Runs even when there was no player.
        System.gc();
        try {
            Thread.sleep(20L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
