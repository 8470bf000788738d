/*
 * Sets the page URI prefix and store package that StoreHandler uses for this store.
 */
package app.store;

class AmazonStoreHandler extends StoreHandler {
    AmazonStoreHandler() {
        super("amzn://apps/android?p=", "com.amazon.venezia");
    }
}
