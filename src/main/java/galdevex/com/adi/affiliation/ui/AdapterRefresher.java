/*
 * Pushes the loader's item list into its fragment's member adapter; post it to the UI thread.
 */
package galdevex.com.adi.affiliation.ui;

class AdapterRefresher implements Runnable{
    MemberInfoLoader loader;

    AdapterRefresher(MemberInfoLoader loader)
    {
        this.loader=loader;
    }


    @Override
    public void run() {
        loader.fragment.memberAdapter.setItems(loader.items);
    }
}
