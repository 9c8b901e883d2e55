/*
 * Runs on a background thread and fills in avatar and status for each row of the fragment's
 * outcast list. It walks the rows in order and loads a vCard over the fragment's connection for
 * each one. The row named "you" (any case) gets the logged-in user's own vCard, and other rows get
 * the vCard of their name at a fixed domain. Avatar bytes become a rounded drawable, and a
 * "user_status" field becomes the row's status; both are set on the row in place. After each row
 * it posts an OutcastAvatarUpdater so the adapter redraws from the same list.
 */
package galdevex.com.adi.affiliation.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;

import galdevex.com.adi.affiliation.model.AffiliateRow;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * OutcastAvatarLoader Class
 * -------------------------
 */
class OutcastAvatarLoader implements Runnable {

    /**
     * Supplies the connection, the resources for drawables and the activity used to post UI
     * updates.
     */
    final OutcastFragment fragment;
    /**
     * The AffiliateRow list built by OutcastFragment.loadOutcasts, changed in place.
     */
    final ArrayList outcasts;

    OutcastAvatarLoader(OutcastFragment fragment, ArrayList outcasts) {
        this.fragment = fragment;
        this.outcasts = outcasts;
    }

    @Override
    public void run() {
        try {
            // Gives this worker thread a Looper; each loader runs on its own new thread.
            Looper.prepare();
            for (int i = 0; i < outcasts.size(); i++) {
                if(((AffiliateRow) outcasts.get(i)).getName().toLowerCase().equals("you")) {
                    VCard localVCard = VCardManager.getInstanceFor(fragment.connection).loadVCard();
                    if (localVCard.getAvatar() != null) {
                        byte[] avatar = localVCard.getAvatar();
                        Bitmap avatarBmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(fragment.getResources(), avatarBmp);
                        ((AffiliateRow) outcasts.get(i)).setAvatar(roundedBitmapDrawable);
                    }
                    // Status is set only when the vCard has the field. Otherwise it keeps the
                    // empty string the fragment set.
                    if (localVCard.getField("user_status") != null) {
                        ((AffiliateRow) outcasts.get(i)).setStatus(localVCard.getField("user_status"));
                    }
                }
                else{
                    VCard vCard = VCardManager.getInstanceFor(fragment.connection)
                            .loadVCard(JidCreate.entityBareFrom(((AffiliateRow) outcasts.get(i)).getName()
                                    + "@messenger.example"));
                    if (vCard.getAvatar() != null) {
                        byte[] avatar = vCard.getAvatar();
                        Bitmap avatarBmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(fragment.getResources(), avatarBmp);
                        ((AffiliateRow) outcasts.get(i)).setAvatar(roundedBitmapDrawable);
                    }
                    if (vCard.getField("user_status") != null) {
                        ((AffiliateRow) outcasts.get(i)).setStatus(vCard.getField("user_status"));
                    }
                }

                // One refresh per row, each passing the whole list with the values loaded so far.
                fragment.activity.runOnUiThread(new OutcastAvatarUpdater(this));
            }
        } catch (Exception ex) {
            // The first failure ends the loop, and later rows keep no avatar and an empty status.
            System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }
}
