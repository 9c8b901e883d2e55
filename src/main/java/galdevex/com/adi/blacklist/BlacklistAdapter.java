/*
 * Shows blocked user ids in a list and lets each row unblock its id. The fragment fills the rows
 * through setItems. getView binds each row and wires its unblock button, which shows a wait dialog
 * and starts a worker thread that runs removeContact. removeContact edits the server-side privacy
 * list named "blackList" over the application's XMPP connection, then drops the matching row and
 * refreshes the list on the UI thread. Within this class, entries is changed only from code posted
 * to the UI thread.
 */
package galdevex.com.adi.blacklist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;

import galdevex.com.adi.Private.dialogs.WaitDialog;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

class BlacklistAdapter extends BaseAdapter
{
    /**
     * Set from the activity's application context at the start of each removeContact call, before
     * the connection is read; it stays null until the first unblock.
     */
    public ObjData appData;
    /**
     * Used to inflate rows, build dialogs and toasts, reach the application object and post work
     * to the UI thread.
     */
    private Activity activity;
    /**
     * The rows shown, read by position in getCount, getItem and getView; it stays empty until
     * setItems runs.
     */
    private ArrayList<BlacklistEntry> entries = new ArrayList<BlacklistEntry>();

    BlacklistAdapter(Activity a)
    {
        try{
            activity = a;
        }
        catch (Exception ex3)
        {
            System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex3);
        }
    }

    public int getCount()
    {
        return entries.size();
    }

    public BlacklistEntry getItem(int position)
    {
        return entries.get(position);
    }

    /**
     * The position doubles as the id, since an entry carries no id of its own.
     */
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * A recycled convertView keeps its ViewHolder in its tag, so the text view is looked up only
     * when a row is first inflated.
     */
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        try {
            ViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent skips the parent's layout params; the annotation
                // above silences the lint warning about this.
                vi = LayoutInflater.from(activity).inflate(R.layout.blacklist_dialog_view, null);

                holder = new ViewHolder();
                holder.userIdText = vi.findViewById(R.id.blacklist_userId);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            holder.userIdText.setText(entries.get(position).getUserId());
            // The button lookup and the new listener run on every call, so a recycled row's
            // listener captures the position it shows now and not the one it was built for.
            Button unblock = vi.findViewById(R.id.blacklist_unblock_btn);
            unblock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // The dialog stays up until removeContact dismisses it from its success
                        // path or its failure path.
                        final WaitDialog dialog= new WaitDialog (activity,"Removing...");
                        dialog.show();
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try{
                                    // Looper.prepare gives this worker thread a message queue,
                                    // which code that creates a Handler on the thread needs; the
                                    // loop itself is not started here.
                                    Looper.prepare();
                                    // The id is read from entries by position when the thread
                                    // runs, not when the button was pressed.
                                    removeContact(entries.get(position).getUserId(),position,dialog);
                                }
                                catch (Exception ex2)
                                {
                                    System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                                }
                            }
                        }).start();
                    }
                    catch (Exception ex1)
                    {
                        System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
                    }
                }
            });
        }
        catch (Exception ex3)
        {
            System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex3);
        }
        return vi;
    }

    /**
     * The rows are replaced on the UI thread, so callers may run on a worker thread. addAll copies
     * the references into entries: the fragment later clears and refills the list it passed
     * without changing the rows shown.
     */
    public void setItems( final ArrayList<BlacklistEntry> items)
    {
        try{
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try{
                        entries.clear();
                        entries.addAll(items);
                        // Tells the ListView to call getCount and getView again with the new
                        // contents.
                        notifyDataSetChanged();
                    }
                    catch (Exception ex2)
                    {
                        System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                    }

                }
            });
        }
        catch (Exception ex3)
        {
            System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex3);
        }

    }

    /**
     * Runs on a worker thread. It fetches the server list, drops the item whose value is userId
     * plus the fixed domain suffix, writes the list back and then removes the row of userId. On
     * any failure the dialog is dismissed and an error toast is shown.
     */
    private void removeContact(final String userId, int position,final WaitDialog dialog) {
        try{
            // The application object is cast to ObjData to reach the shared XMPP connection.
            appData = ((ObjData)activity.getApplicationContext());
            org.jivesoftware.smackx.privacy.PrivacyListManager privacyListManager = org.jivesoftware.smackx.privacy.PrivacyListManager.getInstanceFor(appData.getXmppConnection());
            // These items are edited in place and sent back whole; any exception from this fetch
            // goes to the catch below, which shows the error toast.
            java.util.List<org.jivesoftware.smackx.privacy.packet.PrivacyItem> items = privacyListManager.getPrivacyList("blackList").getItems();

            // With an empty list nothing is sent to the server, but the row is still removed
            // below.
            if(items.size() != 0)
            {
                for(org.jivesoftware.smackx.privacy.packet.PrivacyItem item : items)
                {
                    // Server items hold the full address, so the id gets the domain suffix before
                    // comparing: the id "bob" matches only the value "bob" plus the suffix.
                    if(item.getValue().equals(userId+"@messenger.example"))
                    {
                        // The break right after the removal stops the for-each before its iterator
                        // can throw ConcurrentModificationException.
                        items.remove(item);
                        break;
                    }
                }

                // An emptied list is deleted instead of being stored with no items.
                if(items.size() == 0)
                    privacyListManager.deletePrivacyList("blackList");
                else {
                    privacyListManager.updatePrivacyList("blackList", items);
                    // The list is made active again after each update.
                    privacyListManager.setActiveListName("blackList");
                }
            }

            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try{
                        // The row is removed on the UI thread and found by its id, as an earlier
                        // removal may have moved it from position.
                        for(BlacklistEntry entry : entries)
                        {
                            if(entry.getUserId().equals(userId))
                            {
                                // The break ends the loop at once, so this removal cannot trip the
                                // for-each iterator either.
                                entries.remove(entry);
                                break;
                            }
                        }
                        dialog.dismiss();
                        Toast.makeText(activity.getApplicationContext(),userId+" removed successfully",Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    }
                    catch (Exception ex2)
                    {
                        System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                    }
                }
            });
        }
        catch (Exception ex1)
        {
            System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);

            try{

                // On failure the dialog is closed and entries is left unchanged.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try{
                            dialog.dismiss();
                            Toast.makeText(activity.getApplicationContext(),"Can't remove, Something is not right",Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        }
                        catch (Exception ex2)
                        {
                            System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
                        }
                    }
                });
            }
            catch (Exception ex2)
            {
                System.err.println(BlacklistAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex1);
            }

        }
    }

    private class ViewHolder
    {
        EmojiconTextView userIdText;
    }
}
