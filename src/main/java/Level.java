/*
 * Loads every level from the bundled resource "m" once, then `load` decodes one level's 7x7 grid
 * into `tiles`, sets the board size, time limit and centering offsets, and places the player and
 * enemy sprites held in `PuzzleCanvas`. `drawTiles` paints the full board and `drawCells` a small
 * 8-pixel-per-cell map, both from `tiles`. `load` must run before drawing or `tileAt`, since
 * `rows` and `cols` start at zero and the sprites are only created there.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class Level {
  public int[] tiles = new int[49];
  public int cols, rows;
  public int flagCount;
  public int timeLimit;

  private byte[] data;
  /**
   * Each level takes 100 bytes, so this buffer holds levels 0 to 49.
   */
  private int dataSize = 5000;
  private int screenWidth;
  private int screenHeight;

  public int offsetX;
  public int offsetY;
  public int spriteCount;

  Level(int width, int height) {

    screenWidth = width;
    screenHeight = height;

    data = new byte[dataSize];

    for (int i = 0; i < 7 * 7; i++) {
      tiles[i] = 0;
    }

    try {
      // The first 4 bytes of the resource are skipped; any read failure is silently ignored.
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("m"));

      // skip the 4-byte header
      for (int i = 0; i < 4; i++) {
        in.read();
      }

      in.readFully(data, 0, dataSize);
      in.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Each cell is a little-endian 16-bit word at `level * 100 + i * 2`; for example, level 2, cell
   * 3 uses bytes 206 (low) and 207 (high).
   */
  public final void load(int level) {
    int[] cells = new int[49];
    int i;

    rows = cols = 7;
    spriteCount = flagCount = 0;

    for (i = 0; i < 7 * 7; i++) {
      int high = 0xff & data[i * 2 + 1 + level * 100];
      int low = 0xff & data[i * 2 + level * 100];

      // The short cast sign-extends, so 0xFFFF becomes -1, the end-of-board marker tested below.
      cells[i] = (short) ((high << 8) | low);
    }

    // The loop leaves `i` at 49, so the time limit is the word in bytes 98 and 99 of the level.
    int high = 0xff & data[i * 2 + 1 + level * 100];
    int low = 0xff & data[i * 2 + level * 100];
    timeLimit = (short) ((high << 8) | low);

    for (int y = 0; y < rows; y++) {
      // Only column 0 and row 0 are checked for -1, so the first row fixes the width and the first
      // column fixes the height.
      if (cells[y * 7 + 0] == -1) {
        rows = y;
        break;
      }

      for (int x = 0; x < cols; x++) {
        if (cells[0 * 7 + x] == -1) {
          cols = x;
          break;
        }

        // bit 8 marks the player start
        if ((cells[y * 7 + x] & 0x100) != 0) {
          // Positions are in pixels, 32 per cell.
          PuzzleCanvas.playerSprite.x = x * 32;
          PuzzleCanvas.playerSprite.y = y * 32;
          PuzzleCanvas.playerSprite.frame = 0;
          PuzzleCanvas.playerSprite.direction = 0;
        }

        // bits 9 and up each spawn a sprite whose frame and direction is the bit's position
        int count = 0;
        int status = cells[y * 7 + x];
        int shift = 9;

        // `count` is the bit position minus 8, and the loop stops once no higher bits remain; for
        // example, 0x600 spawns two sprites with frame and direction 1 and 2.
        while ((status >> shift) != 0) {

          count++;

          if ((status >> shift++ & 1) != 0) {
            PuzzleCanvas.enemySprites[spriteCount] = new Sprite();
            PuzzleCanvas.enemySprites[spriteCount].x = x * 32;
            PuzzleCanvas.enemySprites[spriteCount].y = y * 32;
            PuzzleCanvas.enemySprites[spriteCount].frame = count;
            PuzzleCanvas.enemySprites[spriteCount].direction = count;
            spriteCount++;
          }
        }

        // The low byte is kept: bits 0-4 are the image, bit 5 a flag (counted here), bit 6 a
        // second overlay.
        tiles[y * 7 + x] = cells[y * 7 + x] & 0xff;

        if ((tiles[y * 7 + x] & 0x20) != 0) {
          flagCount++;
        }

      }
    }

    // Centers the board; the offset goes negative if the board is larger than the screen.
    offsetX = (screenWidth - cols * 32) / 2;
    offsetY = (screenHeight - rows * 32) / 2;
  }

  public final void drawTiles(Graphics g) {
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {

        int tileImage = tiles[y * 7 + x] & 0x1f;
        int xx = x * 32 + offsetX;
        int yy = y * 32 + offsetY;

        // Tile images start at index 37 of the shared sprite array.
        g.drawImage(PuzzleCanvas.sprites[tileImage + 37], xx, yy, Graphics.TOP | Graphics.LEFT);

        if ((tiles[y * 7 + x] & 0x20) != 0) {
          g.drawImage(PuzzleCanvas.sprites[54], xx, yy, Graphics.TOP | Graphics.LEFT);
        }

        if ((tiles[y * 7 + x] & 0x40) != 0) {
          g.drawImage(PuzzleCanvas.sprites[55], xx, yy, Graphics.TOP | Graphics.LEFT);
        }

        // This compares full tile values, so a flag or overlay bit stops a stacked 11 or 16 from
        // being filled.
        if (y > 0 && (tiles[y * 7 + x] == 11 && tiles[(y - 1) * 7 + x] == 11)) {
          g.setColor(0, 0, 0);
          g.fillRect(xx, yy, 32, 32);
        }
        else if (y > 0 && (tiles[y * 7 + x] == 16 && tiles[(y - 1) * 7 + x] == 16)) {
          g.setColor(0, 42, 88);
          g.fillRect(xx, yy, 32, 32);
        }
      }
    }
  }

  public final void drawCells(Graphics g) {
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {

        int tileImage = tiles[y * 7 + x] & 0x1f;
        // The map is anchored 69 pixels from the right edge (56 for seven cells plus 13) and 41
        // from the top.
        int xx = x * 8 + offsetX / 8 + screenWidth - 8 * 7 - 13;
        int yy = y * 8 + offsetY / 8 + 41;

        // Image values 17 to 31 have no case and reuse the previous color.
        switch (tileImage) {
          case 0:
            g.setColor(183, 144, 56);
            break;
          case 1:
          case 2:
          case 3:
            g.setColor(146, 146, 146);
            break;
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
            g.setColor(195, 197, 86);
            break;
          case 9:
            g.setColor(226, 236, 235);
            break;
          case 10:
            g.setColor(106, 89, 79);
            break;
          case 11:
            g.setColor(0, 0, 0);
            break;
          case 12:
          case 13:
            g.setColor(1, 98, 136);
            break;
          case 14:
          case 15:
            g.setColor(253, 183, 219);
            break;
          case 16:
            g.setColor(0, 42, 88);
            break;
        }

        g.fillRect(xx, yy, 8, 8);

        if ((tiles[y * 7 + x] & 0x20) != 0) {
          g.setColor(223, 211, 78);
          g.fillRect(xx + 1, 1 + yy, 4, 4);
        }

        if ((tiles[y * 7 + x] & 0x40) != 0) {
          g.setColor(95, 90, 100);
          g.fillRect(xx, yy, 8, 8);
          g.setColor(160, 112, 2);
          g.fillRect(xx + 1, yy + 2, 4, 2);
        }
      }
    }
  }

  /**
   * `x` and `y` are cell offsets from the cell holding the sprite's top-left pixel; they are
   * neither wrapped nor bounds-checked here.
   */
  public final int tileAt(Sprite s, int x, int y) {
    x += s.x / 32;
    y += s.y / 32;

    return tiles[x + y * 7];
  }
}
