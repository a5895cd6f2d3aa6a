import javax.microedition.media.Player;

/**
 * One sound: its encoded data and the player built from it. Players are created lazily by
 * GameEngine.realizePlayer from data and the content type of the concrete class.
 */
public abstract class Mask {
    public Player player;
    public byte[] data;

    public abstract String getContentType();
}
