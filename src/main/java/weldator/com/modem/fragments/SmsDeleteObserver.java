/*
 * After a successful delete, shows a toast, removes the deleted records from both of the
 * fragment's lists, clears the given list and refreshes the view. An error is only printed, and
 * the lists stay unchanged.
 */
package weldator.com.modem.fragments;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.util.List;

import weldator.com.modem.database.SmsData;

class SmsDeleteObserver implements CompletableObserver {
    final FragmentPendingSMS fragment;
    final List<SmsData> list;

    SmsDeleteObserver(FragmentPendingSMS fragment, List<SmsData> list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onComplete() {
        fragment.toast("Completed");
        // The copy is pruned first. For Remove all, list is the fragment's shown list itself, so
        // removing from smsDataList first would leave list empty and the copy untouched.
        fragment.smsDataListCopy.removeAll(list);
        fragment.smsDataList.removeAll(list);
        list.clear();
        fragment.notifyAdapter();
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }
}
