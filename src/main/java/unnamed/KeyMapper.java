/*
 * Maps a byte id to the Scene it stands for.
 */
package unnamed;

public interface KeyMapper {
    public Scene lookup(byte id);
}
