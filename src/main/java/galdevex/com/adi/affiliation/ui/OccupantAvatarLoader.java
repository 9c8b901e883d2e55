/*
 * Runs on a background thread and fills in avatars for the occupant list the fragment built. It
 * walks the list in order and fetches a vCard over the fragment's XMPP connection for each row.
 * For any avatar bytes found, it decodes them into a rounded drawable and sets that on the row in
 * place. The row named "you" (any case) gets the logged-in user's own vCard. After each row it
 * posts an OccupantAvatarUpdater so the adapter redraws from the same list.
 */
package galdevex.com.adi.affiliation.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;

import galdevex.com.adi.affiliation.model.OccupantRecord;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * OccupantAvatarLoader Class
 * -------------------------
 */
class OccupantAvatarLoader implements Runnable {

    /**
     * Supplies the connection, the resources for building drawables and the activity used to post
     * UI updates.
     */
    final OccupantFragment fragment;
    /**
     * This is the list the fragment built, holding OccupantRecord. Avatars are set on its
     * entries in place.
     */
    final ArrayList occupants;

    OccupantAvatarLoader(OccupantFragment fragment, ArrayList occupants) {
        this.fragment = fragment;
        this.occupants = occupants;
    }

    @Override
    public void run() {
        try {
            // Gives this worker thread a Looper; each loader runs on a freshly created thread, so
            // prepare is called once per thread.
            Looper.prepare();
            for (int i = 0; i < occupants.size(); i++) {
                // Matches the "You" marker that OccupantFragment sets for the current user's row.
                if(((OccupantRecord) occupants.get(i)).getJid().toLowerCase().equals("you")) {
                    // The no-argument loadVCard fetches the vCard of the account the connection is
                    // logged in as.
                    VCard localVCard = VCardManager.getInstanceFor(fragment.connection).loadVCard();
                    if (localVCard.getAvatar() != null) {
                        byte[] avatar = localVCard.getAvatar();
                        Bitmap avatarBmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(fragment.getResources(), avatarBmp);
                        ((OccupantRecord) occupants.get(i)).setAvatar(roundedBitmapDrawable);
                    }
                }
                else{
                    VCard vCard = VCardManager.getInstanceFor(fragment.connection)
                            .loadVCard(JidCreate.entityBareFrom(((OccupantRecord) occupants.get(i)).getJid()
                                    + "@messenger.example"));
                    if (vCard.getAvatar() != null) {
                        byte[] avatar = vCard.getAvatar();
                        Bitmap avatarBmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(fragment.getResources(), avatarBmp);
                        ((OccupantRecord) occupants.get(i)).setAvatar(roundedBitmapDrawable);
                    }
                }

                // Posted once per row, so a list of 5 rows causes 5 adapter refreshes, each
                // passing the whole list with the avatars set so far.
                fragment.activity.runOnUiThread(new OccupantAvatarUpdater(this));
            }
        } catch (Exception ex) {
            // Any failure, such as an unreachable vCard, ends the loop. Rows after it get no
            // avatar, while refreshes already posted still run.
            System.err.println(OccupantFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }
}
