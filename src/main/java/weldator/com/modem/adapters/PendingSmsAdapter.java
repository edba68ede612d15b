/*
 * Adapter that lists SmsData entries, one row each showing the number, the text and the status.
 * The caller's list is kept by reference and read at bind time. Taps on a row go to the SMSClick
 * callback passed in at construction, together with the row's current layout position. The caller
 * can then look the entry up in the same list.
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

public class PendingSmsAdapter extends RecyclerView.Adapter<PendingSmsAdapter.RowViewHolder> {

    private Context context;
    private List<SmsData> smsDataList;
    private SMSClick smsClick;

    public PendingSmsAdapter(Context context, SMSClick smsClick, List<SmsData> smsDataList) {
        this.context = context;
        this.smsDataList = smsDataList;
        this.smsClick = smsClick;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(
                LayoutInflater.from(context).inflate(R.layout.sms_data_holder,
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
     * Callback the caller implements to learn which row was tapped.
     */
    public interface SMSClick {
        void onSMSClick(int pos);
    }

    class RowViewHolder extends RecyclerView.ViewHolder {
        private TextView number;
        private TextView message;
        private TextView status;


        RowViewHolder(View view) {
            super(view);

            number = view.findViewById(R.id.number);
            message = view.findViewById(R.id.message);
            status = view.findViewById(R.id.status);
        }

        void onBindUi(int position) {

            number.setText(smsDataList.get(position).getNumber());
            message.setText(smsDataList.get(position).getText());
            status.setText(smsDataList.get(position).getStatus());

            // Each bind sets the same per-holder listener again, so a recycled row reports its new
            // position, not the one it had first.
            itemView.setOnClickListener(viewListener);


        }

        /**
         * One listener per holder; it looks up the position when clicked instead of capturing one
         * at bind time.
         */
        View.OnClickListener viewListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getLayoutPosition gives the row's place in the current layout, which is -1
                // (NO_POSITION) if the holder is no longer laid out.
                smsClick.onSMSClick(getLayoutPosition());
            }
        };

    }
}
