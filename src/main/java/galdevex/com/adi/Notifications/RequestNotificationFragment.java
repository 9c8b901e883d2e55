/*
 * Shows a list of requests by inflating the fragment layout, binding its request_list ListView to
 * a RequestAdapter built on the host activity, and returning the layout even if that binding
 * throws.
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

public class RequestNotificationFragment extends Fragment
{
    RequestAdapter adapter;
    ListView listView;

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
        // Passing false leaves attaching the view to the fragment machinery; the container only
        // supplies layout parameters.
        View fragmentLayout = inflater.inflate(R.layout.request_notification_fragment,
                container, false);

        try
        {
            listView= fragmentLayout.findViewById(R.id.request_list);
            adapter= new RequestAdapter(getActivity());
            listView.setAdapter(adapter);

        }catch (Exception ex) {
            // Failures are only printed to stderr, tagged with a class name and the top frame of a
            // new Throwable, so the screen still appears, possibly with no adapter bound.
            System.err.println(RequestNotificationFragment.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        return fragmentLayout;
    }
}
