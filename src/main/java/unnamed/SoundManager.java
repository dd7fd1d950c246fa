/*
 * Plays music and sound effects through one shared MMAPI Player, so starting any track stops
 * whatever was playing. load must run first: it reads the track table, sizes the per-track arrays
 * and creates the instance that serves as the player listener. playSound and playMusic both pass
 * through startTrack, which stops the current track, builds and prefetches a player for the new
 * one, applies volume and looping, and starts it. startTrack also records each track's kind (1
 * from playSound, 2 from playMusic) and its loop flag, so the mute setters can later stop or
 * restart the pending track.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

    private static SoundManager instance;

    public static boolean disabled = false;

    /**
     * Minimum number of milliseconds between starts of the same effect track. With 0, any later
     * millisecond allows a restart.
     */
    public static int throttleMs = 0;


    private static int[] dataOffsets;

    /**
     * Indexed by data entry; each value indexes mimeTypes.
     */
    private static short[] trackTypes;

    /**
     * Maps a track number to its data entry.
     */
    private static short trackIndexes[];

    private static short trackCount;

    private static Player player;

    private static boolean musicMuted;
    private static boolean sfxMuted;
    private static int sfxVolume;
    private static int musicVolume;
    private static int musicLevel;
    private static int sfxLevel;

    static {
        sfxMuted = false;
        musicMuted = false;
        // Both volumes start at 60. The levels start at -1, which differs from those defaults, so
        // the first start always counts as a change.
        sfxVolume = 0x3c;
        musicVolume = 0x3c;
        musicLevel = -1;
        sfxLevel = -1;
    }

    private SoundManager() {
        instance = this;
    }

    public static void setSfxMuted(boolean muted) {
        if (sfxMuted != muted) {
            sfxMuted = muted;
            // Kind 1 matches the kind that playSound records.
            restartPending(muted, (byte) 1);
        }
    }

    public static void playSound(int track, boolean loop) {
        if (disabled)
            return;
        long tick = System.currentTimeMillis();
        // Starts only once throttleMs has passed since this track's last start. For example, with
        // a throttle of 200 and a last start at 1000, a call at 1150 is dropped.
        if (lastPlayTimes[track] + throttleMs < tick) {
            lastPlayTimes[track] = tick;
            startTrack(track, loop, sfxMuted, (byte) 1, false, sfxVolume);
        }
    }

    public static void stopTrack(int track) {
        stopPlayback(track, true);
    }

    public static void stopAll() {
        Scene.musicStarted = false;
        for (int i = 0; i < trackCount; i++)
            stopPlayback(i, true);

    }

    public static void setMusicMuted(boolean muted) {
        // Unmuting clears Scene.musicStarted even when the mute state does not change.
        if (!muted)
            Scene.musicStarted = false;
        if (musicMuted != muted) {
            musicMuted = muted;
            restartPending(muted, (byte) 2);
        }
    }

    public static void playMusic(int track, boolean loop) {
        // Track 1 leaves Scene.musicStarted as it is.
        if (track != 1)
            Scene.musicStarted = false;
        if (disabled) {
            return;
        }
        // Music is kind 2; a true musicMuted blocks the start inside startTrack.
        startTrack(track, loop, musicMuted, (byte) 2, false, musicVolume);
    }

    public static void stopMusic() {
        Scene.musicStarted = false;
        if (playingTrack < 0)
            return;
        // Only a track last started as music, kind 2, is stopped here.
        if (trackKinds[playingTrack] == 2)
            stopPlayback(playingTrack, true);
    }

    public static synchronized boolean isPlaying(int track) {
        if (track < 0)
            return false;
        // Reports on the single shared player: any non-negative track counts as playing while that
        // player is in state 400, Player.STARTED.
        if (player != null && player.getState() == 400)
            return true;
        else
            return false;
    }

    public static synchronized void prefetch(int track) {
        // Stopping everything releases the shared player before createPlayer replaces it.
        stopAll();
        createPlayer(track);
        try {
            player.prefetch();
        } catch (Exception _ex) {
        }
    }

    private static synchronized void releasePlayer(int track) {
        // The track is dropped as current before the player closes, so later calls do not treat it
        // as playing.
        clearCurrent(track);
        if (player == null)
            return;
        try {
            player.removePlayerListener(instance);
            player.close();
        } catch (Exception _ex) {
        }
        player = null;
    }

    private static void setVolume(Player target, int level) {
        try {
            VolumeControl volumecontrol;
            // getControl can return null when the player has no volume control. Levels run from 0
            // to 100.
            if ((volumecontrol = (VolumeControl) target.getControl("VolumeControl")) != null)
                volumecontrol.setLevel(level);
        } catch (Exception _ex) {
        }
    }

    public static void load(DataInputStream dis) throws IOException {
        // Stream layout: an unsigned short track count, one short data index per track, an
        // unsigned short entry count, and then an unsigned short offset and an unsigned byte type
        // for each entry.
        trackCount = (short) dis.readUnsignedShort();


        trackIndexes = new short[trackCount];
        lastPlayTimes = new long[trackCount];
        for (int i = 0; i < trackCount; i++) {
            trackIndexes[i] = dis.readShort();
            lastPlayTimes[i] = 0L;
        }
        int i = dis.readUnsignedShort();
        dataOffsets = new int[i];
        trackTypes = new short[i];
        for (int j = 0; j < i; j++) {
            dataOffsets[j] = dis.readUnsignedShort();
            trackTypes[j] = (short) dis.readUnsignedByte();
        }

        trackKinds = new byte[trackCount];
        trackLoops = new boolean[trackCount];
        // The constructor stores itself in instance, which startTrack registers as the listener.
        new SoundManager();
    }

    public static void prefetchDefault() {
        prefetch(0);
    }

    public static void releaseAll() {
        // After the first release the player is null, so the later iterations only clear the
        // current-track fields.
        for (int i = 0; i < trackCount; i++)
            releasePlayer(i);

    }

    public static void silence() {
        stopAll();
    }

    public final synchronized void playerUpdate(Player mp, String event, Object data) {
        if (disabled)
            return;
        // Only an end-of-media event from the current player stops the track, and only when that
        // track was not started looping.
        if (playingTrack >= 0 && event.equals("endOfMedia") && mp == player && !trackLoops[playingTrack])
            stopPlayback(playingTrack, true);
    }


    private static byte[] trackKinds;

    private static boolean[] trackLoops;
    private static int pendingTrack = -1;
    private static int playingTrack = -1;
    private static final String mimeTypes[];

    private static synchronized void startTrack(int track, boolean loop, boolean muted, byte kind, boolean force, int volume) {
        if (disabled) {
            return;
        }
        // Restart only when not muted and the track is idle, forced, or its settings changed
        if (!muted && (force || !isPlaying(track) || playingTrack == track && (trackLoops[playingTrack] != loop || trackKinds[playingTrack] != kind || kind == 2 && musicLevel != volume || kind == 1 && sfxLevel != volume))) {
            // Stores the volume applied for each kind, so a later call with a different volume
            // restarts the track.
            if (kind == 2)
                musicLevel = volume;
            else if (kind == 1)
                sfxLevel = volume;
            // Stopping releases the shared player before prefetch builds a new one for this track.
            stopPlayback(playingTrack, true);
            prefetch(track);
            try {
                // Volume is applied only within 1..100; any other value keeps the player's default
                // level.
                if (volume > 0 && volume <= 100)
                    setVolume(player, volume);
                // A loop count of -1 repeats without end; 1 plays once.
                player.setLoopCount(loop ? -1 : 1);
                player.addPlayerListener(instance);
                playingTrack = track;
                player.start();
            } catch (Exception _ex) {
            }
        }
        // Recorded even when muted or not restarted, so restartPending can restart this track
        // after unmuting.
        trackLoops[track] = loop;
        trackKinds[track] = kind;
        pendingTrack = track;
    }

    public static void resetState() {
        // Forgets the current and pending tracks without touching the player.
        Scene.musicStarted = false;
        pendingTrack = -1;
        playingTrack = -1;
    }

    private static synchronized void stopPlayback(int track, boolean clear) {
        if (track < 0)
            return;
        // With clear set, playingTrack and pendingTrack reset when this track is the current one.
        if (clear)
            clearCurrent(track);
        try {
            if (player != null) {
                try {
                    player.removePlayerListener(instance);
                    // Stop and rewind each have their own try, so a failure in one does not skip
                    // the other or the release that follows.
                    player.stop();
                } catch (Exception _ex) {
                }
                try {
                    player.setMediaTime(0L);
                } catch (Exception _ex) {
                }
            }
            // Closes the shared player and sets it to null.
            releasePlayer(track);
            if (player != null)
                player.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Muting a kind stops its pending track; unmuting it restarts a pending looping track with
     * force set.
     */
    private static void restartPending(boolean muted, byte kind) {
        if (pendingTrack >= 0 && kind == trackKinds[pendingTrack])
            if (muted) {
                stopPlayback(pendingTrack, true);
            } else if (trackLoops[pendingTrack])
                startTrack(pendingTrack, true, false, kind, true, kind == 2 ? musicVolume : kind == 1 ? sfxVolume : 0);
    }

    static {
        mimeTypes = (new String[]{"audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi", "audio/x-tone-seq", "audio/amr", "audio/x-smaf", "audio/qcelp", "audio/x-pmd"});
    }

    private static final void createPlayer(int i) {
        // Translates the track to its data entry, whose offset and type select the resource and
        // the MIME type.
        int j = trackIndexOf(i);
        player = null;
        if (player != null)
            return;
        try {
            // In trial mode the whole resource is read into memory first; otherwise the player
            // reads it from a stream.
            if (!ResourceManager.isTrialMode()) {
                player = Manager.createPlayer(ResourceManager.openInput(dataOffsets[j]), mimeTypes[trackTypes[j]]);
            } else {
                player = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.readBytes(dataOffsets[j])), mimeTypes[trackTypes[j]]);
            }
            // If creation fails, player stays null because it was cleared above.
            player.realize();
        } catch (Exception _ex) {
        }
    }

    private static final void clearCurrent(int track) {
        if (playingTrack == track) {
            pendingTrack = -1;
            playingTrack = -1;
        }
    }

    private static final int trackIndexOf(int track) {
        // Returns -1 for a negative track; any other track must be below trackCount.
        if (track < 0)
            return -1;
        else
            return trackIndexes[track];
    }

    // Last start time of each track, used to throttle repeated starts
    private static long[] lastPlayTimes;

}
