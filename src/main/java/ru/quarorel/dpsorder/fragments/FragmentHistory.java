/*
 * Lists the orders kept in Settings' history, reloading them at setup and on every resume, and
 * opens ActivityHistoryDetails by order id when a row is tapped. HistoryAdapter builds each row
 * from the order's id, date, sum and status text.
 */
package ru.quarorel.dpsorder.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityHistoryDetails;
import ru.quarorel.dpsorder.ActivityHistoryDetails_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.utils.Settings;

/**
 * Orders placed from this app (Settings' local history), newest first.
 */
@EFragment(R.layout.fragment_history)
public class FragmentHistory extends BaseDPSOrderFragment {

    @ViewById
    ListView history_list;

    @ViewById
    TextView history_empty;

    /**
     * Created in initFragment; until then refreshHistory does nothing.
     */
    HistoryAdapter adapter;

    @AfterViews
    void initFragment() {
        adapter = new HistoryAdapter(getActivity());
        history_list.setAdapter(adapter);
        refreshHistory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // a status may have changed on the details screen
        refreshHistory();
    }

    public void refreshHistory() {
        if (adapter == null)
            return;
        // Reversing a copy puts the last stored order at the top without reordering the list
        // Settings returned.
        List<HistoryModel> history = new ArrayList<>(Settings.getHistory());
        Collections.reverse(history);
        // Rows are replaced wholesale, so removed orders disappear and changed statuses show; an
        // empty history shows the history_empty label instead.
        adapter.clear();
        adapter.addAll(history);
        history_empty.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @ItemClick(R.id.history_list)
    void historyClick(int position) {
        HistoryModel order = adapter.getItem(position);
        // The details screen is looked up by the order's id rather than by row index, which the
        // reversal changes.
        if (order != null)
            ActivityHistoryDetails_.intent(getActivity()).id(order.id).start();
    }

    static class HistoryAdapter extends ArrayAdapter<HistoryModel> {

        HistoryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.row_history, parent, false);
            // A null date prints as an empty string in the history_row_title text beside the order
            // id, and the status number becomes text through ActivityHistoryDetails.getStatusText.
            HistoryModel order = getItem(position);
            ((TextView) view.findViewById(R.id.history_row_date)).setText(
                    getContext().getString(R.string.history_row_title, order.id, order.date != null ? order.date : ""));
            ((TextView) view.findViewById(R.id.history_row_sum)).setText(
                    getContext().getString(R.string.history_sum, order.sum));
            ((TextView) view.findViewById(R.id.history_row_status)).setText(
                    ActivityHistoryDetails.getStatusText(getContext(), order.status));
            return view;
        }
    }
}
