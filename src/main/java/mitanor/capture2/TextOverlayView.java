/*
 * For each block, fills a rounded background and draws its text, the translated text when
 * block.translated is set and the source text otherwise, over the captured image. Text sizes come
 * from computeTextSizes once in the constructor and are read by position, so textSizes[i] belongs
 * to blocks.get(i). onDraw builds the background from targetRect, widens unrotated single-word
 * labels, keeps boxes off their neighbours and clips to the box, then passes the text to drawLabel
 * either upright or rotated to follow the block's quad. drawLabel squeezes single words, wraps
 * longer text, truncates it with an ellipsis and centres it vertically.
 */
package mitanor.capture2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Draws translated text blocks on top of a captured screen bitmap. */
public final class TextOverlayView extends View {

  /**
   * Every size is clamped to 10..52 before it is set on the paint; a quad whose first edge tilts
   * less than 8 degrees is drawn unrotated.
   */
  private static final float MAX_TEXT_SIZE = 52f;
  private static final float MIN_TEXT_SIZE = 10f;
  private static final float TEXT_ROTATION_EPSILON = 8f;

  public final List blocks;
  public final float[] textSizes;
  /**
   * Both paints are shared by all blocks, so onDraw clears the shader after each fill and
   * drawLabel resets shadow and scale when done.
   */
  public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public TextOverlayView(Context context, ArrayList blocks) {
    super(context);
    this.blocks = blocks;
    this.textSizes = computeTextSizes(blocks);
    setClickable(true);
  }

  @Override
  public final boolean performClick() {
    super.performClick();
    return true;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // Consumes every event and counts a click only on ACTION_UP, calling super.performClick
    // directly.
    if (event.getAction() == MotionEvent.ACTION_UP) super.performClick();
    return true;
  }

  @Override
  public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (int i = 0; i < blocks.size(); i++) {
      TranslatedBlock block = (TranslatedBlock) blocks.get(i);
      Rect rect = block.rect;
      String text = block.translated ? block.translatedText : block.sourceText;
      float fontSize = textSizes[i];
      // A copy, so the widening below never alters block.rect.
      Rect textRect = new Rect(block.rect);
      String trimmedText = text == null ? "" : text.trim();
      if (block.translated) {
        boolean singleToken = false;
        // A single token has no line break and no whitespace after its first character: "Start" is
        // one, "Start game" is not.
        if (!trimmedText.isEmpty() && trimmedText.indexOf('\n') < 0 && trimmedText.indexOf('\r') < 0) {
          int spaceIndex = -1;
          for (int k = trimmedText.length() - 1; k > 0; k--) {
            if (Character.isWhitespace(trimmedText.charAt(k))) {
              spaceIndex = k;
              break;
            }
          }
          singleToken = spaceIndex < 0;
        }
        float[] polygon = block.points;
        // points holds four corners as x,y pairs, and the angle of the first edge decides
        // rotation; from (0,0) to (100,10) it is about 5.7 degrees, so the block counts as
        // unrotated.
        boolean isRotated = polygon != null
            && polygon.length == 8
            && !(Math.abs(Math.toDegrees(Math.atan2(
              polygon[3] - polygon[1],
              polygon[2] - polygon[0]))) < TEXT_ROTATION_EPSILON);
        // Widen the text area of an unrotated single-word label up to the next block on its row.
        if (singleToken && !isRotated) {
          // Measured with the same clamp drawLabel applies, so the width matches the unsqueezed
          // drawn text.
          float baseFontSize = Math.min(MAX_TEXT_SIZE, Math.max(MIN_TEXT_SIZE, fontSize));
          textPaint.setTextSize(baseFontSize);
          textPaint.setTextScaleX(1f);
          int textWidth = (int) Math.ceil(textPaint.measureText(trimmedText));
          int rightLimit = Integer.MAX_VALUE;
          for (int otherIndex = 0; otherIndex < blocks.size(); otherIndex++) {
            if (otherIndex == i) {
              continue;
            }
            Rect other = ((TranslatedBlock) blocks.get(otherIndex)).rect;
            // Overlapping vertical ranges mean the same row; only blocks starting at or right of
            // this block's right edge limit the widening.
            boolean sameRow = Math.min(rect.bottom, other.bottom) - Math.max(rect.top, other.top) > 0;
            if (!sameRow) {
              continue;
            }
            if (other.left >= rect.right) {
              rightLimit = Math.min(rightLimit, other.left);
            }
          }
          int baseLeft = rect.left;
          int baseRight = rect.right;
          int safeHeight = Math.max(rect.height(), 1);
          // Widening is capped by the largest of 8 px, the block width and twice its height, and
          // by the view's right edge. Example: rect 100..160, height 20, view 1080 wide gives a
          // cap of 220; text 90 wide ends at 190, and a neighbour starting at 180 stops it at 178.
          int maxExtraWidth = Math.max(8, Math.max(Math.max(1, baseRight - baseLeft), safeHeight * 2));
          int screenRight = Math.min(Math.max(baseRight, getWidth() - 2), baseRight + maxExtraWidth);
          int expandedRight = baseRight;
          int textEnd = baseLeft + Math.max(0, textWidth);
          if (textEnd > baseRight) {
            int maxRight = screenRight;
            if (rightLimit > baseRight) {
              maxRight = Math.min(maxRight, rightLimit - 2);
            }
            expandedRight = Math.max(baseRight, Math.min(textEnd, maxRight));
          }
          textRect.right = expandedRight;
        }
      }
      Rect boxRect = block.rect;
      Rect targetRect = block.targetRect;
      RectF box = new RectF(targetRect);
      // Only when targetRect equals rect does the box grow: 2 px sideways and, vertically, a
      // quarter of the height kept within 3..14 px, so a 20 px block gets 5 px above and below.
      if (targetRect.equals(boxRect)) {
        float boxHeight = boxRect.height();
        float paddingX = -2f;
        float paddingY = -Math.max(3f, Math.min(14f, Math.max(1f, boxHeight) * 0.25f));
        box.inset(paddingX, paddingY);
      }
      float boxLeft = box.left;
      float boxTop = box.top;
      float boxRight = box.right;
      float boxBottom = box.bottom;
      float textRight = textRect.right;
      int availableWidth = getWidth();
      float availableHeight = getHeight();
      // A further margin of 8 px sideways and 5 px vertically is added, the right side reaches at
      // least the widened text, and each axis is clamped to the view once it has a size.
      float left = boxLeft - 8f;
      float top = boxTop - 5f;
      float right = Math.max(boxRight, textRight) + 8f;
      float bottom = boxBottom + 5f;
      if (availableWidth > 0) {
        left = Math.max(0f, left);
        right = Math.min(availableWidth, right);
      }
      if (availableHeight > 0) {
        top = Math.max(0f, top);
        bottom = Math.min(availableHeight, bottom);
      }
      box.set(left, top, right, bottom);
      // Keep the background from reaching past the midpoint towards neighbouring blocks.
      for (int otherIndex = 0; otherIndex < blocks.size(); otherIndex++) {
        if (otherIndex == i) {
          continue;
        }
        Rect other = ((TranslatedBlock) blocks.get(otherIndex)).rect;
        boolean sameRow = Math.min(boxRect.bottom, other.bottom) - Math.max(boxRect.top, other.top) > 0;
        if (sameRow) {
          if (other.right <= boxRect.left && box.left < boxRect.left) {
            // Midpoints use this block's rect, not the grown box: a neighbour ending at 200 and
            // this block starting at 240 keep the box from reaching left of 220.
            float gap = (other.right + boxRect.left) * 0.5f;
            box.left = Math.max(box.left, gap);
          } else if (other.left >= boxRect.right && box.right > boxRect.right) {
            float gap = (boxRect.right + other.left) * 0.5f;
            box.right = Math.min(box.right, gap);
          }
        }
        boolean sameColumn = Math.min(boxRect.right, other.right) - Math.max(boxRect.left, other.left) > 0;
        if (sameColumn) {
          if (other.bottom <= boxRect.top && box.top < boxRect.top) {
            float gap = (other.bottom + boxRect.top) * 0.5f;
            box.top = Math.max(box.top, gap);
          } else if (other.top >= boxRect.bottom && box.bottom > boxRect.bottom) {
            float gap = (boxRect.bottom + other.top) * 0.5f;
            box.bottom = Math.min(box.bottom, gap);
          }
        }
      }
      TextStyle style = block.style;
      // Equal colours fill solid; otherwise the gradient runs from the box's top-left to its
      // bottom-left when vertical or to its top-right when not, clamped beyond the ends.
      if (style.startColor == style.endColor) {
        fillPaint.setShader(null);
        fillPaint.setColor(style.startColor);
      } else {
        float x1;
        float y1;
        if (style.verticalGradient) {
          x1 = box.left;
          y1 = box.bottom;
        } else {
          x1 = box.right;
          y1 = box.top;
        }
        fillPaint.setShader(new LinearGradient(
            box.left,
            box.top,
            x1,
            y1,
            style.startColor,
            style.endColor,
            Shader.TileMode.CLAMP));
      }
      // Radius is 24% of the block height, kept within 4..12; a 30 px block gives 7.2.
      float cornerRadius = Math.min(12f, rect.height() * 0.24f);
      cornerRadius = Math.max(4f, cornerRadius);
      canvas.drawRoundRect(box, cornerRadius, cornerRadius, fillPaint);
      fillPaint.setShader(null);
      int saveCount = canvas.save();
      // Text is clipped to the background box; restoring to saveCount removes the clip and any
      // rotation before the next block.
      canvas.clipRect(box);
      float textSize = textSizes[i];
      float[] points = block.points;
      if (points != null && points.length == 8) {
        // Corners are taken in order A, B, C, D: the centre is their mean, width averages AB and
        // DC, height averages AD and BC.
        float centerX = 0f;
        float centerY = 0f;
        for (int idx = 0; idx < points.length; idx += 2) {
          centerX += points[idx];
          centerY += points[idx + 1];
        }
        centerX /= 4f;
        centerY /= 4f;
        float edgeAB = distance(points, 0, 2);
        float edgeCD = distance(points, 6, 4);
        float edgeAD = distance(points, 0, 6);
        float edgeBC = distance(points, 2, 4);
        float width = (edgeAB + edgeCD) * 0.5f;
        float boxHeight = (edgeAD + edgeBC) * 0.5f;
        // A quad under 2 px either way is treated as degenerate, and the text goes into the
        // unwidened block.rect.
        if (width < 2f || boxHeight < 2f) {
          drawLabel(canvas, text, rect, block.style, textSize);
        } else {
          double angle = Math.toDegrees(Math.atan2(
              points[3] - points[1],
              points[2] - points[0]));
          float angleF = (float) angle;
          // Near-horizontal quads use textRect, which may have been widened above.
          if (Math.abs(angleF) < TEXT_ROTATION_EPSILON) {
            drawLabel(canvas, text, textRect, block.style, textSize);
          } else {
            float halfH = boxHeight * 0.5f;
            // An upright rect of the quad's mean size around its centre, then rotated by the edge
            // angle; width 100 and height 20 at (200,300) give (150,290,250,310).
            Rect localRect = new Rect(
                Math.round(centerX - width * 0.5f),
                Math.round(centerY - halfH),
                Math.round(centerX + width * 0.5f),
                Math.round(centerY + halfH));

            int rotSave = canvas.save();
            canvas.rotate(angleF, centerX, centerY);
            drawLabel(canvas, text, localRect, block.style, textSize);
            canvas.restoreToCount(rotSave);
          }
        }
      } else {
        drawLabel(canvas, text, textRect, block.style, textSize);
      }
      canvas.restoreToCount(saveCount);
    }
  }

  public final void drawLabel(Canvas canvas, String drawText, Rect rect, TextStyle style, float textSize) {
    // Whitespace-only text passes this check but wraps to no lines and returns further down, so
    // nothing is drawn.
    if (drawText == null || drawText.isEmpty()) {
      return;
    }

    textPaint.setColor(style.textColor);
    textSize = Math.min(MAX_TEXT_SIZE, Math.max(MIN_TEXT_SIZE, textSize));
    textPaint.setTextSize(textSize);
    textPaint.setTextScaleX(1f);
    String trimmedText = drawText.trim();
    boolean isSingleLine = false;
    if (!trimmedText.isEmpty() && trimmedText.indexOf('\n') < 0 && trimmedText.indexOf('\r') < 0) {
      int spaceIndex = -1;
      for (int k = trimmedText.length() - 1; k > 0; k--) {
        if (Character.isWhitespace(trimmedText.charAt(k))) {
          spaceIndex = k;
          break;
        }
      }
      isSingleLine = spaceIndex < 0;
    }
    // A single word is never wrapped; it is squeezed with textScaleX, not below 0.05, so a word
    // measuring 200 in a 120 px rect gets 0.6.
    if (isSingleLine) {
      float lineWidth = textPaint.measureText(trimmedText);
      float maxWidth = Math.max(1f, rect.width());
      float scale = lineWidth > 0f && maxWidth > 0f && lineWidth > maxWidth
          ? Math.max(0.05f, Math.min(1f, maxWidth / lineWidth))
          : 1f;
      textPaint.setTextScaleX(scale);
    }
    List lines;
    if (isSingleLine) {
      lines = new ArrayList(Collections.singletonList(trimmedText));
    } else {
      // Wrap each paragraph to the rect width, breaking at the last whitespace where possible.
      lines = new ArrayList();
      float width = Math.max(1f, rect.width());
      // \r becomes \n, so CRLF yields empty paragraphs, and the -1 limit keeps trailing empty
      // strings; both are skipped below.
      String[] paragraphs = drawText.replace('\r', '\n').split("\\n", -1);
      for (String paragraph : paragraphs) {
        String remaining = paragraph.trim();
        if (remaining.isEmpty()) {
          continue;
        }
        while (!remaining.isEmpty()) {
          // breakText gives the characters that fit, and forcing at least 1 guarantees progress.
          // If text remains, the break moves back to the last whitespace at or before chars-1, so
          // "hello world" with 8 fitting characters splits into "hello" and "world"; a word with
          // no such whitespace is cut at the width.
          int chars = textPaint.breakText(remaining, true, width, null);
          if (chars <= 0) {
            chars = 1;
          }
          if (chars < remaining.length()) {
            int bestBreak = Math.min(chars - 1, remaining.length() - 1);
            int spaceIndex = -1;
            for (int k = bestBreak; k > 0; k--) {
              if (Character.isWhitespace(remaining.charAt(k))) {
                spaceIndex = k;
                break;
              }
            }
            if (spaceIndex > 0) {
              chars = spaceIndex;
            }
          }
          int end = Math.min(chars, remaining.length());
          String line = remaining.substring(0, end).trim();
          if (!line.isEmpty()) {
            lines.add(line);
          }
          int nextStart = Math.min(end, remaining.length());
          remaining = remaining.substring(nextStart).trim();
        }
      }
    }
    // ascent is negative, so descent minus ascent is the font height; 6% is added as line spacing.
    float lineHeight = textPaint.getFontMetrics().descent
        - textPaint.getFontMetrics().ascent;
    lineHeight *= 1.06f;
    if (lines.isEmpty()) {
      return;
    }

    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
    // At least one line is kept even when the rect is shorter; height 50 with a line height of 19
    // allows 2 lines.
    int maxLines = Math.max(
        1,
        (int) Math.floor(rect.height() / Math.max(1f, lineHeight)));
    if (lines.size() > maxLines) {
      lines = new ArrayList(lines.subList(0, maxLines));
      int last = lines.size() - 1;
      String lastLine = (String) lines.get(last);
      float maxWidth = rect.width();
      String ellipsis = "\u2026";
      // The last kept line gets an ellipsis, first cut to the width minus the ellipsis when the
      // whole line would not fit.
      if (textPaint.measureText(lastLine + ellipsis) <= maxWidth) {
        lines.set(last, lastLine + ellipsis);
      } else {
        float ellipsisWidth = textPaint.measureText(ellipsis);
        float fitWidth = Math.max(1f, maxWidth - ellipsisWidth);
        int end = textPaint.breakText(lastLine, true, fitWidth, null);
        end = Math.max(0, end);
        lines.set(last, lastLine.substring(0, end).trim() + ellipsis);
      }
    }

    float blockHeight = lineHeight * lines.size();
    // The first baseline centres the block: height 60 with two 20 px lines leaves 10 px above,
    // plus the ascent; a block taller than the rect starts at its top.
    float top = rect.top
        + Math.max(0f, (rect.height() - blockHeight) / 2f)
        - fontMetrics.ascent;

    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setStrokeWidth(0f);
    textPaint.setColor(style.textColor);
    textPaint.setShadowLayer(style.shadowRadius, 0f, 0f, style.shadowColor);

    float x = rect.left;
    for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
      String line = (String) lines.get(lineIndex);
      canvas.drawText(line, x, top + lineIndex * lineHeight, textPaint);
    }

    textPaint.clearShadowLayer();
    textPaint.setTextScaleX(1f);
  }

  public static float distance(float[] pts, int i, int j) {
    float dx = pts[j] - pts[i];
    float dy = pts[j + 1] - pts[i + 1];
    return (float) Math.hypot(dx, dy);
  }

  /**
   * Groups blocks of similar height that sit in the same row or column and gives
   * every block the text size derived from its group's median height.
   */
  public static float[] computeTextSizes(List blocks) {
    int count = blocks.size();
    float[] sizes = new float[count];
    // Union-find over block indices with path halving; each block starts in its own group.
    int[] parent = new int[count];
    for (int i = 0; i < count; i++) {
      parent[i] = i;
    }

    for (int i = 0; i < count; i++) {
      Rect boxI = ((TranslatedBlock) blocks.get(i)).rect;
      for (int j = i + 1; j < count; j++) {
        Rect boxJ = ((TranslatedBlock) blocks.get(j)).rect;
        int heightA = Math.max(1, boxI.bottom - boxI.top);
        int heightB = Math.max(1, boxJ.bottom - boxJ.top);
        int smaller = Math.min(heightA, heightB);
        int larger = Math.max(heightA, heightB);
        boolean similar = false;
        // Heights count as similar when the larger is at most 1.5 times the smaller in integer
        // math: 20 and 30 qualify, 20 and 31 do not.
        if (larger <= smaller * 3 / 2) {
          int verticalGap = Math.max(
              0,
              Math.max(boxI.top, boxJ.top) - Math.min(boxI.bottom, boxJ.bottom));
          int horizontalGap = Math.max(
              0,
              Math.max(boxI.left, boxJ.left) - Math.min(boxI.right, boxJ.right));
          int overlapX = Math.min(boxI.right, boxJ.right) - Math.max(boxI.left, boxJ.left);
          int overlapY = Math.min(boxI.bottom, boxJ.bottom) - Math.max(boxI.top, boxJ.top);
          // Above/below needs horizontal overlap and a vertical gap no larger than the taller
          // height; side by side needs vertical overlap beyond half the smaller height and a gap
          // up to four times the taller, so heights 20 and 24 need overlap over 10 and a gap up to
          // 96.
          boolean aboveBelow = overlapX > 0 && verticalGap <= larger;
          boolean sideBySide = overlapY > (smaller / 2)
              && horizontalGap <= larger * 4;
          similar = aboveBelow || sideBySide;
        }
        if (similar) {
          int rootA = i;
          while (parent[rootA] != rootA) {
            parent[rootA] = parent[parent[rootA]];
            rootA = parent[rootA];
          }
          int rootB = j;
          while (parent[rootB] != rootB) {
            parent[rootB] = parent[parent[rootB]];
            rootB = parent[rootB];
          }
          // j's root is attached under i's; the loops above also flatten the paths they walk.
          if (rootA != rootB) {
            parent[rootB] = rootA;
          }
        }
      }
    }

    for (int i = 0; i < count; i++) {
      ArrayList heights = new ArrayList();
      int root = i;
      while (parent[root] != root) {
        parent[root] = parent[parent[root]];
        root = parent[root];
      }
      for (int j = 0; j < count; j++) {
        int rootJ = j;
        while (parent[rootJ] != rootJ) {
          parent[rootJ] = parent[parent[rootJ]];
          rootJ = parent[rootJ];
        }
        if (rootJ == root) {
          heights.add(Integer.valueOf(Math.max(1, ((TranslatedBlock) blocks.get(j)).rect.height())));
        }
      }
      Collections.sort(heights);
      // Index size/2 takes the upper median for even counts: heights 18, 20, 30, 40 give 30, hence
      // size 22.
      int medianHeight = ((Integer) heights.get(heights.size() / 2)).intValue();
      // Heights map to fixed steps up to 68; above that, 72% of the height is rounded to a
      // multiple of 4 and capped at 52, so 69 gives 48 and 70 gives 52.
      float size = medianHeight <= 14
          ? MIN_TEXT_SIZE
          : medianHeight <= 22
              ? 16f
              : medianHeight <= 34
                  ? 22f
                  : medianHeight <= 48
                      ? 30f
                      : medianHeight <= 68
                          ? 40f
                          : Math.min(
                              MAX_TEXT_SIZE,
                              Math.max(
                                  MIN_TEXT_SIZE,
                                  Math.round(medianHeight * 0.72f / 4f) * 4f));
      sizes[i] = size;
    }

    return sizes;
  }
}
