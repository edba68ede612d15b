/*
 * Lists one conversation's messages in a RecyclerView as sent or received bubbles, picked per row
 * from each item's view type. Sent rows show the body, the time and the sim text as a status. They
 * also show a failure icon when that text is Failed, and report taps on the row or on the icon by
 * position through SmsClick. Received rows only show the body, the time and the sim text.
 */
package weldator.com.advancesmsapp.controllers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.modal.ContactConversation;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private List<ContactConversation> dataList;
    /**
     * View type codes that onCreateViewHolder compares against the value from
     * ContactConversation.getViewType.
     */
    public static int SENT_VIEW = 0;
    public static int RECEIVED_VIEW = 1;
    private SmsClick smsClick;

    public ConversationAdapter(Context context, List<ContactConversation> dataList,SmsClick smsClick) {
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        this.smsClick = smsClick;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == SENT_VIEW){
            return new SentHolder(inflater.inflate(R.layout.layout_sent_sms,parent,false));
        }else if(viewType == RECEIVED_VIEW){
            return new ReceivedHolder(inflater.inflate(R.layout.layout_receieved_sms,parent,false));
        }else {
            // Any view type other than the two codes falls back to the sent layout, so those rows
            // are bound by the sent branch.
            return new SentHolder(inflater.inflate(R.layout.layout_sent_sms,parent,false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A holder that is not a SentHolder can only be a ReceivedHolder, because
        // onCreateViewHolder creates no other type.
        if(holder instanceof SentHolder){
            ((SentHolder)holder).onBindUI(position);
        }else{
            ((ReceivedHolder)holder).onBindUI(position);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class SentHolder extends RecyclerView.ViewHolder {
        private TextView sentSMSTime,sentSMSBody,sentSMSStatus;
        private ImageView failedIcon;
        SentHolder(@NonNull View itemView) {
            super(itemView);
            sentSMSBody = itemView.findViewById(R.id.sentSMSBody);
            sentSMSTime = itemView.findViewById(R.id.sentSMSTime);
            sentSMSStatus = itemView.findViewById(R.id.sentSMSStatus);
            failedIcon = itemView.findViewById(R.id.failedIcon);
        }

        void onBindUI(int position){
            // Listeners pass the position captured at bind time, not the message itself, so the
            // SmsClick receiver resolves it against the list.
            itemView.setOnClickListener(view -> smsClick.onSmsClick(position));
            sentSMSBody.setText(dataList.get(position).getBody());
            sentSMSTime.setText(dataList.get(position).getTime());
            // The sim field doubles as the status: the exact text Failed shows the retry icon, and
            // any other value hides it. Visibility is set in both branches because recycled
            // holders keep their previous state.
            if(dataList.get(position).getSim().equals("Failed")){
                failedIcon.setVisibility(View.VISIBLE);
            }else{
                failedIcon.setVisibility(View.GONE);
            }
            sentSMSStatus.setText(dataList.get(position).getSim());
            // The retry listener is attached on every sent row, but it can only fire while the
            // icon is visible.
            failedIcon.setOnClickListener(view -> smsClick.onRetry(position));
        }
    }

    public interface SmsClick{
        void onRetry(int position);
        void onSmsClick(int position);
    }
    class ReceivedHolder extends RecyclerView.ViewHolder {
        private TextView receivedSMSTime,receivedSMSBody,receivedSMSSim;
        ReceivedHolder(@NonNull View itemView) {
            super(itemView);
            receivedSMSBody = itemView.findViewById(R.id.receivedSMSBody);
            receivedSMSTime = itemView.findViewById(R.id.receivedSMSTime);
            receivedSMSSim = itemView.findViewById(R.id.receivedSMSSim);
        }

        /**
         * Received rows attach no click listeners, so SmsClick only ever hears about sent
         * messages.
         */
        void onBindUI(int position){
            receivedSMSBody.setText(dataList.get(position).getBody());
            receivedSMSTime.setText(dataList.get(position).getTime());
            receivedSMSSim.setText(dataList.get(position).getSim());
        }
    }
}
