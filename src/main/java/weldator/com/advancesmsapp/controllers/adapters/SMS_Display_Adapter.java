/*
 * Renders the conversation list as rows with a shortened body preview, a sender label, the time
 * and an avatar loaded through Glide. searchList swaps in a whole new list and redraws, so search
 * results and the full list share one adapter. Taps and long presses pass the row's
 * Conversation_Item to SmsClickCallBack.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.List;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.modal.Conversation_Item;

public class SMS_Display_Adapter extends RecyclerView.Adapter<SMS_Display_Adapter.Holder> {
    private List<Conversation_Item> dataList;
    private LayoutInflater inflater;
    private SmsClickCallBack itemClick;
    private RequestManager glide;

    public SMS_Display_Adapter(Context context, SmsClickCallBack itemClick,List<Conversation_Item> dataList) {
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        this.itemClick = itemClick;
        // One Glide RequestManager tied to the context is reused for every row's avatar load.
        glide = Glide.with(context);
    }

    /**
     * Keeps the caller's list reference without copying it; that same list is read at bind time
     * and again when a row is clicked.
     */
    public void searchList(List<Conversation_Item> dataList){
        this.dataList = dataList;
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.custom_sms_layout,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.onBindUI(position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView message,sender,time;

        Holder(@NonNull View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.custom_sms_layout_time_id);
            message = itemView.findViewById(R.id.custom_sms_layout_body_id);
            sender = itemView.findViewById(R.id.custom_sms_layout_sender_tv_id);
            imageView = itemView.findViewById(R.id.custom_sms_layout_iv_id1);
        }

        private void onBindUI(int position){
            // The body is trimmed before shortening; the sender is the name, or the number when
            // there is no name, and both are cut to 20 characters.
            message.setText(getShortMessage(dataList.get(position).getBody().trim()));
            sender.setText(getShortMessage(getPerson(position)));
            time.setText(dataList.get(position).getTime());

            // Loading into the same ImageView replaces any earlier request from a recycled row;
            // the custom_user_2 drawable is shown when the load fails.
            glide.load(dataList.get(position).getBitmap()).error(R.drawable.custom_user_2).into(imageView);
            itemView.setOnClickListener(view -> itemClick.onItemClick(dataList.get(position)));
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemClick.onItemLongClick(dataList.get(position));
                    // Returning true consumes the long press, so the normal click does not fire
                    // as well after release.
                    return true;
                }
            });
        }

        private String getPerson(int position){
            if(dataList.get(position).getName() != null){
                return dataList.get(position).getName();
            }
            return dataList.get(position).getNumber();
        }

        /**
         * Text longer than 20 characters keeps its first 20 plus three dots, so a 25-character
         * body shows as 23 characters; text of 20 or fewer passes unchanged, and null becomes
         * empty.
         */
        private String getShortMessage(String body){
            if(body == null){
                return "";
            }

            String shortMessage;
            if(body.length() > 20){
                shortMessage = body.substring(0,20)+"...";
            }else{
                shortMessage = body;
            }

            return shortMessage;
        }
    }
    public interface SmsClickCallBack{
        void onItemClick(Conversation_Item item);
        void onItemLongClick(Conversation_Item item);
    }
}
