/*
 * Builds requests for the remote clinic-call service. Each public method turns its arguments into
 * a form-style string of name=value pairs joined by '&', starting with lang set to the device
 * language. It then hands that string, an HTTP method, an endpoint URL under SERVICE_BASE_URL and
 * the caller's listener to a new HttpRequest. The methods return nothing and keep no state, so any
 * answer from the service must reach the caller through that listener. Text the user types goes
 * through encode, while ids, flags and numbers are formatted straight into the string.
 */
package com.melrivel.android.vetonline24;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebService {
    /**
     * Read once, when the class is initialised, from the system property vetonline24.service_url.
     * If that property is unset, the built-in URL is used. Every endpoint is this value plus a
     * path such as "/intro.php", so the value must not end with a slash.
     */
    public final static String SERVICE_BASE_URL = System.getProperty("vetonline24.service_url", "https://api.clinic-calls.example/service_2_0");

    public static void getIntroPages(HttpRequest.HttpRequestListener listener) {
        // This is the only GET and the only request sent with null parameters. Unlike every other
        // method here, it sends no lang value.
        new HttpRequest("GET", SERVICE_BASE_URL + "/intro.php", null, listener);
    }

    public static void registrationForUser(String firstName, String lastName, String email,
                                           String password, String passwordVerify, boolean isCheck, boolean chkPromo,
                                           HttpRequest.HttpRequestListener listener) {
        // The two forms differ only in their tail: the isCheck form leaves out insert and
        // chkpromo, so chkPromo is ignored when isCheck is true.
        String params;
        if (isCheck) {
            params = String.format("lang=%s&fname=%s&lname=%s&email=%s&passw=%s&passw2=%s",
                    VolApplication.mDeviceLanguage, encode(firstName), encode(lastName), encode(email), encode(password), encode(passwordVerify));
        } else {
            // Booleans travel as 0 or 1 through %d; for example, chkPromo true gives "chkpromo=1".
            params = String.format("lang=%s&fname=%s&lname=%s&email=%s&passw=%s&passw2=%s&insert=1&chkpromo=%d",
                    VolApplication.mDeviceLanguage, encode(firstName), encode(lastName), encode(email), encode(password), encode(passwordVerify), (chkPromo ? 1 : 0));
        }
        new HttpRequest("POST", SERVICE_BASE_URL + "/user_reg.php", params, listener);
    }

    public static void registrationForFbUser(String fbId, String firstName, String lastName, String email,
                                             boolean isCheck, boolean chkPromo, HttpRequest.HttpRequestListener listener) {
        String params;
        // Same split as in registrationForUser, keyed on isCheck. fbId is placed in the string as
        // given rather than passed through encode.
        if (isCheck) {
            params = String.format("lang=%s&fname=%s&lname=%s&email=%s&fbid=%s",
                    VolApplication.mDeviceLanguage, encode(firstName), encode(lastName), encode(email), fbId);
        } else {
            params = String.format("lang=%s&fname=%s&lname=%s&email=%s&fbid=%s&insert=1&chkpromo=%d",
                    VolApplication.mDeviceLanguage, encode(firstName), encode(lastName), encode(email), fbId, (chkPromo ? 1 : 0));
        }
        new HttpRequest("POST", SERVICE_BASE_URL + "/user_fb_reg.php", params, listener);
    }

    public static void getTermsPrivacy(HttpRequest.HttpRequestListener listener) {
        // Sends only the language; no user data is part of this request.
        String params = String.format("lang=%s",  VolApplication.mDeviceLanguage);
        new HttpRequest("POST", SERVICE_BASE_URL + "/terms_privacy.php", params, listener);
    }

    public static void lostPasswordForEmail(String email, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&email=%s", VolApplication.mDeviceLanguage, encode(email));
        new HttpRequest("POST", SERVICE_BASE_URL + "/lost_passw.php", params, listener);
    }

    public static void loginForUser(String email, String password, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&email=%s&passw=%s", VolApplication.mDeviceLanguage, encode(email), encode(password));
        new HttpRequest("POST", SERVICE_BASE_URL + "/user_login.php", params, listener);
    }

    /**
     * The login request carries only the language and the fbId, with no password.
     */
    public static void loginForFbUser(String fbId, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&fbid=%s", VolApplication.mDeviceLanguage, fbId);
        new HttpRequest("POST", SERVICE_BASE_URL + "/user_fb_login.php", params, listener);
    }

    public static void getUser(String userID, HttpRequest.HttpRequestListener listener) {
        // userID is a String here and goes in unchanged. Other methods take the id as an int
        // formatted with %d.
        String params = String.format("lang=%s&id=%s", VolApplication.mDeviceLanguage, userID);
        new HttpRequest("POST", SERVICE_BASE_URL + "/get_user.php", params, listener);
    }

    public static void updatePasswordForUser(int userID, String currentPassword,
                                             String newPassword, String passwordVerify,
                                             HttpRequest.HttpRequestListener listener) {
        // All three password fields are encoded, so characters such as '&' or '=' in a password
        // stay inside its own value.
        String params = String.format("lang=%s&id=%d&oldpassw=%s&newpassw=%s&newpassw2=%s",
                VolApplication.mDeviceLanguage, userID, encode(currentPassword), encode(newPassword), encode(passwordVerify));
        new HttpRequest("POST", SERVICE_BASE_URL + "/update_passw.php", params, listener);
    }
    
    public static void updateCardInfoForUser(int userID, String cardToken, String cardInfo, boolean isDelete, HttpRequest.HttpRequestListener listener){
    	// The token and card text go in unchanged. isDelete is sent as delete=1 or delete=0 in the
    	// same request shape.
    	String params = String.format("lang=%s&id=%d&token=%s&cardnum=%s&delete=%d", VolApplication.mDeviceLanguage, userID, cardToken, cardInfo, (isDelete ? 1 : 0));
    	new HttpRequest("POST", SERVICE_BASE_URL + "/update_card_info.php", params, listener);
    }
    
    public static void getPurchasesHistoryForUser(int userID, HttpRequest.HttpRequestListener listener){
    	String params = String.format("lang=%s&id=%d", VolApplication.mDeviceLanguage, userID);
    	new HttpRequest("POST", SERVICE_BASE_URL + "/get_purchases_history.php", params, listener);
    }

    public static void getCreditsPricesWithPromoCode(String promocode, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&promo_code=%s", VolApplication.mDeviceLanguage, encode(promocode));
        new HttpRequest("POST", SERVICE_BASE_URL + "/get_credits_prices.php", params, listener);
    }
    
    public static void checkPromoCodeForPurchase(String promoCode, int userId, int creditsId, HttpRequest.HttpRequestListener listener) {
        // Here the type is fixed at 1, whereas checkPromoCode passes its caller's forUser value as
        // the type.
        String params = String.format("lang=%s&code=%s&type=1&useid=%d&pacid=%d", VolApplication.mDeviceLanguage, encode(promoCode), userId, creditsId);
        new HttpRequest("POST", SERVICE_BASE_URL + "/check_promo_code_for_purchase.php", params, listener);
    }
    
    public static void buyCreditsForUser(int userId, int num_credits, double price, String promo_code, HttpRequest.HttpRequestListener listener) {
        // With %f, a price of 4.5 is written as "4.500000". The decimal separator comes from the
        // default locale, because no Locale is passed to String.format.
        String params = String.format("lang=%s&useid=%d&credits=%d&price=%f&promo_code=%s", VolApplication.mDeviceLanguage, userId, num_credits, price, encode(promo_code));
        new HttpRequest("POST", SERVICE_BASE_URL + "/buy_credits.php", params, listener);
    }
    
    public static void callHistoryForUser(int userId, boolean isUser, HttpRequest.HttpRequestListener listener) {
        // as_user is the same 0/1 flag used by getDocListForCall, uploadImage and
        // removeCallFromQueue.
        String params = String.format("lang=%s&id=%d&as_user=%d", VolApplication.mDeviceLanguage, userId, (isUser ? 1 : 0));
        new HttpRequest("POST", SERVICE_BASE_URL + "/call_history.php", params, listener);
    }
    
    public static void getDocListForCall(int callCode, boolean isUser, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&callcode=%d&as_user=%d", VolApplication.mDeviceLanguage, callCode, (isUser ? 1 : 0));
        new HttpRequest("POST", SERVICE_BASE_URL + "/get_doc_list.php", params, listener);
    }
    
    public static void checkPromoCode(String promoCode, int forUser, int userId, HttpRequest.HttpRequestListener listener) {
        // forUser is sent as the type value as a plain int, so any integer the caller passes
        // reaches the service.
        String params = String.format("lang=%s&code=%s&type=%d&useid=%d", VolApplication.mDeviceLanguage, encode(promoCode), forUser, userId);
        new HttpRequest("POST", SERVICE_BASE_URL + "/check_promo_code_for_call.php", params, listener);
    }

    public static void getSpecializationsWithParent(int parentID, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&parent_id=%d", VolApplication.mDeviceLanguage, parentID);
        new HttpRequest("POST", SERVICE_BASE_URL + "/get_specializations.php", params, listener);
    }

    public static void getVetsForSpecialization(int specID, boolean firstLevel, HttpRequest.HttpRequestListener listener) {
        // first_level encodes the boolean as 1 or 0.
        String params = String.format("lang=%s&spec_id=%d&first_level=%d", VolApplication.mDeviceLanguage, specID, (firstLevel ? 1 : 0));
        new HttpRequest("POST", SERVICE_BASE_URL + "/get_vets.php", params, listener);
    }

    public static void setVetOnlineStatus(int userID, int onlineStatus, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&id=%d&online=%d", VolApplication.mDeviceLanguage, userID, onlineStatus);
        new HttpRequest("POST", SERVICE_BASE_URL + "/set_vet_online_status.php", params, listener);
    }

    public static void getOpenTokDataForUser(int userID, int vetID, int speID,
                                             String promoCode, int maxTime, int maxCost,
                                             HttpRequest.HttpRequestListener listener) {
        // The promo code is encoded. maxTime and maxCost are sent as time and credits with no
        // range check here.
        String params = String.format("lang=%s&useid=%d&vetid=%d&speid=%d&code=%s&time=%d&credits=%d",
                VolApplication.mDeviceLanguage, userID, vetID, speID, encode(promoCode), maxTime, maxCost);
        new HttpRequest("POST", SERVICE_BASE_URL + "/get_opentok_data.php", params, listener);
    }

    public static void getOpenTokDataForVet(int userID, int vetID, int speID,
                                            HttpRequest.HttpRequestListener listener) {
        // The ints are formatted with %s, which gives the same decimal digits as %d; for example,
        // vetID 42 becomes "vetid=42".
        String params = String.format("lang=%s&useid=%s&vetid=%s&speid=%s",
                VolApplication.mDeviceLanguage, userID, vetID, speID);
        new HttpRequest("POST", SERVICE_BASE_URL + "/get_opentok_data_for_vet.php", params, listener);
    }
    
    public static void removeCallFromQueue(int callID, String startOrEnd, boolean loggedInAsUser, HttpRequest.HttpRequestListener listener) {
        // startOrEnd is copied into the string unchanged, so the caller must supply a value that
        // is already safe in a form.
        String params = String.format("lang=%s&callid=%d&start_end=%s&as_user=%d",
                VolApplication.mDeviceLanguage, callID, startOrEnd, (loggedInAsUser ? 1 : 0));
        new HttpRequest("POST", SERVICE_BASE_URL + "/remove_call_from_queue.php", params, listener);
    }

    public static void updateCreditsAfterCall(String callCode, String promoCode, int promoTime, int promoCredits, HttpRequest.HttpRequestListener listener) {
        // callCode is inserted as given, while the promo code is encoded. promoTime and
        // promoCredits go in as plain ints.
        String params = String.format("lang=%s&call_code=%s&promo_code=%s&promo_time=%d&promo_credits=%d",
                VolApplication.mDeviceLanguage, callCode, encode(promoCode), promoTime, promoCredits);
        new HttpRequest("POST", SERVICE_BASE_URL + "/update_credits_after_call.php", params, listener);
    }
    
    public static void uploadImage(String imageData, int callCode, boolean isUser, HttpRequest.HttpRequestListener listener) {
    	// Replaces each '+' with "%2B" and leaves every other character as it is. For example,
    	// "ab+c/=" becomes "ab%2Bc/=". A null imageData throws NullPointerException here, before
    	// any request is built.
    	imageData = imageData.replace("+", "%2B");
        String params = String.format("lang=%s&callcode=%d&from_user=%d&imagedata=%s", VolApplication.mDeviceLanguage, callCode, (isUser ? 1 : 0), imageData);
        new HttpRequest("POST", SERVICE_BASE_URL + "/upload_image.php", params, listener);
    }
    
    public static void leaveVetFeedbackForCall(int callId, String comment, HttpRequest.HttpRequestListener listener) {
        String params = String.format("lang=%s&callid=%d&comment=%s", VolApplication.mDeviceLanguage, callId, encode(comment));
        new HttpRequest("POST", SERVICE_BASE_URL + "/feedback_vet.php", params, listener);
    }

    public static void leaveFeedbackForCall(int callId, int rating, String comment, HttpRequest.HttpRequestListener listener) {
        // rating is an int formatted with %s, so 4 becomes "score=4". The comment text is encoded.
        String params = String.format("lang=%s&callid=%d&score=%s&comment=%s", VolApplication.mDeviceLanguage, callId, rating, encode(comment));
        new HttpRequest("POST", SERVICE_BASE_URL + "/feedback.php", params, listener);
    }
    
    public static void checkAppAuthorization(int userId, HttpRequest.HttpRequestListener listener) {
    	String params = String.format("lang=%s&id=%d", VolApplication.mDeviceLanguage, userId);
    	// The request sends only the language and the user id, to the get_message endpoint.
    	new HttpRequest("POST", SERVICE_BASE_URL + "/get_message.php", params, listener);
    }

    /**
     * Form-encodes a typed value, so that '&', '=', '+' and '%' reach the service as typed.
     */
    private static String encode(String value) {
        try {
            // Spaces become '+' and reserved characters become %XX of their UTF-8 bytes; for
            // example, "50% a&b" becomes "50%25+a%26b". A null value fails with an exception
            // instead of producing a string.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this branch does not run in practice.
            // Wrapping the checked exception lets callers build their strings without try blocks.
            throw new RuntimeException(e);
        }
    }
}
