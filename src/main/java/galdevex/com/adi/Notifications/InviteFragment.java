/*
 * Shows the invitation list: it inflates the fragment layout, builds an InviteAdapter from the
 * host activity and attaches it to the list view. Any failure in that setup is logged, and the
 * inflated layout is still returned.
 */
package galdevex.com.adi.Notifications;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import galdevex.com.chat.R;

public class InviteFragment extends Fragment {

    InviteAdapter adapter;
    ListView listView;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.invite_notification_fragment, container, false);

        try {
            listView = view.findViewById(R.id.invite_list);

            // The adapter needs an attached activity whose application context is ObjData; it
            // reads the invitations from it when built.
            adapter = new InviteAdapter(getActivity());

            listView.setAdapter(adapter);
        } catch (Exception ex) {
            System.err.println(InviteFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

        return view;
    }
}
