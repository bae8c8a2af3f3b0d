public class Cursor {

    public int x;
    public int y;

    public boolean placed;

    public int phase;
    public boolean running;
    public int elapsed;

    public int width;
    public int height;

    public int idle;

    public int mode;
    public int speed;
    public int steps;

    public Cursor() {
        reset();
    }

    public void reset() {
        placed = false;
        running = false;
        elapsed = 0;
    }

    /**
     * Unlike reset, this sets running true; placed stays false until setBounds or setPosition
     * gives coordinates.
     */
    public void start() {
        placed = false;
        running = true;
        elapsed = 0;
    }

    /**
     * Both setters mark the cursor placed and clear idle; only this one changes width and height.
     */
    public void setBounds(int left, int top, int cols, int rows) {
        placed = true;
        x = left;
        y = top;
        width = cols;
        height = rows;
        idle = 0;
    }

    public void setPosition(int left, int top) {
        placed = true;
        x = left;
        y = top;
        idle = 0;
    }
}
