public class Cursor {

    public int x;
    public int y;

    public boolean placed;

    public int pattern;
    public boolean exploding;
    public int elapsed;

    public int hitPoints;
    public int damage;

    public int age;

    public int spriteColumn;
    public int dropKind;
    public int points;

    public Cursor() {
        reset();
    }

    public void reset() {
        placed = false;
        exploding = false;
        elapsed = 0;
    }

    /**
     * Unlike reset, this sets exploding true; placed stays false until spawn or setPosition gives
     * coordinates.
     */
    public void explode() {
        placed = false;
        exploding = true;
        elapsed = 0;
    }

    /**
     * Both mark the cursor placed and clear age; only this one changes hitPoints and damage.
     */
    public void spawn(int left, int top, int hitPoints, int damage) {
        placed = true;
        x = left;
        y = top;
        this.hitPoints = hitPoints;
        this.damage = damage;
        age = 0;
    }

    public void setPosition(int left, int top) {
        placed = true;
        x = left;
        y = top;
        age = 0;
    }
}
