/**
 * The player's cue ball: its body on the table and the sprite that shows it.
 */
public final class Player
{
    public Body   body;
    public Sprite sprite;
}
