/*
 * Holds one ad's serial number and ten string columns, tied to its owning MyAd.
 */
package net.ht.youtube.myad;

@SuppressWarnings("unused")
class AdInfo {
    int srno;
    String[] columns;
    final MyAd owner;

    AdInfo(MyAd o) {
        owner = o;
        columns = new String[10];
    }
}
