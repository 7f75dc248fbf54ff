/*
 * Draws one of a fixed set of named line icons, using strokes and fills on a 32x32 design grid
 * scaled to fit the view's padded area. The current name and color live in fields. setIcon
 * replaces them, requests a redraw and, for some transitions, asks the context's motion helper to
 * pulse the view. onDraw picks a switch case by name and issues canvas calls with one shared
 * Paint. A name with no case falls to a default ring-with-dot drawing.
 */
package com.dradalia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class IconView extends View {
  /**
   * Reused across every draw. onDraw resets its color, width, caps, joins and style at the start
   * because several cases leave it in FILL style, which would otherwise carry into the next frame.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Selects the switch case in onDraw. Names without a case draw the default shape.
   */
  private String icon;
  private int color;

  public IconView(Context context, String icon, int color) {
    super(context);
    this.icon = icon;
    this.color = color;
  }

  public void setIcon(String icon, int color) {
    // An identical name and color is a no-op, so repeating the same state neither redraws nor
    // pulses.
    if (this.icon.equals(icon) && this.color == color) return;
    // Pulses only when the name changes and either play and pause swap for each other, or the new
    // name begins with heart, toggle_, translation or repeat, or is shuffle. The && pairs bind
    // tighter than the || chain. For example, play to pause pulses, heart to heart_filled pulses,
    // back to forward does not, and a change of color alone redraws without a pulse.
    boolean bounce = !this.icon.equals(icon) && (
        ("play".equals(this.icon) || "pause".equals(this.icon)) && ("play".equals(icon) || "pause".equals(icon)) ||
            icon.startsWith("heart") || icon.startsWith("toggle_") || icon.startsWith("translation") || icon.startsWith("repeat") || "shuffle".equals(icon)
    );
    this.icon = icon;
    this.color = color;
    invalidate();
    // When no motion helper exists for this context, the pulse is skipped but the redraw above
    // still happens.
    UiMotion motion = Ui.motion(getContext());
    if (bounce && motion != null) motion.pulse(this);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Paired with the restore at the end so the translate and scale do not leak into later drawing
    // on this canvas.
    canvas.save();
    // Fits a square of side size inside the padded box and centers it, then scales so 32 grid
    // units span it. For a 100x60 view without padding, size is 60, x shifts by 20 and one unit
    // becomes 1.875 pixels. The stroke width of 2 scales with it.
    float width = getWidth() - getPaddingLeft() - getPaddingRight();
    float height = getHeight() - getPaddingTop() - getPaddingBottom();
    float size = Math.min(width, height);
    canvas.translate(getPaddingLeft() + (width - size) / 2f, getPaddingTop() + (height - size) / 2f);
    // Icons are drawn on a 32x32 grid.
    canvas.scale(size / 32f, size / 32f);
    paint.setColor(color);
    paint.setStrokeWidth(2f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.STROKE);
    // One Path per draw, reused within a case. Cases that draw a second separate shape call reset
    // first so the second drawPath does not repaint the first.
    Path path = new Path();
    switch (icon) {
      case "translation":
      case "translation_none":
      case "translation_on":
        canvas.drawLine(4, 8, 18, 8, paint);
        canvas.drawLine(11, 5, 11, 8, paint);
        canvas.drawLine(16, 9, 13, 15, paint);
        canvas.drawLine(13, 15, 5, 22, paint);
        canvas.drawLine(7, 12, 10, 16, paint);
        canvas.drawLine(10, 16, 15, 19, paint);
        path.moveTo(17, 27); path.lineTo(22, 14); path.lineTo(28, 27); canvas.drawPath(path, paint);
        canvas.drawLine(19, 23, 26, 23, paint);
        // The _on variant adds a check mark at top right and the _none variant a diagonal slash
        // across the whole glyph. Plain translation draws only the shared strokes.
        if ("translation_on".equals(icon)) {
          path.reset(); path.moveTo(22, 5); path.lineTo(25, 8); path.lineTo(30, 2); canvas.drawPath(path, paint);
        }
        if ("translation_none".equals(icon)) {
          canvas.drawLine(4, 28, 29, 3, paint);
        }
        break;
      case "artist":
        canvas.drawCircle(16, 10, 5, paint);
        canvas.drawArc(new RectF(6, 17, 26, 32), 180, 180, false, paint);
        canvas.drawLine(6, 25, 6, 28, paint); canvas.drawLine(26, 25, 26, 28, paint);
        break;
      case "expand":
        path.moveTo(12, 5); path.lineTo(5, 5); path.lineTo(5, 12);
        path.moveTo(20, 5); path.lineTo(27, 5); path.lineTo(27, 12);
        path.moveTo(5, 20); path.lineTo(5, 27); path.lineTo(12, 27);
        path.moveTo(20, 27); path.lineTo(27, 27); path.lineTo(27, 20);
        canvas.drawPath(path, paint);
        break;
      case "filter":
        // Three sliders at y 8, 16 and 24, with knobs at x 21, 11 and 21.
        for (int y = 8; y <= 24; y += 8) { canvas.drawLine(5, y, 27, y, paint); canvas.drawCircle(y == 16 ? 11 : 21, y, 3, paint); }
        break;
      case "heart":
      case "heart_filled":
        path.moveTo(16, 27);
        path.cubicTo(12, 23, 3, 17, 4, 10); path.cubicTo(5, 2, 13, 3, 16, 9); path.cubicTo(20, 3, 28, 3, 28, 11); path.cubicTo(28, 18, 20, 24, 16, 27);
        // Both variants share the outline path, and only the filled one switches style.
        if ("heart_filled".equals(icon)) paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        break;
      case "play":
        paint.setStyle(Paint.Style.FILL);
        path.moveTo(11, 6); path.lineTo(27, 16); path.lineTo(11, 26); path.close(); canvas.drawPath(path, paint);
        break;
      case "pause":
        paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(new RectF(8, 6, 13, 26), 1, 1, paint); canvas.drawRoundRect(new RectF(20, 6, 25, 26), 1, 1, paint);
        break;
      case "previous":
        paint.setStyle(Paint.Style.FILL); path.moveTo(25, 7); path.lineTo(10, 16); path.lineTo(25, 25); path.close(); canvas.drawPath(path, paint);
        canvas.drawRect(5, 7, 8, 25, paint);
        break;
      case "next":
        paint.setStyle(Paint.Style.FILL); path.moveTo(7, 7); path.lineTo(22, 16); path.lineTo(7, 25); path.close(); canvas.drawPath(path, paint);
        canvas.drawRect(24, 7, 27, 25, paint);
        break;
      case "back": path.moveTo(21, 6); path.lineTo(11, 16); path.lineTo(21, 26); canvas.drawPath(path, paint); break;
      case "forward": path.moveTo(12, 7); path.lineTo(21, 16); path.lineTo(12, 25); canvas.drawPath(path, paint); break;
      case "close": canvas.drawLine(7, 7, 25, 25, paint); canvas.drawLine(25, 7, 7, 25, paint); break;
      case "down": path.moveTo(6, 12); path.lineTo(16, 21); path.lineTo(26, 12); canvas.drawPath(path, paint); break;
      case "check": path.moveTo(6, 16); path.lineTo(13, 23); path.lineTo(26, 9); canvas.drawPath(path, paint); break;
      case "sort":
        canvas.drawLine(7, 4, 7, 27, paint); path.moveTo(3, 23); path.lineTo(7, 27); path.lineTo(11, 23); canvas.drawPath(path, paint);
        canvas.drawLine(16, 7, 28, 7, paint); canvas.drawLine(16, 15, 25, 15, paint); canvas.drawLine(16, 23, 21, 23, paint);
        break;
      case "repeat":
        // Two 160-degree arcs leave gaps from 350 to 10 and from 170 to 190 degrees, where the
        // arrowhead lines sit.
        canvas.drawArc(new RectF(5, 7, 27, 25), 190, 160, false, paint); canvas.drawArc(new RectF(5, 7, 27, 25), 10, 160, false, paint);
        canvas.drawLine(25, 5, 28, 12, paint); canvas.drawLine(21, 12, 28, 12, paint); canvas.drawLine(4, 20, 11, 20, paint); canvas.drawLine(4, 20, 7, 27, paint);
        break;
      case "repeat_one":
        canvas.drawArc(new RectF(5, 7, 27, 25), 190, 160, false, paint); canvas.drawArc(new RectF(5, 7, 27, 25), 10, 160, false, paint);
        canvas.drawLine(25, 5, 28, 12, paint); canvas.drawLine(21, 12, 28, 12, paint); canvas.drawLine(4, 20, 11, 20, paint); canvas.drawLine(4, 20, 7, 27, paint);
        // Same as repeat, plus a small numeral-one stroke in the middle.
        canvas.drawLine(14, 13, 17, 11, paint); canvas.drawLine(17, 11, 17, 21, paint);
        break;
      case "shuffle":
        path.moveTo(4, 8); path.lineTo(9, 8); path.cubicTo(15, 8, 17, 24, 23, 24); path.lineTo(28, 24); canvas.drawPath(path, paint);
        path.reset(); path.moveTo(4, 24); path.lineTo(9, 24); path.cubicTo(15, 24, 17, 8, 23, 8); path.lineTo(28, 8); canvas.drawPath(path, paint);
        canvas.drawLine(24, 4, 28, 8, paint); canvas.drawLine(24, 12, 28, 8, paint); canvas.drawLine(24, 20, 28, 24, paint); canvas.drawLine(24, 28, 28, 24, paint);
        break;
      case "history":
        canvas.drawArc(new RectF(5, 5, 27, 27), -135, 315, false, paint); path.moveTo(4, 4); path.lineTo(4, 12); path.lineTo(12, 12); canvas.drawPath(path, paint); canvas.drawLine(16, 10, 16, 16, paint); canvas.drawLine(16, 16, 22, 19, paint);
        break;
      case "downloading":
        canvas.drawArc(new RectF(4, 4, 28, 28), -90, 265, false, paint); canvas.drawLine(16, 8, 16, 21, paint); path.moveTo(11, 16); path.lineTo(16, 21); path.lineTo(21, 16); canvas.drawPath(path, paint);
        break;
      case "download":
        canvas.drawLine(16, 4, 16, 21, paint); path.moveTo(10, 15); path.lineTo(16, 21); path.lineTo(22, 15); canvas.drawPath(path, paint); canvas.drawLine(7, 27, 25, 27, paint);
        break;
      case "search": canvas.drawCircle(13, 13, 8, paint); canvas.drawLine(19, 19, 27, 27, paint); break;
      case "queue": for (int y = 8; y <= 24; y += 8) { canvas.drawCircle(5, y, 1, paint); canvas.drawLine(11, y, 27, y, paint); } break;
      case "recent": canvas.drawCircle(16, 16, 11, paint); canvas.drawLine(16, 9, 16, 16, paint); canvas.drawLine(16, 16, 22, 19, paint); break;
      case "library": canvas.drawRoundRect(new RectF(5, 5, 12, 27), 2, 2, paint); canvas.drawRoundRect(new RectF(16, 5, 27, 27), 2, 2, paint); canvas.drawLine(20, 10, 23, 10, paint); break;
      case "refresh": canvas.drawArc(new RectF(5, 5, 27, 27), 30, 300, false, paint); canvas.drawLine(27, 4, 27, 12, paint); canvas.drawLine(19, 12, 27, 12, paint); break;
      case "settings":
        canvas.drawCircle(16, 16, 5, paint); canvas.drawCircle(16, 16, 11, paint);
        // Each tick is drawn at the top and rotated about the center. Save and restore around
        // every tick keep the rotations from adding up, which gives 8 ticks 45 degrees apart.
        for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45, 16, 16); canvas.drawLine(16, 2, 16, 5, paint); canvas.restore(); }
        break;
      case "more":
        // Dots at x 7, 16 and 25.
        paint.setStyle(Paint.Style.FILL); for (int x = 7; x <= 25; x += 9) canvas.drawCircle(x, 16, 1.8f, paint);
        break;
      case "home":
        path.moveTo(4, 14); path.lineTo(16, 4); path.lineTo(28, 14); path.moveTo(7, 12); path.lineTo(7, 27); path.lineTo(13, 27); path.lineTo(13, 19); path.lineTo(20, 19); path.lineTo(20, 27); path.lineTo(25, 27); path.lineTo(25, 12); canvas.drawPath(path, paint);
        break;
      // Lines at y 10, 16 and 22. The last ends at x 18 instead of 22.
      case "lyrics": canvas.drawRoundRect(new RectF(5, 4, 27, 28), 3, 3, paint); for (int y = 10; y <= 22; y += 6) canvas.drawLine(10, y, y == 22 ? 18 : 22, y, paint); break;
      case "info": canvas.drawCircle(16, 16, 11, paint); canvas.drawCircle(16, 10, .7f, paint); canvas.drawLine(16, 15, 16, 22, paint); break;
      case "toggle_on":
      // The track is stroked first, then the style switches to FILL for the knob, which sits at x
      // 23 when on and x 9 when off.
      case "toggle_off": canvas.drawRoundRect(new RectF(1, 7, 31, 25), 9, 9, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle("toggle_on".equals(icon) ? 23 : 9, 16, 6, paint); break;
      case "logo": path.moveTo(7, 25); path.lineTo(7, 7); path.lineTo(25, 25); path.lineTo(25, 7); canvas.drawPath(path, paint); canvas.drawCircle(7, 25, 2, paint); break;
      // Any unrecognized name lands here.
      default: canvas.drawCircle(16, 16, 12, paint); canvas.drawCircle(16, 16, 4, paint); canvas.drawLine(22, 5, 26, 10, paint); break;
    }
    canvas.restore();
  }
}
