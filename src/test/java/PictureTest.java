/*
 * Checks that Picture numbers cells row by row, keeps only pixels with alpha 128 or more, clears
 * each channel's two low bits, and turns frames clockwise.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/*===============================================================================*/

public class PictureTest {
 @Test public void cellsAlphaAndLowBits() {
  // A 4x2 sheet of 2x1 cells.
  Picture pic = RenderTest.picture(4,2,1,
   0xff123457,0x7fffffff,0x80102030,0xff000001,
   0xffa0a0a0,0,0xff000000,0xffb0b0b0);
  // 0x57 becomes 0x54, and alpha 0x7f is under 128, so that pixel is 0.
  assertArrayEquals(new int[] {0x103454,0},pic.getPixel(0));
  assertArrayEquals(new int[] {0x102030,0},pic.getPixel(1));
  assertArrayEquals(new int[] {0xa0a0a0,0},pic.getPixel(2));
  // Opaque black ends as 0, like a transparent pixel.
  assertArrayEquals(new int[] {0,0xb0b0b0},pic.getPixel(3));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void turnedFrames() {
  // A 3x3 frame with one corner set turns in a 5x5 square.
  Picture pic = RenderTest.picture(3,3,3,0xff808080,0,0,0,0,0,0,0,0);
  int [] square = new int[25];
  square[6] = 0x808080;
  assertArrayEquals(square,pic.getRotPixel(0,0));
  square[6] = 0; square[8] = 0x808080;
  // Step 18 is 90 degrees: index 6, top-left, moves to index 8, top-right.
  assertArrayEquals(square,pic.getRotPixel(0,18));
  square[8] = 0; square[18] = 0x808080;
  assertArrayEquals(square,pic.getRotPixel(0,36));
 }
}
/*===============================================================================*/
