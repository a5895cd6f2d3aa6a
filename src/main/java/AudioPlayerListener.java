import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Releases the mask whose player reached end of media or stopped.
 */
public class AudioPlayerListener implements PlayerListener {
    public boolean muted;
    public int[] playCounts = new int[4];
    public int slotCount;
    public Mask[] masks = new Mask[4];
    public Channel[] channels = null;

    public AudioPlayerListener() {
        GameEngine.dakarState.audioManager = this;
        Channel[] ltArr = new Channel[1];
        for (int i = 0; i < ltArr.length; i++) {
            ltArr[i] = new Channel();
        }
        this.channels = ltArr;
    }

    public void playerUpdate(Player player, String str, Object obj) {
        Mask[] maskArr = this.masks;
        if (str == PlayerListener.END_OF_MEDIA || str == PlayerListener.STOPPED) {
            // Searches 1 channel slot and then 4 mask slots, matching the lengths of channels and
            // masks.
            int[] iArr = new int[2];
            iArr[0] = 1;
            iArr[1] = 4;
            int length = iArr.length;
            // Every acquireLock is paired with one decrement of this thread's counter. Both exits
            // below undo this outer acquire.
            GameEngine.acquireLock();
            // Only a player back in the PREFETCHED state is matched.
            if (player.getState() == Player.PREFETCHED) {
                for (int i = 0; i < length; i++) {
                    for (int i2 = 0; i2 < iArr[i]; i2++) {
                        Mask mask = i == 0 ? this.channels[i2].sound : maskArr[i2];
                        if (mask != null && mask.player == player) {
                            GameEngine.acquireLock();
                            GameEngine.stopPlayer(mask);
                            GameEngine.releasePlayer(mask);
                            GameEngine.counters[GameEngine.threadSlot(Thread.currentThread())]--;
                            // A channel gets its own stored volume and looping flag applied again
                            // after its player is released.
                            if (i == 0) {
                                Channel channel = this.channels[i2];
                                Channel volumeSource = this.channels[i2];
                                GameEngine.acquireLock();
                                short volume = volumeSource.volume;
                                GameEngine.counters[GameEngine.threadSlot(Thread.currentThread())]--;
                                GameEngine.setVolume(volume, channel);
                                Channel loopTarget = this.channels[i2];
                                Channel loopSource = this.channels[i2];
                                GameEngine.acquireLock();
                                boolean looping = loopSource.looping;
                                GameEngine.counters[GameEngine.threadSlot(Thread.currentThread())]--;
                                GameEngine.setLooping(looping, loopTarget);
                            }
                            GameEngine.counters[GameEngine.threadSlot(Thread.currentThread())]--;
                            return;
                        }
                    }
                }
            }
            GameEngine.counters[GameEngine.threadSlot(Thread.currentThread())]--;
        }
    }
}
