/*
 * Registers itself as the scene's audio manager. When a player ends or stops, it finds the sound
 * that owns that player among the channel sounds and the slot sounds, then stops and releases it.
 * For a channel sound it also re-applies the channel's stored volume and looping. The search runs
 * under GameEngine.acquireLock, and each exit from it decrements the current thread's lockCounts
 * entry once for every acquire made on that path.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AudioPlayerListener implements PlayerListener {
    public boolean muted;
    public int[] slotStamps = new int[4];
    public int nextStamp;
    public Mask[] slotSounds = new Mask[4];
    public Channel[] channels = null;

    public AudioPlayerListener() {
        GameEngine.dakarState.audioManager = this;
        Channel[] newChannels = new Channel[1];
        for (int i = 0; i < newChannels.length; i++) {
            newChannels[i] = new Channel();
        }
        this.channels = newChannels;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        Mask[] maskSlots = this.slotSounds;
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
            // Searches 1 channel slot and then 4 mask slots, matching the lengths of channels and
            // slotSounds.
            int[] slotCounts = new int[2];
            slotCounts[0] = 1;
            slotCounts[1] = 4;
            int length = slotCounts.length;
            GameEngine.acquireLock();
            // Only a player still in the PREFETCHED state is looked up; otherwise the handler just
            // balances the lock and returns.
            if (player.getState() == Player.PREFETCHED) {
                for (int i = 0; i < length; i++) {
                    for (int slot = 0; slot < slotCounts[i]; slot++) {
                        Mask mask = i == 0 ? this.channels[slot].sound : maskSlots[slot];
                        // Sounds are matched by player identity, and the first match ends the
                        // search.
                        if (mask != null && mask.player == player) {
                            GameEngine.acquireLock();
                            GameEngine.stopPlayer(mask);
                            GameEngine.releasePlayer(mask);
                            GameEngine.lockCounts[GameEngine.threadSlot(Thread.currentThread())]--;
                            if (i == 0) {
                                Channel channel = this.channels[slot];
                                // Volume and looping are each read under their own acquire, and
                                // the matching decrement comes before the value is applied to the
                                // channel.
                                Channel volumeSource = this.channels[slot];
                                GameEngine.acquireLock();
                                short volume = volumeSource.volume;
                                GameEngine.lockCounts[GameEngine.threadSlot(Thread.currentThread())]--;
                                GameEngine.setVolume(volume, channel);
                                Channel loopTarget = this.channels[slot];
                                Channel loopSource = this.channels[slot];
                                GameEngine.acquireLock();
                                boolean looping = loopSource.looping;
                                GameEngine.lockCounts[GameEngine.threadSlot(Thread.currentThread())]--;
                                GameEngine.setLooping(looping, loopTarget);
                            }
                            // Balances the outer acquire taken before the state check.
                            GameEngine.lockCounts[GameEngine.threadSlot(Thread.currentThread())]--;
                            return;
                        }
                    }
                }
            }
            GameEngine.lockCounts[GameEngine.threadSlot(Thread.currentThread())]--;
        }
    }
}
