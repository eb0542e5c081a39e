package tech.ralrera.drblog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The app's line chart: the bottom labels spread evenly across the width, each word on a line, and
 * each series of the data list drawn over them as a line with a dot per value, in its colour from
 * the colour array.
 * Show popup 0 hides the values; any other value writes each value above its point. With the dot
 * line on, a dashed vertical guide runs from each label up to the top.
 */
public class CustomLineView extends View {

    private ArrayList<String> bottomTextList = new ArrayList<>();
    private ArrayList<ArrayList<Integer>> dataList = new ArrayList<>();
    private int[] colorArray = {Color.BLACK};
    private boolean drawDotLine;
    private int showPopup;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomLineView(Context context) {
        this(context, null);
    }

    public CustomLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        this.bottomTextList = bottomTextList;
        invalidate();
    }

    public void setColorArray(int[] colorArray) {
        this.colorArray = colorArray;
        invalidate();
    }

    public void setDrawDotLine(boolean drawDotLine) {
        this.drawDotLine = drawDotLine;
        invalidate();
    }

    public void setShowPopup(int showPopup) {
        this.showPopup = showPopup;
        invalidate();
    }

    public void setDataList(ArrayList<ArrayList<Integer>> dataList) {
        this.dataList = dataList;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = paint.getTextSize();
        int columns = Math.max(bottomTextList.size(), 1);
        float step = (float) getWidth() / columns;
        // Each word of a label stands on a line of its own, in a size that keeps the widest word
        // within its column.
        int lines = 1;
        float labelSize = textHeight;
        for (String label : bottomTextList) {
            String[] words = label.split(" ");
            lines = Math.max(lines, words.length);
            for (String word : words)
                labelSize = Math.min(labelSize, textHeight * step * 0.9f / Math.max(paint.measureText(word), 1));
        }
        float top = textHeight * 2;
        float bottom = getHeight() - textHeight * (lines + 1);

        int max = 1;
        for (ArrayList<Integer> series : dataList)
            for (Integer value : series) max = Math.max(max, value);

        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < bottomTextList.size(); i++) {
            float x = step * (i + 0.5f);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(labelSize);
            String[] words = bottomTextList.get(i).split(" ");
            for (int w = 0; w < words.length; w++)
                canvas.drawText(words[w], x, getHeight() - textHeight / 2 - (words.length - 1 - w) * textHeight, paint);
            paint.setTextSize(textHeight);
            if (drawDotLine) {
                paint.setPathEffect(new DashPathEffect(new float[]{textHeight / 3, textHeight / 3}, 0));
                canvas.drawLine(x, bottom, x, top, paint);
                paint.setPathEffect(null);
            }
        }

        for (int s = 0; s < dataList.size(); s++) {
            ArrayList<Integer> series = dataList.get(s);
            paint.setColor(colorArray[s % colorArray.length]);
            float prevX = 0, prevY = 0;
            for (int i = 0; i < series.size(); i++) {
                float x = step * (i + 0.5f);
                float y = bottom - (bottom - top) * series.get(i) / max;
                if (i > 0) canvas.drawLine(prevX, prevY, x, y, paint);
                canvas.drawCircle(x, y, textHeight / 3, paint);
                if (showPopup != 0) canvas.drawText(String.valueOf(series.get(i)), x, y - textHeight / 2, paint);
                prevX = x;
                prevY = y;
            }
        }
    }
}
