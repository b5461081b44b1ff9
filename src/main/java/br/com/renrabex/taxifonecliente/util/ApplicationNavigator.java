/*
 * Starts the app's screens from one Activity held since construction. Each method builds an
 * explicit Intent naming the target activity class, adds any extras, and calls startActivity on
 * that activity. The methods are independent and keep no state besides the activity, and none
 * calls finish on the caller.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.content.Intent;

import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.activity.HistoryListActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.PartnerListActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalManageActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalPlusSetupActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;
import br.com.renrabex.taxifonecliente.activity.UserAddressListActivity;

public class ApplicationNavigator {
    /**
     * Used both as the Intent's package context and as the starter, so every method dereferences
     * it and it must not be null.
     */
    private Activity activity;

    public ApplicationNavigator(Activity activity){
        this.activity = activity;
    }

    public void showMapScreen() {
        Intent intent = new Intent(activity, MapActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Same as showMapScreen() but passes message under MapActivity.EXTRA_IN_MESSAGE; a null
     * message is still put as an extra.
     */
    public void showMapScreen(String message){
        Intent intent = new Intent(activity,MapActivity.class);
        intent.putExtra(MapActivity.EXTRA_IN_MESSAGE,message);
        activity.startActivity(intent);
    }

    public void showFavoriteListScreen(){
        Intent intent = new Intent(activity, UserAddressListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The flag goes under the literal key "cancelAgenda", so the receiving screen has to read that
     * exact text.
     */
    public void showHistoryListScreen(boolean cancelAgenda) {
        Intent intent = new Intent(activity, HistoryListActivity.class);
        intent.putExtra("cancelAgenda", cancelAgenda);
        activity.startActivity(intent);
    }

    public void showCallStatusScreen() {
        Intent intent = new Intent(activity, CallStatusActivity.class);
        activity.startActivity(intent);
    }

    public void showCreditCardListScreen(){
        Intent intent = new Intent(activity, CreditCardListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The registration flag is always sent; the email is added only when StringUtils.isNullOrEmpty
     * reports it non-empty, so a receiver must handle a missing EXTRA_IN_USER_EMAIL.
     */
    public void showSignupScreen(boolean isNewUserRegistration, String userEmail){
        Intent intent = new Intent(activity, SignupActivity.class);
        intent.putExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", isNewUserRegistration);
        if(!StringUtils.isNullOrEmpty(userEmail)){
            intent.putExtra("EXTRA_IN_USER_EMAIL", userEmail);
        }
        activity.startActivity(intent);
    }

    /**
     * Facebook variant: the user id and name are always put, even when null, while the email
     * follows the same non-empty rule as the two-argument overload.
     */
    public void showSignupScreen(boolean isNewUserRegistration, String facebookUserId, String userName, String userEmail){
        Intent intent = new Intent(activity, SignupActivity.class);
        intent.putExtra("EXTRA_IN_IS_NEW_USER_REGISTRATION", isNewUserRegistration);
        intent.putExtra("EXTRA_IN_FACEBOOK_USER_ID", facebookUserId);
        intent.putExtra("EXTRA_IN_USER_NAME", userName);
        if(!StringUtils.isNullOrEmpty(userEmail)){
            intent.putExtra("EXTRA_IN_USER_EMAIL", userEmail);
        }
        activity.startActivity(intent);
    }

    public void showPaypalManageScreen(){
        Intent intent = new Intent(activity, PaypalManageActivity.class);
        activity.startActivity(intent);
    }

    public void showPaypalPlusSetupScreen(){
        Intent intent = new Intent(activity, PaypalPlusSetupActivity.class);
        activity.startActivity(intent);
    }

    public void showPartnersScreen() {
        Intent intent = new Intent(activity, PartnerListActivity.class);
        activity.startActivity(intent);
    }
}
