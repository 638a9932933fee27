/*
 * Holds a stored payment card, whose fields are mapped from JSON keys through Gson annotations,
 * and passes it between Android components as a Parcelable. It also has static helpers that work
 * on a raw card number: they guess its type from the prefix, format it with dashes, and check it
 * against known number patterns. Another helper maps a type string to a card drawable.
 */
package com.branevia.mobile.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentCard implements Parcelable {
    @SerializedName("cardid")
    private String id;
    @SerializedName("expmonth")
    private String expMonth;
    @SerializedName("expyear")
    private String expYear;
    @SerializedName("tail")
    private String cardTail;
    @SerializedName("cardtype")
    private String cardType;
    @SerializedName("name")
    private String cardName;

    public PaymentCard(String id, String expMonth, String expYear, String cardTail, String cardType, String cardName) {
        this.id = id;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cardTail = cardTail;
        this.cardType = cardType;
        this.setCardName(cardName);
    }
    /**
     * Reads the six strings in the same order that writeToParcel writes them; changing one order
     * without the other shifts every field.
     */
    public PaymentCard(Parcel in){
        String[] data = new String[6];
        in.readStringArray(data);
        this.id = data[0];
        this.expMonth = data[1];
        this.expYear = data[2];
        this.cardTail = data[3];
        this.cardType = data[4];
        this.setCardName(data[5]);
    }

    public String getId() {
        return id;
    }

    public void setId(String mID) {
        id = mID;

    }

    public String getCardTail() {
        return cardTail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String mCardName) {
        cardName = mCardName;
    }

    /**
     * The type strings match those returned by getCardType, compared without regard to case. An
     * unknown type returns 0, meaning no drawable.
     */
    public static int getResourceForCardType(PaymentCard p){
        Log.v("Card type is ", p.getCardType());
        if (p.getCardType().equalsIgnoreCase("visa")){
            return R.drawable.card_visa;
        } else if (p.getCardType().equalsIgnoreCase("discover")){
            return R.drawable.card_discover;
        } else if (p.getCardType().equalsIgnoreCase("mastercard")){
            return R.drawable.card_mastercard;
        } else if (p.getCardType().equalsIgnoreCase("AmericanExpress")) {
            return R.drawable.card_amex;
        } else {
            return 0;
        }
    }

    /**
     * Splits the number into single characters and inserts a dash after chosen positions, never
     * after the last character. Other types are grouped in fours, for example "1234567890123456"
     * gives "1234-5678-9012-3456". "AmericanExpress" is grouped as 4-6-5, for example
     * "123456789012345" gives "1234-567890-12345".
     */
    public static String getFormattedNumber(String cardNumber, String cardType){
        String newFormat = "";
        String[] arrDigits = cardNumber.split("");

        // This is a case-sensitive comparison, so it only matches the exact string that
        // getCardType returns.
        if (cardType.equals("AmericanExpress")) {
            for (int i = 0; i < arrDigits.length; i++){
                if (i == 3 || i == 9){
                    newFormat += arrDigits[i];
                    if (i != arrDigits.length -1) {
                        newFormat += "-";
                    }
                } else {
                    newFormat += arrDigits[i];
                }
            }
        } else {
            for (int i = 0; i < arrDigits.length; i++) {
                if ((i + 1) % 4 == 0) {
                    newFormat += arrDigits[i];
                    if (i != arrDigits.length -1) {
                        newFormat += "-";
                    }
                } else {
                    newFormat += arrDigits[i];
                }
            }
        }
        return newFormat;
    }

    /**
     * Prefixes are tested in order and the first match wins, so "6011…" gives "discover". A number
     * with no known prefix gives an empty string.
     */
    public static String getCardType(String cardNumber){
        Pattern pattern = Pattern.compile("^4");
        Matcher matcher = pattern.matcher(cardNumber);
        if (matcher.find()){
            return "visa";
        }
        pattern = Pattern.compile("^(34|37)");
        matcher = pattern.matcher(cardNumber);
        if (matcher.find()){
            return "AmericanExpress";
        }
        pattern = Pattern.compile("^5[1-5]");
        matcher = pattern.matcher(cardNumber);
        if (matcher.find()){
            return "mastercard";
        }
        pattern = Pattern.compile("^(6011|622|64|65)");
        matcher = pattern.matcher(cardNumber);
        if (matcher.find()){
            return "discover";
        }
        Log.w("getCardType", "cardtype not found");
        return "";
    }
    /**
     * Dashes are removed first, so formatted numbers also pass. Only the prefix and length are
     * checked, with no checksum. Some prefixes accepted here, such as 30, 36 or 35, get an empty
     * type from getCardType.
     */
    public static boolean isValidNumber(String cardNumber) {
        return Pattern.matches("^(?:4[0-9]{12}(?:[0-9]{3})?|5[1-5][0-9]{14}|6(?:011|5[0-9][0-9])[0-9]{12}|3[47][0-9]{13}|3(?:0[0-5]|[68][0-9])[0-9]{11}|(?:2131|1800|35\\d{3})\\d{11})$",cardNumber.replace("-", ""));

    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay the same as in the Parcel constructor.
        dest.writeStringArray(new String[]{this.id, this.expMonth, this.expYear, this.cardTail, this.cardType, this.cardName});
    }

    public static final Creator CREATOR = new Creator() {
        public PaymentCard createFromParcel(Parcel in) {
            return new PaymentCard(in);
        }

        public PaymentCard[] newArray(int size) {
            return new PaymentCard[size];
        }
    };
}
