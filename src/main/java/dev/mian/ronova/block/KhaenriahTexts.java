/*
 * Fixed integer ids and grid sizes for the carved texts: a total inscription count, frieze ranges
 * as start and length, plaque ids, and widths and heights of the name, relief and story grids.
 */
package dev.mian.ronova.block;

/** Text id layout for the inscriptions and reliefs. */
public final class KhaenriahTexts {

  /**
   * The ranges end at 98: friezes cover 0..57, plaques 58..69, the 3×4 names 70..81 and the 4×4
   * story 82..97.
   */
  public static final int INSCRIPTIONS = 98;

  /** Friezes of varied length, consecutive ids. */
  public static final int[][] FRIEZES = { // {start, length}
      {0, 6}, {6, 7}, {13, 5}, {18, 6}, {24, 7}, {31, 7}, {38, 7}, {45, 3}, {48, 5}, {53, 5} };

  public static final int[] PLAQUES = {
      58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69 };

  public static final int NAME = 58;
  public static final int NAMES_START = 70;
  public static final int NAMES_W = 3;
  public static final int NAMES_H = 4;

  public static final int RELIEFS = 162;
  public static final int RELIEF_W = 3;
  public static final int RELIEF_H = 6;
  public static final int RELIEF_DECOR = 2;
  public static final int RELIEF_STORY = 7;

  public static final int STORY_START = 82;
  public static final int STORY_W = 4;
  public static final int STORY_H = 4;

  private KhaenriahTexts() {
  }
}
