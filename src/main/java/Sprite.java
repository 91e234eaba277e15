/*
 * A board sprite in board-pixel coordinates that moves 16 pixels per `advance` in its direction
 * and wraps around the board size given by `PuzzleCanvas.level`. `draw` adds the board offset and
 * also draws wrapped copies near the far edges.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
  public static final int UP = 1;
  public static final int DOWN = 2;
  public static final int LEFT = 3;
  public static final int RIGHT = 4;

  public int x = 0, y = 0;
  public int frame = 0;
  public int direction;

  public final boolean advance() {
    int rw = PuzzleCanvas.level.cols * 32;
    int rh = PuzzleCanvas.level.rows * 32;

    // positions wrap around the board
    switch (direction) {
      case LEFT: {
        // Adding the board width minus 16 before the modulo moves left without going negative; for
        // example, x=0 with rw=224 gives 208.
        x += rw - 16;
        break;
      }

      case RIGHT: {
        x += 16;
        break;
      }

      case UP: {
        y += rh - 16;
        break;
      }

      case DOWN: {
        y += 16;
        break;
      }
    }

    x %= rw;
    y %= rh;

    // Since each step is half a cell, this is true on every second call, when the sprite sits
    // exactly on a cell.
    if (x % 32 == 0 && y % 32 == 0) {
      return true;
    }

    return false;
  }

  public final void draw(Graphics g) {
    int rw = PuzzleCanvas.level.cols * 32;
    int rh = PuzzleCanvas.level.rows * 32;

    g.drawImage(PuzzleCanvas.sprites[32 + frame], x + PuzzleCanvas.level.offsetX, y + PuzzleCanvas.level.offsetY, Graphics.TOP | Graphics.LEFT);

    // A sprite in the last column or row is drawn a second time one board-size earlier, so it also
    // shows at the opposite edge.
    if (x - rw > -32) {
      g.drawImage(PuzzleCanvas.sprites[32 + frame], x - rw + PuzzleCanvas.level.offsetX, y + PuzzleCanvas.level.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    if (y - rh > -32) {
      g.drawImage(PuzzleCanvas.sprites[32 + frame], x + PuzzleCanvas.level.offsetX, y - rh + PuzzleCanvas.level.offsetY, Graphics.TOP | Graphics.LEFT);
    }
  }
}
