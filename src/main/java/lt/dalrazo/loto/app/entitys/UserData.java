package lt.dalrazo.loto.app.entitys;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user record of old installs, kept in Realm. DataMigrator moves it into UserDataStore.
 */
@Deprecated
public class UserData extends RealmObject {

    @PrimaryKey
    private String userId;
    private String userToken;
    private String userNameSalutation;
    private String userFirstName;
    private String userLastName;
    private String email;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getUserNameSalutation() {
        return userNameSalutation;
    }

    public void setUserNameSalutation(String userNameSalutation) {
        this.userNameSalutation = userNameSalutation;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
