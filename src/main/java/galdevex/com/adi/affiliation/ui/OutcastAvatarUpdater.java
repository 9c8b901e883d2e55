/*
 * Runs on the UI thread and passes the loader's outcast list, with whatever avatars and statuses
 * are set so far, back to the fragment's adapter.
 */
package galdevex.com.adi.affiliation.ui;

/**
 * OutcastAvatarUpdater Class
 * -------------------------
 */
class OutcastAvatarUpdater implements Runnable {

    final OutcastAvatarLoader loader;

    OutcastAvatarUpdater(OutcastAvatarLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.fragment.adapter.setItems(loader.outcasts);
    }
}
