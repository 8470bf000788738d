/*
 * Sets the page URI prefix and store package that StoreHandler uses for this store.
 */
package app.store;

class PlayStoreHandler extends StoreHandler {
    PlayStoreHandler() {
        super("market://details?id=", "com.android.vending");
    }
}
