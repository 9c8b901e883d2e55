/*
 * Runs on the UI thread and hands the loader's occupant list, with whatever avatars are set so
 * far, back to the fragment's adapter.
 */
package galdevex.com.adi.affiliation.ui;

/**
 * OccupantAvatarUpdater Class
 * -------------------------
 */
class OccupantAvatarUpdater implements Runnable {

    final OccupantAvatarLoader loader;

    OccupantAvatarUpdater(OccupantAvatarLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.fragment.adapter.setItems(loader.occupants);
    }
}
