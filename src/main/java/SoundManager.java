/*
 * Plays sound resources through up to three MIDP media players, one per channel, and tracks each
 * channel's sound id, loop count and priority in parallel arrays. playSound reuses or claims a
 * channel and lets the request stop the weakest started player. It then sets loop count, volume
 * and position before starting. loadPlayer resolves the sound's resource path for the engine's
 * current language, and it evicts the lowest-priority prefetched or started player before
 * prefetching the new one. The class also listens to its own players and frees a channel whose
 * start event arrives after the player has stopped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    static SoundManager instance;
    public int volume = 100;
    /**
     * All four arrays are indexed by channel 0 to 2, and a slot is free when its player is null.
     */
    public Player[] players = new Player[3];
    public int[] soundIds = new int[3];
    private int[] loopCounts = new int[3];
    private int[] priorities = new int[3];
    private ResourceLoader resources;

    public static SoundManager getInstance() {
        return instance;
    }

    public SoundManager(ResourceLoader r) {
        this.resources = r;
    }

    /**
     * Returns the channel that already holds this sound, or else claims the first free slot and
     * loads its player. Returns -1 for a negative id or when all three slots hold players; the
     * returned channel's player can still be null if loading failed.
     */
    public final int allocateChannel(int soundId) {
        if (soundId < 0) {
            return -1;
        } else {
            int existing;
            if ((existing = this.findChannel(soundId)) != -1) {
                return existing;
            } else {
                for(int i = 0; i < 3; ++i) {
                    if (this.players[i] == null) {
                        this.soundIds[i] = soundId;
                        this.loadPlayer(i);
                        return i;
                    }
                }

                return -1;
            }
        }
    }

    public final void setVolume(int newVol) {
        // Multiplying by 100 and dividing by 100 gives back newVol, e.g. 70 stays 70. Only started
        // players get the new level here; others get it when playSound starts them.
        this.volume = newVol * 100 / 100;

        for(int i = 0; i < 3; ++i) {
            if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
                try {
                    VolumeControl vc;
                    if ((vc = (VolumeControl)this.players[i].getControl("VolumeControl")) != null) {
                        vc.setLevel(this.volume);
                    }
                } catch (Exception e) {
                }
            }
        }

    }

    public final int getVolume() {
        return this.volume;
    }

    /**
     * Stops every channel holding the sound but keeps its player loaded.
     */
    public final void stopSound(int soundId) {
        for(int i = 0; i < 3; ++i) {
            if (this.players[i] != null && this.soundIds[i] == soundId) {
                this.stopPlayer(i);
            }
        }

    }

    /**
     * The player is checked too because soundIds defaults to 0 and is not cleared on release, so
     * an empty slot would otherwise match sound 0.
     */
    private int findChannel(int soundId) {
        for(int i = 0; i < 3; ++i) {
            if (this.soundIds[i] == soundId && this.players[i] != null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * With resume, the sound must already have a channel, its stored priority replaces the
     * argument, and its loop count and media position are kept. A loopCount of 0 becomes -1, which
     * setLoopCount treats as looping indefinitely.
     */
    final boolean playSound(int soundId, int priority, int loopCount, boolean resume) {
        if (soundId < 0) {
            return false;
        } else {
            if (resume) {
                int existing;
                if ((existing = this.findChannel(soundId)) == -1) {
                    return false;
                }

                priority = this.priorities[existing];
            }

            // Pick the started player with the lowest priority, if it is below this sound's
            int victim = -1;
            int playing = 0;
            // Starting one above the request lets ties be preempted. A request at priority 2
            // against started players at 3 and 1 picks the 1, and against a single started 2 it
            // picks that 2. Against only a 3 it picks none, so the request is refused.
            int lowest = priority + 1;

            for(int i = 0; i < 3; ++i) {
                if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
                    ++playing;
                    if (lowest > this.priorities[i]) {
                        lowest = this.priorities[i];
                        victim = i;
                    }
                }
            }

            int channel;
            if ((channel = this.allocateChannel(soundId)) != -1) {
                if (playing > 0) {
                    if (victim == -1) {
                        return false;
                    }

                    this.stopPlayer(victim);
                }

                // This does nothing when the channel already holds a player, and it retries a load
                // that left the slot empty.
                this.loadPlayer(channel);
                this.priorities[channel] = priority;
                if (!resume) {
                    this.loopCounts[channel] = loopCount == 0 ? -1 : loopCount;
                }

                try {
                    // setLoopCount is not allowed on a started player, so a playing channel is
                    // stopped first.
                    if (this.players[channel] != null && this.players[channel].getState() == Player.STARTED) {
                        this.players[channel].stop();
                    }

                    if (this.players[channel] != null) {
                        // stopPlayer zeroes the stored count, so a stopped sound that is later
                        // resumed loops indefinitely.
                        this.players[channel].setLoopCount(this.loopCounts[channel] == 0 ? -1 : this.loopCounts[channel]);
                    }

                    if (this.players[channel] != null) {
                        try {
                            VolumeControl vc;
                            if ((vc = (VolumeControl)this.players[channel].getControl("VolumeControl")) != null) {
                                vc.setLevel(this.volume);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Fresh plays rewind to the start, and resumed ones continue from where they
                    // stopped.
                    if (this.players[channel] != null && !resume) {
                        try {
                            this.players[channel].setMediaTime(0L);
                        } catch (Exception e) {
                        }
                    }

                    if (this.players[channel] != null) {
                        this.players[channel].start();
                    }
                } catch (Exception e) {
                }

                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Halts the player but keeps it allocated. The loop count is cleared before stop, so it is
     * reset even if stop throws.
     */
    private void stopPlayer(int channel) {
        if (this.players[channel] != null) {
            try {
                this.loopCounts[channel] = 0;
                this.players[channel].stop();
            } catch (Exception e) {
            }

        }
    }

    final void releasePlayer(int channel) {
        if (this.players[channel] != null) {
            this.players[channel].close();
            this.players[channel] = null;
        }

    }

    /**
     * A "started" event for a player that is already back in PREFETCHED means it is no longer
     * playing, so its channel is stopped and closed, which frees the slot.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        for(int i = 0; i < 3; ++i) {
            if (this.players[i] == player && event.equals("started") && player.getState() == Player.PREFETCHED) {
                this.stopPlayer(i);
                this.releasePlayer(i);
                return;
            }
        }

    }

    private static boolean isActiveState(int state) {
        return state == Player.PREFETCHED || state == Player.STARTED;
    }

    /**
     * Any exception here ends the load quietly, including the unknown-type ones thrown below; a
     * failure before createPlayer leaves the slot null.
     */
    private void loadPlayer(int channel) {
        if (this.players[channel] != null) {
            return;
        }
        try {
            int soundId = this.soundIds[channel];
            int languageId = Engine.getInstance().getLanguage();
            int[] entry;
            // Entries are indexed by sound id and then by language, and a missing language entry
            // falls back to language column 5.
            if ((entry = resources.table[soundId][languageId]) == null) {
                languageId = 5;
                entry = resources.table[soundId][5];
            }

            String path = null;
            int resType;
            // entry[0] is the resource type. Types 0, 1, 2, 3 and 5 keep a path index in entry[1].
            // Type 4 keeps a sub-type in entry[1]; sub-type 1 has its path index in entry[2], and
            // sub-type 0 leaves the path null.
            switch(resType = entry[0]) {
                case 0: case 1: case 2: case 3: case 5:
                    path = resources.paths[entry[1]];
                    break;
                case 4: {
                    int fontType;
                    switch(fontType = entry[1]) {
                        case 0:
                            break;
                        case 1:
                            path = resources.paths[entry[2]];
                            break;
                        default:
                            throw new RuntimeException("Unknown font type. fontType=" + fontType);
                    }
                    break;
                }
                default:
                    throw new RuntimeException("Unknown resource type. resId=" + soundId
                            + ", languageId=" + languageId + ", resType=" + resType);
            }

            InputStream stream = null;
            if (path != null) stream = resources.getClass().getResourceAsStream(path);

            // Always use MIDI
            this.players[channel] = Manager.createPlayer(stream, "audio/midi");

            this.players[channel].addPlayerListener(this);
            // Prefetched and started players both count as active. The lowest-priority active
            // player is stopped and closed first, e.g. active players at 4 and 1 lose the one at
            // 1. If players are active but none has a priority below Integer.MAX_VALUE, the new
            // player is closed instead.
            if (!isActiveState(this.players[channel].getState())) {
                int lowest = Integer.MAX_VALUE;
                int victim = -1;
                int active = 0;

                for(int i = 0; i < 3; ++i) {
                    if (this.players[i] != null && isActiveState(this.players[i].getState())) {
                        ++active;
                        if (lowest > this.priorities[i]) {
                            victim = i;
                            lowest = this.priorities[i];
                        }
                    }
                }

                boolean canPrefetch = true;
                if (active > 0 || active >= Integer.MAX_VALUE) {
                    if (victim != -1) {
                        this.stopPlayer(victim);
                        this.releasePlayer(victim);
                    } else {
                        canPrefetch = false;
                    }
                }

                if (canPrefetch) {
                    this.players[channel].prefetch();
                    return;
                }

                this.releasePlayer(channel);
            }

        } catch (Exception exception) {
            return;
        }
    }

}
