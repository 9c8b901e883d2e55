/*
 * Runs on the UI thread and appends a finished loader's profile to the room's message adapter.
 */
package galdevex.com.adi.Public.Activities;

class AvatarUiUpdate implements Runnable  {
    final AvatarLoader loader;

    AvatarUiUpdate(AvatarLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
            loader.activity.messageAdapter.addMessage(loader.profile);
    }
}
