/*
 * Adapter that lists SmsData entries, showing only the number and status of each. getDataList
 * hands out the same list the adapter displays, so a caller can read the entries or change them.
 * Any change must be followed by a notify call before it is drawn.
 */
package weldator.com.modem.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import weldator.com.R;
import weldator.com.modem.database.SmsData;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.RowViewHolder> {


    private Context context;
    private List<SmsData> smsDataList;

    public ReportAdapter(Context context, List<SmsData> smsDataList) {
        this.context = context;
        this.smsDataList = smsDataList;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(
                LayoutInflater.from(context).inflate(R.layout.sms_report_holder,
                        parent, false));
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {

        holder.onBindUi(position);
    }

    @Override
    public int getItemCount() {
        return smsDataList.size();
    }

    /**
     * Returns the adapter's own list reference, so edits made through it change what the adapter
     * shows.
     */
    public List<SmsData> getDataList() {
        return smsDataList;
    }

    class RowViewHolder extends RecyclerView.ViewHolder {


        private TextView number;

        private TextView status;


        RowViewHolder(View view) {
            super(view);


            number = view.findViewById(R.id.number);

            status = view.findViewById(R.id.status);

        }

        void onBindUi(int position) {

            // Both fields are read from the shared list at bind time, so a row shows the entry's
            // values as of its latest bind.
            number.setText(smsDataList.get(position).getNumber());

            status.setText(smsDataList.get(position).getStatus());
        }
    }

}
