/**
 * A ball or a pocket on the table. x and y are 14-bit fixed point in table pixels with y up, so a
 * body stands at screen column offsetX + (x >> 14) and row offsetY + (-y >> 14).
 */
public final class Body
{
    // -------------------------------------
    // Members
    // -------------------------------------

    // What a body is, as hit.type tells it. A pocket ends the preview with the aim line alone.
    public static final int BALL = 1;
    public static final int POCKET = 2;
    public static final int SIDE_CUSHION = 8;
    public static final int END_CUSHION = 16;

    // The cloth's edges in table pixels: the side cushions run along x, the end cushions along y.
    public static final int LEFT = 8;
    public static final int RIGHT = 66;
    public static final int TOP = 7;
    public static final int BOTTOM = 113;
    // A ball's radius, and how near a pocket's centre a ball's centre must come to drop in:
    // the radius of the black circle that the radar pass draws around a pocket
    public static final int RADIUS = 5 << 13;
    public static final int POCKET_RADIUS = 6 << 14;

    public int    type;
    public int    x;
    public int    y;
    // Where the body rests; resetState puts it back there.
    private int   restX;
    private int   restY;
    public int[]  velocity = new int[2];
    public int[]  heading = new int[2];
    public int    forceX;
    public int    forceY;
    public int    turnRate;
    public int    thrust;
    public int    colorIndex;
    public Sprite sprite;

    // The balls the player's ball may strike
    public static Body[] candidates = new Body[0];
    public static int    searchPending;
    public static Body   hitBody;
    private static final Body NOTHING = new Body(0, 0, 0);
    private static final Body SIDE = new Body(SIDE_CUSHION, 0, 0);
    private static final Body END = new Body(END_CUSHION, 0, 0);
    // What the last search met: a ball, a cushion, a pocket, or NOTHING; never null.
    public static Body   hit = NOTHING;

    // -------------------------------------
    // Constructors
    // -------------------------------------

    /**
     * A body of the given type resting at table pixel (px, py), py counted down from the top.
     */
    public Body(int t, int px, int py) {
        type = t;
        x = restX = px << 14;
        y = restY = -(py << 14);
    }

    // -------------------------------------
    // Core Methods
    // -------------------------------------

    private static final int length(int x, int y) {
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /**
     * Moves the player's ball one velocity a step, a step for each unit of budget, until it meets
     * a pocket, one of candidates or a cushion, and returns the budget left. With impart the
     * contact sets the velocities after it: the struck ball takes the part along the line of
     * centres and the player's ball keeps the rest, with its thrust scaled to match; a cushion
     * reflects it. Out of budget while still moving sets searchPending and returns -1; a ball that
     * does not move returns -1 at once.
     */
    public static final int findTarget(Body[] candidates, int budget, boolean impart) {
        Body b = Game.player.body;
        int[] v = b.velocity;
        hit = NOTHING;
        if ((v[0] == 0) && (v[1] == 0)) {
            return -1;
        }
        while (budget > 0) {
            budget--;
            b.x += v[0];
            b.y += v[1];
            for (int i = 0; i < Game.bodies.length; i++) {
                if (length(Game.bodies[i].x - b.x, Game.bodies[i].y - b.y) < POCKET_RADIUS) {
                    hit = Game.bodies[i];
                    return budget;
                }
            }
            for (int i = 0; i < candidates.length; i++) {
                Body c = candidates[i];
                int d = length(c.x - b.x, c.y - b.y);
                if (d < 2 * RADIUS) {
                    hit = hitBody = c;
                    if (impart) {
                        // n, the line of centres, as a unit vector in 1<<14
                        int nx = (int) (((long) (c.x - b.x) << 14) / d);
                        int ny = (int) (((long) (c.y - b.y) << 14) / d);
                        int along = (int) (((long) v[0] * nx + (long) v[1] * ny) >> 14);
                        int speed = length(v[0], v[1]);
                        Game.setVector(c.velocity, along * nx >> 14, along * ny >> 14);
                        Game.setVector(v, v[0] - c.velocity[0], v[1] - c.velocity[1]);
                        b.thrust = (int) ((long) b.thrust * length(v[0], v[1]) / speed);
                    }
                    return budget;
                }
            }
            if ((b.x < (LEFT << 14) + RADIUS) || (b.x > (RIGHT << 14) - RADIUS)) {
                hit = SIDE;
                if (impart) {
                    v[0] = -v[0];
                }
                return budget;
            }
            if ((-b.y < (TOP << 14) + RADIUS) || (-b.y > (BOTTOM << 14) - RADIUS)) {
                hit = END;
                if (impart) {
                    v[1] = -v[1];
                }
                return budget;
            }
        }
        searchPending = 1;
        return -1;
    }

    /**
     * Puts every ball back at rest where it rests: a preview moves the player's ball and sets the
     * struck ball moving.
     */
    public static final void resetState() {
        Game.player.body.rest();
        for (int i = 0; i < candidates.length; i++) {
            candidates[i].rest();
        }
    }

    private final void rest() {
        x = restX;
        y = restY;
        Game.setVector(velocity, 0, 0);
    }
}
