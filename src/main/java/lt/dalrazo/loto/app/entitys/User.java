package lt.dalrazo.loto.app.entitys;

/**
 * The logged-in user as the site's user headers describe it. Stored as JSON by UserDataStore.
 */
public class User {

    private String userId;
    private String userNameSalutation;
    private String userFirstName;
    private String userLastName;
    private String email;
    private String userWallet;
    private String vipBalance;
    /**
     * null while the user's push consent is unknown.
     */
    private Boolean pushConsent;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getUserWallet() {
        return userWallet;
    }

    public void setUserWallet(String userWallet) {
        this.userWallet = userWallet;
    }

    public String getVipBalance() {
        return vipBalance;
    }

    public void setVipBalance(String vipBalance) {
        this.vipBalance = vipBalance;
    }

    public Boolean getPushConsent() {
        return pushConsent;
    }

    public void setPushConsent(Boolean pushConsent) {
        this.pushConsent = pushConsent;
    }
}
