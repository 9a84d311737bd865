import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it shows the Game canvas and runs its frame loop while active.
 */
public final class GameMIDlet extends MIDlet
{
    private Game game;

    protected final void startApp() {
        if (game == null) {
            game = new Game();
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected final void pauseApp() {
        game.stop();
    }

    protected final void destroyApp(boolean unconditional) {
        game.stop();
    }
}
