/*
 * Describes a zone cash offer as Gson maps it from server JSON. It holds a buy price and value in
 * cents, a recharge threshold, an increment, minimum and maximum amounts, and several flags. Keys
 * absent from the JSON leave ints at 0 and booleans false.
 */
package com.branevia.mobile.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ZoneCashOffer {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("offertype_id")
    private int offertTypeId;
    @SerializedName("buyamountincents")
    private int buyAmountInCents;
    @SerializedName("valueincents")
    private int valueIncents;
    @SerializedName("rechargethresholdincents")
    private int rechargeThreshold;
    @SerializedName("incrementamountincents")
    private int incrementAmtInCents;
    @SerializedName("minamountincents")
    private int minAmtInCents;
    @SerializedName("maxamountincents")
    private int maxAmtInCents;
    @SerializedName("description")
    private String description;
    /**
     * This is an Integer rather than an int, so getMaxBuyable returns null when the key is absent
     * or null, and callers must handle that case apart from zero.
     */
    @SerializedName("max_buyable")
    private Integer maxBuyable;
    @SerializedName("forcedautorecharge")
    private boolean forcedAutoRecharge;
    @SerializedName("upgrade")
    private boolean upgrade;
    @SerializedName("enabled")
    private boolean enabled;
    @SerializedName("checked")
    private boolean checked;

    @Override
    public String toString() {
        // Serializes with a new Gson under the server key names, so the JSON round-trips into this
        // class.
        return new Gson().toJson(this, ZoneCashOffer.class);
    }

    public String getId() {
        return id;
    }

    public int getOffertTypeId() {
        return offertTypeId;
    }

    public String getName() {
        return name;
    }

    public int getBuyAmountInCents() {
        return buyAmountInCents;
    }

    public int getValueIncents() {
        return valueIncents;
    }

    public int getRechargeThreshold() {
        return rechargeThreshold;
    }

    public int getIncrementAmtInCents() {
        return incrementAmtInCents;
    }

    public int getMinAmtInCents() {
        return minAmtInCents;
    }

    public int getMaxAmtInCents() {
        return maxAmtInCents;
    }

    public String getDescription() {
        return description;
    }

    public Integer getMaxBuyable() {
        return maxBuyable;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * True only when both value and buy amount are zero. For example, 0 and 0 gives true, while 0
     * and 500 gives false. Absent keys also count as zero, so an offer missing both reads as a
     * cash wallet.
     */
    public boolean isCashWallet(){
        return valueIncents == 0 && buyAmountInCents == 0;
    }

}
