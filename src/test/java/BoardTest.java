/*
 * Checks the board model under the game screens: how Level reads cells from its data, that each
 * shipped level has flags, one exit and its target moves as the limit, that Level's data loads
 * whole from a stream giving short reads, and how Sprite steps and draws across the board's
 * wrapping edges. The game is started once before all tests, and the tests share PuzzleCanvas's
 * static fields: load fills playerSprite and enemySprites, and the sprite test sets level and
 * sprites itself.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {
  @BeforeClass
  public static void host() throws Exception {
    Game.start();
  }

  /**
   * Writes a 16-bit cell value as two bytes, low byte first, at byte index*2. For example -1 gives
   * 0xFF, 0xFF, and 300 (0x12C) gives 0x2C, 0x01; bits above 16 are dropped.
   */
  static void cell(byte[] data, int index, int value) {
    data[index * 2] = (byte) value;
    data[index * 2 + 1] = (byte) (value >> 8);
  }

  @Test
  public void levelReadsSizeStartEnemiesFlagsAndLimitFromItsCells() throws Exception {
    Level level = new Level(240, 300);
    byte[] data = new byte[5000];
    // With cells read seven to a row, as the exit count in the next test indexes tiles, cell 4 is
    // column 4 of row 0 and cell 21 is column 0 of row 3, and the test expects these -1 cells to
    // give 4 columns and 3 rows.
    cell(data, 4, -1);
    cell(data, 21, -1);
    cell(data, 1, 0x20 | 4);
    cell(data, 7, 0x20);
    cell(data, 9, 0x40 | 12);
    cell(data, 15, 0x100 | 3);
    cell(data, 17, 0x200 | 0x1000 | 5);
    cell(data, 49, 300);
    Field field = Level.class.getDeclaredField("data");
    field.setAccessible(true);
    // The hand-built cells replace the data the constructor read, so load(0) decodes only them.
    field.set(level, data);
    level.load(0);

    assertEquals(4, level.cols);
    assertEquals(3, level.rows);
    // Positions are 32 pixels a cell: cell 15 is column 1 of row 2, giving (32, 64), and cell 17
    // is column 3 of row 2, giving (96, 64).
    assertEquals(32, PuzzleCanvas.playerSprite.x);
    assertEquals(64, PuzzleCanvas.playerSprite.y);
    assertEquals(2, level.spriteCount);
    assertEquals(Sprite.UP, PuzzleCanvas.enemySprites[0].direction);
    assertEquals(Sprite.RIGHT, PuzzleCanvas.enemySprites[1].direction);
    assertEquals(96, PuzzleCanvas.enemySprites[1].x);
    assertEquals(64, PuzzleCanvas.enemySprites[1].y);
    // Cell 17 held 0x200 | 0x1000 | 5, and only the 5 is left in its tile.
    assertEquals(5, level.tiles[17]);
    assertEquals(2, level.flagCount);
    assertEquals(300, level.timeLimit);
  }

  @Test
  public void everyShippedLevelHasFlagsOneExitAndTheTargetAsItsLimit() throws Exception {
    Level level = new Level(240, 300);
    PuzzleCanvas canvas = Game.canvas;
    for (int n = 0; n < 50; n++) {
      level.load(n);
      int exits = 0;
      for (int y = 0; y < level.rows; y++) {
        for (int x = 0; x < level.cols; x++) {
          // Masking with 0x40 and shifting by 6 adds 1 for each exit tile and 0 for any other.
          exits += (level.tiles[y * 7 + x] & 0x40) >> 6;
        }
      }
      assertEquals("level " + n, 1, exits);
      assertTrue("level " + n, level.flagCount > 0);
      // Each level's limit must equal the canvas's targetMoves entry for the same index.
      assertEquals("level " + n, canvas.targetMoves[n], level.timeLimit);
    }
  }

  @Test
  public void levelDataLoadsWholeFromAStreamThatGivesFewerBytesPerRead() throws Exception {
    byte[] m = Files.readAllBytes(Paths.get("src/main/resources/m"));
    // Loads its own Level, whose resource stream gives at most 100 bytes a read, as an archive's may.
    ClassLoader loader = new ClassLoader(BoardTest.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals("Level")) {
          return super.loadClass(name, resolve);
        }
        try {
          byte[] code = Files.readAllBytes(Paths.get("target/classes/Level.class"));
          return defineClass(name, code, 0, code.length);
        } catch (IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }

      public InputStream getResourceAsStream(String name) {
        return new ByteArrayInputStream(m) {
          public synchronized int read(byte[] b, int off, int len) {
            return super.read(b, off, Math.min(len, 100));
          }
        };
      }
    };
    // Constructing this Level reads its data through the loader's chunked stream.
    Constructor<?> create = loader.loadClass("Level").getDeclaredConstructor(int.class, int.class);
    create.setAccessible(true);
    Object level = create.newInstance(240, 300);
    Field field = level.getClass().getDeclaredField("data");
    field.setAccessible(true);
    // The field must hold the 5000 bytes that follow the resource's first 4. A read that stopped
    // after a 100-byte chunk would leave the rest unmatched.
    assertArrayEquals(Arrays.copyOfRange(m, 4, 5004), (byte[]) field.get(level));
  }

  @Test
  public void spritesStepSixteenPixelsTwoToACellAndWrapOnTheBoard() throws Exception {
    PuzzleCanvas.level = new Level(240, 300);
    PuzzleCanvas.level.cols = 3;
    PuzzleCanvas.level.rows = 2;
    Sprite sprite = new Sprite();
    sprite.direction = Sprite.LEFT;
    // Each advance moves 16 pixels and returns true only on the second, when a whole 32-pixel cell
    // is crossed: false at x 80, true at 64.
    assertFalse(sprite.advance());
    assertEquals(80, sprite.x);
    assertTrue(sprite.advance());
    assertEquals(64, sprite.x);
    sprite.direction = Sprite.DOWN;
    sprite.advance();
    assertTrue(sprite.advance());
    sprite.advance();
    assertTrue(sprite.advance());
    // Four 16-pixel steps down cover the board's 64-pixel height (2 rows of 32), so y comes back
    // around to 0 and x is unchanged.
    assertEquals(0, sprite.y);
    assertEquals(64, sprite.x);

    // Half across the right and the bottom edge, the other half shows at the left and the top.
    PuzzleCanvas.sprites = new Image[81];
    PuzzleCanvas.sprites[33] = Image.createImage(32, 32);
    Graphics g = PuzzleCanvas.sprites[33].getGraphics();
    g.setColor(0xFF0000);
    g.fillRect(0, 0, 32, 32);
    Image board = Image.createImage(96, 64);
    sprite.frame = 1;
    sprite.x = 80;
    sprite.y = 48;
    sprite.draw(board.getGraphics());
    int[] rgb = new int[1];
    // The red 32-pixel sprite at (80, 48) on the 96 by 64 board spans x 80 to 111 and y 48 to 79.
    // Its part past x 96 wraps to x 0 to 15, so pixel (8, 56) is red.
    board.getRGB(rgb, 0, 1, 8, 56, 1, 1);
    assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    // The part past y 64 wraps to y 0 to 15, so pixel (88, 8), which is still inside x 80 to 95,
    // is red.
    board.getRGB(rgb, 0, 1, 88, 8, 1, 1);
    assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
  }
}
