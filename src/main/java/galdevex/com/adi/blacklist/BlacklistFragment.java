/*
 * A dialog fragment that lists the ids in the "blackList" privacy list of the app's XMPP
 * connection and lets the user block a new id. onCreateView reads the activity and the connection,
 * binds the views, then initList starts a worker thread running loadBlacklist and attaches the
 * adapter. loadBlacklist turns the server items into entries and hands them to the adapter. A
 * press of the block button runs blockContact on another worker thread; it adds a deny item to the
 * server list, or creates the list, then appends the id to the shown rows on the UI thread. The
 * XMPP calls run on worker threads, and their view changes are posted to the UI thread.
 */
package galdevex.com.adi.blacklist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.Vector;

import galdevex.com.adi.Private.dialogs.WaitDialog;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class BlacklistFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Taken once in onCreateView; every privacy list call in this class uses it.
     */
    AbstractXMPPConnection connection;
    BlacklistAdapter adapter;
    Activity activity;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Filled by loadBlacklist on a worker thread, later cleared and rebuilt by blockContact on the
     * UI thread; the adapter copies its contents on each setItems.
     */
    ArrayList<BlacklistEntry> items = new ArrayList<>();
    View rootView;
    ObjData appData;
    EmojiconEditText blockIdInput;
    Button blockButton;
    /**
     * The privacy list is fetched over the network, which Android does not allow on the main
     * thread, so loading runs on its own thread.
     */
    private void initList() {
        try {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Looper.prepare gives the worker thread a message queue, which code that
                    // creates a Handler there needs; the loop is not started.
                    Looper.prepare();
                    loadBlacklist();
                }
            }).start();
            adapter = new BlacklistAdapter(activity);

            listView.setAdapter(adapter);
        }
        catch (Exception ex2)
        {
            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
        }
    }

    /**
     * rootView must already be inflated. The fragment itself handles clicks on the block button.
     */
    private void bindViews()
    {
        try{
            progressBar = rootView.findViewById(R.id.blacklist_pb);
            blockIdInput = rootView.findViewById(R.id.blacklist_blockId_text);
            blockButton = rootView.findViewById(R.id.blacklist_blockId_btn);
            listView = rootView.findViewById(R.id.black_list);
            blockButton.setOnClickListener(this);
        }
        catch (Exception ex2)
        {
            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
        }
    }

    /**
     * Runs on a worker thread. Any exception, including one thrown when the server has no such
     * list, lands in the outer catch, which hides the progress bar and reports an empty blacklist.
     */
    private void loadBlacklist() {
        try {
            java.util.List<org.jivesoftware.smackx.privacy.packet.PrivacyItem> itemList = org.jivesoftware.smackx.privacy.PrivacyListManager.getInstanceFor(connection).getPrivacyList("blackList").getItems();

            for(org.jivesoftware.smackx.privacy.packet.PrivacyItem item : itemList)
            {
                System.out.println(item.getValue());
                BlacklistEntry blackListEntry = new BlacklistEntry();
                // The domain suffix is stripped from the stored address, so the value "bob" plus
                // the suffix becomes the id "bob".
                blackListEntry.setUserId(item.getValue().replace("@messenger.example",""));
                items.add(blackListEntry);
            }
            // setItems posts its own update to the UI thread, so it can be called here.
            adapter.setItems(items);
            try{
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try{
                            progressBar.setVisibility(View.INVISIBLE);
                            // INVISIBLE alone still keeps the bar's space in the layout; a height
                            // of zero frees it at the next layout pass.
                            progressBar.getLayoutParams().height = 0;
                        }
                        catch (Exception ex2)
                        {
                            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                        }

                    }
                });
            }
            catch (Exception ex1)
            {
                System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
            }
        }
        catch (Exception ex1) {
            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
            // The failure path also hides the bar, so the dialog never keeps spinning when the
            // fetch fails.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try{
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.getLayoutParams().height = 0;
                        Toast.makeText(activity.getApplicationContext(),"Blacklist is empty",Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ex2)
                    {
                        System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        try {
            // Only an empty input or a single space is refused; two spaces, for example, would
            // still go to blockContact.
            if(!blockIdInput.getText().toString().isEmpty() && !blockIdInput.getText().toString().equals(" ")) {
                // blockContact dismisses this dialog from the UI thread.
                final WaitDialog  dialog= new WaitDialog (rootView.getContext(),"Adding...");
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Looper.prepare();
                            // The input text is read again on the worker thread when it runs, not
                            // at the moment of the click.
                            blockContact(blockIdInput.getText().toString(),dialog);
                        }
                        catch (Exception ex2)
                        {
                            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                        }
                    }

                }).start();
            }
        }
        catch (Exception ex1)
        {
            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        rootView= inflater.inflate(R.layout.blacklist_dialog_fragment, container);
        try {
           // The activity and the connection must be set before bindViews and initList, which use
           // them.
           activity= getActivity();
           appData =  ((ObjData)activity.getApplicationContext());
           connection=appData.getXmppConnection();

            bindViews();
            initList();


        } catch (Exception ex) {
            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }

        return rootView;
    }

    /**
     * Builds a deny item for the id plus the domain suffix and fetches the current list. A present
     * id sends nothing; a new id is appended with the next free order and the list is updated. If
     * the fetch fails with item-not-found, the list is created with this item alone. Any other
     * failure shows an error toast and returns early. After that, the list is made active and the
     * UI is updated.
     */
    public void blockContact(final String userId, final WaitDialog dialog) {
        try{
            org.jivesoftware.smackx.privacy.PrivacyListManager manager = org.jivesoftware.smackx.privacy.PrivacyListManager.getInstanceFor(connection);
            // Starts as an empty Vector and is replaced by the server's items when the fetch
            // succeeds.
            java.util.List<org.jivesoftware.smackx.privacy.packet.PrivacyItem> privacyItems = new Vector<>();
            // false makes this a deny item, and 1 is its order in a new list.
            org.jivesoftware.smackx.privacy.packet.PrivacyItem item = new org.jivesoftware.smackx.privacy.packet.PrivacyItem(org.jivesoftware.smackx.privacy.packet.PrivacyItem.Type.jid, userId + "@messenger.example", false, 1);

            // With all four filters set, the deny item blocks IQ requests, messages, and incoming
            // and outgoing presence.
            item.setFilterIQ(true);
            item.setFilterMessage(true);
            item.setFilterPresenceIn(true);
            item.setFilterPresenceOut(true);

            boolean contains = false;

            try {
                privacyItems = manager.getPrivacyList("blackList").getItems();

                for (org.jivesoftware.smackx.privacy.packet.PrivacyItem existing : privacyItems) {
                    // Stored values are stripped of the suffix before comparing, so the input
                    // "bob" matches the stored "bob" plus the suffix.
                    if (existing.getValue().replace("@messenger.example", "").equals(userId)) {
                        contains = true;
                        break;
                    } else {
                        contains = false;
                    }
                }

                if(!contains) {
                    // XEP-0016 wants each order unique in its list: the new item follows the highest one.
                    long order = 0;
                    // Example: existing orders 1, 2 and 5 give the order 6; an empty list gives 1.
                    for (org.jivesoftware.smackx.privacy.packet.PrivacyItem existing : privacyItems) order = Math.max(order, existing.getOrder());
                    // The order is only a constructor argument, so the item is rebuilt, and the
                    // four filters must be set again on the new object.
                    item = new org.jivesoftware.smackx.privacy.packet.PrivacyItem(item.getType(), item.getValue(), false, order + 1);
                    item.setFilterIQ(true);
                    item.setFilterMessage(true);
                    item.setFilterPresenceIn(true);
                    item.setFilterPresenceOut(true);
                    privacyItems.add(item);
                    // The whole list, with the new item at its end, is sent back and replaces the
                    // server's copy.
                    manager.updatePrivacyList("blackList", privacyItems);
                }

            } catch (Exception ex1) {
                System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
                try{
                    // the list does not exist on the server yet, so create it with this item
                    // (any other failure, one without a message too, is reported below)
                    if (ex1.getMessage() != null && ex1.getMessage().toLowerCase().contains("item-not-found")) {
                        // When the fetch itself failed, privacyItems is still the empty Vector, so
                        // the new list holds only this item with order 1.
                        privacyItems.add(item);
                        manager.createPrivacyList("blackList", privacyItems);
                    }
                    else
                    {
                        try{

                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try{
                                        dialog.dismiss();
                                        Toast.makeText(activity.getApplicationContext(),"Can't blacklist, Something is not right",Toast.LENGTH_SHORT).show();
                                    }
                                    catch (Exception ex2)
                                    {
                                        System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                                    }
                                }
                            });
                            // The failure is reported; the success path below is skipped
                            return;
                        }
                        catch (Exception ex2)
                        {
                            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                        }
                    }
                }
                catch (Exception ex2)
                {
                    System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
                }
            }

            // Reached after an update, a duplicate or a list creation, so the blacklist is made
            // the session's active list in each of those cases.
            manager.setActiveListName("blackList");

            // A final copy of the flag can be read by the Runnable below.
            final boolean finalContains = contains;
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try{
                        dialog.dismiss();
                        if(finalContains)
                            Toast.makeText(activity.getApplicationContext(),"Contact already blacklisted",Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(activity.getApplicationContext(),"Contact blacklisted successfully",Toast.LENGTH_SHORT).show();
                            // The new id joins the shown list at once; the list is taken from the
                            // adapter first, so ids unblocked meanwhile do not come back
                            items.clear();
                            // Example: with rows a and b shown, items becomes a, b and then the
                            // new id, and the adapter copies all three.
                            for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
                            BlacklistEntry blackListEntry = new BlacklistEntry();
                            blackListEntry.setUserId(userId);
                            items.add(blackListEntry);
                            adapter.setItems(items);
                        }
                    }
                    catch (Exception ex2)
                    {
                        System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                    }
                }
            });
        }
        catch (Exception ex1)
        {
            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);

            try{
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try{
                            dialog.dismiss();
                            Toast.makeText(activity.getApplicationContext(),"Can't blacklist, Something is not right",Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception ex2)
                        {
                            System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                        }
                    }
                });
            }
            catch (Exception ex2)
            {
                System.err.println(BlacklistFragment.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
            }

        }
    }
}
