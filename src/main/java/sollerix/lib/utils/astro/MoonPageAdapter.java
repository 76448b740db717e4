/*
 * Feeds a pager with one fragment per month, 2 * 121 + 1 = 243 pages. The page index minus CENTER
 * is the month offset, and it travels in the fragment arguments together with the hemisphere
 * ordinal. A fragment that the pager recreates after a restore therefore rebuilds the same month.
 * MonthView lays out a seven-column grid and draws the moon of each day with Moon.draw.
 */
package sollerix.lib.utils.astro;

import sollerix.lib.utils.DateTime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Calendar;

/**
 * Pages of moon phases, one month a page; page CENTER is the current month, the others go ten
 * years back and forward.
 */
public class MoonPageAdapter extends FragmentStatePagerAdapter {
    public static final int CENTER = 121;

    private final Moon.HemispereType hemisphere;

    public MoonPageAdapter(FragmentManager fm, Context context, Moon.HemispereType hemisphere) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.hemisphere = hemisphere;
    }

    @Override
    public Fragment getItem(int position) {
        MonthFragment fragment = new MonthFragment();
        Bundle args = new Bundle();
        args.putInt("month", position - CENTER);
        args.putInt("hemisphere", hemisphere.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2 * CENTER + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Calendar month = month(position - CENTER);
        return DateTime.getMonthString(month.get(Calendar.MONTH), DateTime.FormatLenth.Long) + " " + month.get(Calendar.YEAR);
    }

    /** First day, at noon, of the month that lies offset months from the current one. */
    static Calendar month(int offset) {
        // Day 1 is set before months are added, so the date is never clamped; otherwise January 31
        // plus one month would become the end of February. The 12:00 time carries over to every
        // day MonthView draws.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.MONTH, offset);
        return c;
    }

    public static class MonthFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            // When there are no arguments, the current month and the northern hemisphere are used.
            int offset = args == null ? 0 : args.getInt("month");
            Moon.HemispereType type = Moon.HemispereType.getValue(args == null ? 0 : args.getInt("hemisphere"));
            ScrollView scroll = new ScrollView(inflater.getContext());
            scroll.addView(new MonthView(inflater.getContext(), month(offset), type));
            return scroll;
        }
    }

    /**
     * A calendar month: week day names on top, then for every day its number and the moon at noon.
     */
    static class MonthView extends View {
        private final Calendar first;
        private final Moon.HemispereType hemisphere;
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint today = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int leading;
        private final int rows;

        MonthView(Context context, Calendar first, Moon.HemispereType hemisphere) {
            super(context);
            this.first = first;
            this.hemisphere = hemisphere;
            // Counts the empty cells before day 1. For example, a month starting on Wednesday (4)
            // in a week that starts on Monday (2) gives (4 - 2 + 7) % 7 = 2.
            leading = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
            // The row count rounds up: 2 leading cells plus 31 days give (2 + 31 + 6) / 7 = 5
            // rows.
            rows = (leading + first.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(Color.DKGRAY);
            today.setColor(Color.argb(0x40, 0x3A, 0xC1, 0xEA));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            float cell = width / 7f;
            // The height spec is ignored. The height is a header of 0.6 cell plus 1.3 cells per
            // row; for example, width 700 gives a cell of 100 and, with 5 rows, 60 + 650 = 710.
            setMeasuredDimension(width, (int) (cell * 0.6f + rows * cell * 1.3f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cell = getWidth() / 7f;
            float header = cell * 0.6f;
            text.setTextSize(cell * 0.22f);
            for (int i = 0; i < 7; i++) {
                // Turns column i into a Calendar day constant from 1 to 7, starting at the first
                // weekday. With Monday (2) first, column 6 gives (1 + 6) % 7 + 1 = 1, which is
                // Sunday.
                int day = (first.getFirstDayOfWeek() - 1 + i) % 7 + 1;
                canvas.drawText(DateTime.getDayOfWeekString(day, DateTime.FormatLenth.Medium), cell * (i + 0.5f), header * 0.7f, text);
            }
            Calendar now = Calendar.getInstance();
            Calendar day = (Calendar) first.clone();
            int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int d = 0; d < days; d++) {
                int index = leading + d;
                float x = cell * (index % 7), y = header + cell * 1.3f * (index / 7);
                if (day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                    canvas.drawRect(x, y, x + cell, y + cell * 1.3f, today);
                // The moon sits in the upper square of the cell, and the number goes in the extra
                // 0.3 cell below it.
                Moon.draw(canvas, x + cell / 2, y + cell / 2, cell * 0.38f, day.getTime(), hemisphere);
                canvas.drawText(Integer.toString(d + 1), x + cell / 2, y + cell * 1.15f, text);
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }
}
