/*
 * Shows one row per SMS thread in a RecyclerView, loaded off the main thread and kept sorted by
 * message id, highest first. backGroundTask subscribes to observable, which runs getConversation
 * on a new thread; each item is appended on the main thread, and the list is sorted and fully
 * redrawn when the stream completes. updateUI replaces or adds a single thread's row from a
 * message URI. Searches hand the adapter a filtered list while conversation_items keeps every row,
 * and a long press can delete a whole thread when this app is the default SMS app.
 */
package weldator.com.advancesmsapp.controllers.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.activities.ComposeSMS_Module;
import weldator.com.advancesmsapp.controllers.activities.DisplayCompleteSMS_Module;
import weldator.com.advancesmsapp.controllers.activities.MainActivity;
import weldator.com.advancesmsapp.controllers.adapters.SMS_Display_Adapter;
import weldator.com.advancesmsapp.modal.Conversation_Item;
import weldator.com.advancesmsapp.others.Constant;

public class FragmentConversation extends BaseFragment {

    /**
     * Every thread row; it is passed to the adapter, and each change here is followed by an
     * adapter notification.
     */
    private List<Conversation_Item> conversation_items = new ArrayList<>();
    private SMS_Display_Adapter adapter;
    /**
     * Routes adapter taps and long presses to smsClick and smsLongClick.
     */
    private SMS_Display_Adapter.SmsClickCallBack smsClick = new SMS_Display_Adapter.SmsClickCallBack() {
        @Override
        public void onItemClick(Conversation_Item sms_display_item) {
            smsClick(sms_display_item);
        }

        @Override
        public void onItemLongClick(Conversation_Item sms_display_item) {
            smsLongClick(sms_display_item);
        }
    };
    /**
     * Each subscription runs getConversation anew, emitting one item per thread and then
     * completing; an exception thrown inside reaches the observer's onError.
     */
    private Observable<Conversation_Item> observable = Observable.create((ObservableEmitter<Conversation_Item> emitter) -> {
        getConversation(emitter);
        emitter.onComplete();
    });

    /**
     * Installed into MainActivity in onViewCreated so the activity's search drives filtering here;
     * clearing hands the full list back.
     */
    private MainActivity.SearchMessages searchObj = new MainActivity.SearchMessages() {
        @Override
        public void onSearchSubmit(String submit) {
            searchItem(submit);
        }

        @Override
        public void onSearchClear() {
            adapter.searchList(conversation_items);

        }
    };

    public FragmentConversation() {

    }

    /**
     * Builds a message's short label by comparing the day/month/year before the space in time, and
     * the hour and minute after it, against now. A one-day gap gives "Yesterday", two to seven
     * days give the weekday of date, a longer gap in the same month gives the day plus the current
     * month name, another month gives the day plus that month's abbreviation, and another year
     * returns date as passed in.
     */
    public static String getTime(String time, String date) {
        String months[] = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        DateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

        String date_n = dateformat.format(new Date());
        String month = months[Constant.getMonthofYear()];
        String current_date = date_n.substring(0, date_n.indexOf(" "));
        int result = 0;

        String[] arr2 = current_date.split("/");
        // Date part of the message time, split into day, month and year below.
        String a = time.substring(0, date_n.indexOf(" "));
        String[] arr1 = a.split("/");
        int current_day = Integer.parseInt(arr2[0]);
        int current_month = Integer.parseInt(arr2[1]);
        int current_year = Integer.parseInt(arr2[2]);
        int previous_day = Integer.parseInt(arr1[0]);
        int previous_month = Integer.parseInt(arr1[1]);
        int previous_year = Integer.parseInt(arr1[2]);

        String time_now = date_n.substring(date_n.indexOf(" ") + 1);
        arr2 = time_now.split(":");
        int cur_hr = Integer.parseInt(arr2[0]);
        int cur_min = Integer.parseInt(arr2[1]);

        String time_prev = time.substring(time.indexOf(" ") + 1);
        arr1 = time_prev.split(":");
        int prev_hr = Integer.parseInt(arr1[0]);
        int prev_min = Integer.parseInt(arr1[1]);

        // the given date is kept for the weekday lookup, as "date" holds the result below
        String full_date = date;

        if ((current_year - previous_year) == 0) {
            int diff_month = (current_month - previous_month);
            if (diff_month == 0) {//for current month
                result = previous_day;
                date = result + " " + month;
                int diff_day = current_day - previous_day;
                if (diff_day == 0) {
                    // Same day: within one hour a gap of 0 or 1 minute gives "Just Now", otherwise
                    // hour:minute, e.g. a message at 9:05 shows "9:05" whether seen at 9:20 or
                    // 10:20.
                    int diff_hr = cur_hr - prev_hr;
                    if (diff_hr == 0) {
                        int diff_min = (cur_min - prev_min);
                        if (diff_min == 0 || diff_min == 1)
                            return "Just Now";
                        date = prev_hr + ":" + String.format(Locale.getDefault(), "%02d", prev_min);
                    } else {
                        if (diff_hr <= 24) {
                            return prev_hr + ":" + String.format(Locale.getDefault(), "%02d", prev_min);
                        }
                    }
                } else if (diff_day <= 1) {
                    date = "Yesterday";
                    return "Yesterday";
                } else if (diff_day <= 7) {
                    // Two to seven days back: the weekday of full_date parsed as dd/MM/yyyy, or an
                    // empty string if parsing fails.
                    date = getDayFromDateString(full_date, "dd/MM/yyyy");
                }
            } else {
                // Different month, same year: previous_month 2 picks months[1], so day 7 gives "7
                // Feb".
                date = previous_day + " " + months[previous_month - 1];
            }
        }

        return date;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
     * daysOfWeek from 0; a parse failure is printed and returns an empty string.
     */
    private static String getDayFromDateString(String dateString, String dateFormat) {

        String[] daysOfWeek = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        SimpleDateFormat inputDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
        try {

            Date date = inputDateFormat.parse(dateString);
            Calendar calender = Calendar.getInstance();
            calender.setTime(date);
            int dayIndex = calender.get(Calendar.DAY_OF_WEEK) - 1;
            if (dayIndex < 0) {
                dayIndex = dayIndex + 7;
            }

            return daysOfWeek[dayIndex];

        } catch (Exception e) {

            e.printStackTrace();

        }
        return "";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init may start the load before initRecycler, but results are posted to the main thread
        // and arrive after this method returns, when the adapter exists.
        init();
        initRecycler();

        ((MainActivity) baseActivity).searchObj = searchObj;
    }

    private void init() {
        findViewById(R.id.custom_sms_layout_fab_id).setOnClickListener(view -> startActivity(new Intent(baseActivity, ComposeSMS_Module.class)));
        // The list belongs to the fragment instance, so when only the view is recreated the rows
        // are kept and no reload starts.
        if (conversation_items.isEmpty()) {
            backGroundTask();
        }
    }

    /**
     * The lookup runs on the calling thread; only sorting and redrawing are posted to the UI
     * thread.
     */
    public void updateUI(Uri uri) {
        getNewMessage(uri);
        baseActivity.runOnUiThread(() -> notifyAdapter());
    }

    /**
     * Takes thread_id from the newest row of uri, then builds a row from the first message the SMS
     * provider returns for that thread, replacing the thread's existing row or appending one. Any
     * exception is printed and swallowed.
     */
    private void getNewMessage(Uri uri) {
        try {
            int id;
            String body;
            String sender, thread_id;
            long dateLong;

            Cursor c = baseActivity.getContentResolver().query(uri, null, null, null, "date DESC");
            if (c == null) return;
            c.moveToFirst();

            thread_id = c.getString(c.getColumnIndexOrThrow("thread_id"));
            Cursor d = baseActivity.getContentResolver().query(Uri.parse("content://sms"), null, "thread_id=" + thread_id, null, null);

            if (d == null) return;
            if (d.getCount() == 0) return;
            d.moveToFirst();

            id = d.getInt(d.getColumnIndex("_id"));
            body = d.getString(d.getColumnIndex("body"));
            sender = d.getString(d.getColumnIndex("address"));
            dateLong = d.getLong(d.getColumnIndex("date"));

            int pos = getByThreadId(thread_id);
            if (pos == -1) {
                conversation_items.add(new Conversation_Item(id, 0, thread_id, body, sender, Constant.fetchContactName(baseActivity, sender), dateLong, getTime(Constant.convertTodate(dateLong, 1), Constant.convertTodate(dateLong, 0)), retrieveContactPhoto(baseActivity, sender)));
            } else {
                conversation_items.set(pos, new Conversation_Item(id, 0, thread_id, body, sender, Constant.fetchContactName(baseActivity, sender), dateLong, getTime(Constant.convertTodate(dateLong, 1), Constant.convertTodate(dateLong, 0)), retrieveContactPhoto(baseActivity, sender)));
            }

            d.close();
            c.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan for the first row with this thread id; -1 means none, which makes getNewMessage
     * append.
     */
    private int getByThreadId(String threadId) {
        for (Conversation_Item i : conversation_items) {
            if (i.getThreadID().equals(threadId))
                return conversation_items.indexOf(i);
        }
        return -1;
    }

    private void initRecycler() {
        RecyclerView rvContacts = findViewById(R.id.main_activity_rv_id);
        rvContacts.setLayoutManager(new LinearLayoutManager(baseActivity, RecyclerView.VERTICAL, false));
        adapter = new SMS_Display_Adapter(baseActivity, smsClick, conversation_items);
        rvContacts.setAdapter(adapter);
    }

    /**
     * Clears the list and reloads every thread; the progress bar shows on subscription and hides
     * on completion or error.
     */
    public void backGroundTask() {
        conversation_items.clear();
        ProgressBar progressBar = findViewById(R.id.main_activity_pb_id);
        observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<Conversation_Item>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(@NonNull Conversation_Item item) {
                // Skips an item already present by Conversation_Item's equals, then notifies only
                // the new last position.
                if (!conversation_items.contains(item)) {
                    conversation_items.add(item);
                    itemAdded();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                progressBar.setVisibility(View.GONE);
                // Items arrive in conversation order; this sort by id and full redraw set the
                // display order.
                notifyAdapter();
            }
        });
    }

    private void itemAdded() {
        adapter.notifyItemInserted(conversation_items.size() - 1);
    }

    private void smsClick(Conversation_Item sms_display_item) {
        Intent i = new Intent(baseActivity, DisplayCompleteSMS_Module.class);
        i.setData(Uri.fromParts("sms", sms_display_item.getNumber(), null));
        startActivity(i);
    }

    /**
     * Keeps rows whose name or number contains the query in any case, skipping null fields; only
     * the adapter sees the result, so conversation_items stays whole.
     */
    private void searchItem(String query) {
        List<Conversation_Item> items = new ArrayList<>();
        for (Conversation_Item i : conversation_items) {
            if ((i.getName() != null && containsInsensitive(i.getName(), query)) || (i.getNumber() != null && containsInsensitive(i.getNumber(), query)))
                items.add(i);
        }
        adapter.searchList(items);
    }

    private boolean containsInsensitive(@NonNull String in, @NonNull String sub) {
        // Pattern.quote makes the query literal, so "+44" or "(" match those characters rather
        // than being read as regex syntax.
        return Pattern.compile(Pattern.quote(sub), Pattern.CASE_INSENSITIVE).matcher(in).find();
    }

    /**
     * Deleting is allowed only when this app is the default SMS package, since Android lets only
     * that app write to the SMS provider; otherwise a toast asks the user to change it.
     */
    private void smsLongClick(Conversation_Item conversationItem) {
        String[] options = {"Delete"};

        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(baseActivity, android.R.layout.simple_list_item_1, android.R.id.text1, options);

        new AlertDialog.Builder(baseActivity).setAdapter(stringArrayAdapter, (dialogInterface, i) -> {

            dialogInterface.dismiss();

            if (!baseActivity.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(baseActivity))) {
                toast("Please make " + getString(R.string.app_name) + " as default app and try again");
            } else {
                deleteDialog(conversationItem);
            }
        }).show();

        // Runs as soon as the dialog is shown, before any choice; a confirmed delete redraws again
        // itself.
        notifyAdapter();
    }

    /**
     * Walks conversations newest first and emits one item per new thread_id, built from the first
     * message the provider returns for that thread, with contact name, time label and photo looked
     * up on this background thread.
     */
    private void getConversation(ObservableEmitter<Conversation_Item> emitter) {
        List<String> ids = new ArrayList<>();
        Cursor c = baseActivity.getContentResolver().query(Uri.parse("content://sms/conversations/"), null, null, null, "date DESC");
        if (c == null) return;

        c.moveToFirst();
        do {
            int id;
            String body;
            String sender, thread_id;
            long dateLong;

            thread_id = c.getString(c.getColumnIndexOrThrow("thread_id"));
            if (!ids.contains(thread_id)) {
                Cursor d = baseActivity.getContentResolver().query(Uri.parse("content://sms"), null, "thread_id=" + thread_id, null, null);
                // Recorded before the null check, so a thread whose query fails is not retried for
                // later rows.
                ids.add(thread_id);
                if (d == null) continue;
                if (d.getCount() == 0) {
                    d.close();
                    continue;
                }
                d.moveToFirst();

                id = d.getInt(d.getColumnIndex("_id"));
                body = d.getString(d.getColumnIndex("body"));
                sender = d.getString(d.getColumnIndex("address"));
                dateLong = d.getLong(d.getColumnIndex("date"));

                emitter.onNext(new Conversation_Item(id, 0, thread_id, body, sender, Constant.fetchContactName(baseActivity, sender), dateLong, getTime(Constant.convertTodate(dateLong, 1), Constant.convertTodate(dateLong, 0)), retrieveContactPhoto(baseActivity, sender)));
                d.close();
            }
        } while (c.moveToNext());

        c.close();
    }

    private void notifyAdapter() {
        // Orders rows by message id, highest first: ids 5, 9 and 7 become 9, 7, 5; the whole list
        // is redrawn since any position may have moved.
        Collections.sort(conversation_items, (o1, o2) -> Long.compare(o2.getId(), o1.getId()));
        adapter.notifyDataSetChanged();
    }

    private void deleteDialog(Conversation_Item conversationItem) {

        AlertDialog alertDialog = new AlertDialog.Builder(baseActivity).create();
        alertDialog.setMessage("Are you sure you want to delete this message?");
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            // Yes also drops the row, matched by equals, and re-sorts; No only closes the dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Deletes the thread's messages from the SMS provider, then its row.
                    baseActivity.getContentResolver().delete(Uri.parse("content://sms"), "thread_id = ?", new String[]{conversationItem.getThreadID()});
                    conversation_items.remove(conversationItem);
                    toast("Deleted");
                    notifyAdapter();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    alertDialog.dismiss();
                    break;
            }
        };

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", dialogClickListener);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", dialogClickListener);

        alertDialog.show();
    }

    /**
     * Finds the contact through PhoneLookup, keeping the id of the last matching row, then decodes
     * that contact's photo stream; returns null when there is no match, no photo, or a read fails.
     */
    private Bitmap retrieveContactPhoto(Context context, String number) {
        ContentResolver contentResolver = context.getContentResolver();
        String contactId = null;
        // Uri.encode keeps characters such as '#' or '/' in the number from breaking the lookup
        // path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));

        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};

        Cursor cursor =
                contentResolver.query(uri, projection, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                contactId =
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            cursor.close();
        }

        Bitmap photo = null;

        if (contactId != null) {
            try {
                Uri uri2 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);

                if (uri2 != null) {
                    InputStream input =
                            ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri2);
                    if (input != null) {
                        photo = BitmapFactory.decodeStream(new BufferedInputStream(input));
                        input.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return photo;
    }

}
