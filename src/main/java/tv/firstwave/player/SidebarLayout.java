/*
 * Describes the fixed sidebar menu: eight item indices map to a label, a vertical center, a
 * section name and a small stroked icon. Callers use the same index with centerY to place a row
 * and with icon to draw its glyph at that center, passing in one Paint that icon reconfigures.
 */
package tv.firstwave.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class SidebarLayout {
  static final int SEARCH = 0;
  static final int HOME = 1;
  static final int TV = 2;
  static final int MOVIES = 3;
  static final int SHOWS = 4;
  static final int RECORDINGS = 5;
  static final int MY_LIST = 6;
  static final int SETTINGS = 7;

  static final String[] LABELS = {
    "Search", "Home", "TV", "Movies", "Shows", "Recordings", "My list", "Settings"
  };

  private SidebarLayout() {}

  static float centerY(int item) {
    // Items 0–6 are spaced 64 px apart starting at 136, so MOVIES (3) sits at 136 + 3·64 = 328 and
    // MY_LIST at 520. SETTINGS is pinned at 666 rather than the 584 the formula would give.
    return item == SETTINGS ? 666f : 136f + item * 64f;
  }

  static String section(int item) {
    // Only MY_LIST has a section name that differs from its label ("Favorites"). An index outside
    // 0–7 throws from the array lookup.
    return item == MY_LIST ? "Favorites" : LABELS[item];
  }

  /**
   * Sets the color and a 2.3 px stroke on the caller's paint, then draws one glyph of roughly
   * 24–30 px around (x, y).
   */
  static void icon(Canvas canvas, int item, float x, float y, int color, Paint paint) {
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2.3f);
    if (item == SEARCH) {
      canvas.drawCircle(x, y, 7f, paint);
      canvas.drawLine(x + 5f, y + 5f, x + 12f, y + 12f, paint);
    } else if (item == HOME) {
      Path path = new Path();
      path.moveTo(x - 12, y);
      path.lineTo(x, y - 11);
      path.lineTo(x + 12, y);
      path.moveTo(x - 9, y - 3);
      path.lineTo(x - 9, y + 11);
      path.lineTo(x + 9, y + 11);
      path.lineTo(x + 9, y - 3);
      canvas.drawPath(path, paint);
    } else if (item == TV) {
      canvas.drawRoundRect(x - 12, y - 8, x + 12, y + 8, 1, 1, paint);
      canvas.drawLine(x - 5, y + 12, x + 5, y + 12, paint);
    } else if (item == MOVIES || item == SHOWS) {
      canvas.drawRect(x - 11, y - 9, x + 11, y + 9, paint);
      canvas.drawLine(x - 11, y - 3, x + 11, y - 3, paint);
      if (item == SHOWS) {
        canvas.drawLine(x - 15, y - 5, x - 15, y + 13, paint);
        canvas.drawLine(x - 15, y + 13, x + 7, y + 13, paint);
      }
    } else if (item == RECORDINGS) {
      canvas.drawCircle(x, y, 11, paint);
      // Switching to FILL makes the inner dot solid while the outer ring stays outlined.
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(x, y, 4.5f, paint);
    } else if (item == MY_LIST) {
      Path path = new Path();
      path.moveTo(x - 8, y + 11);
      path.lineTo(x - 8, y - 11);
      path.lineTo(x + 8, y - 11);
      path.lineTo(x + 8, y + 11);
      path.lineTo(x, y + 5);
      path.close();
      canvas.drawPath(path, paint);
    } else if (item == SETTINGS) {
      canvas.drawCircle(x, y, 10, paint);
      canvas.drawCircle(x, y, 3, paint);
      // Eight spokes at 45° steps, running from radius 10 to 14, form the gear teeth around the
      // ring.
      for (int i = 0; i < 8; i++) {
        double t = i * Math.PI / 4d;
        canvas.drawLine(
          x + (float) Math.cos(t) * 10,
          y + (float) Math.sin(t) * 10,
          x + (float) Math.cos(t) * 14,
          y + (float) Math.sin(t) * 14,
          paint
        );
      }
    } else {
      // Any index not matched above gets a right-pointing arrow.
      canvas.drawLine(x - 10, y, x + 12, y, paint);
      canvas.drawLine(x + 6, y - 6, x + 12, y, paint);
      canvas.drawLine(x + 6, y + 6, x + 12, y, paint);
    }
    // Restores FILL so later text or background drawing with the same paint does not inherit
    // STROKE. Color and stroke width stay as set here.
    paint.setStyle(Paint.Style.FILL);
  }
}
