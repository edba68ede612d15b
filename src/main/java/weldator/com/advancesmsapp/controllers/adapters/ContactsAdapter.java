/*
 * Feeds an autocomplete dropdown of contacts through ArrayAdapter but keeps its own
 * filteredContacts list, which sets the count and every row. That list starts empty, so nothing
 * shows until ContactFilter publishes a result. Each query searches the full contacts list, and
 * when the text parses as a number, a synthetic "Send to" contact is put first. Rows with that
 * name get the new-conversation layout and the others get the contact layout; tapping any row
 * passes its Contact to OnContactSelect.
 */
package weldator.com.advancesmsapp.controllers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.modal.Contact;

public class ContactsAdapter extends ArrayAdapter<Contact> {
    private List<Contact> contacts;
    private List<Contact> filteredContacts;
    private LayoutInflater inflater;
    private OnContactSelect click;

    public ContactsAdapter(@NonNull Context context, List<Contact> contacts, OnContactSelect click) {
        super(context, R.layout.autocomplete_contacts_layout, contacts);
        this.filteredContacts = new ArrayList<>();
        this.contacts = contacts;
        this.click = click;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Overrides the base count so the dropdown is sized from filteredContacts rather than from
        // the list handed to super.
        return filteredContacts.size();
    }

    @Override
    public Filter getFilter() {
        return new ContactFilter(this, contacts);
    }

    /**
     * Returns null before any result is published or after an empty one; otherwise returns the top
     * row, which is the Send to entry whenever the query was numeric.
     */
    public Contact getFirstFilteredItem() {
        return !filteredContacts.isEmpty() ? filteredContacts.get(0) : null;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = getLayoutView(position, parent);
        return bindView(position, view);
    }

    private View getLayoutView(int position, ViewGroup parent) {
        // The layout is chosen by name, so a contact literally named Send to gets the
        // new-conversation layout. bindView fills both layouts, so each of them needs contactName
        // and contactNumber views.
        return "Send to".equals(filteredContacts.get(position).getName()) ? inflater.inflate(R.layout.new_conversation, parent, false) :
                inflater.inflate(R.layout.autocomplete_contacts_layout, parent, false);
    }

    private View bindView(int position, View view) {
        Contact contact = filteredContacts.get(position);
        TextView name = view.findViewById(R.id.contactName);
        TextView number = view.findViewById(R.id.contactNumber);
        name.setText(contact.getName());
        number.setText(contact.getNumber());
        view.setOnClickListener(view1 -> click.ContactClick(contact));
        return view;
    }

    public interface OnContactSelect {
        void ContactClick(Contact contact);
    }

    private class ContactFilter extends Filter {
        ContactsAdapter contactsAdapter;
        List<Contact> originalList;

        ContactFilter(ContactsAdapter contactsAdapter, List<Contact> originalList) {
            super();
            this.contactsAdapter = contactsAdapter;
            this.originalList = originalList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraints) {
            // Each call builds its own list, so a later filtering never changes the list that
            // publishResults is copying.
            List<Contact> filteredList = new ArrayList<>();
            final FilterResults results = new FilterResults();

            //if constraints can be parsed to a long object than add a new contact to the top
            try {
                // A null constraint becomes the text null and fails to parse, so nothing is added;
                // "12345" adds a Send to entry with number 12345. The entry is added before the
                // matching below, so it stays at index 0.
                Long.parseLong(String.valueOf(constraints));
                filteredList.add(new Contact("Send to", constraints + ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // An empty query lists every contact, placed after any Send to entry.
            if (constraints == null || constraints.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // The query is lowercased and trimmed once, so " Ann " still matches a contact
                // named Joanne.
                final String filterPattern = constraints.toString().toLowerCase().trim();

                for (final Contact contact : originalList) {
                    if (isExists(filterPattern, contact)) {
                        filteredList.add(contact);
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clears and refills the same list object on the UI thread, then redraws the dropdown.
            contactsAdapter.filteredContacts.clear();
            contactsAdapter.filteredContacts.addAll((List) results.values);
            contactsAdapter.notifyDataSetChanged();
        }

        private boolean isExists(String filterPattern, Contact contact) {
            // Both sides are lowercased, so letters typed into a number query also match
            // case-insensitively.
            return (contact.getName() != null && contact.getName().toLowerCase().contains(filterPattern)) ||
                    contact.getNumber().toLowerCase().contains(filterPattern);
        }
    }
}
