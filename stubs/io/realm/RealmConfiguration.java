// Stand-in for Realm's RealmConfiguration (in-memory object store; see Realm.java): names a store
// and the encryption key it is opened with.
package io.realm;

public class RealmConfiguration {
    final String name;
    final byte[] key;

    private RealmConfiguration(String name, byte[] key) {
        this.name = name;
        this.key = key;
    }

    public static class Builder {
        private byte[] key;

        public Builder encryptionKey(byte[] key) {
            this.key = key.clone();
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration("default.realm", key);
        }
    }
}
