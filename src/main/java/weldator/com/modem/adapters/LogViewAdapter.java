/*
 * Shows a list of SmsLogs rows in a RecyclerView, with each row giving the number, time and
 * report. The adapter keeps the caller's list by reference and reads its size and items at bind
 * time. The caller must therefore notify the adapter after changing that list. Each holder reuses
 * its own Date and formatter across binds, and each value is shown after a colored label built
 * from HTML.
 */
package weldator.com.modem.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import weldator.com.R;
import weldator.com.modem.database.SmsLogs;

public class LogViewAdapter extends RecyclerView.Adapter<LogViewAdapter.RowViewHolder> {

    private Context context;
    private List<SmsLogs> smsLogsList;

    public LogViewAdapter(Context context, List<SmsLogs> smsLogsList) {
        this.context = context;
        this.smsLogsList = smsLogsList;
    }

    @Override
    public LogViewAdapter.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LogViewAdapter.RowViewHolder(
                LayoutInflater.from(context).inflate(R.layout.sms_log_holder,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(LogViewAdapter.RowViewHolder holder, int position) {

        holder.onBindUi(position);
    }


    @Override
    public int getItemCount() {
        // Reads the live size of the shared list, so changes to it count at the next layout pass.
        return smsLogsList.size();
    }


    class RowViewHolder extends RecyclerView.ViewHolder {

        private TextView number;
        private TextView time;
        private TextView report;

        /**
         * Each holder keeps one Date and one formatter, reset on every bind instead of allocating
         * new ones.
         */
        private Date date;
        private SimpleDateFormat formattedDate;

        RowViewHolder(View view) {
            super(view);

            date = new Date();
            // Gives the day, the abbreviated month name in the device locale and a two-digit year,
            // then two spaces and a 12-hour time with an AM/PM marker.
            formattedDate = new SimpleDateFormat("dd/MMM/yy  hh:mm:ss aaa", Locale.getDefault());

            number = view.findViewById(R.id.number);
            time = view.findViewById(R.id.time);
            report = view.findViewById(R.id.report);

        }

        void onBindUi(int position) {

            number.setText(setFontColor("Number : ", smsLogsList.get(position).getNumber()));
            // The stored time is loaded into the reused Date and read as milliseconds since the
            // epoch.
            date.setTime(smsLogsList.get(position).getTime());
            time.setText(setFontColor("Time : ", formattedDate.format(date)));
            report.setText(setFontColor("Report : ", smsLogsList.get(position).getReport()));

        }

    }

    @SuppressWarnings("deprecation")
    private Spanned setFontColor(String header, String value) {

        // The header and the value are wrapped in font tags with two different hex colors, and a
        // space separates them.
        String temp = "<font color=#A3081E>" + header + "</font> "
                + "<font color=#1A237E>" + value + "</font>";

        // The one-argument fromHtml is deprecated from API 24, which the suppression above
        // accounts for.
        return Html.fromHtml(temp);
    }
}
