/*
 * Shows a contact picker in a RecyclerView that mixes header rows and contact rows, picked per row
 * by each item's view type, and narrows it with a text filter. It holds two lists: contactsList is
 * the full data, and contactsListFiltered is what every count, bind and click reads. The filter
 * replaces the second list with a new result and redraws everything. Item rows show a coloured
 * initial avatar with the name and number, and a tap passes that row's ComposeDto to the
 * OnItemClick callback.
 */
package weldator.com.advancesmsapp.controllers.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.modal.ComposeDto;

public class ComposeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full unfiltered list; performFiltering always searches this one, so each query starts from
     * every contact and results never compound across successive queries.
     */
    private List<ComposeDto> contactsList;
    /**
     * Starts as the very same list object as contactsList and later holds whatever the filter
     * published; every position used by the holders indexes into this list.
     */
    private List<ComposeDto> contactsListFiltered;
    private LayoutInflater inflater;
    private OnItemClick callback;

    public ComposeAdapter(Context context,List<ComposeDto> contactsList,OnItemClick callback){
        this.inflater = LayoutInflater.from(context);
        this.contactsList = contactsList;
        this.contactsListFiltered = contactsList;
        this.callback = callback;
    }

    @Override
    public int getItemViewType(int position) {
        // The item itself carries its view type; onCreateViewHolder turns 0 into a header holder
        // and any other value into a contact row.
        return contactsListFiltered.get(position).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == 0){
            return new HeaderHolder(inflater.inflate(R.layout.compose_header,parent,false));
        }else{
            return new ItemHolder(inflater.inflate(R.layout.compose_items,parent,false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Binding follows the holder class built in onCreateViewHolder, so a row's look always
        // matches its view type.
        if(holder instanceof HeaderHolder){
            ((HeaderHolder)holder).onBind(position);
        }else{
            ((ItemHolder)holder).onBind(position);
        }
    }

    @Override
    public int getItemCount() {
        return contactsListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                // Built here on the filter thread; only publishResults, on the UI thread, assigns
                // contactsListFiltered. An empty query restores the full list.
                List<ComposeDto> resultList;
                if (charString.isEmpty()) {
                    resultList = contactsList;
                } else {
                    List<ComposeDto> filteredList = new ArrayList<>();
                    // A row matches when its name contains the query ignoring case, or its number
                    // contains the query exactly as typed; for example "ann" keeps a contact named
                    // Joanne, and "555" keeps number +15550100. Rows with no name can still match
                    // by number.
                    for (ComposeDto row : contactsList) {

                        //filter by name or number
                        if ((row.getName() != null && row.getName().toLowerCase().contains(charString.toLowerCase())) || row.getNumber().contains(constraint)) {
                            filteredList.add(row);
                        }
                    }

                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown list and redraws every row, since any row can appear, vanish
                // or move between two queries.
                contactsListFiltered = (ArrayList<ComposeDto>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface OnItemClick{
        void onClick(ComposeDto composeDto);
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private TextView avatar,name,number;
        ItemHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            number = itemView.findViewById(R.id.number);
        }

        /**
         * Binds position pos of the filtered list; the click handler reads contactsListFiltered at
         * tap time and passes that item to the callback.
         */
        private void onBind(int pos){
            setColor(avatar,pos);
            name.setText(contactsListFiltered.get(pos).getName());
            number.setText(contactsListFiltered.get(pos).getNumber());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClick(contactsListFiltered.get(pos));
                }
            });
        }


        /**
         * First character of the name, so "Maria" gives M; a contact with no name gets the letter
         * a instead.
         */
        private String getAvatarText(int position){
            if(contactsListFiltered.get(position).getName() != null){
                return contactsListFiltered.get(position).getName().charAt(0)+"";
            }else{
                return "a";
            }
        }

        private void setColor(TextView avatar,int position){
            avatar.setText(getAvatarText(position));
            // The avatar's background has to be a GradientDrawable for this cast to succeed; it is
            // tinted with the colour stored on the item.
            GradientDrawable drawable = (GradientDrawable)avatar.getBackground();
            drawable.setColor(contactsListFiltered.get(position).getColor());
        }
    }
    class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView header;
        HeaderHolder(@NonNull View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
        }

        /**
         * Header rows only show the item's header text; they have no click handling.
         */
        private void onBind(int position){
            header.setText(contactsListFiltered.get(position).getHeader());
        }
    }
}
