package unnamed;

public interface KeyMapper {
    public GameScreen2 lookup(byte id);
}
